package com.nortaLin;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: this build shows no ads. loadBanner loads nothing and leaves the
 * ad layout empty; refresh does nothing.
 */
public final class AdManager {
	private AdManager() {
	}

	public static void loadBanner(Activity activity, LinearLayout adLayout) {
	}

	public static void refresh() {
	}
}
