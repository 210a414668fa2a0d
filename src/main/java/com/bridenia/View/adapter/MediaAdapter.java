/*
 * Binds an album's media items into a RecyclerView, using a row layout the caller supplies, and
 * shows each item's title, speaker, live badge, cover image, access marks and open-state marks.
 * The constructor takes the media list from the album once, while the item count is read from the
 * album on every call. Each row's card passes taps, with the media id and the album id, to the
 * shared OnItemClickCallback through OnItemClickListener.
 */
package com.bridenia.View.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bridenia.DataModel.ObjectModel.Album;
import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.R;
import com.bridenia.Utility.UtilMedia;
import com.bridenia.View.misc.OnItemClickListener;
import com.bridenia.View.misc.OnItemClickListener.OnItemClickCallback;

import java.util.List;

public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MyViewHolder>{
    private List<Media> list;
    private Album album;
    private Context context;
    /**
     * Layout resource inflated for every row; it must contain every view id looked up in
     * MyViewHolder, or those fields are null and binding throws.
     */
    private int layoutId;
    private OnItemClickCallback onItemClickCallback;

    public MediaAdapter(Context context, Album album, int layoutId, OnItemClickCallback onItemClickCallback) {
        this.context = context;
        this.album = album;
        this.layoutId = layoutId;
        this.list = album.getMediaList();
        this.onItemClickCallback = onItemClickCallback;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        Media media = list.get(position);
        holder.title.setText(media.getTitle());
        holder.title.setTypeface(holder.title.getTypeface(), Typeface.BOLD);

        // A media item without a speaker shows a dash instead of calling getSpeakerName on null.
        holder.speaker.setText(media.getSpeaker() == null? "-": media.getSpeaker().getSpeakerName());

        holder.live.setTypeface(holder.live.getTypeface(), Typeface.BOLD);
        holder.live.setVisibility(media.isLive()? View.VISIBLE: View.GONE);

        // Access decides between the lock icon and the credit icon. With access, the credit icon
        // shows only when the item is neither free nor already opened: isFree false with openState
        // 0 shows it, and openState 1 hides it. Without access, only the lock shows.
        if (UtilMedia.hasAccessToMedia(context, media)) {
            holder.mediaLockImg.setVisibility(View.GONE);
            holder.mediaReduceCredit.setVisibility(media.getIsFree() || media.getOpenState() > 0? View.GONE: View.VISIBLE);
        } else {
            holder.mediaLockImg.setVisibility(View.VISIBLE);
            holder.mediaReduceCredit.setVisibility(View.GONE);
        }

        // openState 1 shows a single check, 2 shows a double check, and any other value, such as
        // 0, shows neither.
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

        String mainMediaUrl = UtilMedia.getMediaImage(media);
        Glide.with(context)
                .load(mainMediaUrl)
                .centerCrop()
                .placeholder(R.drawable.default_speaker)
                .into(holder.mediaImageView);
        // Clips the cropped cover to the view's outline shape.
        holder.mediaImageView.setClipToOutline(true);

        holder.container.setOnClickListener(new OnItemClickListener(media.getId(), album.getId() ,onItemClickCallback));
        // The holder is kept out of recycling, so each position keeps its own holder and the state
        // bound to it.
        holder.setIsRecyclable(false);
    }

    @Override
    public int getItemCount() {
        return album.getMediaList().size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title, speaker, live;
        ImageView mediaCheck, mediaDoubleCheck, mediaLockImg, mediaImageView, mediaReduceCredit;
        public View container;

        MyViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_media_title);
            speaker = itemView.findViewById(R.id.tv_media_info);
            live = itemView.findViewById(R.id.tv_media_live);
            mediaImageView = itemView.findViewById(R.id.im_media_cover);
            mediaLockImg = itemView.findViewById(R.id.im_media_lock);
            mediaReduceCredit = itemView.findViewById(R.id.im_media_reduce_credit);
            mediaCheck = itemView.findViewById(R.id.im_media_check);
            mediaDoubleCheck = itemView.findViewById(R.id.im_media_doubleCheck);
            container = itemView.findViewById(R.id.card_media_item);
        }
    }
}
