/*
 * Lets the user type a message and send it to the server, along with the device's Firebase Cloud
 * Messaging token when one is available. The send button checks connectivity and non-empty text,
 * passes the text to sendMessage under "Body", and closes the screen without waiting. The token
 * fetch, the request and the result toast all happen later, through callbacks.
 */
package com.bridenia.View.activities;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.bridenia.Api.ApiService;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.R;
import com.bridenia.Utility.Constant;
import com.bridenia.Utility.UtilNetwork;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SendCommentActivity extends BaseActivity {

    EditText comment;
    private final static String TAG="SendCommentActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar=getSupportActionBar();
        if(actionBar!=null){
            actionBar.setTitle("ارسال پیام مستقیم");
        }
        setContentView(R.layout.activity_send_comment);

        comment = findViewById(R.id.send_comment_txt);

        MaterialButton send = findViewById(R.id.send_comment_btn);
        send.setOnClickListener(view -> {
            // With no network the message is not sent and the screen stays open.
            if (!UtilNetwork.isNetworkConnected(SendCommentActivity.this)) {
                Snackbar.make(comment, "لطفاً اتصال به اینترنت خود را بررسی کنید", Snackbar.LENGTH_LONG).show();
                return;
            }

            final String text = comment.getText().toString();
            if(text.length()>0){
                // The anonymous HashMap subclass fills its single "Body" entry in an instance
                // initializer.
                sendMessage(this, new HashMap<String,String>(){{put("Body",text);}});

                // The screen closes right after the request starts, so the outcome is reported
                // only by a toast.
                onBackPressed();
            }
            else{
                Snackbar.make(comment, "لطفاً متن موردنظر خود را وارد بفرمایید", Snackbar.LENGTH_LONG).show();
                comment.requestFocus();
            }
        });
        // Also warns about connectivity as soon as the screen opens.
        if (!UtilNetwork.isNetworkConnected(this)) {
            Snackbar.make(comment, "لطفاً اتصال به اینترنت خود را بررسی کنید", Snackbar.LENGTH_LONG).show();
        }

        ActionLogRO.AddOpenPageLog(Constant.TargetIdContactUs, "تماس با ما");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
        }
    }

    /**
     * Builds the request body only after the token fetch completes. A failed or empty fetch still
     * sends the message, just without "FcmToken".
     */
    public static void sendMessage(Context context, Map<String,String> parameters){
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    JSONObject object = new JSONObject();
                    try {
                        if (task.isSuccessful() && task.getResult() != null) {
                            object.put("FcmToken",task.getResult());
                        }
                        // Parameters are added after the token, so a parameter named "FcmToken"
                        // would replace it.
                        for (Map.Entry<String,String> entry : parameters.entrySet())
                            object.put(entry.getKey(),entry.getValue());
                    } catch (Exception e) {
                        Log.e(TAG, "SendMessage: ",e );
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    // The success flag only chooses which toast to show; the response body is not
                    // used.
                    new ApiService(context).sendMessage((success, js) -> {
                        if(success)
                            Toast.makeText(context,"ارسال پیام با موفقیت انجام شد", Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(context,"ارسال پیام ناموفق بود", Toast.LENGTH_LONG).show();
                    },object.toString());
                });
    }


}
