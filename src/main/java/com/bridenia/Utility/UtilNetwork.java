/*
 * Answers connectivity questions for the app and shows the dialog used when there is no
 * connection. isNetworkConnected looks for an active network on Wi-Fi, cellular or Ethernet.
 * isServerReachable first requires that check to pass and then sends a HEAD request to
 * Constant.BASE_URL. The check methods catch every exception, log it and return false instead of
 * throwing, so callers can use them directly in conditions. NoInternetDialog offers three exits:
 * open MainActivity when preferences hold a "user" entry, finish the activity, or relaunch a given
 * activity.
 */
package com.bridenia.Utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.bridenia.R;
import com.bridenia.View.activities.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

public class UtilNetwork {

    private static final String TAG = "UtilNetwork";

    /**
     * Returns true only when some network is active and the Wi-Fi NetworkInfo reports CONNECTED.
     * With Wi-Fi idle and mobile data active it returns false. It uses the NetworkInfo API on
     * every SDK level.
     */
    public static boolean isWifiNetworkConnected(Context context) {
        boolean connected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // All three null checks must pass before the state is read; otherwise connected keeps
            // its false default.
            if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) {
                connected = Objects.requireNonNull(connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).getState() == NetworkInfo.State.CONNECTED;
            }
        } catch (Exception e) {
            Log.e(TAG, "isWifiNetworkConnected: ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return connected;
    }

    /**
     * Counts the device as online when the active network has Wi-Fi, cellular or Ethernet
     * transport. A network with none of these, such as Bluetooth, gives false on API 23+. It
     * reports whether a transport is present, not whether the server answers; isServerReachable
     * checks that.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean connected = false;
        try {

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            } else {
                // getActiveNetwork and getNetworkCapabilities exist only from API 23 (M), so older
                // devices take the NetworkInfo branch below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Network nw = cm.getActiveNetwork();
                    if (nw == null) {
                        connected = false;
                    } else {
                        NetworkCapabilities actNw = cm.getNetworkCapabilities(nw);
                        connected = actNw != null && (actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
                    }
                } else {
                    if (cm.getActiveNetworkInfo() == null) {
                        connected = false;
                    } else {
                        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        // In the pre-M branch mobile is checked first and then Wi-Fi; Ethernet is
                        // not considered here, unlike in the M+ branch.
                        if (mobile != null && mobile.isConnected()) {
                            connected = true;
                        } else connected = wifi != null && wifi.isConnected();
                    }

                }

            }
        } catch (Exception e) {
            Log.e(TAG, "isNetworkConnected: ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return connected;
    }

    /**
     * Makes a real round trip, so it blocks for up to about 4 s (2 s to connect plus 2 s to read)
     * and belongs off the main thread. On the main thread Android throws
     * NetworkOnMainThreadException, which the catch turns into false.
     */
    public static boolean isServerReachable(Context context) {
        if (!isNetworkConnected(context)) return false;

        boolean result = false;
        try {
            URL url = new URL(Constant.BASE_URL);
            // Wraps the connection with Firebase Performance so the request is recorded as a
            // network trace.
            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            connection.connect();
            int responseCode = connection.getResponseCode();
            connection.disconnect();
            // Any status from 200 through 399 counts as reachable, so 200 or 304 give true and 404
            // or 503 give false. HEAD avoids downloading a body.
            result = 200 <= responseCode && responseCode <= 399;
        } catch (Exception exception) {
            // Timeouts and I/O errors are only logged as warnings, not sent to Crashlytics, and
            // leave result false.
            Log.w(TAG, "isInternetAvailable: ", exception);
        }
        return result;
    }


    /**
     * Shows a non-cancelable no-connection dialog; nextActivity is the activity that Retry
     * relaunches in a fresh task. It must run on the UI thread. A null, finishing or destroyed
     * activity makes it return without showing anything.
     */
    public static void NoInternetDialog(final Activity activity, final Class<?> nextActivity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed())
            return;

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity, R.style.AlertDialogCustomMaterial);
        // Loads the font from the app's assets on every call and applies it to the title, the note
        // and all three buttons. The offline button then gets a bold variant of the same face.
        Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "Samim-FD.ttf");
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_no_net, null);
        builder.setView(view);
        MaterialButton btn_gotoOfflineSection = view.findViewById(R.id.go_offline);
        MaterialButton btn_exit = view.findViewById(R.id.exit);
        MaterialButton btn_retry = view.findViewById(R.id.retry);
        TextView tv_title = view.findViewById(R.id.alert_title);
        TextView tv_finger_notification = view.findViewById(R.id.alert_finger_note);

        tv_title.setTypeface(typeface);
        tv_finger_notification.setTypeface(typeface);
        btn_exit.setTypeface(typeface);
        btn_retry.setTypeface(typeface);
        btn_gotoOfflineSection.setTypeface(typeface);
        btn_gotoOfflineSection.setTypeface(btn_gotoOfflineSection.getTypeface(), Typeface.BOLD);

        // show() creates and displays the dialog. The cancel settings and transparent background
        // are applied to the returned instance, and a failure there is ignored so the dialog still
        // works.
        AlertDialog alertDialog = builder.show();
        try {
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception ignored) {
        }

        btn_gotoOfflineSection.setOnClickListener(v -> {
            // A stored "user" entry is the condition for going offline. Without it the button only
            // shows a long Toast and the dialog stays open.
            SharedPreferences preferences = activity.getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
            if (preferences.contains("user")) {

                alertDialog.dismiss();
                // From MainActivity itself the dialog is only dismissed. From any other activity,
                // MainActivity starts with NEW_TASK | CLEAR_TASK, which removes the activities of
                // the current task.
                if (activity.getClass() != MainActivity.class) {
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                }

            } else {
                Toast.makeText(activity, "\u0641\u0647\u0631\u0633\u062a \u0633\u062e\u0646\u0631\u0627\u0646\u06cc\u200c\u0647\u0627 \u0628\u0627\u0631\u06af\u0632\u0627\u0631\u06cc \u0646\u0634\u062f\u0647 \u0627\u0633\u062a. \u0644\u0637\u0641\u0627\u064b \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0645\u062a\u0635\u0644 \u0634\u0648\u06cc\u062f.", Toast.LENGTH_LONG).show();
            }

        });

        // Exit closes the dialog and finishes only the current activity; other activities in the
        // task stay.
        btn_exit.setOnClickListener(v -> {
            alertDialog.cancel();
            activity.finish();
        });

        btn_retry.setOnClickListener(v -> {
            // Retry starts nextActivity as the root of a new task, clearing the current one, then
            // closes the dialog and finishes this activity. No connectivity check is made before
            // relaunching.
            Intent intent = new Intent(activity, nextActivity);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);

            alertDialog.cancel();
            activity.finish();
        });

        builder.setCancelable(false);

    }

}
