package com.ixlerel.dev519330.app772018;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.UserManager;

import java.net.URISyntaxException;

/**
 * What the device lets the app do outside itself: set the wallpaper, open links in other apps.
 */
public final class WallpaperCapability {

    private WallpaperCapability() {
    }

    // True when the user may not change the wallpaper (a device policy or user restriction).
    public static boolean isUnsupported() {
        final Context context = AndromoApplication.getInstance();
        if (context == null) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final UserManager users = (UserManager) context.getSystemService(Context.USER_SERVICE);
            return users != null && users.hasUserRestriction(UserManager.DISALLOW_SET_WALLPAPER);
        }
        return false;
    }

    /**
     * Opens a URL, or an intent: URI, in the app that takes it.
     * Throws ActivityNotFoundException when none does or the intent URI cannot be read.
     */
    public static void openUrl(Context context, String url) {
        final Intent intent;
        if (url.startsWith("intent:") || url.startsWith("android-app:")) {
            intent = parseAppIntent(Uri.parse(url));
            if (intent == null) {
                throw new ActivityNotFoundException("Unreadable intent URI: " + url);
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    // Opens an intent: or android-app: URI; false when it cannot be read or no app takes it.
    public static boolean openUri(Activity activity, Uri uri) {
        final Intent intent = parseAppIntent(uri);
        if (intent == null) {
            return false;
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    // A messaging link (sms, smsto) is sent to; anything else is viewed.
    public static Intent createIntent(Uri uri, String scheme) {
        if ("sms".equals(scheme) || "smsto".equals(scheme)) {
            return new Intent(Intent.ACTION_SENDTO, uri);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * The intent an intent: or android-app: URI describes, limited to what a browser may start:
     * a browsable activity, chosen by the system rather than named by the page.
     */
    private static Intent parseAppIntent(Uri uri) {
        try {
            final int flags = "android-app".equalsIgnoreCase(uri.getScheme())
                    ? Intent.URI_ANDROID_APP_SCHEME : Intent.URI_INTENT_SCHEME;
            final Intent intent = Intent.parseUri(uri.toString(), flags);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            return intent;
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
    }
}
