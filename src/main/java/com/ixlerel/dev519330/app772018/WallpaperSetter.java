package com.ixlerel.dev519330.app772018;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

/**
 * The photo gallery's routes to the wallpaper: whether it goes through the "Set as" chooser
 * (ACTION_ATTACH_DATA), and the system's wallpaper picker (ACTION_SET_WALLPAPER) for when no app
 * takes that chooser. Only where there is no picker either does the gallery write the wallpaper
 * itself with WallpaperManager.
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

    /** Opens the wallpaper picker, where the user picks the image (the photo's copy is in Pictures). */
    public static void launchFallback(final Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
