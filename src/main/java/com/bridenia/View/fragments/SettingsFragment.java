/*
 * Builds a settings menu whose rows open other activities, expand a contact group with fade
 * animations, and show a badge with the number of unread messages. onCreateView inflates the
 * layout, stores the root's context in a field and passes the root to loadLayout, which attaches
 * every row's click listener. Those listeners read the context field later, so it has to be set
 * before any tap. Most navigation rows start an activity and then apply a right-to-left slide
 * transition. onResume recounts unread messages from Realm each time the fragment resumes, but
 * only once a view exists.
 */
package com.bridenia.View.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.DataModel.RealmDTO.MessageRO;
import com.bridenia.R;
import com.bridenia.Utility.Constant;
import com.bridenia.Utility.UtilMedia;
import com.bridenia.View.activities.AboutUsActivity;
import com.bridenia.View.activities.AppIntroActivity;
import com.bridenia.View.activities.InboxMessageActivity;
import com.bridenia.View.activities.LoginActivity;
import com.bridenia.View.activities.SalesPlanActivity;
import com.bridenia.View.activities.SendCommentActivity;
import com.bridenia.View.activities.SettingsActivity;
import com.bridenia.View.activities.UserProfileActivity;

import io.realm.Realm;

public class SettingsFragment extends Fragment {
    private static final String TAG = "SettingsFragment";
    /**
     * Assigned in onCreateView from the inflated root and read by the click listeners, so it stays
     * null until the view has been created.
     */
    private Context context;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    public SettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings, container, false);
        context = root.getContext();

        loadLayout(root);

        return root;
    }

    private void loadLayout(View root) {

        View userItemLayout = root.findViewById(R.id.user_info_item_layout);
        // The hasSignedUp flag is read at tap time rather than when the layout is built, so a
        // sign-up finished elsewhere counts on the next tap. A missing flag counts as false, which
        // shows a long toast and then opens LoginActivity.
        userItemLayout.setOnClickListener(v -> {
            SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
            boolean hasSignUp = sharedPreferences.getBoolean(Constant.prefHasUserSignedUpKey, false);

            if (hasSignUp) {
                startActivity(new Intent(getActivity(), UserProfileActivity.class));
                // overridePendingTransition has to follow startActivity to replace the default
                // animation of that launch.
                requireActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
            } else {
                Toast.makeText(context, "لطفاً برای دسترسی به این بخش ابتدا ثبت\u200cنام کنید", Toast.LENGTH_LONG).show();

                startActivity(new Intent(getActivity(), LoginActivity.class));
                requireActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
            }
        });
        View planItemLayout = root.findViewById(R.id.plan_item_layout);
        // With GONE the row takes no space and cannot be tapped, even though its listener is still
        // attached below.
        planItemLayout.setVisibility(Constant.showCreditIcon ? View.VISIBLE : View.GONE);
        planItemLayout.setOnClickListener(v -> {
            // Nothing opens when checkUserRegistration returns false. This row passes true, while
            // the first contact row passes false.
            if (UtilMedia.checkUserRegistration(context, true)) {
                startActivity(new Intent(getActivity(), SalesPlanActivity.class));
                requireActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
            }
        });
        var settingItemLayout = root.findViewById(R.id.setting_item_layout);
        settingItemLayout.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), SettingsActivity.class));
            requireActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        });

        View messageItemLayout = root.findViewById(R.id.message_item_layout);
        messageItemLayout.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), InboxMessageActivity.class));
            requireActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        });
        View contactUsItem1Layout = root.findViewById(R.id.contact_us_item1_layout);
        contactUsItem1Layout.setOnClickListener(v -> {
            if (UtilMedia.checkUserRegistration(context, false)) {
                startActivity(new Intent(getActivity(), SendCommentActivity.class));
                requireActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
            }
        });
        // open telegram
        View contactUsItem2Layout = root.findViewById(R.id.contact_us_item2_layout);
        contactUsItem2Layout.setOnClickListener(v -> {
            var telegramId = getResources().getString(R.string.telegram_channel);
            // Keeps only the text after the first '@'. If there is no '@', indexOf gives -1 and
            // substring(0) keeps the whole string, so both "@abc" and "abc" become "abc".
            telegramId = telegramId.substring(telegramId.indexOf('@') + 1);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=" + telegramId));
            // Catches a failure to start, such as no installed handler for the tg scheme, so the
            // tap is logged instead of crashing the screen.
            try {
                startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "onCreate: ", e);
            }
        });
        // open whatsApp
        View contactUsItem3Layout = root.findViewById(R.id.contact_us_item3_layout);
        contactUsItem3Layout.setOnClickListener(v -> {
            // The link is the wa.me prefix followed by the whatsapp_id string resource. As with
            // the row above, a failure to start is only logged.
            String url = "https://wa.me/" + getResources().getString(R.string.whatsapp_id);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "onCreate: ", e);
            }
        });

        ImageView arrowImage = root.findViewById(R.id.contact_us_item_arrow_img);
        View expandLayout = root.findViewById(R.id.contact_us_item_layout);
        expandLayout.setOnClickListener(v -> {
            // The first contact row's visibility stands for the whole group's state. The arrow
            // becomes a left chevron when the group collapses and a down arrow when it expands.
            boolean isChildVisible = contactUsItem1Layout.getVisibility() == View.VISIBLE;
            int drawable = isChildVisible ? R.drawable.ic_chevron_left : R.drawable.ic_keyboard_arrow_down;
            arrowImage.setImageResource(drawable);
            if (isChildVisible) {
                // hide
                hideView(contactUsItem1Layout);
                hideView(contactUsItem2Layout);
                // The third row is toggled only when whatsapp_id has non-blank text. With a blank
                // id, that row keeps whatever visibility the layout gave it.
                if (getResources().getString(R.string.whatsapp_id).trim().length() > 0)
                    hideView(contactUsItem3Layout);


            } else {
                // show
                showView(contactUsItem1Layout);
                showView(contactUsItem2Layout);
                if (getResources().getString(R.string.whatsapp_id).trim().length() > 0)
                    showView(contactUsItem3Layout);
            }
        });

        View helpItemLayout = root.findViewById(R.id.help_item_layout);
        helpItemLayout.setOnClickListener(v -> {

            // Resets showViewIntroStatus to 0 before the intro starts. apply writes to disk later,
            // but it updates the in-memory preferences at once, so the launched activity already
            // reads 0.
            SharedPreferences sharedPreferences = requireActivity().getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(Constant.prefShowViewIntroStatusKey, 0);
            editor.apply();

            // Unlike the other rows, this one applies no custom transition.
            startActivity(new Intent(getActivity(), AppIntroActivity.class));

        });


        View aboutUsItemLayout = root.findViewById(R.id.about_us_item_layout);
        aboutUsItemLayout.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), AboutUsActivity.class));
            requireActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        });

    }

    /**
     * Fades the view to alpha 0 and sets it GONE only when the fade ends, so the row keeps its
     * space while it fades. translationY(0) keeps its vertical offset at zero. The listener stays
     * attached to the view's reused animator, which is why showView clears it.
     */
    void
    hideView(View view) {
        view.animate().translationY(0).alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Makes the view visible at alpha 0 first, so it fades in from transparent instead of
     * appearing at its last alpha. Clearing the listener stops a listener left by hideView from
     * setting the view GONE again after it is shown.
     */
    void showView(View view) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0f);
        view.animate().alpha(1).setListener(null);
    }


    @Override
    public void onResume() {
        super.onResume();

        // set unread message badge text
        if (this.getView() != null) {
            TextView messageBadge = this.getView().findViewById(R.id.message_badge);
            // Try-with-resources closes this thread's Realm instance once the count is read.
            try (Realm realm = Realm.getDefaultInstance()) {
                // Counts MessageRO rows whose check field is false. A count of 0 makes the badge
                // INVISIBLE, so it still keeps its space; a count of 3 shows "3".
                var unreadMessages = realm.where(MessageRO.class).equalTo("check", false);
                int count = (int) unreadMessages.count();

                messageBadge.setText(count + "");

                messageBadge.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
            } catch (Exception e) {
                // A Realm failure is logged and sent to Crashlytics, and the badge keeps its
                // previous text and visibility.
                Log.e(TAG, "openFirstUnreadMessage: ", e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

    }
}
