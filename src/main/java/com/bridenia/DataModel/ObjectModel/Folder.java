/*
 * Holds a folder's metadata and a list of Album objects with no repeated id, managed the same way
 * Album manages its Media list. The list can come from Realm AlbumRO records, be set by reference,
 * or grow one album at a time.
 */
package com.bridenia.DataModel.ObjectModel;

import com.bridenia.DataModel.RealmDTO.AlbumRO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Folder implements Serializable {
    private int id;
    private String title;
    private String description;
    private String imageUrl;
    /**
     * Null after the no-arg constructor; the other two constructors start it empty.
     */
    private List<Album> albumList;
    private int favoriteCount;
    private boolean likeByCurrentUser;
    public Folder() {
    }

    public Folder(int id, String title, String description) {
        this.id = id;
        this.title = title;
        this.description = description;
        albumList = new ArrayList<>();
    }
    public Folder(int id) {
        this.id = id;
        albumList = new ArrayList<>();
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
     * Writes favoriteCount and ignores negative values, keeping the previous count.
     */
    public void setFavoriteCount(int favoriteCount) {
        if (favoriteCount >=0)
            this.favoriteCount = favoriteCount;
    }

    public List<Album> getAlbumList() {
        return this.albumList;
    }
    /**
     * Stores the given album list by reference, null included.
     */
    public void setAlbumList(List<Album> albumList) {
        this.albumList = albumList;
    }

    /**
     * Converts each AlbumRO with getAlbumObject, keeping their order. A null argument leaves the
     * current list unchanged.
     */
    public void setAlbumListFromRealm(List<AlbumRO> albumROS) {
        if (albumROS != null) {
            this.albumList = new ArrayList<>();
            for (int i = 0; i < albumROS.size(); i++)
                this.albumList.add(albumROS.get(i).getAlbumObject());
        }
    }

    public void addAlbum(Album album) {
        if (this.albumList == null)
            this.albumList = new ArrayList<>();
        // An album whose id is already listed is not added again.
        if (!containsAlbumId(this.albumList, album.getId()))
            this.albumList.add(album);
    }


    public void reverseAlbums() {
        // Throws NullPointerException if albumList was never created, as after the no-arg
        // constructor with no addAlbum call.
        Collections.reverse(this.albumList);
    }

    private static boolean containsAlbumId(List<Album> list, int albumId) {
        for (Album album : list) {
            if (album.getId() == albumId)
                return true;
        }
        return false;
    }

    public boolean isLikeByCurrentUser() {
        return likeByCurrentUser;
    }

    public void setLikeByCurrentUser(boolean likeByCurrentUser) {
        this.likeByCurrentUser = likeByCurrentUser;
    }

    private int order;
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    private int systemCode;
    public int getSystemCode() {
        return systemCode;
    }

    public void setSystemCode(int systemCode) {
        this.systemCode = systemCode;
    }


}
