/*
 * Lets the user view and change playback, seek, download and storage settings. loadLayout binds
 * the views and wires their listeners, then loadData fills them from the stored SettingsDto. On
 * every pause, fetchData rebuilds a SettingsDto from the widgets, and it is saved only when it
 * differs from initSettings. The screen also launches a document-tree picker, whose result goes to
 * TakeAccessSdCardPermissionHint, and offers cache clearing and a server resync.
 * moveMediaFilesAsync switches the media directory and copies files on a background thread, and
 * processAfterCopyFiles reports the outcome on the main thread.
 */
package com.bridenia.View.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.Api.ApiService;
import com.bridenia.DataModel.ObjectModel.SettingsDto;
import com.bridenia.Notification.MyFirebaseMessagingService;
import com.bridenia.R;
import com.bridenia.Utility.ProxyCacheFactory;
import com.bridenia.Utility.UtilFile;
import com.bridenia.Utility.UtilMedia;
import com.bridenia.Utility.UtilNetwork;
import com.bridenia.View.dialog.TakeAccessSdCardPermissionHint;

import java.io.File;
import java.util.Date;

public class SettingsActivity extends BaseActivity {

    private static final String TAG = "SettingsActivity";

    /**
     * Kept in a field so the dialog's own button lambdas can dismiss it. Each time auto download
     * is unchecked, a new dialog replaces it.
     */
    AlertDialog alert;

    private SwitchMaterial switchSeekBtn;
    private SwitchMaterial switchResumePlaying;
    private SwitchMaterial switchPlayImmediately;
    private SwitchMaterial switchPlayNextTrack;
    private SwitchMaterial switchPrevNextInNotification;
    private SwitchMaterial downloadViaWifi;
    private SwitchMaterial autoDownload;

    private Slider movePlaySlider;
    private Slider movePlaySliderRewind;
    private TextView seekValueTv;
    private TextView seekRewindValueTv;

    private TextView dirPathTv;
    private View dirChooserItem;
    /**
     * Launched by the directory chooser row with an ACTION_OPEN_DOCUMENT_TREE intent.
     */
    ActivityResultLauncher<Intent> directoryChooserLauncher;

