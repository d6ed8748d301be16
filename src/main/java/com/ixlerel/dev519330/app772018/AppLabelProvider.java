package com.ixlerel.dev519330.app772018;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * The app's name and theme as the manifest and the theme give them.
 */
public final class AppLabelProvider {

    private AppLabelProvider() {
    }

    // The string resource of the application label, or 0 when the label is not a resource.
    public static int getAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameRes) {
        if (appNameRes > 0) {
            return context.getString(appNameRes);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    // 0 for a light theme, 1 for a dark one.
    public static int getThemeIndex(Context context) {
        final TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.isLightTheme });
        try {
            return a.getBoolean(0, true) ? 0 : 1;
        } finally {
            a.recycle();
        }
    }
}
