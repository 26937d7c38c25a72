/*
 * Resolves theme attributes to colours and style resources through obtainStyledAttributes,
 * recycling each TypedArray after one read. getThemeStyle and getStyle let a caller look up a
 * style attribute and wrap a context in that style; getStyleColor and getTintColor then read text
 * colours from the wrapped context.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeAttrs {

    /** The colour a theme attribute resolves to, 0 when unset. */
    public static int getAttrColor(Context c, int attrResId) {
        return themeColor(c, attrResId, 0);
    }

    /** The style resource a theme attribute points to, 0 when unset. */
    public static int getThemeStyle(Context c, int attrResId) {
        TypedArray a = c.obtainStyledAttributes(new int[] { attrResId });
        int styleResId = a.getResourceId(0, 0);
        a.recycle();
        return styleResId;
    }

    /** A context with the style applied over the context's theme. */
    public static Context getStyle(Context c, int styleResId) {
        return new ContextThemeWrapper(c, styleResId);
    }

    /** The style's primary text colour. */
    public static int getStyleColor(Context style) {
        return themeColor(style, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** baseColor dimmed to the opacity of the style's secondary text colour. */
    public static int getTintColor(Context style, int baseColor) {
        // When the style sets no secondary text colour, the fallback 0x80FFFFFF gives an alpha of
        // 128.
        int alpha = Color.alpha(themeColor(style, android.R.attr.textColorSecondary, 0x80FFFFFF));
        // Multiplies the two alphas and keeps baseColor's RGB: with a secondary alpha of 128,
        // 0xFF112233 becomes 255 * 128 / 255 = 128, so 0x80112233; the product is at most 255, so
        // it fits the top byte.
        return (Color.alpha(baseColor) * alpha / 255) << 24 | (baseColor & 0x00FFFFFF);
    }

    private static int themeColor(Context c, int attrResId, int defaultColor) {
        TypedArray a = c.obtainStyledAttributes(new int[] { attrResId });
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }
}
