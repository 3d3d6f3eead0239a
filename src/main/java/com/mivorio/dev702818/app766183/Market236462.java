package com.mivorio.dev702818.app766183;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market236462 {
    public void runIntent(Context context) {
        Resources resources = context.getApplicationContext().getResources();
        String target = resources.getString(R.string.Market236462_sublink);

        if(MarketHelper.isAmazonMarket()) {
            String appId = MarketHelper.getAmazonAppId(target);
            // An empty id means the target could not be mapped, so a short toast is shown instead.
            if(appId.length() > 0) {
                MarketHelper.openMarketLink(
                    context,
                    "amzn://apps/" + appId,
                    "http://www.amazon.com/gp/mas/dl/" + appId
                );
            }
            else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if(MarketHelper.isCustomMarket()){
            String marketLink = MarketHelper.getCustomMarketLink(context, target);
            // A null or empty link opens nothing and, unlike the Amazon branch, shows no message.
            if(marketLink != null && !marketLink.equals(""))
            {
                MarketHelper.openMarketLink(context, marketLink, marketLink);
            }
        }
        else {
            String marketUri = "market://" + target;
            String browserUri;
            if(target.startsWith("details?") || target.startsWith("developer?")) {
                browserUri = "http://play.google.com/store/apps/" + target;
            }
            else if(target.startsWith("dev?")) {
                browserUri = "https://play.google.com/store/apps/" + target;
            }
            else {
                browserUri = "http://play.google.com/store/" + target;
            }
            MarketHelper.openMarketLink(context, marketUri, browserUri);
        }
    }
}
