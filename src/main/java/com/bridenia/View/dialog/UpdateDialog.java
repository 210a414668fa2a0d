/*
 * Builds a changelog dialog from a JSON array of release entries, each with a "version" string and
 * an "improvements" array. For each qualifying entry it adds a header row followed by one row per
 * improvement to a flat string list, which an adapter renders in a RecyclerView. The boolean
 * result tells the caller whether a dialog was actually shown.
 */
package com.bridenia.View.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.R;
import com.bridenia.Utility.UtilUpdate;
import com.bridenia.View.adapter.UpdateLogDialogAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateDialog {
    private static final String TAG = "UpdateDialog";

    /**
     * Returns false without showing anything when the activity is unusable, when updates is null
     * or empty, or when no entry qualifies.
     */
    public static boolean showUpdateDialog(Activity activity, JSONArray updates, String myVersion) {
        if (activity == null)
            return false;

        if(activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }

        if (updates == null || updates.length() <= 0) {
            return false;
        }

        Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "Samim-FD.ttf");
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_update_log, null);

        final List<String> items = new ArrayList<>();
        for (int i = 0; i < updates.length(); i++) {
            try {
                JSONObject updateData = updates.getJSONObject(i);
                // Entries that lack either key are skipped silently.
                if(updateData.has("version") && updateData.has("improvements"))
                {
                    // Only display improvements of new versions
                    if (UtilUpdate.compareVersion(updateData.getString("version"), myVersion) > 0) {
                        if(UtilUpdate.compareVersion(updateData.getString("version"), "2.2.7") > 0)
                            continue;
                        // Header rows carry a "title:" prefix, which sets them apart from the
                        // plain improvement rows that follow.
                        items.add("title:تغییرات نسخۀ " + updateData.getString("version") + " :");
                        JSONArray updateLog = updateData.getJSONArray("improvements");
                        for (int j = 0; j < updateLog.length(); j++)
                            items.add(updateLog.getString(j));
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "showUpdateDialog: ", e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        if (items.size() == 0)
            return false;

        RecyclerView recyclerView = dialogView.findViewById(R.id.updateLogList);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(defaultItemAnimator);
        // Caches as many views as there are rows, so scrolling the log never rebinds a row.
        recyclerView.setItemViewCacheSize(items.size());
        UpdateLogDialogAdapter adapter = new UpdateLogDialogAdapter(activity, items, typeface);
        recyclerView.setAdapter(adapter);

        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(activity, R.style.AlertDialogCustomMaterial);
        builder.setView(dialogView);

        final AlertDialog dialog = builder.show();
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);

        MaterialButton ok = dialogView.findViewById(R.id.okBtn);
        // OK is the only control wired to close the dialog.
        ok.setOnClickListener(v -> dialog.cancel());
        return true;
    }
}
