/*
 * Runs the intro slideshow, choosing its slides by Constant.showCreditIcon, and then sends the
 * user to MainActivity. With the flag set the user sees five slides (lock, credit reduction,
 * single check, double check, live); without it only two (a shorter single-check slide and double
 * check). Finishing with Done stores the "isShowAppIntro" preference, while Skip leaves it
 * unwritten.
 */
package com.bridenia.View.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.github.appintro.AppIntro;
import com.github.appintro.AppIntroPageTransformerType;
import com.bridenia.R;
import com.bridenia.Utility.Constant;
import com.bridenia.Utility.Util;
import com.bridenia.View.fragments.IntoPageFragment;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class AppIntroActivity extends AppIntro {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the language from Util.SetLanguage before ViewPump wraps the context, the same
        // wrapping BaseActivity uses, so the intro follows the app's language setting like the
        // other screens.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(Util.SetLanguage(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only when the flag is set are the lock and credit slides added, and the single-check
        // slide gets a longer, two-paragraph text here than in the else branch.
        if (Constant.showCreditIcon) {
            // Lock Icon
            addSlide(IntoPageFragment.newInstance("علامت قفل", "یعنی برای باز کردن این سخنرانی نیاز به ورود به نرم‌افزار (حساب کاربری) یا خرید طرح (اشتراک) دارید." +
                    "\r\n" + "برای این کار کافی است سخنرانی مدنظر خود را لمس کنید.", R.drawable.intro_lock, Color.parseColor("#FFAB00")));

            // Reduce Credit Icon
            addSlide(IntoPageFragment.newInstance("علامت فلش و درصد", "مشخص می‌کند که با باز کردن این سخنرانی از میزان اعتبار شما یک واحد کاسته می‌شود." +
                    "\r\n" + "برای هر سخنرانی در هر گوشی فقط یکبار این کاهش اعتبار از حساب کاربر انجام می‌شود.", R.drawable.intro_reduce_credit, Color.parseColor("#ff5252")));

            // Single Check mark (played)
            addSlide(IntoPageFragment.newInstance("علامت تیک (کنار تصویر)", "بیان‌گر این است که شما قبلاً این سخنرانی را باز کرده‌اید." +
                    "\r\n" + "پس طبیعتاً بدون کسر اعتبار به سخنرانی دسترسی دارید.", R.drawable.intro_single_check, Color.parseColor("#00BFA5")));
        }
        // Single Check mark (played)
        else
            addSlide(IntoPageFragment.newInstance("علامت تیک (کنار تصویر)", "بیان‌گر این است که شما قبلاً این سخنرانی را باز کرده‌اید.", R.drawable.intro_single_check, Color.parseColor("#00BFA5")));


        // Double Check mark (completed)
        addSlide(IntoPageFragment.newInstance("علامت تیک دوگانه (دوتایی)", "نشان می‌دهد که شما قبلاً این سخنرانی را تا انتها گوش کرده‌اید.", R.drawable.intro_double_check, Color.parseColor("#00B0FF")));

        // Live Mark
        if (Constant.showCreditIcon)
            addSlide(IntoPageFragment.newInstance("پخش زنده جلسات (آنلاین)", "پخش برخط جلسات (بصورت زنده) فقط در بازه زمانی برگزاری جلسه فعال بوده و قابلیت اجرا دارد.", R.drawable.intro_live, Color.parseColor("#7C4DFF")));

        // Wizard mode off keeps the library's skip button rather than a back button, and the Flow
        // transformer animates the page changes.
        setWizardMode(false);
        setTransformer(AppIntroPageTransformerType.Flow.INSTANCE);
    }

    @Override
    protected void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // Skip opens MainActivity and closes the intro without writing the preference, so
        // "isShowAppIntro" is left as it was before this run.
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        finish();
    }

    @Override
    protected void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        // apply() writes the flag asynchronously, and finish() follows without waiting for the
        // write.
        SharedPreferences preferences = getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isShowAppIntro", true);
        editor.apply();
        finish();
    }
}
