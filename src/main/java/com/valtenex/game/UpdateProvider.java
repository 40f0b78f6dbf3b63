/*
 * Serves one file, the downloaded update package in the app's private files folder, to other apps
 * through a content URI so an installer can read it. Only openFile does real work: it accepts a
 * URI whose last segment is the package's name and returns a read-only descriptor. getType reports
 * the Android package MIME type, query returns nothing, and every write method throws.
 */
package com.valtenex.game;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

// Sirve al instalador, solo para lectura, el APK descargado en la carpeta de
// archivos de la app (content://com.valtenex.game.update/valtenex_update.apk).
public class UpdateProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any other last segment, including a null one, is refused, so no other file in the folder
        // can be opened through this URI.
        if (!"valtenex_update.apk".equals(uri.getLastPathSegment())) {
            throw new FileNotFoundException(uri.toString());
        }
        File apk = new File(getContext().getFilesDir(), "valtenex_update.apk");
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Solo lectura");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Solo lectura");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Solo lectura");
    }
}
