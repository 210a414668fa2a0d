/*
 * Checks a remote JSON feed for a newer app release, prompts the user, and downloads and installs
 * the APK. An instance runs as an AsyncTask: doInBackground fetches the feed text from the URL
 * given as its first parameter, and onPostExecute, on the UI thread, parses and caches it, then
 * either shows the changelog dialog, offers a download through downloadDialog, or reports that
 * nothing is newer. Accepting the download goes to downloadApk, which installs a matching APK
 * already on disk or enqueues a DownloadManager request and keeps its id in downloadReferenceId.
 * The receiver registered in the constructor matches that id when a download completes and
 * installs the file.
 */
package com.bridenia.Utility;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.bridenia.Api.ApiService;
import com.bridenia.R;
import com.bridenia.View.dialog.UpdateDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class UtilUpdate extends AsyncTask<String, String, String> {

    /**
     * True when the user asked for the check: a toast then reports an up-to-date app, the
     * minor-update reminder suppression is bypassed, and media sync is skipped.
     */
    private final boolean manualUpdate;
    private static final String TAG = "JsonTask";
    private Activity srcActivity;
    /**
     * Told once per run whether the feed was parsed; it may be null.
     */
    private final ApiService.OnInfoProcessed onUpdateProcessFinished;

    public UtilUpdate(Activity srcActivity, boolean manualUpdate, ApiService.OnInfoProcessed onUpdateProcessFinished) {
        this.srcActivity = srcActivity;
        this.manualUpdate = manualUpdate;
        this.onUpdateProcessFinished = onUpdateProcessFinished;

        // The receiver is registered as soon as the task is built, so a download started later
        // from the dialog is caught without further setup.
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // On API 33 and above the platform call accepts the export flag directly; older versions
        // go through ContextCompat with the same flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.srcActivity.registerReceiver(onDownloadComplete, intentFilter, ContextCompat.RECEIVER_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this.srcActivity, onDownloadComplete, intentFilter, ContextCompat.RECEIVER_EXPORTED);
        }
    }

    /**
     * Reads the whole response body as text, one line at a time, joining lines with a newline.
     * Returns null on any exception after logging it and recording it with Crashlytics, and
     * onPostExecute treats null as a failed check.
     */
    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        BufferedReader reader = null;

        try {
            URL url = new URL(params[0]);
            // The connection is wrapped by Firebase Performance so that the request is measured.
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.connect();

            InputStream stream = connection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(stream));

            StringBuilder buffer = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                buffer.append(line).append("\n");
            }

            // Returning from inside the try still runs the finally block, so the connection is
            // closed on success too.
            return buffer.toString();

        } catch (Exception e) {
            Log.e(TAG, "doInBackground: ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            // Cleanup runs on both paths; reader stays null if the connection failed before the
            // stream was opened.
            if (connection != null) {
                connection.disconnect();
            }
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "doInBackground-finally: ", e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return null;
    }

    /**
     * Expects a JSON array whose first element describes the latest release. successProcess
     * becomes true once a non-empty array has been handled without an exception, whichever branch
     * ran; an empty array, a null result or a parse error leaves it false.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        boolean successProcess = false;
        try {
            if (null != result && !result.isEmpty()) {
                JSONArray jsonArray = new JSONArray(result);

                if (jsonArray.length() > 0) {
                    JSONObject jsonObject = jsonArray.getJSONObject(0);

                    // The full raw feed is cached under updateLog before any decision, so it is
                    // kept even when no dialog is shown.
                    SharedPreferences preferences = srcActivity.getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();

                    editor.putString("updateLog", result);
                    editor.apply();

                    // The default 0.0.0 means a fresh install always sorts below 2.2.7 here.
                    String lastVersion = preferences.getString("lastVersion", "0.0.0");

                    // This uses plain String.compareTo, not compareVersion. The changelog dialog
                    // is shown first; only when it reports that it was shown is 2.2.7 stored, so
                    // it appears once per version.
                    if (lastVersion.compareTo("2.2.7") < 0 && UpdateDialog.showUpdateDialog(srcActivity, jsonArray, lastVersion)) {
                        editor.putString("lastVersion", "2.2.7");
                        editor.apply();

                        // After a changelog shown on an automatic check, UtilMedia.syncAll runs; a
                        // manual check skips it.
                        if (!manualUpdate) {
                            UtilMedia.syncAll(srcActivity);
                        }
                    } else {
                        // Example: a feed version of 2.3.0 compares greater than 2.2.7 and opens
                        // the download dialog; 2.2.7 itself returns 0 and falls through to the
                        // toast branch.
                        if (jsonObject.has("version") && compareVersion(jsonObject.getString("version"), "2.2.7") > 0) {
                            downloadDialog(jsonObject.getString("version"));
                        } else {
                            if (this.manualUpdate) {
                                Toast.makeText(srcActivity, "\u0634\u0645\u0627 \u0627\u0632 \u0622\u062e\u0631\u06cc\u0646 \u0646\u0633\u062e\u06c0 \u0646\u0631\u0645\u200c\u0627\u0641\u0632\u0627\u0631 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0645\u06cc\u200c\u06a9\u0646\u06cc\u062f", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    successProcess = true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onPostExecute: ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // The callback fires on every path, failures included, so callers can always stop waiting.
        if (null != onUpdateProcessFinished) {
            onUpdateProcessFinished.onLoad(successProcess);
        }
    }

    /**
     * Compares dotted versions part by part, a longer number being the larger, so 2.10.0 is newer
     * than 2.2.7.
     */
    public static int compareVersion(String version1, String version2) {
        // The split uses an escaped dot because split takes a regex. Example: 2.2 against 2.2.7
        // matches on both shared parts, so the result is 2 minus 3, which is -1.
        String[] parts1 = version1.split("\\."), parts2 = version2.split("\\.");
        for (int i = 0; i < Math.min(parts1.length, parts2.length); i++) {
            // Parts of equal length that are all digits sort the same as strings and as numbers,
            // so the string comparison on the next line is enough.
            if (parts1[i].length() != parts2[i].length()) return parts1[i].length() - parts2[i].length();
            if (!parts1[i].equals(parts2[i])) return parts1[i].compareTo(parts2[i]);
        }
        return parts1.length - parts2.length;
    }

    /**
     * Grades the update as Mandatory when the major number rises, Important when the minor number
     * rises, and Minor otherwise. Example: 3.0.0 is Mandatory, 2.4.1 is Important, and 2.2.9 is
     * Minor. Version strings that are not three dotted numbers get no dialog at all.
     */
    private void downloadDialog(String versionName) {
        UpdateType update = UpdateType.Minor;
        String[] current_version = "2.2.7".split("\\.");
        String[] new_version = versionName.split("\\.");
        if (versionName.matches("\\d+\\.\\d+\\.\\d+") && "2.2.7".matches("\\d+\\.\\d+\\.\\d+") && current_version.length == 3 && new_version.length == 3) {
            // فقط major
            if (Integer.parseInt(new_version[0]) > Integer.parseInt(current_version[0])) {
                update = UpdateType.Mandatory;
            } else if (Integer.parseInt(new_version[1]) > Integer.parseInt(current_version[1])) {
                //  نسخهٔ major برابر بوده ولی minor بیشتر است
                update = UpdateType.Important;
            }

            SharedPreferences preferences = srcActivity.getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
            // lastVersionUpdateAlarm holds the last version a dialog was shown for, with 1.0.0 as
            // the default when none has been stored.
            String dismissRemindLater = preferences.getString("lastVersionUpdateAlarm", "1.0.0");

            // Mandatory and Important updates are always offered. A Minor one is offered only if
            // it is newer than the stored version, or if the check is manual. Example: 2.2.9 is
            // first shown and stored, and the next automatic check compares 2.2.9 with 2.2.9, gets
            // 0 and stays silent.
            if (!(update == UpdateType.Minor && compareVersion(versionName, dismissRemindLater) <= 0) || manualUpdate) {
                // A copy is needed because the lambda can only capture effectively final locals,
                // and update is reassigned above.
                UpdateType finalUpdate = update;
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(srcActivity)
                        .setTitle("\u0628\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0646\u0631\u0645\u200c\u0627\u0641\u0632\u0627\u0631")
                        .setMessage(UtilPersianNormalize.convertPersianDigit("\u0628\u0631\u0627\u06cc \u0627\u06cc\u0646 \u0646\u0631\u0645\u200c\u0627\u0641\u0632\u0627\u0631 (\u0646\u0633\u062e\u06c0 2.2.7) \u0628\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0648\u062c\u0648\u062f \u062f\u0627\u0631\u062f. \u0622\u06cc\u0627 \u0645\u0627\u06cc\u0644\u06cc\u062f \u0622\u062e\u0631\u06cc\u0646 \u0646\u0633\u062e\u0647 (" + versionName + ") \u0631\u0627 \u062f\u0627\u0646\u0644\u0648\u062f \u06a9\u0646\u06cc\u062f\u061f"))
                        .setPositiveButton("\u0628\u0644\u0647", (dialog, which) -> downloadApk(versionName))
                        .setNegativeButton("\u062e\u06cc\u0631", (dialog, which) -> {
                            // Declining a mandatory update closes the current activity.
                            if (finalUpdate == UpdateType.Mandatory) {
                                srcActivity.finish();
                            }
                        });

                if (update == UpdateType.Mandatory) {
                    // Mandatory dialogs cannot be dismissed by back or an outside tap, so the only
                    // choices left are the two buttons.
                    builder.setCancelable(false).show().setCanceledOnTouchOutside(false);
                } else {
                    builder.show();
                }

                // The shown version is stored even if the user declines, which is what suppresses
                // the repeat Minor prompt.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("lastVersionUpdateAlarm", versionName);
                editor.apply();
            }
        }
    }

    /**
     * It stays 0 until a download is queued and is set to -1 when an existing file was installed
     * instead. The receiver acts only on positive values that match its broadcast.
     */
    long downloadReferenceId;

    DownloadManager downloadManager;

    /**
     * The version argument is used only to look for an existing APK; the download itself always
     * comes from Constant.App_URL.
     */
    private void downloadApk(String version) {
        if (!isExistApk(version)) {
            downloadManager = (DownloadManager) srcActivity.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(Constant.App_URL);

            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setAllowedOverRoaming(false);
            request.setTitle("\u0628\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0646\u0631\u0645\u200c\u0627\u0641\u0632\u0627\u0631");
            request.setDescription("\u062f\u0627\u0646\u0644\u0648\u062f \u0627\u067e\u0644\u06cc\u06a9\u06cc\u0634\u0646 " + srcActivity.getResources().getString(R.string.app_name));
            // The file goes into the app-specific external downloads folder, which isExistApk
            // scans on the next attempt.
            request.setDestinationInExternalFilesDir(srcActivity, Environment.DIRECTORY_DOWNLOADS, srcActivity.getResources().getString(R.string.default_notification_channel_id) + ".apk");

            downloadReferenceId = downloadManager.enqueue(request);
        } else {
            downloadReferenceId = -1;
        }
    }

    /**
     * Returns true for the first .apk in the app's external downloads folder whose archive
     * declares the expected package name and a versionName equal to the requested version, after
     * handing it to the installer. It returns false if the folder is unavailable or nothing
     * matches.
     */
    private boolean isExistApk(String version) {
        File dir = srcActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (null != dir && dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (null != files) {
                for (File file : files) {
                    if (null != file && file.exists()) {
                        String fileName = file.getName().toLowerCase();
                        if (fileName.endsWith(".apk")) {
                            String packagePath = file.getPath();
                            PackageManager mPackageManager = srcActivity.getPackageManager();
                            // getPackageArchiveInfo returns null for files that are not readable
                            // packages, and such files are skipped.
                            PackageInfo mPackageInfo = mPackageManager.getPackageArchiveInfo(packagePath, 0);
                            if (null != mPackageInfo) {
                                String appVersion = mPackageInfo.versionName;
                                String appIdentifier = mPackageInfo.packageName;

                                if ("com.bridenia".equals(appIdentifier) && appVersion.equals(version)) {
                                    UtilApkInstaller.installApk(srcActivity, file);
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The id defaults to -1 when the extra is absent, which can never equal a positive
            // downloadReferenceId.
            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            // Broadcasts for downloads other than the one queued here are ignored.
            if (downloadReferenceId > 0 && downloadReferenceId == referenceId && null != downloadManager) {
                Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadReferenceId));

                if (cursor.moveToFirst()) {
                    // Only a successful download is installed; a failed or still-running status
                    // leaves nothing to act on.
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        // The local URI is converted to a file path, because the installer helper
                        // takes a File.
                        String downloadedPackageUriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        if (downloadedPackageUriString != null) {
                            Uri downloadedPackageUri = Uri.parse(downloadedPackageUriString);
                            String path = downloadedPackageUri.getPath();
                            if (path != null) {
                                File downloadedApkFile = new File(path);
                                UtilApkInstaller.installApk(context, downloadedApkFile);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * The severity levels chosen in downloadDialog; only Minor can be held back by the reminder
     * check, and only Mandatory blocks dismissal.
     */
    enum UpdateType {
        Mandatory, Important, Minor
    }
}
