/*
 * Stays alive alongside the app's task so that, when the user swipes the task away, the player's
 * notification (id 101, posted by PlayerBase.sendOnChannel) is removed instead of being left
 * behind. It must be declared with stopWithTask="false" to receive onTaskRemoved.
 */
package com.bridenia.Notification;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class KillNotificationService extends Service {

    private static final int playerNotificationId = 101;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.cancel(playerNotificationId);
        stopSelf();
    }
}
