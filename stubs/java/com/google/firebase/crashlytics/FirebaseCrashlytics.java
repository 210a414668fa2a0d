// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics): reports go to Logcat.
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

    /**
     * Each method here only writes to Logcat, so nothing is kept or sent to Crashlytics.
     */
    public void recordException(Throwable throwable) {
        Log.e(TAG, "recordException", throwable);
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void setUserId(String identifier) {
        Log.i(TAG, "setUserId: " + identifier);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, "setCustomKey: " + key + "=" + value);
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        Log.i(TAG, "setCrashlyticsCollectionEnabled: " + enabled);
    }
}
