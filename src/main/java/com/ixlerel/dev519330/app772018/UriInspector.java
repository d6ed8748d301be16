package com.ixlerel.dev519330.app772018;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Classifies the links a web page opens and gives them a form to show to the user.
 */
public final class UriInspector {

    // Longest URL shown in a message before it is cut
    private static final int MAX_DISPLAY_LENGTH = 60;

    private UriInspector() {
    }

    // A link that names another app's activity itself: intent: or android-app: URIs.
    public static boolean isExternalAppUri(Uri uri) {
        final String scheme = uri.getScheme();
        return "intent".equalsIgnoreCase(scheme) || "android-app".equalsIgnoreCase(scheme);
    }

    // A link the WebView loads itself.
    public static boolean isWebUri(Uri uri) {
        final String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                || "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme)
                || "data".equalsIgnoreCase(scheme);
    }

    // The number of a tel: link, without any parameters after ';'.
    public static String getPhoneNumber(Uri uri) {
        final String number = uri.getSchemeSpecificPart();
        if (number == null) {
            return "";
        }
        final int params = number.indexOf(';');
        return params == -1 ? number : number.substring(0, params);
    }

    // The link as the user knows it: an intent URI shows the data it carries, if any.
    public static String getDisplayUrl(Uri uri) {
        if (isExternalAppUri(uri)) {
            try {
                final int flags = "intent".equalsIgnoreCase(uri.getScheme())
                        ? Intent.URI_INTENT_SCHEME : Intent.URI_ANDROID_APP_SCHEME;
                final Uri data = Intent.parseUri(uri.toString(), flags).getData();
                if (data != null) {
                    return data.toString();
                }
            } catch (URISyntaxException | IllegalArgumentException e) {
                // shown as it is
            }
        }
        return uri.toString();
    }

    // A web address without its scheme and trailing '/', cut to a readable length.
    public static String formatDisplayUrl(String url) {
        String text = url.replaceFirst("^(?i)https?://", "");
        if (text.endsWith("/")) {
            text = text.substring(0, text.length() - 1);
        }
        if (text.length() > MAX_DISPLAY_LENGTH) {
            text = text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
        }
        return text;
    }
}
