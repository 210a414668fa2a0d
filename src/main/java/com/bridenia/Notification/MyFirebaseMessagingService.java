/*
 * Connects the app to Firebase Cloud Messaging. It subscribes the device once to a default topic
 * and reports the registration token to the server through ApiService. Notification payloads
 * become system notifications, and data payloads are stored as unread MessageRO rows in Realm. A
 * shared-preferences flag records whether the topic subscription succeeded; onNewToken clears it
 * and resubscribes, so a token change forces a fresh subscription.
 */
package com.bridenia.Notification;

import static com.bridenia.Utility.Constant.PreferencesKey;
import static com.bridenia.Utility.Constant.prefIsSetFcmDefaultTopicKey;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bridenia.Api.ApiService;
import com.bridenia.DataModel.ObjectModel.UserClient;
import com.bridenia.DataModel.RealmDTO.MessageRO;
import com.bridenia.R;
import com.bridenia.Utility.Constant;
import com.bridenia.View.activities.MainActivity;

import io.realm.Realm;

import java.util.Date;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Subscribes only while the flag is false. The flag is set only in the success callback, so a
     * failed attempt is tried again on the next call.
     */
    public static void SubscribeToTopic(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PreferencesKey, Context.MODE_PRIVATE);
        if (!preferences.getBoolean(prefIsSetFcmDefaultTopicKey, false)) {
            /*
              Subscribe to the default topic to receive any message the server sends
             */
            FirebaseMessaging.getInstance().subscribeToTopic("%all")
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean(prefIsSetFcmDefaultTopicKey, true);
                            editor.apply();
                        }
                    });
        }
    }

    /**
     * Sends an FCM token to the server with the stored user's phone number, or null when no
     * UserClient exists. A null or empty token means the current one is fetched from
     * FirebaseMessaging first. The caller's callback, if any, gets the server result in both
     * branches, but only the branch with a supplied token saves the response's ver value.
     */
    public static void SendFcmToken(Context context, String token, ApiService.OnInfoReceived onFcmTokenSent) {
        if (token == null || token.length() <= 0)
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                // When fetching the token fails, the error is only logged and onFcmTokenSent is
                // never called.
                if (!task.isSuccessful()) {
                    Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                    return;
                }

                // Get new FCM registration token
                String fetchedToken = task.getResult();

                // Send token
                UserClient userClient = UserClient.getUserClient(context);
                String userId = userClient == null ? null : userClient.getPhoneNumber();
                new ApiService(context).sendFcmToken((isSuccess, response) -> {
                    if (onFcmTokenSent != null) onFcmTokenSent.onReceived(isSuccess, response);
                }, userId, fetchedToken);
            });
        else {
            // Send token
            UserClient userClient = UserClient.getUserClient(context);
            String userId = userClient == null ? null : userClient.getPhoneNumber();
            new ApiService(context).sendFcmToken((isSuccess, response) -> {
                try {
                    // A successful response carrying ver is saved under prefLastVersionKey. Any
                    // exception while reading it is logged and sent to Crashlytics, and the
                    // callback still runs afterwards.
                    if (isSuccess && response != null && response.has("ver")) {
                        String version = response.getString("ver");
                        SharedPreferences preferences = context.getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(Constant.prefLastVersionKey, version);
                        editor.apply();
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "SendFcmToken: ", ex);
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
                if (onFcmTokenSent != null) onFcmTokenSent.onReceived(isSuccess, response);
            }, userId, token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) sendNotification(remoteMessage.getNotification());

        // Check if message contains a data payload.
        Map<String, String> data = remoteMessage.getData();
        // The data payload is handled separately from the notification payload, so one message can
        // both show a notification and be stored.
        if (data.size() > 0) {
            Log.w(TAG, "Message data payload: " + data);

            // Handle data payload of FCM messages.
            try (Realm realm = Realm.getDefaultInstance()) {
                realm.beginTransaction();

                MessageRO messageRO = realm.createObject(MessageRO.class);
                messageRO.setTitle(data.get("title"));
                messageRO.setBody(data.get("body"));
                messageRO.setImageUrl(data.containsKey("imageUrl") ? data.get("imageUrl") : null);
                messageRO.setCheck(false);
                messageRO.setDate(new Date());

                realm.commitTransaction();
            } catch (Exception ex) {
                Log.e(TAG, "loadLayout: ", ex);
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        Log.d(TAG, "Refreshed token");

        SharedPreferences preferences = getSharedPreferences(PreferencesKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // A new token makes the earlier subscription record stale, so the flag is cleared before
        // SubscribeToTopic runs, which makes it subscribe again.
        editor.putBoolean(prefIsSetFcmDefaultTopicKey, false);
        editor.apply();

        // If you want to send messages to this application instance or
        // manage this apps subscriptions on the server side, send the
        // FCM registration token to your app server.
        SubscribeToTopic(this);

        // The new token is passed in directly, so SendFcmToken skips the fetch and saves the
        // server version. With no MainActivity instance, nothing is sent here.
        if (MainActivity.getInstance() != null)
            SendFcmToken(this, token, null);
    }

    /**
     * Create a notification for showing in notification system.
     *
     * @param notification FCM notification
     */
    private void sendNotification(RemoteMessage.Notification notification) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT lets the pending intent fire only once, and
        // FLAG_IMMUTABLE stops the sender from altering it. CLEAR_TOP brings an existing
        // MainActivity forward instead of stacking a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), Constant.Logo_Drawer_id))
                        .setSmallIcon(Constant.Logo_Drawer_id)
                        .setContentTitle(notification.getTitle())
                        .setContentText(notification.getBody())
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Media",
                    NotificationManager.IMPORTANCE_DEFAULT);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }

        if (notificationManager != null)
            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
