package com.mivorio.dev702818.app766183;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static Context appContext = null;
    private Runnable pendingAction = null;
    boolean interstitialEnabled = true;

	static boolean isAudioActive = false;
	static AudioItem currentItem = null;
	static boolean awaitingCurrentItem = false;

	private static AudioServiceReceiver audioReceiver = null;
	/**
	 * Registers at most once; later calls do nothing until unregisterAudioReceiver clears the
	 * field.
	 */
	static void registerAudioReceiver(Context context) {
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev702818.app766183.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			context.registerReceiver(audioReceiver, filter);
		}
	}

	static void unregisterAudioReceiver(Context context) {
		if (audioReceiver != null) {
			try {
				context.unregisterReceiver(audioReceiver);
			}
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			// Cleared even if unregistering threw, so the next register call creates and registers
			// a fresh receiver.
			audioReceiver = null;
		}
	}

    /**
     * Cleared after running, so later callbacks find nothing and the action runs once per show.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Tries to show the interstitial and runs the given action according to
     * the action timing.
     *
     * @return True if the interstitial was shown, false otherwise.
     */
    public final boolean show(Activity activity, Runnable action) {
        // Replaces any action still pending from an earlier show; that earlier action is then
        // never run.
        pendingAction = action;

        // Run the action before showing the ad
        if (getState() == ActionTiming.BEFORE_SHOW) {
            runPendingAction();
            AdHelper.refreshInterstitial();
        }

        // Try to show an ad
        boolean shown = showInterstitial(activity);

        // If the ad was not shown or the action runs right after showing, run it now
        if (!shown || getState() == ActionTiming.AFTER_SHOW) {
            runPendingAction();

            AdHelper.refreshInterstitial();
        }

        return shown;
    }

    protected void onHidden() {
    }

    //region Implementation Methods

    /**
     * When the pending action is run.
     *
     * @return One of the {@link ActionTiming} constants.
     */
    protected abstract int getState();

    /**
     * Check if an ad is loaded to show on the given activity.
     *
     * @param activity The activity for which you want to show the ad.
     * @return True if an unshown advertisement is available.
     */
    protected abstract boolean isAdLoaded(Activity activity);

    /**
     * Issues a load for a new ad.
     */
    protected abstract void loadAd();

    /**
     * Shows the interstitial.
     *
     * @param activity The activity on which to show the interstitial.
     * @return True if the interstitial is displayed.
     */
    protected abstract boolean showInterstitial(Activity activity);

    /**
     * Determine if the ad is enabled.
     *
     * @return True if we should show the ad, false if not.
     */
    protected abstract boolean isEnabled();

    //endregion


    protected final void dismissOnError() {
        // Run the pending action if it waits for this point.
        if (getState() == ActionTiming.ON_ERROR
                || getState() == ActionTiming.ON_DISMISS)
            runPendingAction();

        // Refreshes whether or not an action ran.
        AdHelper.refreshInterstitial();
    }

    /**
     * Unlike dismissOnError, an ON_ERROR action is not run here and stays pending.
     */
    protected final void dismissAfterAction() {
        // Run the pending action if it waits for this point.
        if (getState() == ActionTiming.ON_DISMISS)
            runPendingAction();

        AdHelper.refreshInterstitial();
    }

    /**
     * Only Paused broadcasts are acted on; other states are ignored.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.mivorio.dev702818.app766183.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateName = intent.getStringExtra("com.mivorio.dev702818.app766183.extra.STATE");
                AudioService.PlaybackState state = AudioService.PlaybackState.parse(stateName);
                // A missing or unknown state name is ignored.
                if (state == null) {
                    return;
                }
                switch (state) {
                    case Paused:
                        // Only the first Paused broadcast after awaitingCurrentItem is set stores
                        // the item; later ones are ignored until the flag is set again.
                        if (awaitingCurrentItem) {
                            currentItem = intent.getParcelableExtra("com.mivorio.dev702818.app766183.extra.CURRENT_ITEM");
                            awaitingCurrentItem = false;
                        }
                        break;
                }
            }
        }
    }
}
