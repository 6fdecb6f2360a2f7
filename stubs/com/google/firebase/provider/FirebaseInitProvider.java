// Stand-in for Firebase's FirebaseInitProvider (not available here): started by the manifest
// before Application.onCreate, it keeps the application Context for the other stand-ins.
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class FirebaseInitProvider extends ContentProvider {

    private static volatile Context applicationContext;

    /**
     * The application Context stored when this provider was created.
     *
     * @throws IllegalStateException if the provider has not been created yet
     */
    public static Context getApplicationContext() {
        Context context = applicationContext;
        if (context == null) {
            throw new IllegalStateException(
                    "FirebaseInitProvider has not run; is it declared in the manifest?");
        }
        return context;
    }

    @Override
    public boolean onCreate() {
        // This only stores the Context, while Firebase's provider initializes the default
        // FirebaseApp at this point.
        applicationContext = getContext().getApplicationContext();
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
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
