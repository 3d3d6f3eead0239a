package com.mivorio.dev702818.app766183;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: content, toolbar, Up navigation and the toolbar colour hook.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Finds out once whether a parent screen of an activity is part of this app.
	 */
	public static class ParentChecker {
		/**
		 * Null until the first check, so each checker does the package manager lookup only once.
		 */
		private Boolean reachable;

		public ParentChecker() {
		}

		public boolean isReachable(MivorioActivity activity, String style) {
			if (reachable == null) {
				reachable = findParent(activity) != null;
			}
			return reachable;
		}
	}

	/**
	 * The first listed parent that is a declared activity, or null.
	 */
	static String findParent(MivorioActivity activity) {
		for (String name : activity.getParentClassNamesArray()) {
			try {
				// getActivityInfo throws NameNotFoundException for a class not declared in the
				// app, so only declared names are returned.
				activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
				return name;
			} catch (PackageManager.NameNotFoundException e) {
				// Not in this app
			}
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// Both must hold: a subclass can turn the toolbar off, and a layout without R.id.toolbar
		// is left as it is.
		if (isToolbarEnabled() && toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}
	}

	/**
	 * Sets the screen's layout.
	 */
	protected abstract void setContentView();

	protected void setToolbarTitle(int titleRes) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleRes);
		} else {
			setTitle(titleRes);
		}
	}

	/**
	 * The controls are inflated by now, so the screen can take the toolbar's colours.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		int toolbarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
		// A resolved colour of 0 is passed as -1, meaning unknown, and the text colour is always
		// -1 here.
		onToolbarSwatchReady(toolbarColor != 0 ? toolbarColor : -1, -1);
	}

	/**
	 * The toolbar's background and text colours; -1 where unknown.
	 */
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			String parent = findParent(this);
			if (parent != null) {
				// CLEAR_TOP with SINGLE_TOP returns to a running parent instance and drops the
				// screens above it, instead of stacking a new parent.
				startActivity(new Intent().setClassName(this, parent)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				finish();
			} else {
				// With no declared parent, Up behaves as Back.
				onBackPressed();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Class names of the screens that Up may lead to.
	 */
	public String[] getParentClassNamesArray() {
		// Empty by default, so findParent returns null and Up falls back to Back.
		return new String[0];
	}

	protected boolean isParentReachable() {
		return false;
	}
}
