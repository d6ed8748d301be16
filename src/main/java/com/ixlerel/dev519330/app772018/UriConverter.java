package com.ixlerel.dev519330.app772018;

import android.content.Intent;
import android.net.Uri;

/**
 * Builds the URIs handed to other apps for the links of a web page.
 * The int arguments are the caller's opaque option codes; no option is defined for them here,
 * so they change nothing.
 */
public final class UriConverter {

    private UriConverter() {
    }

    public static Uri buildTelUri(String number, int flags) {
        return Uri.fromParts("tel", number, null);
    }

    // The same URI with its scheme in lower case, as intent filters expect it.
    public static Uri normalize(Uri uri, int flags) {
        return uri.normalizeScheme();
    }

    /**
     * The link as an intent: URI that views it, e.g. whatsapp://send?text=hi becomes
     * intent://send?text=hi#Intent;scheme=whatsapp;action=android.intent.action.VIEW;end.
     * Throws IllegalArgumentException for a link without a scheme.
     */
    public static Uri toIntentUri(Uri uri) {
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("No scheme: " + uri);
        }
        return Uri.parse(new Intent(Intent.ACTION_VIEW, uri).toUri(Intent.URI_INTENT_SCHEME));
    }
}
