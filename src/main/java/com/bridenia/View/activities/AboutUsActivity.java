/*
 * Builds the about screen: it fills in the title, logo and optional description, then wires tap
 * handlers for the version label, the update and intro buttons, and the Telegram and WhatsApp
 * rows. Update checks go through UtilUpdate against Constant.Update_log_URL. Both the
 * version-label handler and the intro handler write to the shared preferences file named by
 * Constant.PreferencesKey before starting their work. The "lastVersion" and "showViewIntroStatus"
 * values they change are read by other screens. Opening the page is recorded once through
 * ActionLogRO with page code 10.
 */
package com.bridenia.View.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.button.MaterialButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.R;
import com.bridenia.Utility.Constant;
import com.bridenia.Utility.UtilNetwork;
import com.bridenia.Utility.UtilPersianNormalize;
import com.bridenia.Utility.UtilUpdate;
import com.bridenia.View.dialog.UpdateDialog;

import org.json.JSONArray;

public class AboutUsActivity extends BaseActivity {
    private static final String TAG = "AboutUsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("درباره ما");
        }

        // The layout must be inflated before any findViewById below, or every lookup returns null.
        setContentView(R.layout.activity_about_us);
        ImageView imgLogo = findViewById(R.id.main_logo);
        imgLogo.setImageResource(Constant.Logo_Drawer_id);

        TextView title = findViewById(R.id.about_title);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setText("درباره نرم‌افزار "+ getResources().getString(R.string.app_name));
        TextView desc=findViewById(R.id.about_body);
        // The layout's own body text stays in place when Constant.showCreditIcon is true; only the
        // false case replaces it with this fixed text.
        if(!Constant.showCreditIcon)
            desc.setText("این نرم‌افزار در سال ۱۳۹۹ به هدف جمع‌آوری و آرشیو سخنرانی‌های برخی از علما و خطبای عامل ایجاد گردیده است. سعی کرده‌ایم بستری مناسب برای استفاده‌ی مخاطبان از این منابع ارزشمند را فراهم کنیم.");

        TextView telegram=findViewById(R.id.tel_channel);
        telegram.setTypeface(telegram.getTypeface(), Typeface.BOLD);
        TextView whatsapp=findViewById(R.id.whatsapp_id);
        whatsapp.setTypeface(whatsapp.getTypeface(), Typeface.BOLD);

        TextView versionLbl=findViewById(R.id.version_lbl);
        // The hard-coded version number is shown with its digits converted to Persian numerals,
        // and underlined below so it reads as tappable.
        String versionName= "نسخۀ "+UtilPersianNormalize.convertPersianDigit("2.2.7");
        SpannableString content = new SpannableString(versionName);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        versionLbl.setText(content);

        versionLbl.setOnClickListener(view ->
        {
            //Show update log
            SharedPreferences share = getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
            // The real last-seen version is kept here so it can be written back if the update
            // request does not succeed.
            String lastVer=share.getString("lastVersion", "0.0.0");
            SharedPreferences.Editor edit = share.edit();
            edit.putString("lastVersion", "0.0.1"); //reset the version so showLog is needed
            edit.apply();

            // Passing true and a callback lets the outcome come back here. When the request fails,
            // the saved state is restored and the cached log is shown from local data instead.
            UtilUpdate update=new UtilUpdate(this, true, success -> {
                if (!success)
                {
                    //restore lastversion and update log to show
                    edit.putString("lastVersion", lastVer);
                    edit.apply();

                    String updateLog= share.getString("updateLog", "");
                    // An empty cached log means nothing was ever stored, so no dialog opens. Text
                    // that is not a valid JSON array is caught below and only logged and reported.
                    if(updateLog.length()>0)
                    {
                        try {
                            // The log is shown against version "0.0.0", the same value used as the
                            // fallback when no version is stored.
                            UpdateDialog.showUpdateDialog(this, new JSONArray(updateLog), "0.0.0");
                        } catch (Exception e) {
                            Log.e(TAG, "showLogBtn.setOnClickListener: ", e);
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
            });
            update.execute(Constant.Update_log_URL);

        });


        MaterialButton updateBtn=findViewById(R.id.update_btn);
        updateBtn.setOnClickListener(view ->
        {
            //check update
            UtilUpdate update=new UtilUpdate(this,true, null);
            // The network check comes before the request, so offline users get a toast instead of
            // a failed call. The UtilUpdate object is created either way but only executed when
            // online.
            if(UtilNetwork.isNetworkConnected(this))
                update.execute(Constant.Update_log_URL);
            else
                Toast.makeText(this, "جهت بررسی نسخۀ جدید باید به اینترنت متصل باشید", Toast.LENGTH_SHORT).show();
        });


        MaterialButton viewUpdate = findViewById(R.id.show_update_log_btn);
        viewUpdate.setOnClickListener(view -> {
            //Show app introduction again
            SharedPreferences share = getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = share.edit();
            // Writing 0 here and then opening AppIntroActivity directly shows the introduction now
            // and marks it to show again.
            edit.putInt("showViewIntroStatus", 0); //reset the status so introduction will show again
            edit.apply();

            Intent intent = new Intent(this, AppIntroActivity.class);
            startActivity(intent);
        });

        //Telegram channel
        final String telChannel= getResources().getString(R.string.telegram_channel).substring(getResources().getString(R.string.telegram_channel).indexOf('@') + 1);
        LinearLayout layout_tel =findViewById(R.id.telegram_layout);
        layout_tel.setOnClickListener(view -> {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain="+ telChannel));
            // startActivity throws when no app can handle the tg: scheme. The exception is only
            // logged, so the tap does nothing.
            try {
                startActivity(myIntent);
            } catch (Exception e) {
                Log.e(TAG, "onCreate: ",e );
            }
        });

        //Whatsapp info
        final String userPhone="https://wa.me/"+ getResources().getString(R.string.whatsapp_id);
        LinearLayout layout_whatsapp =findViewById(R.id.whatsapp_layout);
        layout_whatsapp.setOnClickListener(view -> {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(userPhone));
            try {
                startActivity(myIntent);
            } catch (Exception e) {
                Log.e(TAG, "onCreate: ",e );
            }
        });

        ActionLogRO.AddOpenPageLog(Constant.TargetIdAboutUs, "درباره ما");
    }
}
