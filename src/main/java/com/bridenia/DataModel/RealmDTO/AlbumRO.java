/*
 * Stores an album as a Realm record and converts it to and from other forms. A server JSON object
 * builds the record, and getAlbumObject turns it into a plain Album, converting its media one by
 * one. The static like method toggles the current user's like on both a plain Album and its stored
 * record. Media are held as references to MediaRO records that must already exist in the default
 * Realm when the JSON is parsed, and ids with no record are dropped.
 */
package com.bridenia.DataModel.RealmDTO;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.bridenia.Api.BaseInfoParser;
import com.bridenia.DataModel.ObjectModel.ActionLog;
import com.bridenia.DataModel.ObjectModel.ActionType;
import com.bridenia.DataModel.ObjectModel.Album;
import com.bridenia.DataModel.ObjectModel.TargetType;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumRO extends RealmObject {
    @PrimaryKey
    private int id;
    private String title;
    private String description;
    private String imageUrl;
    private int favoriteCount;
    private RealmList<MediaRO> mediaList;
    private boolean likeByCurrentUser;
    private int order;
    private int systemCode;

    /**
     * Realm needs a public no-argument constructor to create managed instances; this one leaves
     * mediaList null and order 0, unlike the other constructors.
     */
    public AlbumRO()
    {

    }
    /**
     * Starts with an empty media list and sets order to 99999, the same value the other non-empty
     * constructors use.
     */
    public AlbumRO(int id) {
        this.id = id;
        this.mediaList = new RealmList<>();
        order = 99999;
    }
    public AlbumRO(int id, String title, String description) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.mediaList = new RealmList<>();
        order = 99999;

    }

    /**
     * Each field is set only when its key is present, so a missing key leaves 0 or null; a
     * JSONException stops parsing, keeps the fields already read, and is reported to Crashlytics.
     */
    public AlbumRO(JSONObject object){
        try {
            if(object.has("AlbumId")){
                this.id = object.getInt("AlbumId");
            }
            if(object.has("SystemCode")){
                this.systemCode = object.getInt("SystemCode");
            }
            if(object.has("Title")){
                this.title = object.getString("Title");
            }
            if(object.has("ImageUrl")){
                this.imageUrl = object.getString("ImageUrl");
            }
            if(object.has("Description")){
                this.description = object.getString("Description");
            }
            if(object.has("FavoriteCount")){
                this.favoriteCount = object.getInt("FavoriteCount");
            }
            this.order = 99999;
            // Without MediaIdList the list stays null, a case getMediaList and addMedia both
            // handle.
            if(object.has("MediaIdList")){
                // The Realm instance is closed when the block ends; ids are first copied out of
                // the JSON array, then each is looked up, and an id with no MediaRO record is
                // skipped, e.g. [3, 7] with only 3 stored gives a one-item list.
                try (Realm r = Realm.getDefaultInstance()) {
                    JSONArray mediaIdArray = object.getJSONArray("MediaIdList");
                    var list = new ArrayList<Integer>();
                    for (int i = 0; i < mediaIdArray.length(); i++) {
                        list.add(mediaIdArray.getInt(i));
                    }
                    this.mediaList = new RealmList<>();
                    for (int i = 0; i < list.size(); i++){
                        var model = r.where(MediaRO.class).equalTo("id",list.get(i)).findFirst();
                        if(model != null)
                            this.mediaList.add(model);
                    }
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        }
    }

    /**
     * Builds a plain Album from the stored fields; favoriteCount goes into the favorite count, and
     * each MediaRO is converted through getMediaObject in list order.
     */
    public Album getAlbumObject() {
        var album = new Album(this.id, this.title, this.description);
        album.setSystemCode(this.systemCode);
        album.setImageUrl(this.imageUrl);
        album.setFavoriteCount(this.favoriteCount);
        album.setLikeByCurrentUser(this.likeByCurrentUser);
        album.setOrder(this.order);
        for (var mediaRO : getMediaList()) {
            album.addMedia(mediaRO.getMediaObject());
        }
        return album;
    }

    /**
     * Toggles the like state and returns the new state: false after an unlike, true after a like.
     * It returns null when album is null, its id is not below userTrackListAlbumsBaseId, no record
     * has that id, or an exception is caught. The action is logged and the passed Album updated
     * before the Realm write, and the stored count is changed from the record's own value, not the
     * Album's.
     */
    public static Boolean like(Album album){
        if(album!= null && album.getId() < BaseInfoParser.userTrackListAlbumsBaseId ) {
            try (Realm r = Realm.getDefaultInstance()) {
                var albumRO = r.where(AlbumRO.class)
                        .equalTo("id", album.getId())
                        .findFirst();
                if (albumRO != null) {
                    // The passed Album's flag, not the stored one, picks the branch; e.g. a liked
                    // album with count 5 on both sides logs UnLike and ends at 4, while a record
                    // at 0 stays 0 because its setter ignores -1.
                    if (album.isLikeByCurrentUser()) {
                        ActionLogRO.AddLogToDB(new ActionLog(TargetType.Album, ActionType.UnLike, null, album.getId()));
                        album.setLikeByCurrentUser(false);
                        album.setFavoriteCount(album.getFavoriteCount() - 1);
                        // Realm objects can only be changed inside a write transaction, so the
                        // record update is wrapped in one.
                        r.beginTransaction();
                        albumRO.setLikeByCurrentUser(false);
                        albumRO.setFavoriteCount(albumRO.getFavoriteCount() - 1);
                        r.commitTransaction();
                        return false;
                    } else {
                        ActionLogRO.AddLogToDB(new ActionLog(TargetType.Album, ActionType.Like, null, album.getId()));
                        album.setLikeByCurrentUser(true);
                        album.setFavoriteCount(album.getFavoriteCount() + 1);
                        r.beginTransaction();
                        albumRO.setLikeByCurrentUser(true);
                        albumRO.setFavoriteCount(albumRO.getFavoriteCount() + 1);
                        r.commitTransaction();
                        return true;
                    }

                }
            } catch (Exception ex) {
                // The Album is serialized to JSON so the log shows the state that failed.
                Log.e("AlbumRO", "like: " + new Gson().toJson(album), ex);
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
        return null;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getFavoriteCount() {
        return favoriteCount;
    }

    /**
     * Negative values are ignored, which keeps the count at zero or above; e.g. 0 - 1 leaves it
     * unchanged.
     */
    public void setFavoriteCount(int favoriteCount) {
        if(favoriteCount >=0)
            this.favoriteCount = favoriteCount;
    }

    /**
     * When the list is null, a new empty list is returned without being stored, so adding to it
     * does not change this album; addMedia stores its list.
     */
    public RealmList<MediaRO> getMediaList() {
        return mediaList == null ? new RealmList<>() : mediaList;
    }

    /**
     * Creates the list on first use; null media are ignored.
     */
    public void addMedia(MediaRO media) {
        if(this.mediaList == null)
            this.mediaList = new RealmList<>();
        if( media != null )
            this.mediaList.add(media);
    }
    /**
     * Walks the list and removes entries whose id matches mediaID, creating an empty list first if
     * none exists; null entries are passed over.
     */
    public void removeMedia(int mediaID) {
        if(this.mediaList == null)
            this.mediaList = new RealmList<>();
        for (int i = 0; i < this.mediaList.size(); i++) {
            if(this.mediaList.get(i)!= null && this.mediaList.get(i).getId() == mediaID)
                this.mediaList.remove(i--);
        }
    }
    public boolean isLikeByCurrentUser() {
        return likeByCurrentUser;
    }

    public void setLikeByCurrentUser(boolean likeByCurrentUser) {
        this.likeByCurrentUser = likeByCurrentUser;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getSystemCode() {
        return systemCode;
    }

    public void setSystemCode(int systemCode) {
        this.systemCode = systemCode;
    }
}
