package com.nortaLin;

import android.content.Context;

/** The app's name, for texts such as "Listening to <app>". */
public final class AppUtils {
	private AppUtils() {
	}

	/** The string resource id of the app's label (0 when the label is not a resource). */
	public static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int appNameResId) {
		if (appNameResId != 0) {
			return context.getString(appNameResId);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
