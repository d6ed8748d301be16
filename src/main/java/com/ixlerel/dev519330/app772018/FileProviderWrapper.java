package com.ixlerel.dev519330.app772018;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Content URIs for the app's own files, through the support library's FileProvider declared in
 * the manifest (its paths are in res/xml/provider_paths.xml).
 */
public class FileProviderWrapper {

    public static Uri getUriForFile(final Context context, final String authority, final File file) {
        return FileProvider.getUriForFile(context, authority, file);
    }
}
