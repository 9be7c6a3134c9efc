/*
 * Static helpers that read colours and styles from a Context's theme or from a Resources.Theme.
 * resolveColorAttr and getPrimaryColor share firstColor, which always recycles the TypedArray and
 * maps a missing or unreadable colour to 0. themeFromId builds a Theme that the other helpers
 * (getPrimaryColor, tint, contrastColor) can read.
 */
package com.melridex.terbaru;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Colours and themes read from theme attributes.
 */
public final class ThemeUtils {
	/**
	 * The luminance at which black and white text have the same contrast ratio with a background:
	 * (L + 0.05)^2 = 1.05 * 0.05.
	 */
	private static final double EQUAL_CONTRAST_LUMINANCE = Math.sqrt(1.05 * 0.05) - 0.05;

	private ThemeUtils() {
	}

	/**
	 * The colour the attribute gives in context's theme (a colour list gives its default colour),
	 * or 0 when it gives none.
	 */
	public static int resolveColorAttr(Context context, int attr) {
		return firstColor(context.obtainStyledAttributes(new int[] {attr}));
	}

	/**
	 * The resource id (for example a style) the attribute refers to in context's theme, or 0 when
	 * it refers to none.
	 */
	public static int resolveThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, a chain of references is followed, so resourceId is the final
		// target. The call returns false when the theme does not set the attribute.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * context's theme with the style themeResId applied over it, as a view themed with it sees it.
	 */
	public static Resources.Theme themeFromId(Context context, int themeResId) {
		Resources.Theme theme = context.getResources().newTheme();
		// setTo copies the base theme first, so the style is laid over it. The force flag lets the
		// style's values replace ones the base already sets.
		theme.setTo(context.getTheme());
		theme.applyStyle(themeResId, true);
		return theme;
	}

	/**
	 * The theme's colorPrimary, or 0 when it has none.
	 */
	public static int getPrimaryColor(Resources.Theme theme) {
		return firstColor(theme.obtainStyledAttributes(new int[] {R.attr.colorPrimary}));
	}

	/**
	 * The off state of color: color at the theme's disabled alpha (android:disabledAlpha, 0.5 when
	 * the theme sets none).
	 */
	public static int tint(Resources.Theme theme, int color) {
		TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
		float disabledAlpha = values.getFloat(0, 0.5f);
		values.recycle();
		// For example, opaque colour alpha 255 with disabledAlpha 0.3 gives round(76.5) = 77.
		return ColorUtils.setAlphaComponent(color, Math.round(Color.alpha(color) * disabledAlpha));
	}

	/**
	 * Black or white, whichever has the higher contrast with the theme's colorPrimary.
	 */
	public static int contrastColor(Resources.Theme theme) {
		// The threshold is about 0.179. A mid grey 0xFF808080 has luminance about 0.216 and gets
		// black; a missing colorPrimary (0) has luminance 0 and gets white.
		return (ColorUtils.calculateLuminance(getPrimaryColor(theme)) > EQUAL_CONTRAST_LUMINANCE) ? Color.BLACK : Color.WHITE;
	}

	/**
	 * The colour at index 0 of values, 0 when there is none or it is no colour. Recycles values.
	 */
	private static int firstColor(TypedArray values) {
		try {
			return values.getColor(0, 0);
		}
		catch (Resources.NotFoundException | UnsupportedOperationException e) {
			return 0;
		}
		finally {
			values.recycle();
		}
	}
}
