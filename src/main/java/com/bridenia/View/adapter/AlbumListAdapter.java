/*
 * Shows albums as vertical rows with a cover, title, description, track count and favorite count,
 * and can sort the list by title once when the adapter is built. Clicking a row sends the album id
 * to the shared click callback through OnItemClickListener.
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
import com.bridenia.View.misc.OnItemClickListener;

import java.util.Collections;
import java.util.List;

public class AlbumListAdapter extends RecyclerView.Adapter<AlbumListAdapter.TrackListViewHolder> {
	private Context context;
	private List<Album> albums;
	private OnItemClickListener.OnItemClickCallback onItemClickCallback;
	
	public AlbumListAdapter(Context context, List<Album> albums, OnItemClickListener.OnItemClickCallback onItemClickCallback, boolean sort) {
		this.context = context;
		this.albums = albums;
		if (sort) {
			
			// Sorts the caller's list in place by plain String comparison of titles, because the
			// field holds the same list reference.
			Collections.sort(this.albums, (o1, o2) -> o1.getTitle().compareTo(o2.getTitle()));
			
		}
		
		this.onItemClickCallback = onItemClickCallback;
	}
	
	@NonNull
	@Override
	public TrackListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		
		// Inflates with the adapter's own context rather than the parent's, and uses the parent
		// only for layout parameters because attachToRoot is false.
		View view = LayoutInflater.from(context).inflate(R.layout.layout_album_info_album_list_activity, parent, false);
		return new TrackListViewHolder(view);
	}
	
	
	@Override
	public void onBindViewHolder(TrackListViewHolder viewHolder, int position) {
		Album album = albums.get(position);
		
		// A null URL or the text "null", in any letter case, shows the empty cover drawable.
		// Otherwise the relative URL is appended to Constant.BASE_URL.
		if (album.getImageUrl() != null && !album.getImageUrl().equalsIgnoreCase("null")) {
			
			Glide.with(context).load(Constant.BASE_URL + album.getImageUrl()).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(viewHolder.albumImage);
		}
		else {
			viewHolder.albumImage.setImageResource(R.drawable.empty_album_cover);
		}
		
		viewHolder.title.setText(album.getTitle());
		
		// Missing data gets fixed placeholders: "-" when there is no description and "0" when the
		// media list is null. Otherwise the count is the size of the media list.
		if (album.getDescription() == null) {
			viewHolder.desc.setText("-");
		}
		else {
			viewHolder.desc.setText(album.getDescription());
		}
		
		if (album.getMediaList() == null) {
			viewHolder.trackCount.setText("0");
		}
		else {
			viewHolder.trackCount.setText(String.valueOf(album.getMediaList().size()));
		}
		
		// The count is turned into a String first so that setText shows the number instead of
		// reading an int as a string resource id.
		viewHolder.favoriteCount.setText(String.valueOf(album.getFavoriteCount()));
		
		viewHolder.container.setOnClickListener(new OnItemClickListener(album.getId(), 0, onItemClickCallback));
	}
	
	@Override
	public int getItemCount() {
		return albums.size();
	}
	
	
	class TrackListViewHolder extends RecyclerView.ViewHolder {
		
		
		private ImageView albumImage;
		private TextView title;
		private TextView desc;
		private TextView trackCount;
		private TextView favoriteCount;
		private View container;
		
		TrackListViewHolder(View view) {
			super(view);
			
			albumImage = view.findViewById(R.id.im_album_cover);
			title = view.findViewById(R.id.tv_track_list_title);
			desc = view.findViewById(R.id.tv_track_list_desc);
			trackCount = view.findViewById(R.id.tv_track_count);
			favoriteCount = view.findViewById(R.id.tv_favorite_count);
			container = view.findViewById(R.id.track_list_item_layout);
			
		}
	}
	
	
}
