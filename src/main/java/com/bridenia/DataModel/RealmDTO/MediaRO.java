/*
 * Keeps one media item as a Realm record and converts it to and from the server's JSON and the
 * plain Media model. The JSON constructor fills fields from whichever keys are present. It
 * resolves the media type, content type, speaker, occasion and category records by id from the
 * default Realm, and it carries over the user's local state from any record already stored under
 * the same id. The static helpers each open the default Realm, find the stored record by id and
 * change it inside a write transaction, logging user actions through ActionLogRO. Failures go to
 * Logcat and Crashlytics and become a null, -1 or no-op result instead of an exception.
 */
package com.bridenia.DataModel.RealmDTO;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.bridenia.Api.BaseInfoParser;
import com.bridenia.DataModel.ObjectModel.ActionLog;
import com.bridenia.DataModel.ObjectModel.ActionType;
import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.DataModel.ObjectModel.TargetType;
import com.bridenia.Utility.Util;
import com.bridenia.Utility.UtilPersianNormalize;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaRO extends RealmObject {

    /**
     * Primary key; the constructor's merge step and every static helper look the stored record up
     * by this id.
     */
    @PrimaryKey
    private int id;
    /**
     * Always -1 when built from JSON, because the constructor sets it after the merge step and
     * never reads it from the stored copy.
     */
    private int albumId;
    private String title;
    private String imageUrl;
    private MediaTypeRO mediaTypeRO;
    private ContentTypeRO contentTypeRO;
    private OccasionRO occasionRO;
    private Date date;
    private Date publishDate;
    private SpeakerRO speakerRO;
    private String location;
    private String notification;
    private String summary;
    /**
     * Left unset when the JSON has no TagLabels key, and replaced by a fresh list when it does.
     */
    private RealmList<String> tags;
    private String trackLength;
    private String mediaSize;
    private CategoryRO categoryRO;
    private int downloadCount;
    private int favoriteCount;
    private int playCount;
    private boolean likeByCurrentUser;
    /**
     * Only moves upward in the code shown here: the constructor keeps the larger of the stored and
     * incoming values, download lifts 0 to 1, and open sets 2.
     */
    private int openState;
    private boolean isFree;
    private Date lastOpenDateByCurrentUser;
    /**
     * Local-only state, like likeByCurrentUser and lastOpenDateByCurrentUser: the JSON constructor
     * never reads it from the server and copies it from the stored record instead.
     */
    private int lastPlayingPosition;


    public MediaRO() {
    }

    /**
     * MediaId and OpenState are parsed before the merge step because it needs the id to find the
     * stored copy and compares against the incoming state. A JSONException stops parsing at the
     * failing key, so every later field keeps its default.
     */
    public MediaRO(JSONObject jsonObject) {
        try {
            if (jsonObject.has("MediaId")) {
                this.id = jsonObject.getInt("MediaId");

            }

            if (jsonObject.has("OpenState")) {
                setOpenState(jsonObject.getInt("OpenState"));
            }


            // keep the user's local state from the already stored copy
            try (Realm realm = Realm.getDefaultInstance()) {
                // If the JSON had no MediaId key, the id is still 0 here, so this looks up the
                // record stored under id 0.
                MediaRO lastSaved = realm.where(MediaRO.class)
                        .equalTo("id", getId()).findFirst();

                if (lastSaved != null) {
                    this.setLastPlayingPosition(lastSaved.getLastPlayingPosition());
                    this.setLikeByCurrentUser(lastSaved.isLikeByCurrentUser());
                    this.setLastOpenDateByCurrentUser(lastSaved.getLastOpenDateByCurrentUser());
                    // Example: the server sends OpenState 0 and the stored record has 2, so this
                    // object keeps 2; a server value of 2 over a stored 1 is kept as it is.
                    if (lastSaved.getOpenState() > getOpenState()) {
                        setOpenState(lastSaved.getOpenState());
                    }
                }
            } catch (Exception ex) {
                Log.e("MediaRO", "Constructor: ", ex);
                FirebaseCrashlytics.getInstance().recordException(ex);
            }

            setAlbumId(-1);
            if (jsonObject.has("Title"))
                this.title = UtilPersianNormalize.convertPersianDigit(jsonObject.getString("Title"));
            if (jsonObject.has("ImageUrl"))
                this.imageUrl = jsonObject.getString("ImageUrl");
            if (jsonObject.has("Location"))
                this.location = jsonObject.getString("Location");
            if (jsonObject.has("Notification"))
                this.notification = jsonObject.getString("Notification");
            if (jsonObject.has("Summary"))
                this.summary = jsonObject.getString("Summary");
            if (jsonObject.has("MediaDate"))
                this.date = Util.getDateTimeFromString(jsonObject.getString("MediaDate"), "yyyy-MM-dd'T'HH:mm:ssZ");
            if (jsonObject.has("PublishDate"))
                this.publishDate = Util.getDateTimeFromString(jsonObject.getString("PublishDate"), "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSZ");
            if (jsonObject.has("GetMediaLength"))
                this.trackLength = jsonObject.getString("GetMediaLength");
            if (jsonObject.has("GetMediaSizeStr"))
                this.mediaSize = jsonObject.getString("GetMediaSizeStr");
            if (jsonObject.has("IsFree"))
                setIsFree(jsonObject.getBoolean("IsFree"));
            if (jsonObject.has("PlayCount"))
                setPlayCount(jsonObject.getInt("PlayCount"));
            if (jsonObject.has("DownloadCount"))
                setDownloadCount(jsonObject.getInt("DownloadCount"));
            if (jsonObject.has("FavoriteCount"))
                this.favoriteCount = jsonObject.getInt("FavoriteCount");

            if (jsonObject.has("TagLabels")) {
                JSONArray tagJson = jsonObject.getJSONArray("TagLabels");

                this.tags = new RealmList<String>();
                // Tags keep the order of the JSON array.
                for (int j = 0; j < tagJson.length(); j++) {
                    getTags().add(tagJson.getString(j));
                }
            }

            // A second Realm instance is opened for the lookups below; an id with no stored record
            // yields a null reference and does not create a record.
            try (Realm realm = Realm.getDefaultInstance()) {
                if (jsonObject.has("MediaTypeId")) {
                    int jMediaTypeId = jsonObject.getInt("MediaTypeId");
                    this.mediaTypeRO = realm.where(MediaTypeRO.class)
                            .equalTo("id", jMediaTypeId).findFirst();
                }

                if (jsonObject.has("ContentTypeId")) {
                    int jContentTypeId = jsonObject.getInt("ContentTypeId");
                    this.contentTypeRO = realm.where(ContentTypeRO.class)
                            .equalTo("id", jContentTypeId).findFirst();
                }

                if (jsonObject.has("SpeakerId")) {
                    int jSpeakerId = jsonObject.getInt("SpeakerId");
                    this.speakerRO = realm.where(SpeakerRO.class)
                            .equalTo("id", jSpeakerId).findFirst();
                }

                if (jsonObject.has("OccasionId")) {
                    int jOccasionId = jsonObject.getInt("OccasionId");
                    this.occasionRO = realm.where(OccasionRO.class)
                            .equalTo("id", jOccasionId).findFirst();
                }

                if (jsonObject.has("CategoryId")) {
                    int jCategoryId = jsonObject.getInt("CategoryId");
                    this.categoryRO =realm.where(CategoryRO.class)
                            .equalTo("id", jCategoryId).findFirst();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Builds a plain Media from this record, field by field. The related records are converted
     * through their own object getters, and a null relation becomes null on the Media.
     */
    public Media getMediaObject() {

        Media media = new Media();

        media.setId(getId());
        media.setCategory(getCategoryRO() == null ? null : getCategoryRO().getCategoryObject());
        media.setContentType(getContentTypeRO() == null ? null : getContentTypeRO().getContentTypeObject());
        media.setDate(getDate());
        media.setPublishDate(getPublishDate());
        media.setDownloadCount(getDownloadCount());
        media.setFavoriteCount(getFavoriteCount());
        media.setImageUrl(getImageUrl());
        media.setLocation(getLocation());
        media.setMediaSize(getMediaSize());
        // Unlike the other relations, a missing media type is not set at all, so the Media keeps
        // its own default value.
        if (getMediaTypeRO() != null)
            media.setMediaType(getMediaTypeRO().getMediaTypeObject());
        media.setNotification(getNotification());
        media.setOccasion(getOccasionRO() == null ? null : getOccasionRO().getOccasionObject());
        media.setPlayCount(getPlayCount());

        media.setSpeaker(getSpeakerRO() == null ? null : getSpeakerRO().getSpeakerObject());

        media.setSummary(getSummary());
        media.setTitle(getTitle());
        // Reads the field directly; getTimeLen returns the same value.
        media.setTrackLength(trackLength);

        media.setIsFree(getIsFree());

        media.setOpenState(getOpenState());
        media.setLikeByCurrentUser(isLikeByCurrentUser());
        media.setLastOpenDateByCurrentUser(getLastOpenDateByCurrentUser());
        media.setLastPlayingPosition(getLastPlayingPosition());

        // The tags are copied into an ArrayList so the returned Media holds an ordinary list
        // instead of the Realm-backed one.
        List<String> tags = new ArrayList<>();
        for (String t : getTags())
            tags.add(t);
        media.setTags(tags);

        return media;
    }

    /**
     * Marks a stored media as opened and stamps the current time. When isPlay is true, it also
     * logs an Open action and adds one to the play count. Nothing happens for a null media or an
     * id with no stored record.
     */
    public static void open(Media media, boolean isPlay) {
        if (media == null)
            return;

        try (Realm realm = Realm.getDefaultInstance()) {

            MediaRO mediaRO = realm.where(MediaRO.class).equalTo("id", media.getId()).findFirst();
            if (mediaRO != null) {

                if (isPlay) {
                    // The action is logged before this method's write transaction begins, and only
                    // for plays.
                    ActionLogRO.AddLogToDB(new ActionLog(TargetType.Media,
                            ActionType.Open,
                            null,
                            media.getId()));
                }


                realm.beginTransaction();

                // Sets state 2 whatever the previous value was.
                mediaRO.setOpenState(2);

                mediaRO.setLastOpenDateByCurrentUser(new Date());

                if (isPlay) {
                    mediaRO.setPlayCount(mediaRO.getPlayCount() + 1);
                }

                realm.commitTransaction();
            }

        } catch (Exception ex) {
            Log.e("MediaRO", "open: " + new Gson().toJson(media), ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Records a download by raising the open state and updating the last-open time. No action log
     * is written here.
     */
    public static void download(Media media) {
        if (media == null)
            return;

        try (Realm realm = Realm.getDefaultInstance()) {

            MediaRO mediaRO = realm.where(MediaRO.class).equalTo("id", media.getId()).findFirst();
            if (mediaRO != null) {
                realm.beginTransaction();

                // Example: state 0 becomes 1, while 1 or 2 is left alone, so a download never
                // lowers a state that open has set.
                if (mediaRO.getOpenState() == 0)
                    mediaRO.setOpenState(1);

                mediaRO.setLastOpenDateByCurrentUser(new Date());
                realm.commitTransaction();
            }

        } catch (Exception ex) {
            Log.e("MediaRO", "download: " + new Gson().toJson(media), ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Toggles the like on both the caller's Media and the stored record, updates the favorite
     * counts and adds the record to or removes it from the album found by
     * BaseInfoParser.userFavoriteAlbumsBaseId. Returns the new liked state, or null when the media
     * is null, has no stored record or the update throws.
     */
    public static Boolean like(Media media) {
        if (media == null)
            return null;

        try (Realm realm = Realm.getDefaultInstance()) {

            MediaRO mediaRO = realm.where(MediaRO.class).equalTo("id", media.getId()).findFirst();
            if (mediaRO != null) {

                AlbumRO albumRO = realm.where(AlbumRO.class).equalTo("id", BaseInfoParser.userFavoriteAlbumsBaseId).findFirst();
                // The direction is chosen from the caller's Media flag, not from the stored flag,
                // so a stale Media decides whether this likes or unlikes.
                if (media.isLikeByCurrentUser()) {
                    //un like
                    ActionLogRO.AddLogToDB(new ActionLog(TargetType.Media,
                            ActionType.UnLike,
                            null,
                            media.getId()));

                    media.setLikeByCurrentUser(false);
                    media.setFavoriteCount(media.getFavoriteCount() - 1);


                    realm.beginTransaction();

                    // If that album is not stored, only the media's own flag and count change.
                    if (albumRO != null)
                        albumRO.removeMedia(mediaRO.getId());

                    mediaRO.setLikeByCurrentUser(false);
                    // setFavoriteCount ignores negative values: a stored count of 0 stays 0 after
                    // an unlike instead of becoming -1.
                    mediaRO.setFavoriteCount(mediaRO.getFavoriteCount() - 1);


                    realm.commitTransaction();
                    return false;
                } else {
                    //like
                    ActionLogRO.AddLogToDB(new ActionLog(TargetType.Media,
                            ActionType.Like,
                            null,
                            media.getId()));

                    media.setLikeByCurrentUser(true);
                    media.setFavoriteCount(media.getFavoriteCount() + 1);


                    realm.beginTransaction();

                    if (albumRO != null) {
                        // The album is handed the managed record from this Realm, inside the same
                        // transaction.
                        albumRO.addMedia(mediaRO);
                    }

                    mediaRO.setLikeByCurrentUser(true);
                    // Example: a stored count of 4 becomes 5.
                    mediaRO.setFavoriteCount(mediaRO.getFavoriteCount() + 1);


                    realm.commitTransaction();
                    return true;
                }
            }

        } catch (Exception ex) {
            Log.e("MediaRO", "like: " + new Gson().toJson(media), ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        // Reached when the media has no stored record or the code above threw.
        return null;
    }

    /**
     * Returns a detached Media copy of the stored record, or null when the id is not stored or the
     * lookup fails.
     */
    public static Media getMedia(int mediaId) {
        try (Realm realm = Realm.getDefaultInstance()) {

            MediaRO mediaRO = realm.where(MediaRO.class).equalTo("id", mediaId).findFirst();
            if (mediaRO != null) {
                return mediaRO.getMediaObject();
            }

        } catch (Exception ex) {
            Log.e("MediaRO", "getMedia: " + mediaId, ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        return null;
    }

    /**
     * Returns -1 both when the id is not stored and on error, which is also the value the JSON
     * constructor always stores, so callers cannot tell these cases apart.
     */
    public static int GetAlbumIdByMediaId(int mediaID) {
        try (Realm realm = Realm.getDefaultInstance()) {

            MediaRO mediaRO = realm.where(MediaRO.class).equalTo("id", mediaID).findFirst();
            if (mediaRO != null) {
                return mediaRO.getAlbumId();
            }

        } catch (Exception ex) {
            Log.e("MediaRO", "GetAlbumIdByMediaId: ", ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        return -1;
    }


    public int getId() {
        return id;
    }

    public int getAlbumId() {
        return albumId;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public ContentTypeRO getContentTypeRO() {
        return contentTypeRO;
    }

    public MediaTypeRO getMediaTypeRO() {
        return mediaTypeRO;
    }

    public OccasionRO getOccasionRO() {
        return occasionRO;
    }

    public Date getDate() {
        return date;
    }

    public Date getPublishDate() {
        return publishDate;
    }

    public SpeakerRO getSpeakerRO() {
        return speakerRO;
    }

    public String getLocation() {
        return location;
    }

    public CategoryRO getCategoryRO() {
        return categoryRO;
    }

    /**
     * Exposes the stored list itself, not a copy.
     */
    public List<String> getTags() {
        return tags;
    }

    public String getNotification() {
        return notification;
    }

    public String getSummary() {
        return summary;
    }

    /**
     * The getter for trackLength, under a different name.
     */
    public String getTimeLen() {
        return trackLength;
    }

    public String getMediaSize() {
        return mediaSize;
    }

    public int getFavoriteCount() {
        return this.favoriteCount;
    }

    /**
     * Negative values are silently ignored and the previous count is kept.
     */
    public void setFavoriteCount(int favoriteCount) {
        if (favoriteCount >= 0)
            this.favoriteCount = favoriteCount;
    }

    public int getDownloadCount() {
        return downloadCount;
    }

    public void setDownloadCount(int downloadCount) {
        // No range check, unlike setFavoriteCount.
        this.downloadCount = downloadCount;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public boolean getIsFree() {
        return isFree;
    }

    public void setIsFree(boolean isFree) {
        this.isFree = isFree;
    }

    public boolean isLikeByCurrentUser() {
        return likeByCurrentUser;
    }

    public void setLikeByCurrentUser(boolean likeByCurrentUser) {
        this.likeByCurrentUser = likeByCurrentUser;
    }

    public Date getLastOpenDateByCurrentUser() {
        return lastOpenDateByCurrentUser;
    }

    public void setLastOpenDateByCurrentUser(Date lastOpenDateByCurrentUser) {
        this.lastOpenDateByCurrentUser = lastOpenDateByCurrentUser;
    }

    public int getLastPlayingPosition() {
        return lastPlayingPosition;
    }

    public void setLastPlayingPosition(int lastPlayingPosition) {
        this.lastPlayingPosition = lastPlayingPosition;
    }

    public int getOpenState() {
        return openState;
    }

    /**
     * No range check: any int is stored, though the code here only writes 1 and 2 or a server
     * value.
     */
    public void setOpenState(int openState) {
        this.openState = openState;
    }

    public void setAlbumId(int albumId) {
        this.albumId = albumId;
    }
}
