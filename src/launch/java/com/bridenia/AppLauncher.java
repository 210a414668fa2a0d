package com.bridenia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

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
        Device.network(true);
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.bridenia");
        while (intent != null) {
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            System.out.println("== " + activity.getClass().getSimpleName());
            Intent[] next = new Intent[1];
            Device.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
            show(activity);
            intent = next[0];
        }
    }

    private void show(Activity activity) throws Exception {
        System.out.print(Device.texts(activity.getWindow().getDecorView()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) System.out.print("[dialog]\n" + Device.texts(dialog.getWindow().getDecorView()));
        File file = Device.screenshot(activity, new File("target/screens/" + (++shots) + "-" + activity.getClass().getSimpleName() + ".png"));
        System.out.println("-> " + file);
    }
}
