/*
 * Runs a staged onboarding walkthrough that highlights controls on the main screen with
 * TapTargetView, and keeps its progress in shared preferences. showHelp reads an integer stage and
 * a lock flag. After a short delay it either plays the full highlight sequence, shows a single
 * follow-up highlight, or goes straight to ProxyCacheFactory.TransferFilesFromOldVersion. Once the
 * stage reaches 10 it requests permissions instead. getTarget builds each highlight and
 * setStyleToTapTarget gives them all the same look. setViewIntroStatus stores the new stage,
 * clears the lock and then starts the file transfer.
 */
package com.bridenia.Utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.R;
import com.bridenia.View.activities.MainActivity;

import java.util.Objects;

public class UtilHelp {

    /**
     * Maps a tag to a styled highlight. The navigation tags look up views with findViewById, so
     * the activity's layout must already be set. The toolbar tags all share one fixed rectangle.
     * Any unknown tag returns null.
     */
    private static TapTarget getTarget(final MainActivity mainActivity, String tag) {
        DisplayMetrics dm = UtilGraphic.getScreenDisplayMetrics(mainActivity);
        // The rectangle is computed in raw pixels from the screen width, with no density scaling.
        // For a 1080-pixel-wide screen it spans x 910 to 1080 and y 10 to 220.
        Rect bounds = new Rect(dm.widthPixels - 170, 10, dm.widthPixels, 220);
        switch (tag) {
            case "navigation_filter":
                return setStyleToTapTarget(mainActivity, TapTarget.forView(mainActivity.findViewById(R.id.navigation_filter),
                        getBoldString("فیلتر (جستجوی پیشرفته) سخنرانی"), getBoldString("در این بخش می‌توانید سخنرانی مورد نظر خود را راحت‌تر و براساس مشخصات آن پیدا و گزینش کنید.")));

            case "navigation_bookmarks":
                return setStyleToTapTarget(mainActivity, TapTarget.forView(mainActivity.findViewById(R.id.navigation_bookmarks),
                        getBoldString("سخنرانی‌های مورد توجه شما"), getBoldString("در این بخش سخنرانی‌های پخش شده، مورد علاقه، لیست‌های پخش ایجاد شده و آلبوم‌های دنبال شده توسط شما وجود دارد.")));

            case "navigation_settings":
                // The description gains its middle clause only when Constant.showCreditIcon is
                // true. The text is built every time this method is called.
                return setStyleToTapTarget(mainActivity, TapTarget.forView(mainActivity.findViewById(R.id.navigation_settings),
                        getBoldString("امکانات دیگر نرم‌افزار"),
                        getBoldString("در این بخش اطلاعات حساب کاربری شما، " +
                                ((Constant.showCreditIcon) ? "طرح‌های اشتراکی و سابقه خریدهای شما، " : "") +
                                "تنظیمات نرم‌افزار، صندوق پیام‌های دریافتی، امکان ارسال پیام برای ما و امکان بروزرسانی دستی و همچنین مشاهده آموزش نرم‌افزار قرار دارد.")));

            case "toolbar_credit_layout":
                return setStyleToTapTarget(mainActivity, TapTarget.forBounds(bounds, getBoldString("میزان اعتبار"), getBoldString("این کلید میزان اعتبار فعلی شما را نشان داده و با لمس آن به صفحه خرید طرح (اشتراک) منتقل خواهید شد.")));

            case "toolbar_downloads":
                return setStyleToTapTarget(mainActivity, TapTarget.forBounds(bounds, getBoldString("پاک‌سازی حافظه"), getBoldString("این کلید برای مدیریت فایل‌های ذخیره شده در حافظه اصلی گوشی است. لیست فایل‌ها به ترتیب جدید به قدیم مرتب شده‌اند و شما می‌توانید فایل‌های قدیمی که گوش کرده‌اید را حذف کنید.")));

            case "toolbar_login":
                return setStyleToTapTarget(mainActivity, TapTarget.forBounds(bounds, getBoldString("ورود به نرم‌افزار"), getBoldString("برای گوش کردن سخنرانی‌ها و استفاده از امکانات نرم‌افزار ابتدا باید ثبت‌نام نموده یا وارد حساب کاربری خود شوید.")));

            default:
                return null;
        }
    }

