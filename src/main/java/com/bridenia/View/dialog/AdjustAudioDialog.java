/*
 * Opens a dialog holding a playback-speed slider for a PlayerBase activity. It shows the current
 * speed as formatted text and passes every slider change straight to setPlayerAudioAdjustment, so
 * the speed changes live while the user drags.
 */
package com.bridenia.View.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.Slider;
import com.bridenia.R;
import com.bridenia.View.activities.PlayerBase;

import java.text.DecimalFormat;
import java.util.Objects;

public class AdjustAudioDialog {

    public static void show(PlayerBase context) {
        // Returns without showing anything when the activity is absent or going away, since a
        // dialog cannot be attached to it.
        if (context == null || context.isFinishing() || context.isDestroyed())
            return;
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(context,R.style.AlertDialogCustomMaterial);
        View adjAudDialogLayout = context.getLayoutInflater().inflate(R.layout.dialog_adjust_audio, null);
        builder.setView(adjAudDialogLayout);
        AlertDialog dialog = builder.show();
        dialog.setCanceledOnTouchOutside(true);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.setCancelable(false);
        // The current speed is clamped to the range 0.5 to 2 before it seeds the text and the
        // slider, e.g. 3.0 becomes 2 and 0.25 becomes 0.5.
        float playbackSpeed = (float) Math.min(2, (Math.max(0.5, context.getPlaybackSpeed())));
        // Up to two decimals with trailing zeros dropped, e.g. 1.25 shows "1.25x" and 1.0 shows
        // "1x".
        DecimalFormat df = new DecimalFormat("#.##");
        TextView amountSpeedVal = adjAudDialogLayout.findViewById(R.id.amount_speed_val);
        amountSpeedVal.setText(df.format(playbackSpeed) + "x");
        Slider playbackSpeedSlider = adjAudDialogLayout.findViewById(R.id.playback_speed_slider);
        playbackSpeedSlider.setValue(playbackSpeed);
        // The slider's bubble label shows the raw float, unlike the text view, which uses df.
        playbackSpeedSlider.setLabelFormatter(value -> value + "x");
        // Added after setValue, so the initial value does not fire it; later programmatic and user
        // changes both re-apply the speed.
        playbackSpeedSlider.addOnChangeListener((slider, value, fromUser) -> {
            amountSpeedVal.setText(df.format(value) + "x");
            context.setPlayerAudioAdjustment(value);
        });
    }
}
