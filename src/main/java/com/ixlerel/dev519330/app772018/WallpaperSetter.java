package com.ixlerel.dev519330.app772018;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

/**
 * The photo gallery's routes to the wallpaper besides writing it itself with WallpaperManager:
 * the "Set as" chooser (ACTION_ATTACH_DATA) and, for when no app takes that, the system's
 * wallpaper picker (ACTION_SET_WALLPAPER).
 */
public class WallpaperSetter {

    /** True where wallpaper apps take a photo through the "Set as" chooser (GINGERBREAD and later). */
    public static boolean prefersChooser() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /** True when the device has a wallpaper picker, i.e. an activity for ACTION_SET_WALLPAPER. */
    public static boolean hasFallback() {
        return new Intent(Intent.ACTION_SET_WALLPAPER).resolveActivity(AndromoApplication.getInstance().getPackageManager()) != null;
    }

    /** Opens the wallpaper picker, where the user picks the image that WallpaperManager then sets. */
    public static void launchFallback(final Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
