package com.bridenia.View.misc;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

/** Robolectric's application for the tests (found by its name): the app's own, on a device whose storage is mounted from boot. */
public class TestMyAppInit extends MyAppInit {
    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
    }
}
