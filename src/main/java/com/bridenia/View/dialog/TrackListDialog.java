/*
 * Lets the user add a media item to a playlist. It lists every stored playlist title from Realm,
 * or a single default name when none exist, in a RecyclerView whose adapter also gets the lists
 * that already contain the media. Tapping a row adds the media to that list. A second input dialog
 * creates a new list, or reuses an existing one with the same title, inside an asynchronous Realm
 * transaction. Either path closes the picker and switches the caller's add icon to its checked
 * state.
 */
package com.bridenia.View.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.DataModel.RealmDTO.TrackListRO;
import com.bridenia.R;
import com.bridenia.View.adapter.TrackListDialogAdapter;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TrackListDialog {
    private static final String TAG = "TrackListDialog";

    /**
     * The mediaId is the item being added, and addIconImg is the caller's icon that is updated
     * after a successful add. The method returns early when the activity is null, finishing or
     * destroyed.
     */
    public static void selectTrackListDialog(Activity context, int mediaId, ImageView addIconImg) {
        if (context == null)
            return;

        if(context.isFinishing() || context.isDestroyed()) {
            return;
        }

        // Loads the font from assets on every call and passes it to the adapter for the rows.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "Samim-FD.ttf");
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(context, R.style.AlertDialogCustomMaterial);
        View listView = context.getLayoutInflater().inflate(R.layout.dialog_track_list, null);
        builder.setView(listView);

        final List<String> items = new ArrayList<>();
        // The Realm instance is closed by try-with-resources once the titles are copied into plain
        // Strings, so the list stays usable after the Realm is closed. A read failure is logged
        // and leaves the list empty, which then falls back to the default name.
        try (Realm r = Realm.getDefaultInstance()) {
            RealmResults<TrackListRO> res = r.where(TrackListRO.class).findAll();
            if (res != null) {
                for (TrackListRO rec : res) {
                    items.add(rec.getTitle());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "SelectTrackListDialog: ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Guarantees at least one row, so the picker is never empty even before any playlist
        // exists.
        if (items.size() == 0) {
            items.add("لیست پخش من");
        }

        RecyclerView recyclerView = listView.findViewById(R.id.trackList);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        MaterialButton addTrackList = listView.findViewById(R.id.newListBtn);

        final AlertDialog dialog = builder.show();//Show dialog
        dialog.setCanceledOnTouchOutside(true);

        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.setCancelable(false);

        // The click handler indexes the same items list by position. Only when AddMediaToTrackList
        // reports success does it close the dialog and recompute the icon: the checked icon if any
        // list now contains the media, otherwise the plain add icon.
        TrackListDialogAdapter adapter = new TrackListDialogAdapter(context, items, TrackListRO.GetTrackListContainMedia(mediaId), typeface, (view, item, position) -> {
            if (TrackListRO.AddMediaToTrackList(context, items.get(position), mediaId)) {
                dialog.cancel();
                addIconImg.setImageResource(TrackListRO.GetTrackListContainMedia(mediaId).size() > 0 ? R.drawable.ic_playlist_add_check : R.drawable.ic_playlist_add);
            }
        });
        recyclerView.setAdapter(adapter);

        addTrackList.setOnClickListener(v -> {
            final AlertDialog.Builder builder1 = new MaterialAlertDialogBuilder(context, R.style.AlertDialogCustomMaterial);
            View dialogView1 = context.getLayoutInflater().inflate(R.layout.dialog_input, null);
            builder1.setView(dialogView1);
            TextView title = dialogView1.findViewById(R.id.dialogTitle);
            TextView desc = dialogView1.findViewById(R.id.dialogDesc);
            MaterialButton ok = dialogView1.findViewById(R.id.dialogBtn1);
            MaterialButton cancel = dialogView1.findViewById(R.id.dialogBtn2);
            ImageView logo = dialogView1.findViewById(R.id.dialogLogo);
            final EditText editText = dialogView1.findViewById(R.id.dialogInput);
            title.setText("افزودن لیست پخش");
            desc.setText("لطفاً نام دلخواه برای لیست پخش خود انتخاب کنید:");
            ok.setText("افزودن");
            cancel.setText("انصراف");
            logo.setImageResource(R.drawable.ic_playlist_add);

            final AlertDialog dialog1 = builder1.show();//Show dialog
            // Tapping outside does not close the input dialog; only its two buttons do.
            dialog1.setCanceledOnTouchOutside(false);

            Objects.requireNonNull(dialog1.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            builder1.setCancelable(false);

            cancel.setOnClickListener(v1 -> dialog1.cancel());

            ok.setOnClickListener(v1 -> {
                // Normalises the name first, for example "  My list\n" becomes "My list", so an
                // input of only spaces or newlines becomes empty and is rejected.
                final String data = editText.getText().toString().replace('\n', ' ').trim();

                if (data.length() == 0) {
                    Toast.makeText(context, "لطفاً یک نام دلخواه وارد کنید.", Toast.LENGTH_SHORT).show();
                    return;
                }

                //add new TrackList to database
                try (Realm r = Realm.getDefaultInstance()) {
                    // Looks the title up first, so entering an existing name adds the media to
                    // that list at most once instead of creating a duplicate. A new list uses the
                    // title as the key passed to createObject.
                    r.executeTransactionAsync(realm -> {
                        TrackListRO trackListRO = realm.where(TrackListRO.class).equalTo("title", data).findFirst();
                        if (trackListRO != null) {
                            if (!trackListRO.containMedia(mediaId)) {
                                trackListRO.addMedia(mediaId);
                            }
                        } else {
                            TrackListRO trackList = realm.createObject(TrackListRO.class, data);
                            trackList.addMedia(mediaId);
                            realm.copyToRealmOrUpdate(trackList);
                        }
                    });
                    // These steps run right after the transaction is queued, without waiting for
                    // it to finish, and both dialogs are closed.
                    dialog1.cancel();
                    dialog.cancel();
                    addIconImg.setImageResource(R.drawable.ic_playlist_add_check);
                    Toast.makeText(context, "این اثر به لیست پخش '" + data + "' اضافه شد", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log.e(TAG, "SelectTrackListDialog-AddNewTrackList: ", e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            });

        });
    }
}