    /**
     * The caller must be a MainActivity, because getTarget looks up its navigation views.
     */
    public static void showHelp(final MainActivity context) {
        SharedPreferences mPrefs = context.getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
        // Stages written by this class are 1 (sequence finished while unregistered), 5 (downloads
        // highlight clicked) and 10 (done). A missing key reads as 0, meaning the walkthrough has
        // never run.
        final int introStatus = mPrefs.getInt("showViewIntroStatus", 0);

        if (introStatus < 10) {
            // The Handler is bound to the calling thread's looper and runs the block 200 ms later.
            // Preferences are read again inside the block, so the lock value is the one current at
            // run time.
            new Handler().postDelayed(() -> {
                try {
                    SharedPreferences mPrefs1 = context.getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
                    boolean lockStatus = mPrefs1.getBoolean("lockViewIntroStatus", false);
                    // Example: the stage is 1 and the user is registered. With the credit icon
                    // enabled, the credit highlight is shown and a click moves the stage to 10.
                    // Without it, the downloads highlight is shown and a click sets 5. On the next
                    // launch, stage 5 falls to the file-transfer branch.
                    if (introStatus >= 1 && UtilMedia.isUserRegistered(context)) {
                        if (Constant.showCreditIcon) {
                            TapTargetView.showFor(context, Objects.requireNonNull(getTarget(context, "toolbar_credit_layout")), new TapTargetView.Listener() {
                                @Override
                                public void onTargetClick(TapTargetView view) {
                                    super.onTargetClick(view);
                                    setViewIntroStatus(context, 10);
                                }
                            });
                        }
                        else if (introStatus < 5) {
                            TapTargetView.showFor(context, Objects.requireNonNull(getTarget(context, "toolbar_downloads")), new TapTargetView.Listener() {
                                @Override
                                public void onTargetClick(TapTargetView view) {
                                    super.onTargetClick(view);
                                    setViewIntroStatus(context, 5);
                                }
                            });
                        }
                        else
                            ProxyCacheFactory.TransferFilesFromOldVersion(context);
                    } else if (introStatus == 0 && !lockStatus) {
                        // The lock is set before the sequence starts. A second call made while it
                        // is still pending therefore skips the sequence. Only setViewIntroStatus
                        // and a new MainActivity clear the lock again.
                        SharedPreferences.Editor editor = mPrefs1.edit();
                        editor.putBoolean("lockViewIntroStatus", true);
                        editor.apply();
                        // The first target depends on the user. Registered users see the credit or
                        // downloads control, and unregistered users see the login control. The
                        // three navigation highlights always follow it.
                        new TapTargetSequence(context).targets(
                                (UtilMedia.isUserRegistered(context)) ?((Constant.showCreditIcon) ? getTarget(context, "toolbar_credit_layout") : getTarget(context, "toolbar_downloads")) : getTarget(context, "toolbar_login"),
                                getTarget(context, "navigation_filter"),
                                getTarget(context, "navigation_bookmarks"),
                                getTarget(context, "navigation_settings")
                        ).listener(new TapTargetSequence.Listener() {
                            @Override
                            public void onSequenceFinish() {
                                // A registered user finishes the walkthrough for good at stage 10.
                                // An unregistered user is left at stage 1, so a later launch can
                                // show the account highlight once they register.
                                setViewIntroStatus(context, UtilMedia.isUserRegistered(context) ? 10 : 1);
                            }

                            @Override
                            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                            }

                            @Override
                            public void onSequenceCanceled(TapTarget lastTarget) {
                            }
                        }).start();
                    } else
                        ProxyCacheFactory.TransferFilesFromOldVersion(context);
                } catch (Exception ex) {
                    // A null target rejected by Objects.requireNonNull also lands here. It is
                    // logged and reported, and the walkthrough is skipped for this call.
                    Log.e("UtilHelp", "TapTargetView->show: ", ex);
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }, 200);
        }
        else {
            // This branch is reached only at stage 10 or higher.
            UtilPermission.requestPermission(context);
        }
    }

    /**
     * Writing the stage and clearing the lock happen in one edit. apply commits them to memory at
     * once and writes them to disk in the background.
     */
    private static void setViewIntroStatus(Activity context, int status) {
        SharedPreferences mPrefs = context.getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt("showViewIntroStatus", status);
        editor.putBoolean("lockViewIntroStatus", false);
        editor.apply();
        ProxyCacheFactory.TransferFilesFromOldVersion(context);
    }

    private static SpannableString getBoldString(String str) {
        SpannableString sb = new SpannableString(str);
        // The bold span covers the whole string from index 0 to its length, with no span flags.
        sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), 0);
        return sb;
    }

    /**
     * Gives every highlight the same colours, text sizes and font. cancelable(false) means a
     * highlight is not dismissed by tapping outside it. The font is loaded from assets again on
     * every call.
     */
    private static TapTarget setStyleToTapTarget(Activity activity, TapTarget tapTarget) {
        return tapTarget
                .outerCircleColor(R.color.myColorAccent)
                .outerCircleAlpha(0.8f)
                .textTypeface(Typeface.createFromAsset(activity.getAssets(), "Samim-FD.ttf"))
                .titleTextSize(20)
                .descriptionTextSize(16)
                .textColor(R.color.white)
                .descriptionTextAlpha(0.8f)
                .drawShadow(true)
                .cancelable(false)
                .tintTarget(true)
                .transparentTarget(true)
                .targetRadius(50);
    }
}
