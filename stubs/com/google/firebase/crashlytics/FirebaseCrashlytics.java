// Stand-in for Firebase Crashlytics (not available here): log lines go to Logcat instead of a
// crash report.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";

    private static FirebaseCrashlytics instance;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    /** Nothing is uploaded here and every line is logged either way, so the setting is not kept. */
    public void setCrashlyticsCollectionEnabled(boolean enabled) {
    }

    /** Writes the line to Logcat. */
    public void log(String message) {
        Log.i(TAG, message);
    }
}
