package com.bridenia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridenia.Utility.Constant;
import com.bridenia.View.activities.PlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What the device gives the app under Robolectric: its network, the passing of time, the screen. */
public final class Device {
    private Device() {
    }

    /** A fresh app process on a device with external storage (mounted by TestMyAppInit) and a connected Wi-Fi network, or no network. */
    public static void setUp(boolean wifi) {
        try {
            // The tests share one JVM: the player's static MediaPlayer of an earlier test's process is gone.
            player().set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShadowEnvironment.addExternalDir("sdcard");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        var shadow = shadowOf(cm);
        shadow.setDefaultNetworkActive(wifi);
        if (!wifi) {
            shadow.setActiveNetworkInfo(null);
            return;
        }
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadow.setActiveNetworkInfo(info);
        shadow.setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadow.setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** PlayerActivity's static MediaPlayer field. */
    public static java.lang.reflect.Field player() throws NoSuchFieldException {
        java.lang.reflect.Field f = PlayerActivity.class.getDeclaredField("mMediaPlayer");
        f.setAccessible(true);
        return f;
    }

    /** The server's sample user (stubs/server/data.json), stored as LoginActivity stores a verified user. */
    public static void signedUp() {
        RuntimeEnvironment.getApplication().getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE).edit()
                .putString("user", "{\"PhoneNumber\":\"09120000000\",\"VerifyPhone\":true,\"City\":\"تهران\",\"Province\":\"تهران\",\"AliasName\":\"کاربر نمونه\","
                        + "\"IsMale\":true,\"BirthYear\":1365,\"IsMarried\":true,\"PlanUsageLimit\":0,\"JobTypeId\":2,\"EducationalDegree\":\"BachelorDegree\"}")
                .putBoolean("hasSignedUp", true).commit();
    }

    /** Lets background threads run while the main looper's clock follows, until done or 15 s pass. */
    public static boolean waitFor(BooleanSupplier done) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** The texts a user reads on a view tree, one per line. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** Saves what the activity's window shows as a PNG (needs native graphics). */
    public static File screenshot(Activity a, File file) throws Exception {
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        file.getParentFile().mkdirs();
        try (var o = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        return file;
    }
}
