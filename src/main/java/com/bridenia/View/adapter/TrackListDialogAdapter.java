/*
 * Lists track names for a selection dialog, showing a check mark on each name contained in
 * selectedTracks, and routes row taps to the supplied callback through OnItemClickListener. Both
 * lists are held by reference, so edits the caller makes to them appear only after the rows are
 * rebound. An optional typeface is applied to every title.
 */
package com.bridenia.View.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridenia.R;
import com.bridenia.View.misc.OnItemClickListener;

import java.util.List;

public class TrackListDialogAdapter extends RecyclerView.Adapter<TrackListDialogAdapter.TrackListDialogViewHolder> {
    private List<String> userTrackList;
    private List<String> selectedTracks;
    private Context context;
    private Typeface faceFont;
    private OnItemClickListener.OnItemClickCallback onItemClickCallback;

    public TrackListDialogAdapter(Context context, List<String> userTrackList, List<String> selectedTracks, Typeface faceFont, OnItemClickListener.OnItemClickCallback onItemClickCallback) {
        this.context = context;
        this.faceFont = faceFont;
        this.userTrackList = userTrackList;
        this.selectedTracks = selectedTracks;
        this.onItemClickCallback = onItemClickCallback;
    }

    @Override
    public TrackListDialogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_track_list_item, parent, false);
        return new TrackListDialogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TrackListDialogViewHolder holder, int position) {
        String trackName = userTrackList.get(position);
        // contains compares with equals, so duplicate track names share one checked state; this is
        // a linear scan of selectedTracks on every bind.
        boolean isSelected = selectedTracks.contains(trackName);
        holder.title.setText(trackName);
        holder.checked.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        // With a null font nothing is set, so the title keeps the layout's typeface.
        if (faceFont != null) {
            holder.title.setTypeface(faceFont);
        }

        // The first argument is 0 when the row was just shown checked and 1 otherwise, read back
        // from the visibility set above; e.g. a selected track yields 0. The listener is rebuilt
        // on each bind so position stays current.
        holder.container.setOnClickListener(new OnItemClickListener(
                holder.checked.getVisibility() == View.VISIBLE ? 0 : 1, position, onItemClickCallback));
    }

    @Override
    public int getItemCount() {
        return userTrackList.size();
    }

    /**
     * No notify method is called here, so the new row appears only once the caller notifies the
     * adapter.
     */
    public void addItem(String item) {
        userTrackList.add(item);
    }

    class TrackListDialogViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private View container;
        private ImageView checked;

        TrackListDialogViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.user_track_title);
            container = view.findViewById(R.id.track_list_dialog_item_layout);
            checked = view.findViewById(R.id.im_track_check);
        }
    }
}
