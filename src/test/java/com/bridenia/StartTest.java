/*
 * Checks what the splash screen does on start. With a network it fills Realm with media, albums
 * and layout items, then opens the intro on first start and MainActivity once isShowAppIntro is
 * set. Without a network it shows a dialog: going offline needs a stored user, retry restarts the
 * splash, and exit finishes it. With a network but no reachable server, it shows an error toast
 * and the dialog, and its worker thread ends.
 */
package com.bridenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.bridenia.DataModel.RealmDTO.AlbumRO;
import com.bridenia.DataModel.RealmDTO.AppLayoutItemRO;
import com.bridenia.DataModel.RealmDTO.MediaRO;
import com.bridenia.Utility.Constant;
import com.bridenia.View.activities.AppIntroActivity;
import com.bridenia.View.activities.MainActivity;
import com.bridenia.View.activities.SplashActivity;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 1 and 2: the splash loads the base info and moves on; without a network it offers retry, offline and exit. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Polls until the application records a started activity and returns it. Each call consumes
     * one start from Robolectric's queue.
     */
    private Intent nextActivity() {
        Intent[] next = new Intent[1];
        Device.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void splashLoadsBaseInfoThenOpensIntroOnFirstStartAndMainAfterIt() {
        Device.setUp(true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(AppIntroActivity.class.getName(), nextActivity().getComponent().getClassName());
        try (Realm realm = Realm.getDefaultInstance()) {
            assertTrue(realm.where(MediaRO.class).count() > 0);
            assertTrue(realm.where(AlbumRO.class).count() > 0);
            assertTrue(realm.where(AppLayoutItemRO.class).count() > 0);
        }

        // Marks the intro as seen, so the next splash opens MainActivity.
        RuntimeEnvironment.getApplication().getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE)
                .edit().putBoolean("isShowAppIntro", true).commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void withoutNetworkTheDialogOffersRetryOfflineOnlyWithAStoredUserAndExit() {
        Device.setUp(false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // No user is stored yet, so going offline keeps the dialog open, shows a toast and starts
        // nothing.
        dialog.findViewById(R.id.go_offline).performClick();
        assertTrue(dialog.isShowing());
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Any value under the user key is enough here, even an empty JSON object.
        splash.getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE).edit().putString("user", "{}").commit();
        dialog.findViewById(R.id.go_offline).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog second = ShadowDialog.getLatestDialog();
        second.findViewById(R.id.retry).performClick();
        // Retry starts a new SplashActivity and finishes this one.
        assertEquals(SplashActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());

        SplashActivity third = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.exit).performClick();
        assertTrue(third.isFinishing());

        // A network without the server: the dialog shows, and the thread that found the server unreachable ends.
        Device.setUp(true);
        // Nothing listens on port 1 of the loopback address here, so requests cannot reach the
        // server although the device reports a network.
        Constant.BASE_URL = Constant.BASE_URL_DOWNLOAD = "http://127.0.0.1:1";
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(Device.waitFor(() -> ShadowToast.showedToast("متاسفانه ارتباط با سرور قطع است")));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Looks through every live thread's stack for frames of SplashActivity or its nested and
        // anonymous classes, whose names share that prefix, and waits until none is left.
        assertTrue(Device.waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(java.util.Arrays::stream)
                .noneMatch(f -> f.getClassName().startsWith(SplashActivity.class.getName()))));
    }
}
