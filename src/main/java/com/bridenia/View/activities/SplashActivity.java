/*
 * Shows a blurred splash screen while it checks connectivity, starts a data sync and requests base
 * info from the server, then opens the intro or main screen. A timer posted in onCreate races the
 * onLoad callback from the base-info request. The shared flags callMainActivity and apiFinished
 * make sure the next activity starts at most once and decide which path finishes the splash. A
 * failed load or an unreachable server instead shows a no-internet dialog pointing back to this
 * activity.
 */
package com.bridenia.View.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.Api.ApiService;
import com.bridenia.Api.BaseInfoParser;
import com.bridenia.DataModel.ObjectModel.UserClient;
import com.bridenia.R;
import com.bridenia.Utility.Constant;
import com.bridenia.Utility.UtilGraphic;
import com.bridenia.Utility.UtilMedia;
import com.bridenia.Utility.UtilNetwork;
import com.bridenia.Utility.UtilPersianNormalize;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import jp.wasabeef.blurry.Blurry;

/**
 * An initial splash activity
 */
public class SplashActivity extends AppCompatActivity implements ApiService.OnInfoProcessed {
    private static final String TAG = "SplashActivity";
    /**
     * Created during field initialisation, so it is bound to the looper of the thread constructing
     * the activity.
     */
    final private Handler mHideHandler = new Handler();
    private final Runnable mHideRunnable = () -> {
        // Hide the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    };
    /**
     * Minimum splash time in milliseconds, measured from just before the background work starts.
     */
    private static final int SPLASH_DISPLAY_LENGTH = 2500;
    /**
     * Set when onLoad runs, whatever the result. The timer skips its finish when this is set.
     */
    boolean apiFinished = false;
    /**
     * Set once the next activity is started, and also on a failed load so the timer will not start
     * it.
     */
    boolean callMainActivity = false;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so ViewPump's inflation interceptors apply to this activity's views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mHideHandler.removeCallbacks(mHideRunnable);
        // Any pending hide is removed first, so only one runs, 100 ms after post-create.
        mHideHandler.postDelayed(mHideRunnable, 100);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        ImageView mainLogo = findViewById(R.id.main_logo);
        mainLogo.setImageResource(Constant.Logo_Drawer_id);

        ImageView blurView = findViewById(R.id.blurSplash);

        Bitmap bitmap = UtilGraphic.drawableToBitmap(getResources().getDrawable(R.drawable.splash_bg));

        Blurry.with(SplashActivity.this)
                .radius(3)
                .sampling(3)
                .from(bitmap).into(blurView);

        TextView versionLbl = findViewById(R.id.version);
        versionLbl.setText("نسخۀ " + UtilPersianNormalize.convertPersianDigit("2.2.7"));

        // With no network, no sync, server request or timer is started. The splash stays open
        // behind the no-internet dialog.
        if (!UtilNetwork.isNetworkConnected(SplashActivity.this)) {
            try {
                UtilNetwork.NoInternetDialog(SplashActivity.this, SplashActivity.class);
            } catch (Exception be) {
                Log.e(TAG, "onCreate - UtilNetwork.NoInternetDialog: ", be);
                FirebaseCrashlytics.getInstance().recordException(be);
                Toast.makeText(this, "متاسفانه ارتباط با سرور قطع است", Toast.LENGTH_SHORT).show();
            }
        } else {
            long startTime = System.currentTimeMillis();
            // The reachability check runs off the main thread. Its toast and dialog are posted
            // with runOnUiThread, while the sync, the base-info request and the timer proceed
            // regardless.
            Thread networkThread = new Thread(() -> {
                if (!UtilNetwork.isServerReachable(SplashActivity.this)) {
                    Looper.prepare();
                    Looper looper = Looper.myLooper();
                    runOnUiThread(() -> {
                        Toast.makeText(SplashActivity.this, "متاسفانه ارتباط با سرور قطع است", Toast.LENGTH_SHORT).show();
                        try {
                            UtilNetwork.NoInternetDialog(SplashActivity.this, SplashActivity.class);
                        } catch (Exception be) {
                            Log.e(TAG, "onCreate - UtilNetwork.NoInternetDialog: ", be);
                            FirebaseCrashlytics.getInstance().recordException(be);
                        }
                        // Ends this thread's loop once the dialog is up, so the thread ends too.
                        looper.quitSafely();
                    });
                    Looper.loop();
                }
            });
            networkThread.start();

            // The sync is started but never awaited. The splash does not depend on when it ends.
            Thread syncThread = new Thread(() -> {
                UtilMedia.syncData(SplashActivity.this);
            });
            syncThread.start();

            // get stored user client
            UserClient userClientModel = UserClient.getUserClient(SplashActivity.this);
            final ApiService apiService = new ApiService(SplashActivity.this);
            // The stored phone number is sent when present; otherwise an empty string is sent.
            if (userClientModel != null && userClientModel.getPhoneNumber() != null)
                apiService.getBaseInfo(new BaseInfoParser(SplashActivity.this, this), userClientModel.getPhoneNumber());
            else
                apiService.getBaseInfo(new BaseInfoParser(SplashActivity.this, this), "");

            // Counts the remaining display time, but never less than 100 ms. If setup took 300 ms,
            // the wait is 2500 − 300 = 2200 ms; if it took 2600 ms, the result would be −100, so
            // 100 is used.
            long remainingTimeMillis = Math.max(100, SPLASH_DISPLAY_LENGTH - (System.currentTimeMillis() - startTime));
            new Handler().postDelayed(() -> {
                // If the timer fires first, it starts the next activity and finishes the splash.
                // If a successful onLoad came first, it does neither. After a failed load, it also
                // does neither, so the dialog stays visible.
                if (!callMainActivity) {
                    showMainActivity();
                }
                if (!apiFinished && !isFinishing()) {
                    finish();
                }
            }, remainingTimeMillis);
        }
    }

    /**
     * Call after base data load from Api
     *
     * @param success if success
     */
    @Override
    public void onLoad(boolean success) {
        // On success, onLoad starts the next activity only if the timer has not, then finishes. On
        // failure, it sets callMainActivity to block the timer and shows the no-internet dialog.
        apiFinished = true;
        if (success) {
            if (!callMainActivity) {
                showMainActivity();
            }
            if (callMainActivity && !isFinishing()) {
                finish();
            }
        } else {
            // skip MainActivity and show alert message
            callMainActivity = true;
            Toast.makeText(SplashActivity.this, "بارگزاری اطلاعات پایه از سرور با شکست مواجه شد!", Toast.LENGTH_SHORT).show();
            try {
                UtilNetwork.NoInternetDialog(SplashActivity.this, SplashActivity.class);
            } catch (Exception be) {
                Log.e(TAG, "onLoad - UtilNetwork.NoInternetDialog: ", be);
                FirebaseCrashlytics.getInstance().recordException(be);
            }
        }
    }

    private void showMainActivity() {
        SharedPreferences shPreferences = getSharedPreferences(Constant.PreferencesKey, MODE_PRIVATE);
        // The key defaults to false, so MainActivity opens only when the preference holds true;
        // otherwise AppIntroActivity opens.
        boolean appIntroShown = shPreferences.getBoolean("isShowAppIntro", false);

        Intent nextActivity;
        if (appIntroShown) {
            nextActivity = new Intent(SplashActivity.this, MainActivity.class);
        } else {
            nextActivity = new Intent(SplashActivity.this, AppIntroActivity.class);
        }

        startActivity(nextActivity);
        callMainActivity = true;
    }
}
