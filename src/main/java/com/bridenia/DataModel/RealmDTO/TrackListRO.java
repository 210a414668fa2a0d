/*
 * Keeps named track lists in Realm, each keyed by its title and holding media ids.
 * AddMediaToTrackList toggles one id in a list and creates the list when the title is new;
 * GetTrackListContainMedia reports which titles hold an id; AddTrackListsToActionLog stores a JSON
 * snapshot of all non-empty lists as an action log when it changed. Each static method opens and
 * closes its own default Realm instance.
 */
package com.bridenia.DataModel.RealmDTO;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.DataModel.ObjectModel.ActionLog;
import com.bridenia.DataModel.ObjectModel.ActionType;
import com.bridenia.DataModel.ObjectModel.TargetType;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackListRO extends RealmObject {
    @PrimaryKey
    private String title;
    /**
     * May be null on a fresh object; the helpers below create it before use.
     */
    private RealmList<Integer> mediaList;

    public TrackListRO() {

    }

    //region getter setter
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public RealmList<Integer> getMediaList() {
        // When the field is null this returns a new empty list that is not stored in the field, so
        // adding to it does not change the record.
        return this.mediaList == null ? new RealmList<>() : mediaList;
    }

    public void addMedia(Integer mediaId) {
        if (this.mediaList == null)
            this.mediaList = new RealmList<>();
        if (mediaId != null)
            this.mediaList.add(mediaId);
    }

    public void removeMedia(Integer mediaId) {
        if (this.mediaList == null)
            this.mediaList = new RealmList<>();
        if (mediaId != null)
            this.mediaList.remove(mediaId);
    }

    public boolean containMedia(int mediaId) {
        if (this.mediaList == null)
            this.mediaList = new RealmList<>();
        for (Integer id : this.mediaList)
            if (id == mediaId)
                return true;
        return false;
    }
    //endregion

    public static boolean AddMediaToTrackList(Context context, String title, int mediaId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            TrackListRO trackList = realm.where(TrackListRO.class).equalTo("title", title).findFirst();
            if (trackList != null) {
                // An id already present is removed, so calling twice with the same id restores the
                // original list.
                if (trackList.containMedia(mediaId)) {
                    realm.beginTransaction();
                    trackList.removeMedia(mediaId);
                    realm.commitTransaction();
                    Toast.makeText(context, "این اثر از لیست پخش '" + title + "' حذف شد", Toast.LENGTH_SHORT).show();
                } else {
                    realm.beginTransaction();
                    trackList.addMedia(mediaId);
                    realm.commitTransaction();
                    Toast.makeText(context, "این اثر به لیست پخش '" + title + "' اضافه شد", Toast.LENGTH_SHORT).show();
                }
            } else {
                realm.beginTransaction();
                TrackListRO newTrackList = realm.createObject(TrackListRO.class, title);
                newTrackList.addMedia(mediaId);
                realm.copyToRealmOrUpdate(newTrackList);
                realm.commitTransaction();

                Toast.makeText(context, "این اثر به لیست پخش '" + title + "' اضافه شد", Toast.LENGTH_SHORT).show();
            }
            return true;
        } catch (Exception ex) {
            Log.e("TrackListRO", "AddMediaToTrackList (" + title + "): ", ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
            return false;
        }
    }

    /**
     * Returns an empty list when no MediaRO has this id or when an exception occurs.
     */
    public static List<String> GetTrackListContainMedia(int mediaId) {
        List<String> list = new ArrayList<>();
        try (Realm realm = Realm.getDefaultInstance()) {
            MediaRO media = realm.where(MediaRO.class).equalTo("id", mediaId).findFirst();
            if (media != null) {
                RealmResults<TrackListRO> listRO = realm.where(TrackListRO.class).findAll();
                if (listRO != null) {
                    for (TrackListRO trackList : listRO) {
                        if (trackList != null) {
                            for (Integer id : trackList.getMediaList()) {
                                if (id != null) {
                                    if (id.intValue() == mediaId) {
                                        list.add(trackList.getTitle());
                                        // Stops at the first match so a title is listed once even
                                        // if its list holds the id several times.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("TrackListRO", "SelectTrackListDialog: ", ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        return list;
    }

    public static void AddTrackListsToActionLog() {
        try (Realm realm = Realm.getDefaultInstance()) {
            // Newest TrackList log by event date, used as the previous snapshot to compare
            // against.
            ActionLogRO lastLog = realm.where(ActionLogRO.class)
                    .equalTo("targetTypeDesc", TargetType.TrackList.toString())
                    .sort("eventDate", Sort.DESCENDING).findFirst();

            RealmResults<TrackListRO> listRO = realm.where(TrackListRO.class).findAll();
            JSONArray list = new JSONArray();
            for (TrackListRO trackList : listRO) {
                // Lists with no items are left out, so an empty list never appears in the
                // snapshot.
                if (trackList.getMediaList().size() > 0) {
                    JSONArray items = new JSONArray();
                    for (Integer i : trackList.getMediaList()) {
                        items.put(i);
                    }
                    JSONObject obj = new JSONObject();
                    obj.put("title", trackList.getTitle());
                    obj.put("items", items);
                    list.put(obj);
                }
            }
            // Stores only on change: lists A with items 3 and 7 give one object with that title
            // and items; with no previous log it is stored, and a later identical string is
            // skipped. With no previous log and no non-empty lists nothing is stored, but after a
            // prior log an empty array string differs and is stored.
            if ((lastLog == null && list.length() > 0) || ((lastLog != null && !list.toString().equals(lastLog.getDescription())))) {
                ActionLogRO.AddLogToDB(new ActionLog(TargetType.TrackList, ActionType.UserData, list.toString(), -1));
            }

        } catch (Exception ex) {
            Log.e("TrackListRO", "AddTrackListsToActionLog: ", ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }
}
