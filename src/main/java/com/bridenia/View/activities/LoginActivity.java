/*
 * Drives a two-step sign-in screen: the user enters a phone number, the screen switches to a
 * 4-digit PIN view, and the entered PIN is checked with the server. The loginPage flag picks which
 * of the two layouts goToLoginPage shows, and the click, resend and back handlers all read or
 * change it. The login button validates the number and calls ApiService.loginOrRegister, and its
 * callback may call verifyUser directly. goToMainPage saves the server's user JSON, tags analytics
 * and crash reports with the phone number, and closes the activity.
 */
package com.bridenia.View.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.chaos.view.PinView;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.Api.ApiService;
import com.bridenia.R;
import com.bridenia.Utility.Constant;
import com.bridenia.Utility.Util;
import com.bridenia.Utility.UtilMedia;
import com.bridenia.Utility.UtilNetwork;
import com.bridenia.Utility.UtilPersianNormalize;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Date;
import java.util.Objects;

import org.json.JSONException;

public class LoginActivity extends AppCompatActivity {

    public static String TAG = LoginActivity.class.getSimpleName();
    private final Handler mHideHandler = new Handler();
    ApiService apiService;
    EditText phonenumber;
    TextView please_enter;
    MaterialButton loginBtn;
    ImageView titleim;
    TextView resend;
    TextView counter;
    ProgressBar loading;
    PinView pinView;
    /**
     * Time of the last loginOrRegister response, not of the click, because it is set inside the
     * callback; null until the first response, so the first press is never throttled.
     */
    private Date lastLoginCall = null;
    /**
     * Hides the action bar. It is posted rather than run directly, so it runs only after the
     * activity has finished being set up.
     */
    private final Runnable mHideRunnable = () -> {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    };
    /**
     * True while the phone-number form is shown, false while the PIN view is shown; read by
     * goToLoginPage and onBackPressed.
     */
    boolean loginPage = true;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mHideHandler.removeCallbacks(mHideRunnable);
        // Any pending hide is removed first, so repeated onPostCreate calls leave exactly one hide
        // queued, 100 ms later.
        mHideHandler.postDelayed(mHideRunnable, 100);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that layout inflation for this activity goes through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        apiService = new ApiService(this);
        phonenumber = findViewById(R.id.phone);
        please_enter = findViewById(R.id.please_enter);
        loginBtn = findViewById(R.id.login);
        titleim = findViewById(R.id.titleim);
        titleim.setImageResource(Constant.Logo_Drawer_id);
        resend = findViewById(R.id.resend);
        counter = findViewById(R.id.counter);
        pinView = findViewById(R.id.firstPinView);
        loading = findViewById(R.id.loading);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // loginPage starts true, so the first call shows only the phone field and the login
        // button.
        goToLoginPage();

        resend.setOnClickListener(view -> {
            loginPage = true;
            goToLoginPage();
        });

        pinView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The phone is re-read on every PIN change and converted to English digits,
                // matching the form sent by the login button.
                String phone = UtilPersianNormalize.convertEnglishDigit(phonenumber.getText().toString().trim());

