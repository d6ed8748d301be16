/*
 * A read-only content provider that serves the app's bundled assets, treating the URI path
 * (without its leading slash) as the asset name. openAssetFile and openTypedAssetFile both hand
 * back an AssetFileDescriptor over that asset. query returns one metadata row giving the name, the
 * size when known, a type and a data value. Every asset is reported as image/jpeg whatever it
 * holds. Insert, delete and update change nothing.
 */
package com.ixlerel.dev519330.app772018;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Content provider that serves files from the application's assets.
 */
public class FileAssetProvider extends ContentProvider {

    /**
     * Taken from the provider's context in onCreate. Every open and query reads assets through it,
     * so none of them can work before onCreate has run.
     */
    private AssetManager assets;

    /**
     * Builds the exception text from the unable_to_open_file string resource, with the URI filled
     * in.
     */
    private static String unableToOpenMessage(Uri uri) {
        return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public boolean onCreate() {
        final Context context = getContext();
        assets = context.getAssets();
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // For a URI whose path is /images/a.jpg this yields images/a.jpg, the form openFd expects,
        // relative to the assets root.
        final String filePath = uri.getPath().substring(1); //remove leading '/'
        if (filePath == null) {
            throw new FileNotFoundException(unableToOpenMessage(uri));
        } else {
            try {
                // Any IOException from openFd, such as for a missing asset, is rethrown as
                // FileNotFoundException, the one checked exception this method may declare.
                return assets.openFd(filePath);
            } catch (IOException e) {
                throw new FileNotFoundException(unableToOpenMessage(uri));
            }
        }
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        // The MIME filter and opts are ignored; the asset is resolved exactly as in openAssetFile.
        final String filePath = uri.getPath().substring(1); //remove leading '/'
        if (filePath == null) {
            throw new FileNotFoundException(unableToOpenMessage(uri));
        } else {
            try {
                return assets.openFd(filePath);
            } catch (IOException e) {
                throw new FileNotFoundException(unableToOpenMessage(uri));
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        // The same fixed type is returned for every URI and is repeated in each query row.
        return "image/jpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final String filePath = uri.getPath().substring(1); //remove leading '/'
        // Zero here stands both for a size that could not be read and for an empty asset; the two
        // cases are not told apart later.
        long fileSize = 0L;
        if (filePath != null) {
            final AssetFileDescriptor afd;
            try {
                // The descriptor is opened only to read its length and is closed straight away; a
                // failure to close it is ignored.
                afd = assets.openFd(filePath);
                if (afd != null) {
                    fileSize = afd.getLength();
                    try {
                        afd.close();
                    } catch (IOException ignored) {
                    }
                }
            } catch (IOException e) {
                // size stays unknown
            }
        }

        final String[] fileDetails;
        // With no known size the SIZE column is left out, so the cursor has three columns instead
        // of four.
        if (fileSize == 0L) {
            fileDetails = new String[] { OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.Images.Media.DATA };
        } else {
            fileDetails = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.Images.Media.DATA };
        }

        final MatrixCursor cursor = new MatrixCursor(fileDetails);
        Object[] row;
        if (fileSize == 0L) {
            // The row values must line up with the column array chosen above. For a 51200-byte
            // asset the row is name, 51200, image/jpeg, name. DATA holds the last path segment,
            // not a file-system path.
            row = new Object[] { uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment() };
        } else {
            row = new Object[] { uri.getLastPathSegment(), fileSize, "image/jpeg", uri.getLastPathSegment() };
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
