package com.ixlerel.dev519330.app772018;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Screen orientation and size, and colors taken from themes.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    // The screen width in pixels as it is when held in portrait: the shorter side.
    public static int getPortraitWidth(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    // The resource a theme attribute points at, or 0 when the theme does not set it.
    public static int getThemeAttrResId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    // The color of a theme (its colorPrimary), or the context's own colorPrimary if it sets none.
    public static int getThemeColor(Context context, int themeResId) {
        final TypedArray a = context.obtainStyledAttributes(themeResId, new int[] { R.attr.colorPrimary });
        try {
            return a.getColor(0, getAttrColor(context, R.attr.colorPrimary));
        } finally {
            a.recycle();
        }
    }

    // The color of a theme attribute of the context, or 0 when the theme does not set it.
    public static int getAttrColor(Context context, int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    // Black or white, whichever reads better on the given color.
    public static int getContrastColor(int color) {
        return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    // The two colors mixed half and half.
    public static int blendColors(int color1, int color2) {
        return ColorUtils.blendARGB(color1, color2, 0.5f);
    }
}
