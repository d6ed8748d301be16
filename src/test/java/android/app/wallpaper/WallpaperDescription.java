package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 (API 36) class in its method
 * signatures, but the SDK 35 android-all jar the tests run on lacks it, so WallpaperManager could
 * not even be loaded. Nothing creates one on SDK 35; the empty class only lets the shadow load.
 */
public final class WallpaperDescription {
}
