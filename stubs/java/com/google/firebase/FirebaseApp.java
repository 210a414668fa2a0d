// Stand-in for Firebase Core (com.google.firebase:firebase-common): keeps the application context.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {

    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new FirebaseApp(app != null ? app : context);
        }
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null)
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }

    public void setDataCollectionDefaultEnabled(boolean enabled) {
        // This only logs, whereas Firebase stores the setting so it holds across launches.
        Log.d("FirebaseApp", "setDataCollectionDefaultEnabled: " + enabled);
    }
}
