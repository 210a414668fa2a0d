// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): local topic and token.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        Log.i("FirebaseMessaging", "subscribeToTopic: " + topic);
        // This completes at once without contacting any server, unlike FCM's subscription.
        return Tasks.forResult(null);
    }

    /** A random id created on first use and kept in the app's preferences. */
    public Task<String> getToken() {
        try {
            return Tasks.forResult(token(FirebaseApp.getInstance().getApplicationContext()));
        } catch (IllegalStateException e) {
            return Tasks.forException(e);
        }
    }

    private static synchronized String token(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            // The token is a random UUID made on the device, whereas FCM issues it from its
            // servers and reports changes through onNewToken.
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).commit();
        }
        return token;
    }
}