                // Verification starts only when exactly 4 characters are present. Hiding the PIN
                // view while the request runs stops further typing until the callback shows it
                // again.
                if (Objects.requireNonNull(pinView.getText()).toString().length() == 4) {
                    pinView.setVisibility(View.INVISIBLE);
                    apiService.verifyUser((ok, response) -> {
                        pinView.setVisibility(View.VISIBLE);
                        if (ok) {
                            goToMainPage(phone, response.toString());
                        } else {
                            // Clearing the PIN fires this watcher again with length 0, which
                            // starts no request.
                            pinView.setText("");
                            Toast.makeText(LoginActivity.this, "کد وارد شده اشتباه است. لطفاً مجدداً تلاش بفرمایید", Toast.LENGTH_LONG).show();
                        }
                    }, phone, UtilPersianNormalize.convertEnglishDigit(pinView.getText().toString()));

                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        loginBtn.setOnClickListener(view -> {
            if (!UtilNetwork.isNetworkConnected(this)) {
                Toast.makeText(this, "لطفاً اتصال به اینترنت خود را بررسی نموده و سپس مجدداً تلاش فرمایید", Toast.LENGTH_SHORT).show();
                return;
            }
            //disable for 5 seconds
            if (lastLoginCall != null && (new Date().getTime() - lastLoginCall.getTime()) / 1000 < 5) {
                // Elapsed milliseconds are cut down to whole seconds before the comparison, so a
                // press 4,999 ms after the last response counts as 4 and is still blocked.
                Toast.makeText(this, "لطفاً چند ثانیه صبر نموده و سپس مجدداً تلاش فرمایید", Toast.LENGTH_SHORT).show();
                return;
            }
            String phone = UtilPersianNormalize.convertEnglishDigit(phonenumber.getText().toString().trim());
            //Iranian mobile number
            Boolean isPhoneNumberLocal = phone.matches("^(\\+98|0098|09)\\d{9}$");

            //International number
            Boolean isPhoneNumberInternational = false;
            // The international pattern is tried only when the local one fails. For example, "+98"
            // followed by ten digits fails the local pattern, which needs exactly nine, but passes
            // here, since ten lies in 7–15.
            if (!isPhoneNumberLocal) {
                isPhoneNumberInternational = phone.matches("^(\\+|00)\\d{7,15}$");
            }


            if (!isPhoneNumberLocal && !isPhoneNumberInternational) {
                Toast.makeText(this, "لطفا شماره همراه خود را به شکل صحیح وارد کنید", Toast.LENGTH_LONG).show();
                return;
            }
            // Only local numbers switch to the PIN view before the request. International numbers
            // stay on the phone form unless a 201 response verifies them directly.
            if (isPhoneNumberLocal) {
                // Puts the normalized phone number in place of the %phone% placeholder in the
                // prompt text.
                String text = getResources().getString(R.string.verifyMessage).replace("%phone%", phone);
                please_enter.setText(text);
                loginPage = false;
                goToLoginPage();
            }
            apiService.loginOrRegister((ok, response) -> {
                try {
                    // Set before the status checks, so the 5-second throttle also counts from
                    // failed responses.
                    lastLoginCall = new Date();
                    // A response counts as success only when ok is true and the status is 200 or
                    // 201. Anything else, including a missing status, takes the error branch.
                    if (ok && response.has("status") && (response.getInt("status") == 200 || response.getInt("status") == 201)) {
                        // On 201, verifyUser is called at once with a fixed code instead of the
                        // typed PIN. On 200, nothing more happens here and the user types the PIN,
                        // which the watcher sends.
                        if (response.has("status") && response.getInt("status") == 201) {
                            apiService.verifyUser((ok1, response1) -> {
                                if (ok1) {
                                    goToMainPage(phone, response1.toString());
                                } else {
                                    pinView.setText("");
                                    Toast.makeText(LoginActivity.this, "لطفاً مجدداً تلاش بفرمایید", Toast.LENGTH_LONG).show();
                                }
                            }, phone, "2373");
                        }
                    } else {
                        // Resets the flag without calling goToLoginPage, so the PIN view stays on
                        // screen until the resend link is used.
                        loginPage = true;
                        if (response.has("message")) {
                            Toast.makeText(this, response.getString("message"), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, "مشکلی در ارسال پیامک تایید رخ داده است. لطفاً مجدداً تلاش بفرمایید", Toast.LENGTH_SHORT).show();
                        }
                        // The full response text goes to the crash log to record why the login
                        // request was rejected.
                        FirebaseCrashlytics.getInstance().log("login server response: " + String.valueOf(response));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "onClick: loginBtn", e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // A malformed response also resets the flag, so the back button works again.
                    loginPage = true;
                }
            }, phone);

        });
    }

    /**
     * Stores the verification response as a JSON string under "user" with hasSignedUp set, using
     * apply, which writes in the background. It then syncs media, logs a LOGIN analytics event,
     * sets the phone as the user id for analytics and crash reports, and finishes the activity.
     */
    private void goToMainPage(String phone, String user) {
        SharedPreferences sharedPref = getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("user", user);
        editor.putBoolean("hasSignedUp", true);
        editor.apply();
        UtilMedia.syncAll(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, LoginActivity.TAG);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Verification");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
        mFirebaseAnalytics.setUserId(phone);
        FirebaseCrashlytics.getInstance().setUserId(phone);
        Toast.makeText(LoginActivity.this, "خوش آمدید", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Switches the layout between the phone form (loginPage true) and the PIN view (false).
     * Entering the PIN view also hides the keyboard and clears any earlier PIN.
     */
    private void goToLoginPage() {
        if (loginPage) {
            //hide
            please_enter.setVisibility(View.GONE);
            pinView.setVisibility(View.GONE);
            counter.setVisibility(View.GONE);
            loading.setVisibility(View.GONE);
            resend.setVisibility(View.GONE);
            //show
            phonenumber.setVisibility(View.VISIBLE);
            loginBtn.setVisibility(View.VISIBLE);
        } else {
            //show
            please_enter.setVisibility(View.VISIBLE);
            pinView.setVisibility(View.VISIBLE);
            loading.setVisibility(View.VISIBLE);
            //hide
            phonenumber.setVisibility(View.GONE);
            loginBtn.setVisibility(View.GONE);

            Util.hideKeyboard(this);
            pinView.setText("");

            // A visible counter means a countdown is already running, so repeated calls do not
            // start a second timer. The timer runs for 60 s with 1 s ticks, and with 42,000 ms
            // left it shows 42. When it ends, the counter is hidden and the resend link appears.
            if (counter.getVisibility() != View.VISIBLE) {
                counter.setVisibility(View.VISIBLE);
                new CountDownTimer(60000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        counter.setText(millisUntilFinished / 1000 + " ثانیه تا امکان درخواست مجدد");
                    }

                    public void onFinish() {
                        counter.setVisibility(View.GONE);
                        resend.setVisibility(View.VISIBLE);
                    }
                }.start();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the PIN view is shown, back is ignored, so the user leaves that view only through
        // the resend link.
        if (loginPage)
            super.onBackPressed();
    }
}
