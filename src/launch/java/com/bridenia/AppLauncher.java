package com.bridenia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start: Robolectric plays the device and its launcher. It starts the manifest's launcher
 * activity on a connected Wi-Fi network and runs the main looper, starting each activity the app asks for,
 * printing the texts on it and saving a screenshot of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    private int shots;

    @Test
    public void launch() throws Exception {
        Device.setUp(true);
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.bridenia");
        while (intent != null) {
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            System.out.println("== " + activity.getClass().getSimpleName());
            Intent[] next = new Intent[1];
            Device.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
            show(activity);
            // The intro waits for its user: a new user pages through it and taps Done.
            for (String button : new String[]{"بعدی", "بعدی", "بعدی", "بعدی", "پایان"})
                if (next[0] == null && tap(activity.getWindow().getDecorView(), button))
                    next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            intent = next[0];
        }
    }

    private boolean tap(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
            System.out.println("(user taps " + text + ")");
            v.performClick();
            Device.waitFor(() -> true);
            return true;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (tap(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private void show(Activity activity) throws Exception {
        System.out.print(Device.texts(activity.getWindow().getDecorView()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) System.out.print("[dialog]\n" + Device.texts(dialog.getWindow().getDecorView()));
        File file = Device.screenshot(activity, new File("target/screens/" + (++shots) + "-" + activity.getClass().getSimpleName() + ".png"));
        System.out.println("-> " + file);
    }
}
