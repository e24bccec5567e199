// Stand-in for Firebase Crashlytics (no registry serves a build that runs here): a plain
// stand-in with only what the app calls, getInstance() and setCustomKey(String, String).
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /** Logs the key and its value. */
    public void setCustomKey(String key, String value) {
        Log.d(TAG, "custom key " + key + " = " + value);
    }
}
