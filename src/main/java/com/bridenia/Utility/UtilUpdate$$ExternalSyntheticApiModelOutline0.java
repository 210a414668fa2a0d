package com.bridenia.Utility;

import android.app.NotificationChannel;

import com.bridenia.Notification.NotificationCenter;
import com.bridenia.View.activities.PlayerBase;

public final /* synthetic */ class UtilUpdate$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static /* synthetic */ Object m(NotificationCenter notificationCenter, Class cls) {
        return notificationCenter.getSystemService(cls);
    }

    public static /* synthetic */ Object m(PlayerBase playerBase, Class cls) {
        return playerBase.getSystemService(cls);
    }

    public static /* synthetic */ void m() {
    }
}
