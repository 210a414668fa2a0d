/*
 * Static helpers for drawing and layout: dp/px conversion with the system density, screen metrics,
 * drawable-to-bitmap conversion, margins, and the action bar's font and account control. It also
 * remembers which activity is currently resumed; the lifecycle callbacks that track it are
 * registered on the first changeActionbarFont or getTopForegroundActivity call, so an activity is
 * only seen once one of these has run before its onResume.
 */
package com.bridenia.Utility;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bridenia.R;
import com.bridenia.View.activities.ClearCacheActivity;
import com.bridenia.View.activities.LoginActivity;
import com.bridenia.View.activities.SalesPlanActivity;
import com.bridenia.View.misc.MyAppInit;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

import java.lang.ref.WeakReference;

public class UtilGraphic {

    private static volatile WeakReference<Activity> foregroundActivity = new WeakReference<>(null);
    private static Application trackedApplication;

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int pxToDp(int px) {
        return Math.round(px / Resources.getSystem().getDisplayMetrics().density);
    }

    public static DisplayMetrics getScreenDisplayMetrics(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }

    /**
     * Returns a BitmapDrawable's own bitmap; any other drawable, such as an adaptive icon, is drawn
     * at its intrinsic size, or 1x1 pixel when it has none.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
            return ((BitmapDrawable) drawable).getBitmap();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
                Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The resumed activity of this app, or null while none is in the foreground.
     */
    public static Activity getTopForegroundActivity() {
        trackActivities((Application) MyAppInit.getAppContext());
        return foregroundActivity.get();
    }

    private static synchronized void trackActivities(Application application) {
        if (application == trackedApplication || application == null)
            return;
        trackedApplication = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                foregroundActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (foregroundActivity.get() == activity)
                    foregroundActivity = new WeakReference<>(null);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static void setMargins(View view, int left, int top, int right, int bottom) {
        if (view != null && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    /**
     * Sets the title (keeping the current one when title is null) in the app font and puts one
     * control at the bar's right edge: the remaining credit opening SalesPlanActivity, or for apps without
     * credit the stored-files screen, or a login control while the user has not signed up. Call it
     * again to refresh the credit after it changes.
     */
    public static void changeActionbarFont(AppCompatActivity activity, String title) {
        if (activity == null)
            return;
        trackActivities(activity.getApplication());
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null)
            return;
        Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "Samim-FD.ttf");
        // The bar keeps its title while hidden (below) but reports it only while shown.
        actionBar.setDisplayShowTitleEnabled(true);
        CharSequence barTitle = title != null ? title : actionBar.getTitle();
        if (barTitle != null)
            actionBar.setTitle(CalligraphyUtils.applyTypefaceSpan(barTitle.toString(), typeface));

        TextView control = new TextView(activity);
        control.setTypeface(typeface);
        control.setTextColor(ContextCompat.getColor(activity, R.color.white));
        control.setGravity(Gravity.CENTER_VERTICAL);
        control.setPadding(dpToPx(8), 0, dpToPx(8), 0);
        control.setCompoundDrawablePadding(dpToPx(4));
        int icon;
        Class<?> target;
        if (!UtilMedia.isUserRegistered(activity)) {
            control.setText("ورود");
            icon = R.drawable.default_speaker;
            target = LoginActivity.class;
        } else if (Constant.showCreditIcon) {
            int planLimit = activity.getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE)
                    .getInt(Constant.prefPlanUsageLimitKey, 0);
            control.setText(UtilPersianNormalize.convertPersianDigit(String.valueOf(planLimit)));
            icon = R.drawable.ic_card_giftcard;
            target = SalesPlanActivity.class;
        } else {
            icon = R.drawable.ic_cloud_done;
            target = ClearCacheActivity.class;
        }
        Drawable drawable = ContextCompat.getDrawable(activity, icon);
        if (drawable != null)
            drawable.setBounds(0, 0, dpToPx(24), dpToPx(24));
        control.setCompoundDrawablesRelative(drawable, null, null, null);
        control.setOnClickListener(v -> activity.startActivity(new Intent(activity, target)));

        // The bar lays its own title out first, at the start (the right in Persian), so the title
        // goes into the custom view too, after the control at the start, where UtilHelp points.
        TextView titleView = new TextView(activity);
        titleView.setTypeface(typeface);
        titleView.setTextColor(ContextCompat.getColor(activity, R.color.white));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setPaddingRelative(dpToPx(8), 0, 0, 0);
        titleView.setText(actionBar.getTitle());
        LinearLayout bar = new LinearLayout(activity);
        bar.addView(control, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(bar, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
