/*
 * Binds folders to list rows showing a cover, title, description, favorite count and a counter
 * whose meaning depends on how many albums the folder holds. The constructor can sort the caller's
 * list in place by title, and a row click reports the folder id to the callback.
 */
package com.bridenia.View.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bridenia.DataModel.ObjectModel.Folder;
import com.bridenia.R;
import com.bridenia.Utility.Constant;
import com.bridenia.View.misc.OnItemClickListener;
import com.bridenia.View.misc.OnItemClickListener.OnItemClickCallback;

import java.util.Collections;
import java.util.List;

public class FolderListAdapter extends RecyclerView.Adapter<FolderListAdapter.TrackListViewHolder> {
    private final Context context;
    private final List<Folder> folders;
    private final OnItemClickCallback onItemClickCallback;

    public FolderListAdapter(Context context, List<Folder> folders, OnItemClickCallback callback, boolean sort) {
        this.context = context;
        this.folders = folders;
        // Orders by String.compareTo, which compares UTF-16 code units and is case-sensitive.
        // Every title must be non-null when sort is true, since compareTo is called on it.
        if (sort)
            Collections.sort(folders, (o1, o2) -> o1.getTitle().compareTo(o2.getTitle()));
        this.onItemClickCallback = callback;
    }

    @NonNull
    @Override
    public TrackListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_album_info_album_list_activity, parent, false);
        return new TrackListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TrackListViewHolder holder, int position) {
        Folder folder = folders.get(position);
        // Cover URLs are relative to Constant.BASE_URL; null or the text null in any letter case
        // falls back to the empty cover.
        if (folder.getImageUrl() != null && !folder.getImageUrl().equalsIgnoreCase("null"))
            Glide.with(context).load(Constant.BASE_URL + folder.getImageUrl()).into(holder.albumImage);
        else
            holder.albumImage.setImageResource(R.drawable.empty_album_cover);
        holder.title.setText(folder.getTitle());
        // A null description shows a dash.
        if (folder.getDescription() == null)
            holder.desc.setText("-");
        else
            holder.desc.setText(folder.getDescription());
        // These defaults, the folder's favorite count and the album icon, are overridden below for
        // single-album folders.
        holder.favoriteCount.setText(String.valueOf(folder.getFavoriteCount()));
        holder.trackCounterImage.setImageResource(R.drawable.ic_album);
        // A folder with a single album shows that album's track and favorite counts
        if (folder.getAlbumList() == null)
            holder.trackCount.setText("0");
        else if (folder.getAlbumList().size() == 1) {
            // Example: one album with 12 media shows 12 with the play icon and that album's
            // favorite count. With three albums the counter shows 3 beside the album icon, and the
            // folder's own favorite count stays.
            holder.trackCount.setText(String.valueOf(folder.getAlbumList().get(0).getMediaList().size()));
            holder.favoriteCount.setText(String.valueOf(folder.getAlbumList().get(0).getFavoriteCount()));
            holder.trackCounterImage.setImageResource(R.drawable.ic_play_circle);
        } else
            holder.trackCount.setText(String.valueOf(folder.getAlbumList().size()));
        // The position argument is always 0 here.
        holder.container.setOnClickListener(new OnItemClickListener(folder.getId(), 0, onItemClickCallback));
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    /**
     * Looks up the row's views once when the holder is created, so binding only sets values.
     */
    class TrackListViewHolder extends RecyclerView.ViewHolder {
        private ImageView albumImage, trackCounterImage;
        private TextView title;
        private TextView desc;
        private TextView trackCount;
        private TextView favoriteCount;
        private View container;

        TrackListViewHolder(View view) {
            super(view);
            albumImage = view.findViewById(R.id.im_album_cover);
            trackCounterImage = view.findViewById(R.id.im_track_count);
            title = view.findViewById(R.id.tv_track_list_title);
            desc = view.findViewById(R.id.tv_track_list_desc);
            trackCount = view.findViewById(R.id.tv_track_count);
            favoriteCount = view.findViewById(R.id.tv_favorite_count);
            // The clickable container is a child layout found by id, not the root view.
            container = view.findViewById(R.id.track_list_item_layout);
        }
    }
}
