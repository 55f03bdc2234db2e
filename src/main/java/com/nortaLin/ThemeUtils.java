package com.nortaLin;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and themes from theme attributes. */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource id a theme attribute points at (such as a style), or 0 when it is not set. */
	public static int getThemeAttrResId(Context context, int attrResId) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attrResId, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The colour of controls (colorControlNormal) in the given themed context. */
	public static int getControlColor(Context themed) {
		return getColor(themed, R.attr.colorControlNormal);
	}

	/** The control colour dimmed by the theme's disabledAlpha. */
	public static int getInactiveColor(Context themed, int controlColor) {
		TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
		float alpha = a.getFloat(0, 0.5f);
		a.recycle();
		int dimmed = Math.round(Color.alpha(controlColor) * alpha);
		return (controlColor & 0x00FFFFFF) | (dimmed << 24);
	}

	/** A colour attribute of the context's theme (a colour list gives its default colour). */
	public static int getColor(Context context, int attrResId) {
		TypedArray a = context.obtainStyledAttributes(new int[]{attrResId});
		int color = a.getColor(0, Color.TRANSPARENT);
		a.recycle();
		return color;
	}

	/** The background (colorPrimary) of a toolbar theme. */
	public static int getBackgroundColor(Context context, int themeResId) {
		return getColor(getThemedContext(context, themeResId), R.attr.colorPrimary);
	}

	/** White on a dark background, black on a light one. */
	public static int getContrastColor(int background) {
		double luminance = 0.299 * Color.red(background) + 0.587 * Color.green(background)
				+ 0.114 * Color.blue(background);
		return luminance < 128 ? Color.WHITE : Color.BLACK;
	}

	/** The primary colour mixed half way towards the background. */
	public static int getSecondaryColor(int background, int primary) {
		return Color.argb(Color.alpha(primary),
				(Color.red(background) + Color.red(primary)) / 2,
				(Color.green(background) + Color.green(primary)) / 2,
				(Color.blue(background) + Color.blue(primary)) / 2);
	}
}
