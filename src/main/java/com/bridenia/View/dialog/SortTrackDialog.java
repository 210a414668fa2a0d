/*
 * Shows a sort-order picker for any ISortableObject, pre-selects the radio button that matches the
 * object's current sort type, and hands the newly picked type back through the callback's
 * sortObject before closing itself. The static manuallyChecked flag is shared between the
 * pre-selection step and the group listener, so the order matters: set the flag, check the current
 * button, clear the flag, then attach the listener.
 */
package com.bridenia.View.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.R;
import com.bridenia.Utility.ISortableObject;
import com.bridenia.Utility.UtilGraphic;

public class SortTrackDialog {
    private static final String TAG = "SortTrackDialog";
    /**
     * Static, so it is shared by every open sort dialog; it is true only during the pre-selection
     * switch in show, and while it is true the change listener ignores events.
     */
    private static boolean manuallyChecked = false;

    /**
     * Returns silently when the activity or callback is null, or when the activity is finishing or
     * destroyed, because a dialog cannot be attached to a window that is going away.
     */
    public static void show(final Activity context, final ISortableObject callback) {
        if (context == null)
            return;
        if (callback == null)
            return;

        if(context.isFinishing() || context.isDestroyed()) {
            return;
        }

        try {
            final AlertDialog.Builder builder = new MaterialAlertDialogBuilder(context, R.style.AlertDialogCustomMaterial);
            View sortedView = context.getLayoutInflater().inflate(R.layout.dialog_sort_types, null);
            builder.setView(sortedView);
            final RadioButton rdTitle = sortedView.findViewById(R.id.rd_sort_title_asc);
            final RadioButton rdSpeaker = sortedView.findViewById(R.id.rd_sort_speaker);
            final RadioButton rdNewest = sortedView.findViewById(R.id.rd_sort_newest);
            final RadioButton rdMostDownload = sortedView.findViewById(R.id.rd_sort_download);
            final RadioButton rdPopularity = sortedView.findViewById(R.id.rd_sort_popularity);

            // Raised around the pre-selection so that checking the button for the current sort
            // type is not treated as a user choice.
            manuallyChecked = true;
            // A sort type that has no matching case leaves every button unchecked.
            switch (callback.getSortType()) {
                case Title:
                    rdTitle.setChecked(true);
                    break;
                case Speaker:
                    rdSpeaker.setChecked(true);
                    break;
                case Newest:
                    rdNewest.setChecked(true);
                    break;
                case MostDownload:
                    rdMostDownload.setChecked(true);
                    break;
                case Popularity:
                    rdPopularity.setChecked(true);
                    break;
            }
            manuallyChecked = false;

            // The window must exist before its attributes can be changed, so the dialog is shown
            // first and then resized.
            final AlertDialog dialog = builder.show();
            dialog.setCanceledOnTouchOutside(true);
            builder.setCancelable(true);

            // set dialog width/y
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.copyFrom(dialog.getWindow().getAttributes());

                // Fixes the width at 250 dp; the negative y offset of 70 dp moves the dialog above
                // its default vertical position.
                params.width = UtilGraphic.dpToPx(250);
                params.y = -UtilGraphic.dpToPx(70);
                dialog.getWindow().setAttributes(params);
            }

            RadioGroup radioSortGroup = sortedView.findViewById(R.id.rd_sort_group);
            // Any change of the checked button maps to exactly one SortType in this if-chain,
            // sends it to the callback, and then always closes the dialog, even if no button is
            // checked.
            radioSortGroup.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (manuallyChecked)
                    return;
                if (rdTitle.isChecked()) {
                    callback.sortObject(ISortableObject.SortType.Title);
                } else if (rdSpeaker.isChecked()) {
                    callback.sortObject(ISortableObject.SortType.Speaker);
                } else if (rdNewest.isChecked()) {
                    callback.sortObject(ISortableObject.SortType.Newest);
                } else if (rdMostDownload.isChecked()) {
                    callback.sortObject(ISortableObject.SortType.MostDownload);
                } else if (rdPopularity.isChecked()) {
                    callback.sortObject(ISortableObject.SortType.Popularity);
                }
                dialog.cancel();
            });

        } catch (Exception e) {
            Log.e(TAG, "show: ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
