/*
 * Lists the media files held in the proxy cache directory as selectable rows, each matched to its
 * Media record loaded from Realm. loadCacheFiles builds the shared state: mediaList from the
 * database, and fileList, selectedItems and totalCacheSize from a directory scan. Every removal
 * method runs it again, so after any deletion the list is rebuilt, the selection is emptied and
 * the size is recomputed. Rows are keyed by media id, because file names are numeric ids and
 * partial downloads are listed under the bare id path, so binding looks the suffixed file up
 * again. Clicks, long clicks and the delete button report the media id and position to the
 * OnItemClickCallback.
 */
package com.bridenia.View.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.DataModel.RealmDTO.MediaRO;
import com.bridenia.R;
import com.bridenia.Utility.ProxyCacheFactory;
import com.bridenia.Utility.Util;
import com.bridenia.Utility.UtilMedia;
import com.bridenia.Utility.UtilPermission;
import com.bridenia.View.misc.OnItemClickListener;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import saman.zamani.persiandate.PersianDate;
import saman.zamani.persiandate.PersianDateFormat;

public class FileCacheAdapter extends RecyclerView.Adapter<FileCacheAdapter.FileViewHolder> {
    private final static String TAG = "FileCacheAdapter";
    /**
     * Entries are always named by the bare numeric media id, even for partial downloads, so
     * Integer.parseInt on a name works for every entry that loadCacheFiles adds.
     */
    private List<File> fileList;
    /**
     * Media by id, read from Realm; a file only enters fileList when its id is a key here.
     */
    private Map<Integer, Media> mediaList;
    /**
     * Holds selected media ids, not row positions; every reload replaces it with a new empty set.
     */
    private HashSet<Integer> selectedItems;
    private Context context;
    private OnItemClickListener.OnItemClickCallback onItemClickCallback;
    /**
     * Sum of the byte lengths of the files that loadCacheFiles accepted, partial downloads
     * included.
     */
    private long totalCacheSize;

    class FileViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        FloatingActionButton delBtn;
        private TextView title, speaker, trackSize, trackLength, createDate;
        public View container;
        // The title's own colours, given back to a whole file's row after a partial download's.
        private final ColorStateList titleColors;

        FileViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.file_img);
            delBtn = view.findViewById(R.id.del_img);
            title = view.findViewById(R.id.file_title);
            speaker = view.findViewById(R.id.file_speaker);
            trackSize = view.findViewById(R.id.file_size);
            trackLength = view.findViewById(R.id.file_length);
            createDate = view.findViewById(R.id.file_create_date);
            container = view;
            titleColors = title.getTextColors();
        }
    }

    public FileCacheAdapter(Context context, OnItemClickListener.OnItemClickCallback callback) {
        this.context = context;
        this.onItemClickCallback = callback;
        // Reads the database too, since mediaList must be filled before any file can be matched.
        loadCacheFiles(true);
    }

    @NonNull
    @Override
    public FileCacheAdapter.FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_cache_file_item, parent, false);
        return new FileViewHolder(v);
    }

    /**
     * Deletes the cache entry for mediaId and drops the row at position only when that succeeds;
     * position must index fileList. The length is taken from whichever of the bare, .download or
     * .download2 file still exists. The final loadCacheFiles call then rescans the directory,
     * which resets the selection and recomputes totalCacheSize from what remains.
     */
    public boolean RemoveFile(int mediaId, int position) {
        boolean result = ProxyCacheFactory.deleteMediaFromCache(context, mediaId);
        if (result) {
            File file = fileList.get(position);
            int id = Integer.parseInt(file.getName());
            selectedItems.remove(id);

            if (!file.exists())
                file = new File(file.getPath() + ".download");
            if (!file.exists())
                file = new File(fileList.get(position).getPath() + ".download2");

            if (file.exists())
                totalCacheSize -= file.length();

            fileList.remove(position);
            loadCacheFiles(false);
        }
        return result;
    }

    /**
     * Asks the proxy cache to delete every listed id and ignores individual results, then rescans
     * so the list shows only what is still on disk.
     */
    public void RemoveAll() {
        for (File file : fileList) {
            int id = Integer.parseInt(file.getName());
            ProxyCacheFactory.deleteMediaFromCache(context, id);
        }
        loadCacheFiles(false);
    }

    /**
     * Returns positions in the list as it stood before the rescan. Example: fileList ids [5, 9,
     * 12] with 9 and 12 selected and both deletions succeeding gives [1, 2]; a failed deletion is
     * left out.
     */
    public List<Integer> RemoveSelected() {
        List<Integer> indexes = new ArrayList<>();
        for (int index = 0; index < fileList.size(); index++) {
            File file = fileList.get(index);
            int id = Integer.parseInt(file.getName());
            if (selectedItems.contains(id)) {
                boolean result = ProxyCacheFactory.deleteMediaFromCache(context, id);
                if (result)
                    indexes.add(index);
            }
        }
        loadCacheFiles(false);
        return indexes;
    }

    public int getSelectionCount() {
        return selectedItems.size();
    }

    public void clearSelection() {
        selectedItems.clear();
        // Redraws every row so highlighted backgrounds go back to white.
        notifyItemRangeChanged(0, fileList.size());
    }

    /**
     * Selects every listed id, then redraws all rows with the highlight colour.
     */
    public void selectAll() {
        for (File file : fileList) {
            int id = Integer.parseInt(file.getName());
            selectedItems.add(id);
        }
        notifyItemRangeChanged(0, fileList.size());
    }

    @Override
    public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
        // Names in fileList are bare ids, so the real file may carry a download suffix.
        File file = fileList.get(position);
        String id = file.getName();
        Media media = mediaList.get(Integer.parseInt(id));
        // Partially downloaded media is stored with a ".download" or ".download2" suffix
        if (!file.exists())
            file = new File(file.getPath() + ".download");
        if (!file.exists())
            file = new File(fileList.get(position).getPath() + ".download2");
        // Binding is skipped when the id has no Media or the file is missing under the bare,
        // .download and .download2 names.
        if (media != null && holder != null && file.exists()) {
            int mediaId = media.getId();
            holder.title.setText(media.getTitle());
            if (file.getPath().endsWith(".download") || file.getPath().endsWith(".download2"))
                holder.title.setTextColor(context.getResources().getColor(R.color.colorAccent));
            else
                holder.title.setTextColor(holder.titleColors);
            if (media.getSpeaker() == null)
                holder.speaker.setText(context.getString(R.string.anonymousSpeaker));
            else
                holder.speaker.setText(media.getSpeaker().getSpeakerName());
            // The size shown is that of the file actually found, so a partial download shows its
            // current length.
            holder.trackSize.setText(UtilMedia.getSizeString(file.length(), 1));
            holder.trackLength.setText(media.getTimeLen());

            // The last-modified time is shown as a year/month/day date in the Persian calendar.
            Date date = new Date(file.lastModified());
            PersianDate persianDate = new PersianDate(date);
            PersianDateFormat persianDateFormat = new PersianDateFormat("Y/m/d");
            holder.createDate.setText(persianDateFormat.format(persianDate));

            String imgPath = UtilMedia.getMediaImage(media);
            if (imgPath != null)
                Glide.with(context)
                        .load(imgPath)
                        .centerCrop()
                        .placeholder(R.drawable.ic_headset)
                        .into(holder.imageView);
            else
                holder.imageView.setImageResource(R.drawable.ic_headset);
            holder.imageView.setClipToOutline(true);

            holder.delBtn.setOnClickListener(new OnItemClickListener(mediaId, position, onItemClickCallback));
            // The background is set from the selection on every bind, since RecyclerView reuses
            // holders for other rows.
            holder.itemView.setBackgroundColor(selectedItems.contains(mediaId) ? Color.parseColor("#CFD8DC") : Color.WHITE);
            // Without an active selection a click opens the item, otherwise it toggles selection
            holder.itemView.setOnClickListener(v -> {
                // Checks whether the clicked view's id name ends with del_img.
                boolean isDelBtn = Util.getId(v).endsWith("del_img");
                if (selectedItems.size() == 0 && onItemClickCallback != null && !isDelBtn)
                    onItemClickCallback.onItemClicked(v, mediaId, position);
                else {
                    // Deselecting reports id 0 unless the click came from the delete button, while
                    // selecting reports the real id. For example, deselecting media 7 at position
                    // 3 calls onItemClicked(v, 0, 3).
                    if (selectedItems.contains(mediaId)) {
                        selectedItems.remove(mediaId);
                        holder.itemView.setBackgroundColor(Color.WHITE);
                        if (onItemClickCallback != null)
                            onItemClickCallback.onItemClicked(v, isDelBtn ? mediaId : 0, position);
                    } else {
                        selectedItems.add(mediaId);
                        holder.itemView.setBackgroundColor(Color.parseColor("#CFD8DC"));
                        if (onItemClickCallback != null)
                            onItemClickCallback.onItemClicked(v, mediaId, position);
                    }
                }
            });
            // A long click always selects, even an item that is already selected, and returns true
            // to consume the event.
            holder.itemView.setOnLongClickListener(view -> {
                selectedItems.add(mediaId);
                holder.itemView.setBackgroundColor(Color.parseColor("#CFD8DC"));
                if (onItemClickCallback != null)
                    onItemClickCallback.onItemClicked(view, mediaId, position);
                return true;
            });
        }
    }

    @Override
    public int getItemCount() {
        return fileList == null ? 0 : fileList.size();
    }

    public long getTotalCacheSize() {
        return totalCacheSize;
    }

    /**
     * Gives the sort key for a cache file name: the Media title for a bare id or an id with a
     * .download or .download2 suffix. For example, "42.download2" is split on the dot to get id
     * 42. Names without a known Media fall back to the constant "ZZZ", as do parse failures such
     * as a digit string beyond int range.
     */
    private String getMediaName(String fileName) {
        try {
            Media media = null;
            if (fileName.matches("\\d+") && mediaList.containsKey(Integer.parseInt(fileName)))
                media = mediaList.get(Integer.parseInt(fileName));
            else if (fileName.matches("\\d+\\.download2?") && mediaList.containsKey(Integer.parseInt(fileName.split("\\.")[0])))
                media = mediaList.get(Integer.parseInt(fileName.split("\\.")[0]));
            if (media != null)
                return media.getTitle();

        } catch (Exception ex) {
            Log.e(TAG, "getMediaName: ", ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        return "ZZZ";
    }

    /**
     * Rebuilds fileList, selectedItems and totalCacheSize from the cache directory. With readDb
     * true it first reloads mediaList from Realm, which the matching below depends on.
     */
    private void loadCacheFiles(boolean readDb) {
        UtilPermission.requestPermission(null);
        if (readDb) {
            mediaList = new HashMap<>();
            // try-with-resources closes the Realm instance; on failure the error is logged and
            // mediaList stays empty or partly filled.
            try (Realm realm = Realm.getDefaultInstance()) {
                RealmResults<MediaRO> results = realm.where(MediaRO.class).findAll();
                if (results.size() > 0) {
                    for (MediaRO ro : results) {
                        mediaList.put(ro.getId(), ro.getMediaObject());
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "loadCacheFiles (read db): ", ex);
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

        selectedItems = new HashSet<>();
        fileList = new ArrayList<>();
        totalCacheSize = 0L;
        File[] files = ProxyCacheFactory.getMediaFileListInDataDirectory(context);
        if (files != null && files.length > 0) {
            // Files are ordered by media title before filtering, so the rows come out in title
            // order.
            Arrays.sort(files, (f1, f2) -> getMediaName(f1.getName()).compareTo(getMediaName(f2.getName())));
            for (File file : files) {
                // Empty files are skipped and add nothing to the total.
                if (file.length() > 0) {
                    if (file.getName().matches("\\d+") && mediaList.containsKey(Integer.parseInt(file.getName()))) {
                        fileList.add(file);
                        totalCacheSize += file.length();
                    } else if (file.getName().matches("\\d+\\.download2?") && mediaList.containsKey(Integer.parseInt(file.getName().split("\\.")[0]))) {
                        // A partial download is listed under its bare id path, so 42.download
                        // becomes 42, while its real length still counts toward the total.
                        fileList.add(new File(file.getParentFile(), file.getName().split("\\.")[0]));
                        totalCacheSize += file.length();
                    }
                }
            }
        }
    }
}
