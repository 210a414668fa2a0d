/*
 * Shows a feedback form about a media item, letting the user choose a question or comment or a tag
 * recommendation. Send packs the text, media id, title, playback position and feedback type into a
 * map for SendCommentActivity.sendMessage. When no media is passed, the currently playing media is
 * used. Network access is checked before the form opens, and any exception while building it is
 * logged and reported to Crashlytics instead of propagating.
 */
package com.bridenia.View.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.R;
import com.bridenia.Utility.UtilMedia;
import com.bridenia.Utility.UtilNetwork;
import com.bridenia.View.activities.SendCommentActivity;

import java.util.HashMap;
import java.util.Objects;

public class SendFeedbackDialog {
    private static final String TAG = "SendFeedbackDialog";

    public static void show(Activity context, Media media) {
        // Returns without showing anything when the activity is absent or going away.
        if (context == null || context.isFinishing() || context.isDestroyed())
            return;
        // Connectivity is checked only when the form opens; pressing send does not recheck it.
        if (!UtilNetwork.isNetworkConnected(context)) {
            Toast.makeText(context, "لطفاً اتصال به اینترنت خود را بررسی کنید", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(context,
                    R.style.AlertDialogCustomMaterial);
            View sendFeedbackAlertLayout = context.getLayoutInflater().inflate(R.layout.dialog_send_feedback, null);
            builder.setView(sendFeedbackAlertLayout);
            EditText feedbackTxt = sendFeedbackAlertLayout.findViewById(R.id.send_feedback_txt);
            MaterialButton sendBtn = sendFeedbackAlertLayout.findViewById(R.id.send_feedback_btn);
            MaterialButton cancelBtn = sendFeedbackAlertLayout.findViewById(R.id.cancel_feedback_btn);
            TextView tagRecommendationDesc = sendFeedbackAlertLayout.findViewById(R.id.lbl_tagRecommendation_desc);
            MaterialRadioButton questionRB = sendFeedbackAlertLayout.findViewById(R.id.rd_question);
            MaterialRadioButton tagRecommendationRB = sendFeedbackAlertLayout.findViewById(R.id.rd_tagRecommendation);
            // Checking tag recommendation shows its description and swaps the hint for an example
            // tag, and unchecking restores the plain message hint.
            tagRecommendationRB.setOnCheckedChangeListener((compoundButton, b) -> {
                tagRecommendationDesc.setVisibility(b ? View.VISIBLE : View.GONE);
                feedbackTxt.setHint(b ? "برچسب (موضوع) پیشنهادی مثلا:\nحضرت حمزه علیه السلام"
                        : "متن پیام");
            });
            AlertDialog sendFeedbackAlertDialog = builder.show();
            // Outside taps do not close the form; only the send and cancel buttons close it in
            // this code.
            sendFeedbackAlertDialog.setCanceledOnTouchOutside(false);
            Objects.requireNonNull(sendFeedbackAlertDialog.getWindow())
                    .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            sendFeedbackAlertDialog.setCancelable(false);
            // The target media is resolved once, when the form opens, so later track changes are
            // not reflected. The playback position, by contrast, is read when send is pressed.
            Media targetMedia = media == null ? UtilMedia.getPlayingMedia(context) : media;
            sendBtn.setOnClickListener(view -> {
                String body = feedbackTxt.getText().toString();
                // With no media, the id is sent as -1 and the title as "-".
                int medId = targetMedia == null ? -1 : targetMedia.getId();
                String medTitle = targetMedia == null ? "-" : targetMedia.getTitle();
                String fromTime = UtilMedia.milliSecondsToTimer(UtilMedia.getPlayingMediaPosition(context, null));
                // Any state other than questionRB checked, including neither button checked, is
                // reported as a tag recommendation.
                String feedbackTitle =
                        questionRB.isChecked() ? "سوال یا نظر" : "پیشنهاد برچسب";
                // An empty body shows a toast and leaves the form open; the text is not trimmed,
                // so whitespace-only text is sent.
                if (body.length() > 0) {
                    // Double-brace initialisation creates an anonymous HashMap subclass whose keys
                    // are the field labels, with the typed text under "Body".
                    SendCommentActivity.sendMessage(context, new HashMap<String, String>() {{
                        put("شناسه سخنرانی", medId + "");
                        put("عنوان سخنرانی", medTitle);
                        put("موقعیت (زمانی) پخش", fromTime);
                        put("نوع بازخورد", feedbackTitle);
                        put("Body", body);
                    }});
                    // The form closes only after the message has been handed to sendMessage.
                    sendFeedbackAlertDialog.cancel();
                } else
                    Toast.makeText(context, "لطفاً متن موردنظر خود را وارد بفرمایید", Toast.LENGTH_LONG)
                            .show();
            });
            cancelBtn.setOnClickListener(arg0 -> sendFeedbackAlertDialog.cancel());
        } catch (Exception e) {
            Log.e(TAG, "show: ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
