/*
 * Stores a folder as a Realm record, built from an id and title, from an id alone, or from a
 * server JSON object. The JSON constructor reads the scalar fields and then looks up each listed
 * album id in the default Realm, keeping only albums already stored there. getFolderObject turns
 * the record, with its albums, into a plain Folder. albumList is the one field that can stay null,
 * so getAlbumList hides that case from readers.
 */
package com.bridenia.DataModel.RealmDTO;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.DataModel.ObjectModel.Folder;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderRO extends RealmObject {

    /**
     * Realm treats id as the primary key, so it identifies the stored folder row.
     */
    @PrimaryKey
    private int id;
    private String title;
    private String description;
    private String imageUrl;
    private int favoriteCount;
    private int systemCode;
    private boolean likeByCurrentUser;
    private int order;

    public FolderRO() {}

    public FolderRO(int id, String title, String description) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.albumList = new RealmList<>();
        // Every constructor with arguments starts order at 99999; only the no-argument constructor
        // leaves it at 0.
        this.order = 99999;
    }

    public FolderRO(int id) {
        this.id = id;
        this.albumList = new RealmList<>();
        this.order = 99999;
    }

    /**
     * A missing key leaves its field at the Java default (0, null or false). On a JSONException,
     * fields set before the failure are kept and the rest stay at their defaults.
     */
    public FolderRO(JSONObject folderJObject){
        try {
            if (folderJObject.has("FolderId")){
                this.id = folderJObject.getInt("FolderId");// 类别ID
            }
            if (folderJObject.has("SystemCode")){
                this.systemCode = folderJObject.getInt("SystemCode");// 类别SystemCode
            }
            if (folderJObject.has("Title")){
                this.title = folderJObject.getString("Title");// 类别名称
            }
            if (folderJObject.has("ImageUrl")){
                this.imageUrl = folderJObject.getString("ImageUrl"); // 类别封面
            }

            if (folderJObject.has("Description")) {
                this.description = folderJObject.getString("Description"); // 类别描述
            }
            if (folderJObject.has("FavoriteCount")) {
                this.favoriteCount = folderJObject.getInt("FavoriteCount"); // 收藏数
            }

            this.order = 99999;

            if (folderJObject.has("AlbumIdList")) { // AlbumIdList中可能找不到Album的情况
                // Try-with-resources closes the Realm instance once the lookups finish. An id with
                // no stored AlbumRO is skipped: ids [3, 7] with only album 3 stored give a
                // one-album list.
                try (Realm realm = Realm.getDefaultInstance()) {
                    JSONArray albumIdJArray = folderJObject.getJSONArray("AlbumIdList");
                    List<Integer> albumIdList = new ArrayList<>();
                    for (int k = 0; k < albumIdJArray.length(); k++) {
                        albumIdList.add(albumIdJArray.getInt(k));
                    }
                    this.albumList = new RealmList<>();
                    for (int j = 0; j < albumIdList.size(); j++) {
                        int albumId = albumIdList.get(j);
                        AlbumRO album = realm.where(AlbumRO.class).equalTo("id", albumId).findFirst();
                        if (album != null) {
                            this.albumList.add(album);
                        }
                    }
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * favoriteCount is passed on as the favorite count. Each album is converted with
     * getAlbumObject in list order.
     */
    public Folder getFolderObject() {
        Folder newFolder = new Folder(id, title, description);
        newFolder.setSystemCode(systemCode);
        newFolder.setImageUrl(imageUrl);
        newFolder.setFavoriteCount(favoriteCount);
        newFolder.setLikeByCurrentUser(likeByCurrentUser);
        newFolder.setOrder(order);

        for (int m = 0; m < getAlbumList().size(); m++) {
            newFolder.addAlbum(getAlbumList().get(m).getAlbumObject());
        }

        return newFolder;

    }


    // getters
    public int getId() {return id;}
    public String getTitle() {return title;}
    public String getDescription() {return description;}
    public String getImageUrl() {return imageUrl;}
    public int getFavoriteCount() { return favoriteCount; }
    /**
     * A null list yields a fresh empty list, so callers can iterate safely, but items added to it
     * are not kept on this folder.
     */
    public RealmList<AlbumRO> getAlbumList() {
        if(this.albumList == null) {
            return new RealmList<AlbumRO>();
        }
        return this.albumList;
    }
    public boolean isLikeByCurrentUser() {return likeByCurrentUser;}
    public int getOrder() {return order;}

    // setters
    public void setId(int id) { this.id = id; }
    public void setTitle(String title) { this.title = title; }
    public void setDescription(String description) { this.description = description; }
    public void setImageUrl(String imageUrl) {this.imageUrl =imageUrl;}

    /**
     * Negative counts are ignored: passing -1 keeps the previous value.
     */
    public void setFavoriteCount(int favoriteCount) {
        if (favoriteCount >= 0) {
            this.favoriteCount = favoriteCount;
        }
    }

    /**
     * Stays null after the no-argument constructor, or when the JSON has no AlbumIdList.
     */
    private RealmList<AlbumRO> albumList;

    public void setLikeByCurrentUser(boolean isLiked) { this.likeByCurrentUser = isLiked; }
    public void setOrder(int order) { this.order = order; }


}