    /**
     * The last settings loaded or saved. onPause compares against it to skip saving when nothing
     * changed, and replaces it after each save.
     */
    private SettingsDto initSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Registered on every creation, before super.onCreate. The result is forwarded with a
        // request code of -1 because this contract carries no request code of its own.
        directoryChooserLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
                    TakeAccessSdCardPermissionHint.onActivityResult(SettingsActivity.this, -1, result.getResultCode(), result.getData());

                }
        );

        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("تنظیمات نرم‌افزار");
        }
        setContentView(R.layout.activity_settings);

        TextView grpLbl = findViewById(R.id.grp_lbl1);
        grpLbl.setTypeface(grpLbl.getTypeface(), Typeface.BOLD);

        grpLbl = findViewById(R.id.grp_lbl2);
        grpLbl.setTypeface(grpLbl.getTypeface(), Typeface.BOLD);

        // loadLayout must run first because loadData writes into the view fields it assigns.
        // Listeners are already attached, so checked-state changes made by loadData run them too;
        // for example, switchSeekBtn's listener refreshes both labels and slider states.
        loadLayout();

        loadData();
    }

    @Override
    protected void onPause() {
        // Saving happens on every pause, not only on exit, so changes are kept when an activity
        // such as the cache screen opens on top.
        SettingsDto settingsDto = fetchData();
        if (settingsDto != null && !settingsDto.isEqual(initSettings)) {
            initSettings = settingsDto;
            SettingsDto.saveSettings(this, initSettings);
        }

        super.onPause();
        // The reverse slide animation is applied only when leaving for good, so being covered by
        // another activity keeps the default transition.
        if (isFinishing()) {
            overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
        }
    }

    private void loadLayout() {
        seekValueTv = findViewById(R.id.amount_seek_val);
        seekRewindValueTv = findViewById(R.id.amount_seek_back_val);
        dirPathTv = findViewById(R.id.directory_chooser_desc);

        movePlaySlider = findViewById(R.id.amount_seek_slider);
        movePlaySliderRewind = findViewById(R.id.amount_seek_back_slider);

        switchSeekBtn = findViewById(R.id.show_seeking_btn_checkbox);
        switchResumePlaying = findViewById(R.id.playback_history_checkbox);
        switchPlayImmediately = findViewById(R.id.play_immediately_checkbox);
        switchPlayNextTrack = findViewById(R.id.play_next_checkbox);
        switchPrevNextInNotification = findViewById(R.id.show_prev_next_notification_checkbox);
        downloadViaWifi = findViewById(R.id.download_wifi_checkbox);
        autoDownload = findViewById(R.id.auto_download_checkbox);

        // Only unchecking asks for confirmation. The negative button re-checks the switch, which
        // runs this listener again with isChecked true, so nothing more happens.
        autoDownload.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!isChecked) {
                String msg = "با غیرفعال کردن این گزینه، امکان پخش آفلاین (بدون اینترنت) سخنرانی‌های جدید حذف می‌شود. "
                        + "البته فایل‌های سخنرانی که قبلاً ذخیره شدند، حذف نمی‌شوند.\n"
                        + "آیا برای حذف این قابلیت اطمینان دارید؟";

                alert = new MaterialAlertDialogBuilder(this)
                        .setTitle("حذف قابلیت پخش آفلاین")
                        .setMessage(msg)
                        .setPositiveButton("بله", (dialog, which) -> alert.dismiss())
                        .setNegativeButton("خیر", (dialog, which) -> {
                            autoDownload.setChecked(true);
                            alert.dismiss();
                        })
                        .show();
            }
        });

        movePlaySlider.addOnChangeListener((slider, value, fromUser) -> {
            // The float value is cast to int, so a value of 12.7 would show as 12, matching what
            // fetchData saves. While seek buttons are off the label keeps its dash.
            seekValueTv.setText(switchSeekBtn.isChecked() ? (int) value + " ثانیه" : " - ");
        });

        movePlaySliderRewind.addOnChangeListener((slider, value, fromUser) -> {
            seekRewindValueTv.setText(switchSeekBtn.isChecked() ? (int) value + " ثانیه" : " - ");
        });

        // Turning seek buttons off shows a dash in both labels and disables both sliders, but
        // keeps their values. Turning it back on restores the previous numbers, and fetchData
        // still saves them while they are off.
        switchSeekBtn.setOnCheckedChangeListener((buttonView, isChecked) -> {
            seekValueTv.setText(isChecked ? (int) movePlaySlider.getValue() + " ثانیه" : " - ");
            movePlaySlider.setEnabled(isChecked);

            seekRewindValueTv.setText(isChecked ? (int) movePlaySliderRewind.getValue() + " ثانیه" : " - ");
            movePlaySliderRewind.setEnabled(isChecked);
        });

        dirChooserItem =
                findViewById(R.id.directory_chooser_layout);

        // The chosen directory is handled in the launcher callback registered in onCreate, not
        // here.
        dirChooserItem.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            directoryChooserLauncher.launch(intent);
        });
        // show initial values
        dirPathTv.setText(ProxyCacheFactory.getVideoDir(this).getPath());

        // The enter_from_right/exit_to_left pair is the mirror of the exit animation onPause uses,
        // so moving forward and back slide in opposite directions.
        findViewById(R.id.cache_item_layout).setOnClickListener(v -> {
            Intent intent = new Intent(SettingsActivity.this, ClearCacheActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        });

        findViewById(R.id.sync_item_layout).setOnClickListener(v -> {
            // Without a network connection, only the no-internet dialog is shown, with
            // MainActivity passed as its target.
            if (!UtilNetwork.isNetworkConnected(SettingsActivity.this)) {
                UtilNetwork.NoInternetDialog(SettingsActivity.this, MainActivity.class);
            } else {
                String msg = "آیا مایلید کلیه اطلاعات مجدداً از سرور بارگزاری شود؟\nاین کار نیازمند مصرف مقداری اینترنت خواهد بود.";

                // The dialog cannot be cancelled by back or an outside touch, so one of the two
                // sync modes always runs: the positive button calls syncAll and the negative one
                // calls syncData.
                AlertDialog syncDialog = new MaterialAlertDialogBuilder(SettingsActivity.this)
                        .setTitle("بارگزاری مجدد همه اطلاعات")
                        .setMessage(msg)
                        .setPositiveButton("بله", (dialog, which) -> {
                            UtilMedia.syncAll(SettingsActivity.this);
                        })
                        .setNegativeButton("خیر", (dialog, which) -> {
                            UtilMedia.syncData(SettingsActivity.this);
                        })
                        .setCancelable(false)
                        .show();
                syncDialog.setCanceledOnTouchOutside(false);
            }

            // Runs on every click of the sync row, whether or not the network check passed.
            MyFirebaseMessagingService.SendFcmToken(SettingsActivity.this, null, null);
        });
    }

    /**
     * If no settings are stored, the widgets keep their layout defaults. Any exception is logged
     * and sent to Crashlytics; widgets set before the failure keep their new values and the rest
     * stay unset.
     */
    private void loadData() {
        try {
            initSettings = SettingsDto.getSetting(this);
            if (initSettings != null) {
                switchSeekBtn.setChecked(initSettings.isShowSeekingBtnInPlayer());
                switchResumePlaying.setChecked(initSettings.isResumePlaying());
                switchPlayImmediately.setChecked(initSettings.isPlayImmediately());
                switchPlayNextTrack.setChecked(initSettings.isPlayNextTrackInAlbum());
                switchPrevNextInNotification.setChecked(initSettings.isShowPrevNextInNotification());

                // The labels are set from the stored numbers here, with a dash when seek buttons
                // are disabled, rather than relying on the slider listeners.
                seekValueTv.setText(
                        initSettings.isShowSeekingBtnInPlayer() ?
                                initSettings.getAmountOfSeekPlayPosition() + " ثانیه"
                                : " - ");
                seekRewindValueTv.setText(
                        initSettings.isShowSeekingBtnInPlayer() ?
                                initSettings.getAmountOfSeekRewindPlayPosition() + " ثانیه"
                                : " - ");
                movePlaySlider.setValue(initSettings.getAmountOfSeekPlayPosition());
                movePlaySlider.setEnabled(initSettings.isShowSeekingBtnInPlayer());
                movePlaySliderRewind.setValue(initSettings.getAmountOfSeekRewindPlayPosition());
                movePlaySliderRewind.setEnabled(initSettings.isShowSeekingBtnInPlayer());

                downloadViaWifi.setChecked(initSettings.isDownloadViaWifi());
                autoDownload.setChecked(initSettings.isAutoDownload());
            }

        } catch (Exception e) {
            Log.e(TAG, "loadData: ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Starts from a freshly read stored SettingsDto rather than initSettings, so fields this
     * screen does not edit keep their stored values. It returns null when nothing is stored, and
     * onPause then saves nothing. lastChangeDate is set to the current time in milliseconds on
     * every call.
     */
    private SettingsDto fetchData() {
        SettingsDto setting = SettingsDto.getSetting(this);
        if (setting != null) {
            setting.setAmountOfSeekPlayPosition((int) movePlaySlider.getValue());
            setting.setAmountOfSeekRewindPlayPosition((int) movePlaySliderRewind.getValue());
            setting.setPlayImmediately(switchPlayImmediately.isChecked());
            setting.setPlayNextTrackInAlbum(switchPlayNextTrack.isChecked());
            setting.setResumePlaying(switchResumePlaying.isChecked());
            setting.setShowPrevNextInNotification(switchPrevNextInNotification.isChecked());
            setting.setShowSeekingBtnInPlayer(switchSeekBtn.isChecked());
            setting.setDownloadViaWifi(downloadViaWifi.isChecked());
            setting.setAutoDownload(autoDownload.isChecked());
            setting.setLastChangeDate((new Date()).getTime());
        }

        return setting;
    }

    /**
     * asynchronous move files and directories
     *
     * @param srcDir  source directory for move
     * @param destDir target directory for move
     * @param onInfo  listen to end of files moving
     */
    public void moveMediaFilesAsync(File srcDir, File destDir, ApiService.OnInfoProcessed onInfo) {
        // The toast is shown before the path check, so it appears even when no files move.
        Toast.makeText(this, "در حال انتقال فایل‌های سخنرانی به محل جدید", Toast.LENGTH_LONG).show();
        // if directory not changed
        if (srcDir.getPath().equals(destDir.getPath())) {
            if (onInfo != null) {
                onInfo.onLoad(true);
            }
            return;
        }

        // if directory changed
        dirChooserItem.setEnabled(false);
        // The new directory is stored before copying starts. It is set back to srcDir when the
        // copy returns false or throws, so a failed move leaves srcDir stored.
        ProxyCacheFactory.setVideoCacheDir(this, destDir.getPath());

        AsyncTask.execute(() -> {
            // success stays false when copyDirectory throws, so the finally block reverts the
            // directory and reports failure. onInfo is always called on this background thread.
            boolean success = false;
            try {
                success = UtilFile.copyDirectory(srcDir, destDir, true, true, false);
            } catch (Exception e) {
                Log.e(TAG, "moveMediaFiles: ", e);
                FirebaseCrashlytics.getInstance().recordException(e);
            } finally {
                if (!success) {
                    ProxyCacheFactory.setVideoCacheDir(SettingsActivity.this, srcDir.getPath());
                }
                if (onInfo != null) {
                    onInfo.onLoad(success);
                }
            }
        });
    }

    public void processAfterCopyFiles(boolean success) {
        // The work is posted to the main looper so this method can be called from the background
        // thread that runs onInfo. The label re-reads the stored directory: after success it shows
        // destDir, and after a revert it shows srcDir.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            if (success) {
                Toast.makeText(this, "تغییر مسیر ذخیره‌سازی با موفقیت انجام شد", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "در انتقال فایلها به مسیر جدید مشکلی پیش آمد", Toast.LENGTH_LONG).show();
            }

            dirPathTv.setText(ProxyCacheFactory.getVideoDir(this).getPath());
            dirChooserItem.setEnabled(true);
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Requests started through startActivityForResult arrive here with their real request
        // code, unlike the launcher path, which passes -1.
        TakeAccessSdCardPermissionHint.onActivityResult(this, requestCode, resultCode, intent);
    }
}
