/*
 * Binds a list of albums into horizontally scrolled cards, each showing a cover image and a
 * shortened title, and can sort the list once when the adapter is built. Each card's click goes
 * through OnItemClickListener with the album id, so the caller's callback decides what opening an
 * album does.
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
import com.bridenia.DataModel.ObjectModel.Album;
import com.bridenia.R;
import com.bridenia.Utility.Constant;
import com.bridenia.Utility.UtilPersianNormalize;
import com.bridenia.View.misc.OnItemClickListener;

import java.util.Collections;
import java.util.List;

public class AlbumHorizontalListAdapter extends RecyclerView.Adapter<AlbumHorizontalListAdapter.MyViewHolder> {
	
	/**
	 * This is the caller's own list, not a copy, so the optional sort in the constructor reorders
	 * the caller's list in place.
	 */
	private final List<Album> albumsList;
	private final Context                              context;
	private final OnItemClickListener.OnItemClickCallback onItemClickCallback;
	
	
	public AlbumHorizontalListAdapter(Context context, List<Album> albumsList, OnItemClickListener.OnItemClickCallback onItemClickCallback, boolean sort) {
		this.context = context;
		this.albumsList = albumsList;
		// The order values are compared as numbers, so order 2 comes before order 10; equal orders
		// fall back to the titles, run through the Persian normalizer before comparing.
		if (sort) {
			Collections.sort(this.albumsList, (o1, o2) -> o1.getOrder() != o2.getOrder() ? Integer.compare(o1.getOrder(), o2.getOrder()) : UtilPersianNormalize.compare(UtilPersianNormalize.normalizePersianChar(o1.getTitle()),
					UtilPersianNormalize.normalizePersianChar(o2.getTitle())));
		}
		
		this.onItemClickCallback = onItemClickCallback;
	}
	
	@NonNull
	@Override
	public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_album_list_item, parent, false);
		
		return new MyViewHolder(itemView);
	}
	
	@Override
	public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
		
		Album album = albumsList.get(position);
		
		String title = album.getTitle();
		// Titles of the form "prefix:name" show only the name part
		if (title != null && title.contains(":")) {
			// Example: "Pop:Hits" splits into two parts and shows "Hits", and ":Hits" also shows
			// "Hits". "a:b:c" has three parts, "Pop:" splits into one part and "Pop: " trims to an
			// empty name, so all of these keep the full title.
			final String[] splitStr = title.split(":");
			if (splitStr.length == 2 && splitStr[0] != null && splitStr[1].trim().length() > 0) {
				title = splitStr[1].trim();
				
			}
		}
		holder.title.setText(title);
		
		// A Java null and the literal text "null", in any letter case, both count as no image and
		// show the empty cover drawable.
		if (album.getImageUrl() != null && !album.getImageUrl().equalsIgnoreCase("null")) {
			
			Glide.with(context).load(Constant.BASE_URL + album.getImageUrl()).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).centerCrop().placeholder(R.drawable.empty_album_cover).into(holder.albumImageView);
		}
		else {
			holder.albumImageView.setImageResource(R.drawable.empty_album_cover);
		}
		
		holder.albumImageView.setClipToOutline(true);
		
		
		holder.container.setOnClickListener(new OnItemClickListener(album.getId(), 0, onItemClickCallback));
		// A non-recyclable holder is never reused for another position, so each card keeps the
		// listener and image bound for its own album.
		holder.setIsRecyclable(false);
	}
	
	@Override
	public int getItemCount() {
		return albumsList.size();
	}
	
	public class MyViewHolder extends RecyclerView.ViewHolder {
		public TextView title;
		public ImageView albumImageView;
		public View container;
		
		public MyViewHolder(View view) {
			super(view);
			title = view.findViewById(R.id.tv_album_title);
			albumImageView = view.findViewById(R.id.im_album_cover);
			container = itemView.findViewById(R.id.card_album_item);
		}
		
	}
}
