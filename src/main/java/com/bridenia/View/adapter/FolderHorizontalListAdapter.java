/*
 * Binds a list of Folder objects to album cards that show a shortened title and a cover image
 * loaded from the server base URL. When asked, the constructor sorts the caller's list in place by
 * order and then title, and each card's click reports the folder id to the callback.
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
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bridenia.DataModel.ObjectModel.Folder;
import com.bridenia.R;
import com.bridenia.Utility.Constant;
import com.bridenia.Utility.UtilPersianNormalize;
import com.bridenia.View.misc.OnItemClickListener;
import com.bridenia.View.misc.OnItemClickListener.OnItemClickCallback;

import java.util.Collections;
import java.util.List;

public class FolderHorizontalListAdapter extends RecyclerView.Adapter<FolderHorizontalListAdapter.MyViewHolder> {
    private final Context context;
    private final List<Folder> foldersList;
    private final OnItemClickCallback onItemClickCallback;

    /**
     * With sort true the given list itself is reordered, because the adapter keeps the same
     * reference. getOrder() is compared as a number, so order 2 comes before order 10, and equal
     * orders fall back to the titles, with Persian characters normalised before comparison.
     */
    public FolderHorizontalListAdapter(Context context, List<Folder> folders, OnItemClickCallback callback, boolean sort) {
        this.context = context;
        this.foldersList = folders;
        if (sort)
            Collections.sort(folders, (o1, o2) -> o1.getOrder() != o2.getOrder() ? Integer.compare(o1.getOrder(), o2.getOrder()) : UtilPersianNormalize.compare(UtilPersianNormalize.normalizePersianChar(o1.getTitle()), UtilPersianNormalize.normalizePersianChar(o2.getTitle())));
        this.onItemClickCallback = callback;
    }

    @NonNull
    @Override
    public FolderHorizontalListAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_album_list_item, parent, false);
        return new FolderHorizontalListAdapter.MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        Folder folder = foldersList.get(position);
        String title = folder.getTitle();
        // Titles of the form "prefix:name" show only the name part
        if (title != null && title.contains(":")) {
            // Only an exact two-part split is shortened: "Season:Part 1" becomes "Part 1", while
            // "a:b:c" or "Season: " keep the full title.
            String[] split = title.split(":");
            if (split.length == 2 && split[0] != null && split[1].trim().length() > 0)
                title = split[1].trim();
        }
        holder.title.setText(title);
        // A missing URL, or the text null in any letter case, shows the bundled empty cover
        // instead of making a request.
        if (folder.getImageUrl() != null && !folder.getImageUrl().toLowerCase().equals("null"))
            Glide.with(context)
                    .load(Constant.BASE_URL + folder.getImageUrl())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .centerCrop()
                    .placeholder(R.drawable.empty_album_cover)
                    .into(holder.albumImageView);
        else
            holder.albumImageView.setImageResource(R.drawable.empty_album_cover);
        // Clips the cover image to the view's outline shape.
        holder.albumImageView.setClipToOutline(true);
        // Passes 1 as the position argument for every card, not the row index.
        holder.container.setOnClickListener(new OnItemClickListener(folder.getId(), 1, onItemClickCallback));
        // Holders are not recycled, so each card keeps the state bound here.
        holder.setIsRecyclable(false);
    }

    @Override
    public int getItemCount() {
        return foldersList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView albumImageView;
        public View container;

        public MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.tv_album_title);
            albumImageView = view.findViewById(R.id.im_album_cover);
            // The click target is a child found by its own id inside the item view, not the root
            // view.
            container = itemView.findViewById(R.id.card_album_item);
        }
    }
}
