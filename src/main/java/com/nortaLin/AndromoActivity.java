package com.nortaLin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the four audio screens. Its action bar is the toolbar. onCreate lays out the screen
 * through the setContentView() hook; once the screen's own onCreate has run, the toolbar colour
 * (the theme's colorPrimary) is handed to onToolbarSwatchReady, and after the first start the
 * screen gets one onDelayedAdLoad call.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	private final Handler handler = new Handler();
	private boolean adLoadPosted;
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/** Tells whether an activity names a parent screen that this package holds. */
	public static class ActivityHelper {
		public ActivityHelper() {
		}

		/**
		 * True when one of the activity's parent class names is a class other than its own that
		 * is declared in the package. The theme name does not change the answer.
		 */
		boolean isParentReachable(Activity a, String themeName) {
			if (!(a instanceof AndromoActivity)) {
				return false;
			}
			String[] names = ((AndromoActivity) a).getParentClassNamesArray();
			if (names == null) {
				return false;
			}
			for (String name : names) {
				if (name == null || name.length() == 0 || name.equals(a.getClass().getName())) {
					continue;
				}
				try {
					a.getPackageManager().getActivityInfo(new ComponentName(a, name), 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					// Not a screen of this package; try the next name.
				}
			}
			return false;
		}
	}

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	/** Sets the screen's layout; called from onCreate before the screen looks up its views. */
	protected abstract void setContentView();

	/** Colours for the toolbar and the controls; -1 means none (use the theme). */
	protected void onToolbarSwatchReady(int toolbarColor, int controlColor) {
	}

	/** Called once after the screen has started, to load its ads. */
	public void onDelayedAdLoad() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/** Runs after the screen's onCreate, when its views (the inflated controls too) exist. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!adLoadPosted) {
			adLoadPosted = true;
			handler.post(delayedAdLoad);
		}
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/**
	 * Finishes the options menu that the screen has inflated. The base adds no items of its own,
	 * whatever addBaseItems asks.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}
}
