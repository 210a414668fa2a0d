/*
 * Lists an album's media as rows with a cover, stats and a per-row control that downloads, cancels
 * or plays a track. Rows are bound from records fetched by id through MediaRO, not from the album
 * objects held in the list. Tapping the control runs access and network checks in download, starts
 * a DownloadFileAsync recorded in the static currentDownloadQueue, and progressDownload turns the
 * reported progress into the row's progress bar and icon. Because the queue outlives any adapter
 * instance, a rebind reattaches a running download's callback to the current holder.
 */
package com.bridenia.View.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.bridenia.DataModel.ObjectModel.Album;
import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.DataModel.ObjectModel.SettingsDto;
import com.bridenia.DataModel.RealmDTO.MediaRO;
import com.bridenia.R;
import com.bridenia.Utility.Constant;
import com.bridenia.Utility.DownloadFileAsync;
import com.bridenia.Utility.ISortableObject.SortType;
import com.bridenia.Utility.ProxyCacheFactory;
import com.bridenia.Utility.Util;
import com.bridenia.Utility.UtilMedia;
import com.bridenia.Utility.UtilNetwork;
import com.bridenia.View.activities.SalesPlanActivity;
import com.bridenia.View.misc.OnItemClickListener;
import com.bridenia.View.misc.OnItemClickListener.OnItemClickCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class MediaInfoListAdapter extends RecyclerView.Adapter<MediaInfoListAdapter.TrackViewHolder> {
    private final Activity context;
    private final Album album;
    private AlertDialog alertWifiDownload;
    private List<Media> list;
    private final OnItemClickCallback onItemClickCallback;
    /**
     * Running downloads keyed by media id and shared by all adapter instances. An entry is added
     * when a task starts and removed on cancel, failure or completion, and its presence is what
     * puts a row in the stop state.
     */
    private final static HashMap<Integer, DownloadFileAsync> currentDownloadQueue = new HashMap<>();

    public MediaInfoListAdapter(Activity context, Album album, OnItemClickCallback onItemClickCallback, SortType sortType) {
        this.context = context;
        this.album = album;
        // The album's list is copied so sorting never reorders the album's own list.
        this.list = new ArrayList<>(album.getMediaList());

        if (sortType != SortType.None)
            this.list = Util.sortMediaList(list, sortType);

        this.onItemClickCallback = onItemClickCallback;
    }

    /**
     * Only reorders the backing list; nothing is notified here, so the caller has to refresh the
     * RecyclerView to show the new order.
     */
    public void sort(SortType sortType) {
        list = Util.sortMediaList(list, sortType);
    }

    @NonNull
    @Override
    public TrackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.layout_media_info_album_activity, parent, false);
        return new TrackViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull TrackViewHolder holder, int position) {
        // The row is rebuilt from the stored record for the item's id. If no record is found, the
        // method returns early and the holder keeps whatever it showed before.
        final Media media = MediaRO.getMedia(list.get(position).getId());
        if (media == null)
            return;
        holder.mediaId = media.getId();

        String mainMediaUrl = UtilMedia.getMediaImage(media);
        Glide.with(context.getBaseContext())
                .load(mainMediaUrl)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .centerCrop()
                .placeholder(R.drawable.default_speaker)
                .into(holder.imageView);

        // Live items hide the download and play control entirely; other items show it, also on a
        // holder that showed a live item before.
        if(media.isLive()) {
            holder.trackPropLayout.setVisibility(View.GONE);
        } else {
            holder.trackPropLayout.setVisibility(View.VISIBLE);
        }

        holder.trackPropLayout.setOnClickListener(view -> {

            // Without access, a snackbar is shown whose action opens SalesPlanActivity, and no
            // download starts.
            if (!UtilMedia.hasAccessToMedia(context, media)) {
                Snackbar.make(view, "شما دسترسی به این سخنرانی ندارید. لطفاً طرح (اشتراک) خریداری نمایید.", Snackbar.LENGTH_LONG)
                        .setAction("خرید طرح", v -> context.startActivity(new Intent(context, SalesPlanActivity.class))).show();
                return;
            }

            // A second tap on a row with a running download cancels the task, drops it from the
            // queue and resets the control to the download icon.
            if (currentDownloadQueue.containsKey(media.getId())) {
                // cancel the running download
                currentDownloadQueue.get(media.getId()).cancel(true);
                currentDownloadQueue.remove(media.getId());
                holder.downloadProgress.setVisibility(View.GONE);
                holder.stateImg.setImageResource(R.drawable.ic_download_circle);
                holder.stateImg.setImageTintList(AppCompatResources.getColorStateList(context, R.color.linkBtnColorDark));
            }
            else {
                download(media, holder);
            }
        });

        // The icon starts as play when the file is already stored and as download otherwise; the
        // running-download check below overrides either.
        if (ProxyCacheFactory.isDataFileExist(context, media.getId())) {
            holder.stateImg.setImageResource(R.drawable.ic_play_circle);
            holder.stateImg.setImageTintList(AppCompatResources.getColorStateList(context, R.color.grey_60));
        }

        else {
            holder.stateImg.setImageResource(R.drawable.ic_download_circle);
            holder.stateImg.setImageTintList(AppCompatResources.getColorStateList(context, R.color.linkBtnColorDark));
        }

        if (currentDownloadQueue.containsKey(media.getId())) {
            // Points the running task's progress callback at this holder so updates reach the row
            // now on screen, then shows the bar and the stop icon.
            currentDownloadQueue.get(media.getId()).dlChanged = progress -> progressDownload(progress, holder, media.getId());
            holder.downloadProgress.setVisibility(View.VISIBLE);
            holder.stateImg.setImageResource(R.drawable.ic_stop_circle);
            holder.stateImg.setImageTintList(AppCompatResources.getColorStateList(context, R.color.colorAccent));
        } else {
            holder.downloadProgress.setVisibility(View.GONE);
        }

        if (UtilMedia.hasAccessToMedia(context, media)) {
            holder.mediaLockImg.setVisibility(View.GONE);
            holder.mediaReduceCredit.setVisibility(media.getIsFree() || media.getOpenState() > 0? View.GONE: View.VISIBLE);
        } else {
            holder.mediaLockImg.setVisibility(View.VISIBLE);
            holder.mediaReduceCredit.setVisibility(View.GONE);
        }

        if (media.getOpenState() == 1) {
            holder.mediaCheck.setVisibility(View.VISIBLE);
            holder.mediaDoubleCheck.setVisibility(View.GONE);
        } else if (media.getOpenState() == 2) {
            holder.mediaCheck.setVisibility(View.GONE);
            holder.mediaDoubleCheck.setVisibility(View.VISIBLE);
        } else {
            holder.mediaCheck.setVisibility(View.GONE);
            holder.mediaDoubleCheck.setVisibility(View.GONE);
        }

        holder.title.setText(media.getTitle());
        if (media.getSpeaker() == null)
            holder.speaker.setText(context.getString(R.string.anonymousSpeaker));
        else
            holder.speaker.setText(media.getSpeaker().getSpeakerName());
        holder.trackSize.setText(media.getMediaSize());
        holder.trackLength.setText(media.getTimeLen());
        holder.favoriteCount.setText(String.valueOf(media.getFavoriteCount()));
        holder.playCount.setText(String.valueOf(media.getPlayCount()));
        holder.downloadCount.setText(String.valueOf(media.getDownloadCount()));
        holder.container.setOnClickListener(new OnItemClickListener(media.getId(), album.getId() ,onItemClickCallback));
    }

    private void download(Media media, TrackViewHolder holder) {
        // A file that is already stored is not downloaded again; the tap is handled as a click on
        // the row and passes the media and album ids to onItemClickCallback.
        if (ProxyCacheFactory.isDataFileExist(context, media.getId()))
            new OnItemClickListener(media.getId(), album.getId(), onItemClickCallback).onClick(holder.container);
        else if (UtilNetwork.isNetworkConnected(context)) {
            // When the settings require Wi-Fi for downloads and the device is not on Wi-Fi, a
            // non-cancelable dialog is shown and nothing starts. A null setting makes
            // requireNonNull throw here.
            if (!ProxyCacheFactory.isDataFileExist(context, media.getId()) &&
                    Objects.requireNonNull(SettingsDto.getSetting(context)).isDownloadViaWifi() &&
                    !UtilNetwork.isWifiNetworkConnected(context)) {

                alertWifiDownload = new MaterialAlertDialogBuilder(context)
                        .setTitle("عدم اتصال به اینترنت Wifi")
                        .setMessage("مطابق تنظیمات نرم‌افزار، دانلود فایل سخنرانی فقط از طریق اتصال به اینترنت Wifi امکان‌پذیر است. لطفاً اتصال شبکه Wifi خود را بررسی فرمایید.")
                        .setPositiveButton("باشه", (dialogInterface, i) -> alertWifiDownload.dismiss())
                        .setCancelable(false)
                        .show();

                return;
            }

            // Stops here when UtilMedia.checkUserRegistration returns false for this context and
            // flag.
            if (!UtilMedia.checkUserRegistration(context, !Constant.showCreditIcon))
                return;

            String url = UtilMedia.getMediaUrl(context, media);
            // The download goes into the video cache directory under a file named after the media
            // id, so id 42 becomes a file named 42. A finished download is then handed to
            // copyFromCacheToData under that id.
            File outputFile = new File(ProxyCacheFactory.getCacheDirVideoCache(context), Integer.toString(media.getId()));
            String target = outputFile.getPath();

            // The guard allows at most one task per media id; the entry is added right after
            // execute, so later taps and rebinds find it.
            if (!currentDownloadQueue.containsKey(media.getId())) {
                DownloadFileAsync dlAsync = new DownloadFileAsync(progress -> progressDownload(progress, holder, media.getId()));
                dlAsync.execute(url, target);
                currentDownloadQueue.put(media.getId(), dlAsync);
            }
        }
        else
            Toast.makeText(context, "لطفاً اتصال به اینترنت خود را بررسی فرمایید.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Progress values steer the row. Below 0 ends the download: -1 resets quietly, and anything
     * lower, such as -2, also shows an error toast. 100 or more marks it finished. 0, or any value
     * while the bar is hidden, switches the row to the running look. Values from 1 to 99 with the
     * bar already shown only move the bar.
     */
    private void progressDownload(int progress, TrackViewHolder holder, int mediaId) {
        // runOnUiThread keeps all view and queue updates on the main thread, whichever thread
        // reports progress.
        context.runOnUiThread(() -> {
            // A holder rebound to another item since then keeps that item's look; the toast, the
            // queue and the stored copy still follow the task.
            boolean shown = holder.mediaId == mediaId;
            // Negative codes are clamped so the bar shows 0; for example, -2 sets progress to 0
            // before the bar is hidden.
            if (shown)
                holder.downloadProgress.setProgress(Math.max(progress, 0));
            if (progress < 0) {
                if (shown) {
                    holder.downloadProgress.setVisibility(View.GONE);
                    holder.stateImg.setImageResource(R.drawable.ic_download_circle);
                    holder.stateImg.setImageTintList(AppCompatResources.getColorStateList(context, R.color.linkBtnColorDark));
                }

                if (progress < -1)
                    Toast.makeText(context, "در دانلود فایل سخنرانی مشکلی رخ داد", Toast.LENGTH_SHORT).show();

                currentDownloadQueue.remove(mediaId);
            }
            else if (progress >= 100) {
                if (shown) {
                    holder.downloadProgress.setVisibility(View.GONE);
                    holder.stateImg.setImageResource(R.drawable.ic_play_circle);
                    holder.stateImg.setImageTintList(AppCompatResources.getColorStateList(context, R.color.grey_60));
                }
                currentDownloadQueue.remove(mediaId);
                // Completion hands the downloaded file to copyFromCacheToData under the same media
                // id.
                ProxyCacheFactory.copyFromCacheToData(context, mediaId);
            }
            // progress == 0 || progressBar is hidden
            else if (shown && (progress == 0 || holder.downloadProgress.getVisibility() == View.GONE)) {
                holder.downloadProgress.setVisibility(View.VISIBLE);
                holder.stateImg.setImageResource(R.drawable.ic_stop_circle);
                holder.stateImg.setImageTintList(AppCompatResources.getColorStateList(context, R.color.colorAccent));
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count comes from the album's list, which holds the same items as the sorted copy.
        return album.getMediaList().size();
    }

    class TrackViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView, stateImg, mediaCheck, mediaDoubleCheck, mediaLockImg, mediaReduceCredit;
        private final ProgressBar downloadProgress;
        private final LinearLayout trackPropLayout;
        private final TextView title, speaker, trackSize, trackLength, favoriteCount, playCount, downloadCount;
        public View container;
        /**
         * The id of the item last bound here, so a running download reaches only the row that
         * still shows its item.
         */
        private int mediaId;

        TrackViewHolder(View itemView) {
            super(itemView);
            trackPropLayout = itemView.findViewById(R.id.linear_layout_track_prop);
            downloadProgress = itemView.findViewById(R.id.track_download_progress);
            imageView = itemView.findViewById(R.id.im_speaker);
            stateImg = itemView.findViewById(R.id.im_play_list);
            mediaLockImg = itemView.findViewById(R.id.im_media_lock);
            mediaReduceCredit = itemView.findViewById(R.id.im_media_reduce_credit);
            mediaCheck = itemView.findViewById(R.id.im_media_check);
            mediaDoubleCheck = itemView.findViewById(R.id.im_media_doubleCheck);
            title = itemView.findViewById(R.id.tv_track_title);
            speaker = itemView.findViewById(R.id.tv_speaker);
            trackSize = itemView.findViewById(R.id.tv_track_size);
            trackLength = itemView.findViewById(R.id.tv_track_length);
            favoriteCount = itemView.findViewById(R.id.tv_favorite_count);
            playCount = itemView.findViewById(R.id.tv_play_count);
            downloadCount = itemView.findViewById(R.id.tv_download_count);
            container = itemView.findViewById(R.id.card_track_info_item);
        }
    }
}
