/*
 * Holds an album's metadata and an ordered list of Media with no repeated id, and sorts its id
 * into reserved ranges defined by BaseInfoParser. The list can be filled from Realm MediaRO
 * records, set by reference, or edited one item at a time. addMedia and removeMedia create the
 * list on demand, but reverseMedia needs it to exist already.
 */
package com.bridenia.DataModel.ObjectModel;

import com.bridenia.Api.BaseInfoParser;
import com.bridenia.DataModel.RealmDTO.MediaRO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Album implements Serializable {
    private int id;
    private String title;
    private String description;
    private String imageUrl;
    /**
     * Null after the no-arg constructor; the other two constructors start it empty.
     */
    private List<Media> mediaList;
    private int favoriteCount;
    private boolean likeByCurrentUser;
    public Album() {
    }

    public Album(int id, String title, String description) {
        this.id = id;
        this.title = title;
        this.description = description;
        mediaList = new ArrayList<>();
    }
    public Album(int id) {
        this.id = id;
        mediaList = new ArrayList<>();
    }

    /**
     * Both bounds are inclusive, so an id equal to the base plus virtualAlbumsIdRange still
     * counts. The four range checks below differ only in which base id they use.
     */
    public boolean isOccasionAlbum() {
        return id >= BaseInfoParser.occasionAlbumsBaseId && id <= BaseInfoParser.occasionAlbumsBaseId + BaseInfoParser.virtualAlbumsIdRange;
    }

    public boolean isSpeakerAlbum() {
        return id >= BaseInfoParser.speakerAlbumsBaseId && id <= BaseInfoParser.speakerAlbumsBaseId + BaseInfoParser.virtualAlbumsIdRange;
    }

    public boolean isCategoryAlbum() {
        return id >= BaseInfoParser.categoryAlbumsBaseId && id <= BaseInfoParser.categoryAlbumsBaseId + BaseInfoParser.virtualAlbumsIdRange;
    }

    public boolean isUserFavoriteAlbum() {
        return id >= BaseInfoParser.userFavoriteAlbumsBaseId && id <= BaseInfoParser.userFavoriteAlbumsBaseId + BaseInfoParser.virtualAlbumsIdRange;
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
     * Writes favoriteCount and ignores a negative argument, so -1 leaves a count of 5 at 5.
     */
    public void setFavoriteCount(int favoriteCount) {
        if (favoriteCount >=0)
            this.favoriteCount = favoriteCount;
    }

    /**
     * Returns the live list, so adding or removing through it changes this album directly.
     */
    public List<Media> getMediaList() {
        return this.mediaList;
    }
    /**
     * Stores the caller's list by reference, null included.
     */
    public void setMediaList(List<Media> mediaList) {
        this.mediaList = mediaList;
    }

    /**
     * Rebuilds the list from Realm records through getMediaObject, keeping their order. A null
     * argument leaves the current list untouched, and repeated ids in the input are not filtered
     * here.
     */
    public void setMediaListFromRealm(List<MediaRO> mediaROs) {
        if (mediaROs != null) {
            this.mediaList = new ArrayList<>();
            for (int i = 0; i < mediaROs.size(); i++)
                this.mediaList.add(mediaROs.get(i).getMediaObject());
        }
    }

    public void addMedia(Media media) {
        if (this.mediaList == null)
            this.mediaList = new ArrayList<>();
        // Media whose id is already present is skipped, so adding the same id twice keeps only the
        // first object.
        if (!containsMediaId(this.mediaList, media.getId()))
            this.mediaList.add(media);
    }

    public void removeMedia(int mediaId) {
        if (this.mediaList == null)
            this.mediaList = new ArrayList<>();
        // Removes every entry with the id. Decrementing i after a removal rechecks the slot the
        // next element shifted into, so two adjacent matches are both removed.
        for (int i = 0; i < this.mediaList.size(); i++) {
            if (this.mediaList.get(i).getId() == mediaId) {
                this.mediaList.remove(i);
                i--;
            }
        }
    }

    public void reverseMedia() {
        // Throws NullPointerException if mediaList was never created.
        Collections.reverse(this.mediaList);
    }

    /**
     * Linear scan by id, so each addMedia costs time in proportion to the list length.
     */
    private static boolean containsMediaId(List<Media> list, int mediaId) {
        for (Media media : list) {
            if (media.getId() == mediaId)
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
