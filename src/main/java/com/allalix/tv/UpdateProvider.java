/*
 * Hands the verified update file that TvUpdater writes (cache dir, updates/update.apk) to the
 * system installer. The provider is not exported: the installer reads it through the grant on
 * TvUpdater's install intent, read-only.
 */
package com.allalix.tv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the downloaded update APK by content URI.
 */
public final class UpdateProvider extends ContentProvider {

    private static final String APK_TYPE = "application/vnd.android.package-archive";

    /** The content URI of the verified update file. */
    static Uri uriFor(Context context) {
        return new Uri.Builder().scheme("content")
                .authority(context.getPackageName() + ".updates")
                .appendPath("update.apk")
                .build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!uriFor(getContext()).equals(uri)) throw new FileNotFoundException(uri.toString());
        File apk = new File(new File(getContext().getCacheDir(), "updates"), "update.apk");
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return APK_TYPE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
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
