/*
 * Runs as the application object, so its onCreate executes once per process before any activity or
 * service. It requests notification permission and registers the low-importance media channel. It
 * also holds the channel id and name and the action strings that MediaNotifService matches to
 * drive playback.
 */
package com.bridenia.Notification;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.bridenia.R;
import com.bridenia.Utility.UtilPermission;

public class NotificationCenter extends Application {
    public static final String channel_ID = "mediaGalleryChannel";
    public static final String channel_name = "Media";
    public static final String ACTION_PLAY = "com.bridenia.ACTION_PLAY";
    public static final String ACTION_PREV = "com.bridenia.ACTION_PREVIOUS";
    public static final String ACTION_NEXT = "com.bridenia.ACTION_NEXT";
    public static final String ACTION_FAST_REWIND = "com.bridenia.ACTION_FAST_REWIND";
    public static final String ACTION_FAST_FORWARD = "com.bridenia.ACTION_FAST_FORWARD";
    public static final String ACTION_STOP = "com.bridenia.ACTION_STOP";

    @Override
    public void onCreate() {
        super.onCreate();

        createNotification();
    }

    private void createNotification() {
        UtilPermission.requestPermissionForNotif(null);

        // Channels exist only from Android O onward. IMPORTANCE_LOW posts without sound, and the
        // description is a fixed prefix followed by the app name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(channel_ID, channel_name, NotificationManager.IMPORTANCE_LOW);
            serviceChannel.setDescription("اپلیکیشن " + getResources().getString(R.string.app_name));

            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null)
                manager.createNotificationChannel(serviceChannel);
        }
    }
}
