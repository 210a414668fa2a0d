/*
 * Builds the rows of a bookmarks screen from the local Realm database and shows each row as a
 * titled, horizontally scrolling list. loadBaseObjects runs once from the constructor and fills
 * the albums list with label/value entries, skipping any group that has nothing in it.
 * getItemViewType picks a layout from each entry's label, onCreateViewHolder sets up the matching
 * holder with a horizontal LinearLayoutManager, and onBindViewHolder attaches a new nested adapter
 * for the entry's value. The "show more" click handlers and the getAlbum* accessors give the
 * shared OnItemClickCallback a way to find out which row was tapped.
 */
package com.bridenia.View.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.Api.BaseInfoParser;
import com.bridenia.DataModel.ObjectModel.Album;
import com.bridenia.DataModel.ObjectModel.Folder;
import com.bridenia.DataModel.RealmDTO.AlbumRO;
import com.bridenia.DataModel.RealmDTO.CategoryRO;
import com.bridenia.DataModel.RealmDTO.FolderRO;
import com.bridenia.DataModel.RealmDTO.OccasionRO;
import com.bridenia.DataModel.RealmDTO.SpeakerRO;
import com.bridenia.R;
import com.bridenia.View.misc.OnItemClickListener;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

public class BookmarkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "BookmarkAdapter";
    /**
     * Each label is used as an entry key and decides the row's view type, and the index order is
     * also the order in which loadBaseObjects adds rows; changing or reordering these strings
     * changes how rows are classified.
     */
    private static final String[] labels = new String[]{
            "آثاری که اخیراً پخش شده",
            "آثار برگزیده شما",
            "آلبوم‌های دنبال شده",
            "مجموعه‌های دنبال شده",
            "لیست‌های پخش شما"
    };

    /**
     * Entry values by key: labels[0] and labels[1] hold a single Album, labels[2] and labels[4]
     * hold a List<Album>, and labels[3] holds a List<Folder>; the field stays null if the very
     * first load fails before it is assigned.
     */
    private List<AbstractMap.SimpleEntry<String, Object>> albums;
    private final Context context;
    private final OnItemClickListener.OnItemClickCallback onItemClickCallback;

    /**
     * Loads from Realm right away, on the calling thread, so the adapter has its rows as soon as
     * it is built.
     */
    public BookmarkAdapter(Context context, OnItemClickListener.OnItemClickCallback onItemClickCallback) {
        this.context = context;
        this.onItemClickCallback = onItemClickCallback;
        loadBaseObjects();
    }


    /**
     * The type comes from the key rather than the position because empty groups are left out and
     * positions shift. For example, with no shortcut album and no followed folders the keys are
     * labels[1], labels[2], labels[4], which gives types 4, 3, 3.
     */
    @Override
    public int getItemViewType(int position) {
        String albumKey = albums.get(position).getKey();
        if (labels[0].equals(albumKey) || labels[1].equals(albumKey))
            return 4; //Media list
        else if (labels[3].equals(albumKey))
            return 2; //folder list
        else
            return 3; //album list
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Types 2 and 3 share the album-list layout and holder and differ only in how they are
        // bound; type 4 uses the media-list layout; any other type throws.
        if (viewType == 2 || viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_album_list, parent, false);
            AlbumMediaLayoutAdapter.AlbumLayoutViewHolder holder = new AlbumMediaLayoutAdapter.AlbumLayoutViewHolder(view);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
            holder.recyclerView.setLayoutManager(layoutManager);
            holder.recyclerView.setItemAnimator(new DefaultItemAnimator());
            return holder;
        } else if (viewType == 4) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_media_list, parent, false);
            AlbumMediaLayoutAdapter.MediaLayoutViewHolder holder = new AlbumMediaLayoutAdapter.MediaLayoutViewHolder(view);
            LinearLayoutManager layoutManager;
            layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
            holder.recyclerView.setLayoutManager(layoutManager);
            holder.recyclerView.setItemAnimator(new DefaultItemAnimator());
            return holder;
        } else
            throw new IndexOutOfBoundsException("viewType index in BookmarkAdapter is out of valid index");
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Rows whose value is null, or positions outside the list, are left unbound rather than
        // throwing an exception.
        if (albums == null || position < 0 || position >= albums.size() || albums.get(position).getValue() == null)
            return;
        String label = albums.get(position).getKey();
        Object data = albums.get(position).getValue();

        switch (holder.getItemViewType()) {
            case 2:
            case 3:
                AlbumMediaLayoutAdapter.AlbumLayoutViewHolder albumHolder = (AlbumMediaLayoutAdapter.AlbumLayoutViewHolder) holder;
                albumHolder.label.setText(label);
                albumHolder.label.setTypeface(albumHolder.label.getTypeface(), Typeface.BOLD);

                albumHolder.labelShowMore.setTypeface(albumHolder.labelShowMore.getTypeface(), Typeface.BOLD);
                // Only the first element is checked before the unchecked cast, and the local
                // albums here is this row's list, which shadows the field. An empty list leaves
                // the nested RecyclerView with no adapter.
                if (data instanceof List && ((List<?>) data).size() > 0) {
                    List<?> albums = ((List<?>) data);
                    if (holder.getItemViewType() == 3 && (albums.get(0) instanceof Album)) {
                        albumHolder.mAdapter = new AlbumHorizontalListAdapter(context, ((List<Album>) data), onItemClickCallback, false);
                        albumHolder.recyclerView.setAdapter(albumHolder.mAdapter);
                        albumHolder.mAdapter.notifyDataSetChanged();
                    } else if (holder.getItemViewType() == 2 && (albums.get(0) instanceof Folder)) {
                        albumHolder.fAdapter = new FolderHorizontalListAdapter(context, ((List<Folder>) data), onItemClickCallback, false);
                        albumHolder.recyclerView.setAdapter(albumHolder.fAdapter);
                        albumHolder.fAdapter.notifyDataSetChanged();
                    }
                }
                albumHolder.labelShowMore.setTypeface(albumHolder.labelShowMore.getTypeface(), Typeface.BOLD);
                // For list rows the first OnItemClickListener argument is 1 for folder rows and 0
                // for album rows, so the callback can tell the two apart.
                int listType = (holder.getItemViewType() == 2) ? 1 : 0;
                albumHolder.labelShowMore.setOnClickListener(new OnItemClickListener(listType, position, onItemClickCallback));
                break;
            case 4:
                AlbumMediaLayoutAdapter.MediaLayoutViewHolder mediaHolder = (AlbumMediaLayoutAdapter.MediaLayoutViewHolder) holder;
                mediaHolder.label.setText(label);
                mediaHolder.label.setTypeface(mediaHolder.label.getTypeface(), Typeface.BOLD);

                mediaHolder.labelShowMore.setTypeface(mediaHolder.labelShowMore.getTypeface(), Typeface.BOLD);
                mediaHolder.labelShowMore.setTypeface(mediaHolder.labelShowMore.getTypeface(), Typeface.BOLD);

                // A media row's value is one Album, and its media are listed through MediaAdapter
                // using the list-item layout.
                if (data instanceof Album) {
                    Album album = (Album) data;
                    mediaHolder.mAdapter = new MediaAdapter(context, album, R.layout.layout_media_list_item, onItemClickCallback);
                    mediaHolder.recyclerView.setAdapter(mediaHolder.mAdapter);
                    mediaHolder.mAdapter.notifyDataSetChanged();

                    // For media rows the first argument is the album's id and the second 0 (album).
                    mediaHolder.labelShowMore.setOnClickListener(new OnItemClickListener(album.getId(), 0, onItemClickCallback));
                }
                break;
            default:
                break;
        }
        // Holders are never reused, so every bind starts from a freshly inflated view and builds
        // its own nested adapter.
        holder.setIsRecyclable(false);
    }

    @Override
    public int getItemCount() {
        // Returns 0 while albums is still null, which keeps the RecyclerView empty after a failed
        // first load.
        return albums == null ? 0 : albums.size();
    }

    public String getAlbumLabel(int position) {
        // Returns null for an out-of-range position.
        return (position >= 0 && position < albums.size()) ? albums.get(position).getKey() : null;
    }

    public Object getAlbumObject(int position) {
        return (position >= 0 && position < albums.size()) ? albums.get(position).getValue() : null;
    }

    /**
     * Collects ids only when the row holds a non-empty list whose first element is an Album.
     * Folder rows, single-Album media rows and out-of-range positions all get an empty list.
     */
    public ArrayList<Integer> getAlbumIds(int position) {
        if (position >= 0 && position < albums.size()) {
            ArrayList<Integer> idList = new ArrayList<>();
            Object data = albums.get(position).getValue();
            if (data instanceof List && ((List<?>) data).size() > 0) {
                List<?> albums = ((List<?>) data);
                if (albums.get(0) instanceof Album) {
                    for (Album album : ((List<Album>) data))
                        idList.add(album.getId());
                }
            }
            return idList;
        } else
            return new ArrayList<>();
    }

    public void loadBaseObjects() {
        // Try-with-resources closes the Realm instance when the block ends, including when an
        // exception is thrown; only the results of getAlbumObject and getFolderObject are kept in
        // albums.
        try (Realm realm = Realm.getDefaultInstance()) {
            // Each call replaces the rows with a new list and does not notify observers by itself.
            albums = new ArrayList<>();

            //Load favorite/shortcut albums
            RealmResults<AlbumRO> favoriteAlbums = realm.where(AlbumRO.class)
                    .equalTo("likeByCurrentUser", true)
                    .findAll();
            List<Album> freeAlbums = new ArrayList<>();
            Album shortcutAlbum = null;
            Album favoriteAlbum = null;
            int id;
            Album tempAlbum;
            // Albums without an album object or without media are skipped. Ids in the inclusive
            // track-list range are left for the later query, an id equal to
            // userFavoriteAlbumsBaseId becomes the favorite row and that id plus 1 becomes the
            // shortcut row. Ids below the base go into freeAlbums, and any other id is dropped.
            for (AlbumRO favoriteAlbumRO : favoriteAlbums) {
                id = favoriteAlbumRO.getId();
                tempAlbum = favoriteAlbumRO.getAlbumObject();
                if (tempAlbum != null && favoriteAlbumRO.getMediaList().size() > 0) {
                    if (id >= BaseInfoParser.userTrackListAlbumsBaseId &&
                            id <= BaseInfoParser.userTrackListAlbumsBaseId + BaseInfoParser.virtualAlbumsIdRange) {
                        //Track list albums are loaded separately below
                    } else if (id == BaseInfoParser.userFavoriteAlbumsBaseId)
                        favoriteAlbum = tempAlbum;
                    else if (id == BaseInfoParser.userFavoriteAlbumsBaseId + 1)
                        shortcutAlbum = tempAlbum;
                    else if (id < BaseInfoParser.userFavoriteAlbumsBaseId)
                        freeAlbums.add(favoriteAlbumRO.getAlbumObject());
                }
            }
            // Rows are appended in labels order, and any group with no media is omitted.
            if (shortcutAlbum != null && shortcutAlbum.getMediaList().size() > 0)
                albums.add(new AbstractMap.SimpleEntry<>(labels[0], shortcutAlbum));
            if (favoriteAlbum != null && favoriteAlbum.getMediaList().size() > 0)
                albums.add(new AbstractMap.SimpleEntry<>(labels[1], favoriteAlbum));
            if (freeAlbums.size() > 0)
                albums.add(new AbstractMap.SimpleEntry<>(labels[2], freeAlbums));

            //Loading followed folders
            RealmResults<FolderRO> followedFolders;
            // Followed occasions, speakers and categories all feed this one list, so they appear
            // together in a single folder row.
            List<Folder> linkedFolders = new ArrayList<>();
            //add occasion followed folders
            RealmResults<OccasionRO> followedOccasions = realm.where(OccasionRO.class)
                    .equalTo("followByCurrentUser", true)
                    .findAll();
            if (followedOccasions != null && followedOccasions.size() > 0) {
                for (OccasionRO item : followedOccasions) {
                    // The folder is matched on systemCode, which is the followed item's id plus a
                    // per-kind base offset; for example occasion id 7 matches systemCode 7 +
                    // occasionAlbumsBaseId. Every folder with that code is added.
                    followedFolders = realm.where(FolderRO.class)
                            .equalTo("systemCode", item.getId() + BaseInfoParser.occasionAlbumsBaseId)
                            .findAll();
                    if (followedFolders != null && followedFolders.size() > 0) {
                        for (FolderRO folder : followedFolders)
                            linkedFolders.add(folder.getFolderObject());
                    }
                }
            }
            //add speaker followed folders
            RealmResults<SpeakerRO> followedSpeakers = realm.where(SpeakerRO.class)
                    .equalTo("followByCurrentUser", true)
                    .findAll();
            if (followedSpeakers != null && followedSpeakers.size() > 0) {
                for (SpeakerRO item : followedSpeakers) {
                    followedFolders = realm.where(FolderRO.class)
                            .equalTo("systemCode", item.getId() + BaseInfoParser.speakerAlbumsBaseId)
                            .findAll();
                    if (followedFolders != null && followedFolders.size() > 0) {
                        for (FolderRO folder : followedFolders)
                            linkedFolders.add(folder.getFolderObject());
                    }
                }
            }
            //add category followed folders
            RealmResults<CategoryRO> followedCategories = realm.where(CategoryRO.class)
                    .equalTo("followByCurrentUser", true)
                    .findAll();
            if (followedCategories != null && followedCategories.size() > 0) {
                for (CategoryRO item : followedCategories) {
                    followedFolders = realm.where(FolderRO.class)
                            .equalTo("systemCode", item.getId() + BaseInfoParser.categoryAlbumsBaseId)
                            .findAll();
                    if (followedFolders != null && followedFolders.size() > 0) {
                        for (FolderRO folder : followedFolders)
                            linkedFolders.add(folder.getFolderObject());
                    }
                }
            }
            if (linkedFolders.size() > 0)
                albums.add(new AbstractMap.SimpleEntry<>(labels[3], linkedFolders));

            //Loading latest track album
            RealmResults<AlbumRO> latestTrackAlbums = realm.where(AlbumRO.class)
                    .between("id", BaseInfoParser.userTrackListAlbumsBaseId, BaseInfoParser.userTrackListAlbumsBaseId + BaseInfoParser.virtualAlbumsIdRange)
                    .sort("id", Sort.DESCENDING)
                    .findAll();
            // between is inclusive at both ends, and because the query sorts by id in descending
            // order, the album with the highest id comes first in the row; albums with no media
            // are left out.
            List<Album> latestTrackMediaAlbum = new ArrayList<>();
            for (AlbumRO album : latestTrackAlbums)
                if (album.getMediaList().size() > 0)
                    latestTrackMediaAlbum.add(album.getAlbumObject());
            if (latestTrackMediaAlbum.size() > 0)
                albums.add(new AbstractMap.SimpleEntry<>(labels[4], latestTrackMediaAlbum));
        } catch (Exception ex) {
            // Any failure is logged and sent to Crashlytics, and albums keeps whatever entries
            // were added before the error.
            Log.e(TAG, "loadBaseObjects (read db): ", ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

}
