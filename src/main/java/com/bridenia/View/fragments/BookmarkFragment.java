/*
 * Shows a vertical list of bookmarked albums and media through BookmarkAdapter and reloads it
 * whenever the fragment resumes or the user swipes to refresh. Each refresh reloads the adapter at
 * once from what is already stored. It then asks UtilMedia to refresh base info and reloads again
 * when the BaseInfoParser callback fires. Clicks reported by the adapter are routed by the clicked
 * view's id suffix, section and position to album list, folder list, album, folder or player
 * screens. mAdapter is created in onCreateView, so refreshData relies on the view having been
 * built first.
 */
package com.bridenia.View.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bridenia.Api.BaseInfoParser;
import com.bridenia.DataModel.ObjectModel.Folder;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.R;
import com.bridenia.Utility.Constant;
import com.bridenia.Utility.Util;
import com.bridenia.Utility.UtilMedia;
import com.bridenia.View.activities.AlbumListActivity;
import com.bridenia.View.adapter.BookmarkAdapter;
import com.bridenia.View.misc.OnItemClickListener;

import java.util.List;

public class BookmarkFragment extends Fragment {
    private Context context;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private BookmarkAdapter mAdapter;

    public BookmarkFragment() {
    }

    public static BookmarkFragment newInstance() {

        return new BookmarkFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bookmark, container, false);
        context = view.getContext();

        loadLayout(view);
        // Writes a page-open entry to the action log every time the view is created, so returning
        // to a rebuilt view logs again.
        ActionLogRO.AddOpenPageLog(Constant.TargetIdBookmark,"علاقمندی");
        return view;
    }

    private void loadLayout(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView_bookmarkList);
        // The application context is used here so the layout manager does not hold on to the
        // view's context.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context.getApplicationContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Item measurement caching is turned off, so rows are measured afresh on each layout.
        if (recyclerView.getLayoutManager() != null)
            recyclerView.getLayoutManager().setMeasurementCacheEnabled(false);

        // The adapter starts without data; it is filled only when refreshData calls
        // loadBaseObjects, which happens in onResume after this view exists.
        mAdapter = new BookmarkAdapter(context, onItemClickCallback);

        recyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_bookmark_layout);
        mSwipeRefreshLayout.setOnRefreshListener(
                () -> {
                    refreshData();
                    // The spinner is cleared as soon as the refresh is started, without waiting
                    // for the asynchronous base-info callback.
                    mSwipeRefreshLayout.setRefreshing(false);
                });

    }

    @Override
    public void onResume() {
        refreshData();
        super.onResume();
    }


    private void refreshData() {
        // When the base-info refresh completes, the callback reloads the adapter a second time so
        // newly fetched data appears.
        BaseInfoParser refreshCallback = new BaseInfoParser((result) -> {
            mAdapter.loadBaseObjects();
            mAdapter.notifyDataSetChanged();
        }, context);
        UtilMedia.refreshBaseInfo(this.getActivity(), refreshCallback, false);
        // Reloads immediately from stored data so the list is filled before the network refresh
        // returns.
        mAdapter.loadBaseObjects();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Click routing depends on the suffix of the clicked view's id; section and position come from
     * the adapter and mean different things per branch.
     */
    private final OnItemClickListener.OnItemClickCallback onItemClickCallback = (view, section, position) -> {
        String clickedID = Util.getId(view);
        if (clickedID.endsWith("tv_album_show_more")) {
            // For "show more" on albums, section 0 opens an album list built from the row's label
            // and ids, and section 1 opens a folder list.
            if (section == 0) {
                Intent intent = new Intent(getActivity(), AlbumListActivity.class);
                intent.putExtra("title", mAdapter.getAlbumLabel(position));
                intent.putExtra("albums", mAdapter.getAlbumIds(position));
                startActivity(intent);
            } else if (section == 1) {
                Object object = mAdapter.getAlbumObject(position);
                // The object is only cast and used when it is a non-empty list whose first element
                // is a Folder; anything else ignores the click.
                if (object instanceof List && ((List<?>) object).size() > 0 && ((List<?>) object).get(0) instanceof Folder) {
                    //noinspection unchecked
                    UtilMedia.gotoFolderListActivity(getActivity(), (List<Folder>) object, mAdapter.getAlbumLabel(position));
                }
            }
        } else if (clickedID.endsWith("tv_media_show_more") || clickedID.endsWith("im_album_cover") ||
                clickedID.endsWith("card_album_item")) {
            // Position 0 opens an album screen and position 1 a folder screen, with section passed
            // along as the id argument.
            if (position == 0) {
                UtilMedia.gotoAlbumActivity(getActivity(), section);
            } else if (position == 1) {
                UtilMedia.gotoFolderActivity(getActivity(), section, false);
            }
        } else if (clickedID.endsWith("card_media_item")) {
            UtilMedia.gotoPlayerActivity(getActivity(), section, position);
        }
    };
}
