/*
 * Shows a vertical list of either albums or folders whose ids arrive in the launching Intent,
 * reading each record from the default Realm and passing the results to a list adapter. onCreate
 * prefers the "albums" id list and falls back to "folders" only when that extra is absent. If both
 * are absent, no adapter is attached. Tapping an item opens the album or folder screen, and each
 * load records a page-open log entry.
 */
package com.bridenia.View.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.DataModel.ObjectModel.Album;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.DataModel.RealmDTO.AlbumRO;
import com.bridenia.DataModel.RealmDTO.FolderRO;
import com.bridenia.R;
import com.bridenia.Utility.Constant;
import com.bridenia.Utility.UtilMedia;
import com.bridenia.View.adapter.AlbumListAdapter;
import com.bridenia.View.adapter.FolderListAdapter;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class AlbumListActivity extends BaseActivity {
    // region fields
    private static final String TAG = "AlbumListActivity";
    // endregion


    // region Events
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_list);

        // A non-null but empty album list still wins over "folders" and produces an empty list.
        ArrayList<Integer> albumIdList = getIntent().getIntegerArrayListExtra("albums");
        setActionBarTitle(getIntent().getStringExtra("title"));
        if (albumIdList != null)
            loadAlbums(albumIdList);
        else {
            ArrayList<Integer> folderIdList = getIntent().getIntegerArrayListExtra("folders");
            if (folderIdList != null)
                loadFolders(folderIdList);
        }
    }
    // endregion

    // region Methods
    private void loadAlbums(List<Integer> albumIdList) {
        List<Album> albumList = new ArrayList<>();
        for (Integer albumId : albumIdList) {
            // A fresh Realm is opened and closed for every id, so a failure on one id is logged
            // and the loop moves on to the next instead of dropping the whole list.
            try (Realm realm = Realm.getDefaultInstance()) {
                AlbumRO albumRO = realm.where(AlbumRO.class).equalTo("id", albumId).findFirst();
                // Ids with no matching record are skipped without notice, so the list can be
                // shorter than the request; e.g. ids [3, 7, 9] with no record for 7 yield two
                // rows.
                if (albumRO != null)
                albumList.add(albumRO.getAlbumObject());
            } catch (Exception ex) {
                Log.e(TAG, "loadAlbums: ", ex);
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

        AlbumListAdapter albumListAdapter = new AlbumListAdapter(
                this,
                albumList,
                (sender, albumId, albumColor) -> {
                    Album album = null;
                    // Scans the whole list without breaking, so if the same id appears twice the
                    // last matching entry is used; only its id is passed on to AlbumActivity.
                    for (Album a : albumList)
                        if (a.getId() == albumId)
                            album = a;

                    if (album != null) {
                        Intent intent = new Intent(this, AlbumActivity.class);
                        intent.putExtra("album", album.getId());
                        startActivity(intent);
                    }
                },
                false);
        // Both loaders bind to the same RecyclerView; onCreate calls at most one of them per
        // launch.
        RecyclerView recyclerViewAlbums = findViewById(R.id.recyclerView_trackListInfo);
        recyclerViewAlbums.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerViewAlbums.setAdapter(albumListAdapter);

        ActionLogRO.AddOpenPageLog(Constant.TargetIdAlbum, "لیست آلبوم");
    }

    private void loadFolders(List<Integer> folderIdList) {
        List folderList = new ArrayList<>();
        for (Integer folderId : folderIdList) {
            try (Realm realm = Realm.getDefaultInstance()) {
                FolderRO folderRO = realm.where(FolderRO.class).equalTo("id", folderId).findFirst();
                if (folderRO != null)
                    folderList.add(folderRO.getFolderObject());
            } catch (Exception ex) {
                Log.e(TAG, "loadFolders: ", ex);
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

        FolderListAdapter folderListAdapter = new FolderListAdapter(
                this,
                folderList,
                (sender, folderId, folderColor) -> UtilMedia.gotoFolderActivity(this, folderId, false),
                false);
        RecyclerView recyclerViewFolders = findViewById(R.id.recyclerView_trackListInfo);
        recyclerViewFolders.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerViewFolders.setAdapter(folderListAdapter);

        ActionLogRO.AddOpenPageLog(Constant.TargetIdAlbum, "لیست مجموعه آلبوم");
    }
    // endregion
}
