/*
 * Checks and requests the storage and notification permissions, choosing a different mechanism per
 * Android version. On Android 11 (R) and later, storage access means all-files access, which the
 * user grants in a system settings screen. Older versions use the READ/WRITE_EXTERNAL_STORAGE
 * runtime permissions. Both request methods accept a null activity and fall back to
 * MainActivity.getInstance(), doing nothing if that is also null. Their outcomes arrive later in
 * the calling activity's onRequestPermissionsResult or onActivityResult, not here.
 */
package com.bridenia.Utility;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.View.activities.MainActivity;

public class UtilPermission {
    /**
     * Request code sent with the WRITE_EXTERNAL_STORAGE request so the activity's permission
     * callback can recognise its result.
     */
    public static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 1;

    /**
     * On R+ only the all-files flag counts and context is not used. Below R both read and write
     * must be granted, and a null context gives false.
     */
    public static boolean checkPermission(final Context context) {
        boolean res = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            res = Environment.isExternalStorageManager();
        } else {
            if (context != null) {
                int permissionR = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
                int permissionW = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                res = (permissionR == PackageManager.PERMISSION_GRANTED) &&
                        (permissionW == PackageManager.PERMISSION_GRANTED);
            }
        }
        return res;
    }

    /**
     * Creates the notification channel on O+. On Android 13 (TIRAMISU)+ it also asks for
     * POST_NOTIFICATIONS when that is not yet granted. Any exception is logged and reported, not
     * thrown.
     */
    public static void requestPermissionForNotif(Activity activity) {
        try {
            if (activity == null)
                activity = MainActivity.getInstance();

            if (activity != null)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String CHANNEL_ID = "mediaGalleryChannel";
                    String channelName = "Media";
                    // NotificationManager does not duplicate a channel whose ID already exists, so
                    // the channel is set up once however often this runs.
                    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                    NotificationManager manager = activity.getSystemService(NotificationManager.class);
                    manager.createNotificationChannel(channel);
                }

            if (activity != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        // The activity receives 101 back as the request code in its permission
                        // callback.
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("NotificationPermission", "requestPermissionForNotif: ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Starts the storage flow only when checkPermission reports access missing. On R+ it opens the
     * settings screen for this app's all-files access. Below R it asks for WRITE_EXTERNAL_STORAGE,
     * first showing an explanation dialog when the system says a rationale is due.
     */
    public static void requestPermission(Activity activity) {
        if (activity == null)
            activity = MainActivity.getInstance();

        if (activity != null) {
            if (!checkPermission(activity)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    try {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The package: URI points the settings screen at this app's own entry.
                        intent.setData(Uri.parse(String.format("package:%s", activity.getApplicationContext().getPackageName())));
                        activity.startActivityForResult(intent, 2296);
                    } catch (Exception e) {
                        // If the per-app screen cannot start, it opens the general all-files
                        // access list with no package, using the same request code 2296 for
                        // onActivityResult.
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                        activity.startActivityForResult(intent, 2296);
                    }

                } else {
                    // True after the user has declined once without choosing not to be asked
                    // again. The dialog's OK button then makes the actual request.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // The anonymous listener needs an effectively final copy, since activity
                        // may be reassigned above.
                        Activity finalActivity = activity;
                        new AlertDialog.Builder(activity)
                                .setTitle("\u0646\u06cc\u0627\u0632 \u0628\u0647 \u062f\u0631\u06cc\u0627\u0641\u062a \u0645\u062c\u0648\u0632")
                                .setMessage("\u0628\u0631\u0627\u06cc \u0630\u062e\u06cc\u0631\u0647 \u0641\u0627\u06cc\u0644\u200c\u0647\u0627 \u0646\u06cc\u0627\u0632 \u0628\u0647 \u062f\u0633\u062a\u0631\u0633\u06cc \u0628\u0647 \u062d\u0627\u0641\u0638\u0647 \u062f\u0627\u0631\u06cc\u0645")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityCompat.requestPermissions(finalActivity,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
                                    }
                                }).create().show();
                    } else
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
                }
            }
        }


    }

}
