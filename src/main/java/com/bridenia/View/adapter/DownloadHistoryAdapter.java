/*
 * Shows download-history records as rows with a title, a date, a cover image and a details button.
 * onBindViewHolder fills each row from the DownloadItem at that index and uses placeholder text
 * when the media is missing. The details button opens a dialog listing the download's metadata,
 * and JalaliCalendar formats the dates.
 */
package com.bridenia.View.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.DataModel.ObjectModel.DownloadItem;
import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.R;
import com.bridenia.Utility.JalaliCalendar;
import com.bridenia.Utility.UtilMedia;

public class DownloadHistoryAdapter extends RecyclerView.Adapter<DownloadHistoryAdapter.DownloadViewHolder> {
    private static final String TAG = "BookmarkAdapter";

    /**
     * getItemCount treats a null array as empty, and binding indexes the array by position.
     */
    private DownloadItem[] downloadItems;
    private Context context = null;

    public DownloadHistoryAdapter(Context context, DownloadItem[] downloadItems) {
        this.context = context;
        this.downloadItems = downloadItems;
    }

    @NonNull
    @Override
    public DownloadHistoryAdapter.DownloadViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_download_item, parent, false);
        return new DownloadHistoryAdapter.DownloadViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DownloadViewHolder holder, int position) {
        // A null entry leaves the row as it was inflated.
        DownloadItem downloadItem = downloadItems[position];
        if (downloadItem == null || holder == null)
            return;
        Media media = downloadItem.getMedia();
        if (media == null) {
            media = new Media();
            media.setTitle("نامشخص");
            media.setMediaSize("نامشخص");
        }
        // The speaker's name followed by " - " is put in front of the title only when a speaker is
        // present.
        String speakerTitle = (media.getSpeaker() == null) ? "" : media.getSpeaker().getSpeakerName() + " - ";
        // Rows alternate background colors by index: even positions are white and odd positions
        // are a light gray.
        holder.layout.setBackgroundColor(Color.parseColor((position % 2 == 0) ? "#ffffff" : "#f8f8f8"));
        holder.label.setText(speakerTitle + media.getTitle());
        holder.date.setText(JalaliCalendar.getShortDateStr(downloadItem.getDate()));
        try {
            // The image path comes from the item's own media, not the fallback. Any exception from
            // resolving or loading it is logged and recorded, and the text already set stays in
            // place.
            String mediaGalleryImage = UtilMedia.getMediaImage(downloadItem.getMedia());

            Glide.with(context).load(mediaGalleryImage)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).centerCrop()
                    .placeholder(R.drawable.default_speaker).into(holder.cover);
        } catch (Exception ex) {
            Log.e(TAG, "showTopFloatingPlayerView: ", ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        // The lambda needs an effectively final copy because media may have been reassigned above.
        Media finalMedia = media;
        holder.detailsBtn.setOnClickListener(v -> {
            // Builds one line per field, and a missing speaker or occasion is shown as the
            // placeholder text.
            String message = "زمان دانلود: " + JalaliCalendar.getDateTimeStr(downloadItem.getDate())
                    + "\nدستگاه درخواست دهنده: " + downloadItem.getDeviceName()
                    + "\nعنوان سخنرانی: " + finalMedia.getTitle()
                    + "\nنام سخنران: " + ((finalMedia.getSpeaker() == null) ? "نامشخص" : finalMedia.getSpeaker().getSpeakerName())
                    + "\nمناسبت: " + ((finalMedia.getOccasion() == null) ? "نامشخص" : finalMedia.getOccasion().getTitle())
                    + "\nحجم محتوا: " + finalMedia.getMediaSize();
            // A null listener on the positive button means the button only closes the dialog.
            new MaterialAlertDialogBuilder(context)
                    .setTitle("جزئیات محتوای دریافت شده")
                    .setMessage(message)
                    .setPositiveButton("باشه", null)
                    .show();
        });
    }

    @Override
    public int getItemCount() {
        return downloadItems == null ? 0 : downloadItems.length;
    }

    class DownloadViewHolder extends RecyclerView.ViewHolder
    {
        View layout;
        TextView label;
        TextView date;
        ImageView cover;
        ImageButton detailsBtn;


        /**
         * Each view is looked up once per holder so later binds don't have to search the layout
         * again.
         */
        DownloadViewHolder(View view) {
            super(view);
            label = view.findViewById(R.id.download_history_info);
            date = view.findViewById(R.id.download_history_date);
            cover = view.findViewById(R.id.download_history_media_cover);
            detailsBtn = view.findViewById(R.id.download_history_detail);
            layout = view.findViewById(R.id.download_history_item_layout);
        }
    }
}
