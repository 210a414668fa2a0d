/*
 * Handles the storage-access-framework flow for moving media to an SD card. A hint dialog explains
 * the step, and its OK button opens the system folder picker with REQUEST_EXTERNAL_ACCESS.
 * onActivityResult then keeps a persistable read/write grant on the chosen tree URI. For any other
 * request code it also checks runtime permission and write access, then either starts moving the
 * video directory asynchronously or shows the hint again. The switch overload keeps a settings
 * switch in step with the outcome: it disables nothing itself, but re-enables the switch and
 * unchecks it when access was not obtained.
 */
package com.bridenia.View.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.bridenia.R;
import com.bridenia.Utility.ProxyCacheFactory;
import com.bridenia.Utility.UtilFile;
import com.bridenia.Utility.UtilFileStorageAccessFramework;
import com.bridenia.Utility.UtilPermission;
import com.bridenia.View.activities.SettingsActivity;

import java.io.File;

public class TakeAccessSdCardPermissionHint {
    /**
     * Request code that the picker launched from either hint dialog sends back to
     * onActivityResult.
     */
    public static final int REQUEST_EXTERNAL_ACCESS = 1030;

    public static void onActivityResult(SettingsActivity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_EXTERNAL_ACCESS) {
            // A cancelled picker keeps no grant at all.
            if (resultCode == Activity.RESULT_OK) {
                Uri treeUri = data.getData();
                if (treeUri != null) {
                    int takeFlags = data.getFlags();
                    // Masks the returned flags down to the read and write bits. For example, read
                    // | write | persistable becomes read | write, which is what
                    // takePersistableUriPermission accepts.
                    takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    activity.grantUriPermission(activity.getPackageName(), treeUri, takeFlags);
                    activity.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                }
            }

        } else {
            // Any other request code follows the same grant step and then continues on to the
            // move.
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri treeUri = data.getData();
                int takeFlags = data.getFlags();
                takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                activity.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                UtilPermission.requestPermission(activity);
                // The move happens only once storage permission is held; otherwise the method ends
                // after requesting it.
                if (UtilPermission.checkPermission(activity)) {
                    File sourcePath = ProxyCacheFactory.getVideoDir(activity);
                    String[] volumePath = DocumentsContract.getTreeDocumentId(treeUri).split(":", 2);
                    File targetPath = new File("primary".equals(volumePath[0]) ? Environment.getExternalStorageDirectory() : new File("/storage", volumePath[0]), volumePath[1]);

                    // If the chosen tree does not give write access to the SD card, the hint is
                    // shown again so the user can pick another folder.
                    if (UtilFileStorageAccessFramework.checkHasWriteAccessToSdCard(activity, treeUri))
                        activity.moveMediaFilesAsync(sourcePath, targetPath, activity::processAfterCopyFiles);
                    else
                        showPermissionHintDialog(activity);

                }
            }
        }
    }

    /**
     * Shows the same hint layout without a switch to update. In the OK handler, the finally block
     * dismisses the dialog whatever happens while the intent is built and started.
     */
    public static void showPermissionHintDialog(final Activity activity) {
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_access_sdcard_hint, null);

        AlertDialog.Builder d = new MaterialAlertDialogBuilder(activity, R.style.AlertDialogCustomMaterial);
        d.setView(dialogView);
        AlertDialog ad = d.show();
        if (ad.getWindow() != null)
            ad.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        d.setCancelable(true);

        MaterialButton ok = dialogView.findViewById(R.id.okBtn);
        ok.setOnClickListener(v -> {
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                activity.startActivityForResult(intent, REQUEST_EXTERNAL_ACCESS);
            } finally {
                ad.dismiss();
            }
        });

        TextView hintTitle = dialogView.findViewById(R.id.hint_title);
        hintTitle.setTypeface(hintTitle.getTypeface(), Typeface.BOLD);
    }

    // show hint before moving to the storage access framework picker
    public static void showPermissionHintDialog(final Activity activity, final SwitchMaterial sw) {

        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_access_sdcard_hint, null);

        AlertDialog.Builder d = new MaterialAlertDialogBuilder(activity, R.style.AlertDialogCustomMaterial);
        d.setView(dialogView);
        AlertDialog ad = d.show();
        if (ad.getWindow() != null)
            ad.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        d.setCancelable(true);

        // Runs on cancel (back press or tap outside), not on dismiss from the OK button. The
        // switch stays checked only if the video directory already lies under the external storage
        // root, for example a path that contains the SD card path; it is unchecked when there is
        // no SD card.
        ad.setOnCancelListener(dialog -> {
            File path = ProxyCacheFactory.getVideoDir(activity);
            File sdCard = UtilFile.getExternalStorage(activity);
            if (sdCard == null || !path.getPath().contains(sdCard.getPath())) {
                sw.setChecked(false);
            }
            sw.setEnabled(true);
        });

        MaterialButton ok = dialogView.findViewById(R.id.okBtn);
        ok.setOnClickListener(v -> {
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                // The result arrives in onActivityResult under REQUEST_EXTERNAL_ACCESS, where the
                // persistable grant is taken.
                activity.startActivityForResult(intent, REQUEST_EXTERNAL_ACCESS);
            } catch (ActivityNotFoundException e) {
                // No app can handle the folder picker, so the switch is turned back off.
                sw.setChecked(false);
            }
            // The switch is re-enabled on both outcomes before the dialog closes.
            sw.setEnabled(true);
            ad.dismiss();
        });

        TextView hintTitle = dialogView.findViewById(R.id.hint_title);
        hintTitle.setTypeface(hintTitle.getTypeface(), Typeface.BOLD);
    }
}
