// Stand-in for Firebase Crashlytics (no registry serves a build that runs here): a plain
// in-memory stand-in with only what the app calls, getInstance() and setCustomKey(String, String).
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, String> customKeys = new HashMap<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /** Keeps the key in memory; a later call with the same key replaces the value. */
    public void setCustomKey(String key, String value) {
        synchronized (customKeys) {
            customKeys.put(key, value);
        }
        Log.d(TAG, "custom key " + key + " = " + value);
    }
}
