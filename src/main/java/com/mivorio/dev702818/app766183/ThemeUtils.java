/*
 * Static helpers that read attributes from a context's theme or a given theme, build a theme by
 * laying a style over the context's, and fade a colour by the theme's disabled alpha.
 */
package com.mivorio.dev702818.app766183;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and resources from themes.
 */
final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The colour an attribute holds, or 0 when it is unset.
	 */
	static int resolveColor(Context context, int attr) {
		// The array is recycled in finally after the colour is read, so it is released on every
		// path, including when getColor throws.
		TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {attr});
		try {
			return a.getColor(0, 0);
		} finally {
			a.recycle();
		}
	}

	/**
	 * The resource an attribute refers to, or 0 when it is unset.
	 */
	static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing false keeps references unresolved, so a reference attribute yields its resource
		// id in data; a literal value or a missing attribute yields 0.
		return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
	}

	/**
	 * The context's theme with the given style laid over it.
	 */
	static Resources.Theme loadTheme(Context context, int themeRes) {
		Resources.Theme theme = context.getResources().newTheme();
		// Copying the context theme first keeps its attributes; applyStyle with force true then
		// overrides only those the style sets.
		theme.setTo(context.getTheme());
		theme.applyStyle(themeRes, true);
		return theme;
	}

	/**
	 * The theme's primary text colour.
	 */
	static int getTextColor(Resources.Theme theme) {
		TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
		try {
			return a.getColor(0, Color.BLACK);
		} finally {
			a.recycle();
		}
	}

	/**
	 * The active colour faded by the theme's disabled alpha.
	 */
	static int getInactiveColor(Resources.Theme theme, int activeColor) {
		TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
		try {
			float alpha = a.getFloat(0, 0.5f);
			// Scales only the alpha byte and keeps the RGB bits; for example, opaque 0xFF336699
			// with alpha 0.5 gives round(127.5) = 128, so the result is 0x80336699.
			return (Math.round(Color.alpha(activeColor) * alpha) << 24) | (activeColor & 0x00FFFFFF);
		} finally {
			a.recycle();
		}
	}
}
