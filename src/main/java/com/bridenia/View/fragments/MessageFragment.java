/*
 * Shows a single Message as a full-screen dialog, with a header image loaded by Glide, a bold date
 * and title, a scrollable body, and buttons to close it or delete the message. newInstance stores
 * the message in a field and in the arguments, from which onCreate takes it again when the
 * fragment is rebuilt; loadLayout still guards against it being null. onCreateDialog sizes the
 * window, and onCreateView inflates the layout and hands it to loadLayout, which fills the views
 * and wires the buttons.
 */
package com.bridenia.View.fragments;

import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.textview.MaterialTextView;
import com.bridenia.DataModel.ObjectModel.Message;
import com.bridenia.R;
import com.bridenia.Utility.JalaliCalendar;

public class MessageFragment extends DialogFragment {
    /**
     * Set by newInstance, and by onCreate from the arguments when the fragment is rebuilt after
     * rotation or process restore. Without either it stays null, and then only the styling and
     * the buttons are set up.
     */
    private Message message;

    public MessageFragment() {
        // Required empty public constructor
    }

    public static MessageFragment newInstance(Message message) {
        MessageFragment fragment = new MessageFragment();
        fragment.message = message;
        Bundle args = new Bundle();
        args.putSerializable("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (message == null && getArguments() != null)
            message = (Message) getArguments().getSerializable("message");
    }

    // override method onCreateDialog() to create a customize Dialog
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Starts from the base dialog so DialogFragment still manages showing and dismissing. The
        // title feature is removed before any content is set, as the window API requires.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        // Copies the current window attributes first so that only width and height change, then
        // stretches both to MATCH_PARENT so the dialog fills the screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(params);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        loadLayout(view);

        return view;
    }

    private void loadLayout(View view) {
        AppCompatTextView txtViewMessageDate = view.findViewById(R.id.message_date);
        MaterialTextView txtViewMessageTitle = view.findViewById(R.id.message_title);
        MaterialTextView txtViewMessageBody = view.findViewById(R.id.message_body);
        ImageView imgHeader = view.findViewById(R.id.message_blurImg);

        txtViewMessageTitle.setTypeface(txtViewMessageTitle.getTypeface(), Typeface.BOLD);
        txtViewMessageDate.setTypeface(txtViewMessageDate.getTypeface(), Typeface.BOLD);

        if (message != null){
            // The raw message date is turned into display text by JalaliCalendar.getDateTimeStr
            // before it is shown.
            txtViewMessageDate.setText(JalaliCalendar.getDateTimeStr(message.getDate()));
            txtViewMessageTitle.setText(message.getTitle());
            txtViewMessageBody.setText(message.getBody());
            // Lets the body scroll inside its own view when the text is longer than the space the
            // layout gives it.
            txtViewMessageBody.setMovementMethod(new ScrollingMovementMethod());

            // The header image loads asynchronously into imgHeader, and the listener acts only on
            // failure.
            Glide.with(this)
                    .load(message.getImageUrl())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // On failure the image and the separate blur view are hidden, and the
                            // header panel shrinks to wrap its remaining content so no empty image
                            // area is left.
                            imgHeader.setVisibility(View.GONE);

                            view.findViewById(R.id.blurImg).setVisibility(View.GONE);

                            view.findViewById(R.id.message_header_panel)
                                    .setLayoutParams(new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT));

                            // Returning false in both callbacks lets Glide continue its normal
                            // handling of the target instead of treating the event as consumed.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    }).into(imgHeader);
        }

        ImageButton btnMsgClose = view.findViewById(R.id.close_button);
        // Dismisses the dialog and, while a fragment manager is still attached, also pops the back
        // stack.
        btnMsgClose.setOnClickListener(v -> {
            dismiss();
            if (getFragmentManager() != null)
                getFragmentManager().popBackStack();
        });

        ImageButton btnMsgDelete = view.findViewById(R.id.delete_button);
        btnMsgDelete.setOnClickListener(v -> {
            // Deletes through Message.delete before closing, then follows the same dismiss-and-pop
            // sequence as the close button.
            Message.delete(message);
            dismiss();
            if (getFragmentManager() != null)
                getFragmentManager().popBackStack();
        });
    }
}
