/*
 * Builds a vertical page from layout items, where each row becomes a horizontal album or folder
 * strip, a horizontal media strip, or a single cover image. getItemViewType maps each item's
 * layout type to a view type, and onCreateViewHolder builds the matching holder with its own
 * horizontal LinearLayoutManager. onBindViewHolder asks AppLayoutParser for the folders or the
 * album behind the item and creates a new nested adapter on every bind. All clicks go to the
 * single onItemClickCallback through OnItemClickListener: album clicks pass the album id with 0,
 * the folder cover passes the folder id with 1, and the album strip's show-more passes 0 with the
 * row position.
 */
package com.bridenia.View.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bridenia.DataModel.ObjectModel.Album;
import com.bridenia.DataModel.ObjectModel.AppLayoutItem;
import com.bridenia.DataModel.ObjectModel.Folder;
import com.bridenia.R;
import com.bridenia.Utility.Constant;
import com.bridenia.View.misc.AppLayoutParser;
import com.bridenia.View.misc.OnItemClickListener;

import java.util.List;

public class AlbumMediaLayoutAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	private static final String TAG = "AlbumMediaLayoutAdapter";
	
	private Context context;
	private OnItemClickListener.OnItemClickCallback onItemClickCallback;
	
	private List<AppLayoutItem> layoutItems;
	
	
	public AlbumMediaLayoutAdapter(Context context, List<AppLayoutItem> layoutItems, OnItemClickListener.OnItemClickCallback onItemClickCallback) {
		this.context = context;
		this.onItemClickCallback = onItemClickCallback;
		this.layoutItems = layoutItems;
	}
	
	@Override
	public int getItemViewType(int position) {
		final AppLayoutItem item = layoutItems.get(position);
		
		// A label holding an uploaded image path turns the layout into a single cover image
		if (layoutItems.get(position).getLayoutType() == 4 && layoutItems.get(position).getContentLabel().toLowerCase().startsWith("/upload/")) {
			
			// Example: type 4 with the label "/Upload/a.jpg" lowercases to "/upload/a.jpg",
			// matches, and returns 5. The same label on type 3 returns 6.
			return 5;
		}
		else if (layoutItems.get(position).getLayoutType() == 3 && layoutItems.get(position).getContentLabel().toLowerCase().startsWith("/upload/")) {
			
			return 6;
		}
		// Types 3 and 4 with any other label, and every other type, are returned unchanged.
		return item.getLayoutType();
	}
	
	@Override
	public int getItemCount() {
		return layoutItems.size();
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Each strip holder gets its horizontal LinearLayoutManager and DefaultItemAnimator here,
		// once per holder, while its adapter is set later in onBindViewHolder. View types 5 and 6
		// share one cover layout and differ only in how they are bound.
		switch (viewType) {
			case 3:
				
				View albumListView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_album_list, parent, false);
				AlbumLayoutViewHolder albumListHolder = new AlbumLayoutViewHolder(albumListView);
				LinearLayoutManager albumListLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
				albumListHolder.recyclerView.setLayoutManager(albumListLayoutManager);
				albumListHolder.recyclerView.setItemAnimator(new DefaultItemAnimator());
				return albumListHolder;
				
			case 4:
				View mediaListView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_media_list, parent, false);
				MediaLayoutViewHolder mediaListHolder = new MediaLayoutViewHolder(mediaListView);
				LinearLayoutManager mediaListLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
				mediaListHolder.recyclerView.setLayoutManager(mediaListLayoutManager);
				mediaListHolder.recyclerView.setItemAnimator(new DefaultItemAnimator());
				return mediaListHolder;
			
			case 5:
			case 6:
				View coverView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_album_image_cover, parent, false);
				return new AlbumImageLayoutViewHolder(coverView);
				
		}
		return null;
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Returns without binding when there is no holder or the position is outside the list, so
		// layoutItems.get is never called with a bad index.
		if (holder == null || position < 0 || position >= layoutItems.size()) {
			return;
		}
		final AppLayoutItem item = layoutItems.get(position);
		
		// Switches on the holder's stored view type, which is the value getItemViewType returned,
		// so items rewritten to 5 or 6 take the cover branches even though their layout type is 4
		// or 3.
		switch (holder.getItemViewType()) {
			case 3:
				
				AlbumLayoutViewHolder albumLayoutViewHolder = (AlbumLayoutViewHolder) holder;
				
				albumLayoutViewHolder.label.setText(item.getContentLabel());
				albumLayoutViewHolder.label.setTypeface(albumLayoutViewHolder.label.getTypeface(), Typeface.BOLD);
				
				
				// One folder shows its albums directly through AlbumHorizontalListAdapter, and
				// several folders show the folders themselves through FolderHorizontalListAdapter.
				// With no folders, no adapter is set on the strip. Sorting is off in both cases,
				// so the parser's order is kept.
				List<Folder> folders = AppLayoutParser.getFolderList(item);
				
				if (folders.size() == 1) {
					albumLayoutViewHolder.mAdapter = new AlbumHorizontalListAdapter(context, folders.get(0).getAlbumList(), onItemClickCallback, false);
					albumLayoutViewHolder.recyclerView.setAdapter(albumLayoutViewHolder.mAdapter);
					albumLayoutViewHolder.mAdapter.notifyDataSetChanged();
					
					
				}
				else if (folders.size() > 1) {
					
					albumLayoutViewHolder.fAdapter = new FolderHorizontalListAdapter(context, folders, onItemClickCallback, false);
					albumLayoutViewHolder.recyclerView.setAdapter(albumLayoutViewHolder.fAdapter);
					albumLayoutViewHolder.fAdapter.notifyDataSetChanged();
					
					
				}
				
				albumLayoutViewHolder.labelShowMore.setTypeface(albumLayoutViewHolder.labelShowMore.getTypeface(), Typeface.BOLD);
				// Show-more passes 0 as the id and the row position as the second argument, unlike
				// album clicks, which pass the album id and 0.
				albumLayoutViewHolder.labelShowMore.setOnClickListener(new OnItemClickListener(0, position, onItemClickCallback));
				
				
				break;
			
			case 4:
				
				MediaLayoutViewHolder mediaLayoutViewHolder = (MediaLayoutViewHolder) holder;
				
				mediaLayoutViewHolder.label.setText(item.getContentLabel());
				mediaLayoutViewHolder.label.setTypeface(mediaLayoutViewHolder.label.getTypeface(), Typeface.BOLD);
				mediaLayoutViewHolder.labelShowMore.setTypeface(mediaLayoutViewHolder.labelShowMore.getTypeface(), Typeface.BOLD);
				// When the parser finds no album, the whole container is hidden instead of showing
				// an empty strip. Show-more gets a listener only when an album exists.
				Album album = AppLayoutParser.getAlbum(item);
				
				if (album != null) {
					
					mediaLayoutViewHolder.setVisibility(View.VISIBLE);
					mediaLayoutViewHolder.mAdapter = new MediaAdapter(context, album, R.layout.layout_media_list_item, onItemClickCallback);
					mediaLayoutViewHolder.recyclerView.setAdapter(mediaLayoutViewHolder.mAdapter);
					mediaLayoutViewHolder.mAdapter.notifyDataSetChanged();
					
					mediaLayoutViewHolder.labelShowMore.setOnClickListener(new OnItemClickListener(album.getId(), 0, onItemClickCallback));
					
				}
				else {
					mediaLayoutViewHolder.setVisibility(View.GONE);
					
					
				}
				
				break;
			
			case 5:
				AlbumImageLayoutViewHolder albumCoverHolder = (AlbumImageLayoutViewHolder) holder;
				
				
				// The label shows the album title because the content label here is the image path
				// loaded after BASE_URL. Nothing is bound if the parser returns no album.
				Album coverAlbum = AppLayoutParser.getAlbum(item);
				if (coverAlbum != null) {
					
					albumCoverHolder.label.setText(coverAlbum.getTitle());
					albumCoverHolder.label.setTypeface(albumCoverHolder.label.getTypeface(), Typeface.BOLD);
					albumCoverHolder.cover.setOnClickListener(new OnItemClickListener(coverAlbum.getId(), 0, onItemClickCallback));
					Glide.with(context).load(Constant.BASE_URL + item.getContentLabel()).centerCrop().placeholder(R.drawable.empty_album_cover).into(albumCoverHolder.cover);
				}
				
				
				break;
			
			case 6:
				AlbumImageLayoutViewHolder folderCoverHolder = (AlbumImageLayoutViewHolder) holder;
				
				
				// Only the first folder supplies the title and the click target, and the click
				// passes the folder id with 1. An empty folder list leaves the holder unbound.
				List<Folder> coverFolders = AppLayoutParser.getFolderList(item);
				
				if (coverFolders.size() > 0) {
					
					Folder folder = coverFolders.get(0);
					
					
					folderCoverHolder.label.setText(folder.getTitle());
					folderCoverHolder.label.setTypeface(folderCoverHolder.label.getTypeface(), Typeface.BOLD);
					folderCoverHolder.cover.setOnClickListener(new OnItemClickListener(folder.getId(), 1, onItemClickCallback));
					Glide.with(context).load(Constant.BASE_URL + item.getContentLabel()).centerCrop().placeholder(R.drawable.empty_album_cover).into(folderCoverHolder.cover);
				}
				
				
				break;
			
		}
		
		// Non-recyclable holders are not reused for other positions, so the nested adapters and
		// listeners set above stay with the row they were bound for.
		holder.setIsRecyclable(false);
	}
	
	
	/**
	 * Holds a row title, a show-more label and a horizontal strip whose adapter is either mAdapter
	 * or fAdapter, depending on the folder count at bind time.
	 */
	public static class AlbumLayoutViewHolder extends RecyclerView.ViewHolder {
		TextView label;
		TextView labelShowMore;
		
		public RecyclerView recyclerView;
		AlbumHorizontalListAdapter mAdapter;
		FolderHorizontalListAdapter fAdapter;
		
		AlbumLayoutViewHolder(View view) {
			super(view);
			label = view.findViewById(R.id.albumListLabel);
			labelShowMore = view.findViewById(R.id.tv_album_show_more);
			
			recyclerView = view.findViewById(R.id.recyclerView_albumList1);
			// Nested scrolling is turned off so the inner horizontal list does not take part in
			// the outer list's scrolling. Up to 20 off-screen items are kept without being
			// rebound.
			ViewCompat.setNestedScrollingEnabled(recyclerView, false);
			recyclerView.setNestedScrollingEnabled(false);
			recyclerView.setItemViewCacheSize(20);
			recyclerView.setDrawingCacheEnabled(true);
			recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
			setIsRecyclable(false);
		}
	}
	
	
	public static class MediaLayoutViewHolder extends RecyclerView.ViewHolder {
		TextView label;
		TextView labelShowMore;
		LinearLayout layout;
		
		public RecyclerView recyclerView;
		MediaAdapter mAdapter;
		
		MediaLayoutViewHolder(View view) {
			super(view);
			layout = view.findViewById(R.id.layout_media_list_container);
			label = view.findViewById(R.id.mediaListLabel);
			labelShowMore = view.findViewById(R.id.tv_media_show_more);
			recyclerView = view.findViewById(R.id.recyclerView_mediaList1);
			ViewCompat.setNestedScrollingEnabled(recyclerView, false);
			recyclerView.setNestedScrollingEnabled(false);
			recyclerView.setItemViewCacheSize(20);
			recyclerView.setDrawingCacheEnabled(true);
			recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
			setIsRecyclable(false);
		}
		
		/**
		 * Hides or shows the inner container rather than the holder's root view.
		 */
		public void setVisibility(int visibility) {
			layout.setVisibility(visibility);
		}
	}
	
	
	class AlbumImageLayoutViewHolder extends RecyclerView.ViewHolder {
		TextView label;
		ImageView cover;
		
		AlbumImageLayoutViewHolder(View view) {
			super(view);
			label = view.findViewById(R.id.tv_album_title);
			cover = view.findViewById(R.id.im_album_cover);
		}
	}
}
