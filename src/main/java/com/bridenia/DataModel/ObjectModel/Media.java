/*
 * Carries one media item's metadata, counters and the current user's playback state. Identity is
 * the integer id alone, since equals, hashCode and compareTo all use only the id. Sets, maps and
 * sorted collections therefore treat two objects with the same id as one item, whatever their
 * other fields. Fields are filled only through setters, with no validation.
 */
package com.bridenia.DataModel.ObjectModel;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Media implements Serializable, Comparable<Media> {

    private int id;
    private String title;
    private String imageUrl;
    private ContentType contentType;
    private MediaType mediaType;
    private Occasion occasion;
    private Date date;
    private Date publishDate;
    private Speaker speaker;
    private String location;
    private Category category;
    private List<String> tags;
    private String notification;
    private String summary;
    private String trackLength;
    private String mediaSize;
    private int favoriteCount;
    private int downloadCount;
    private int playCount;
    /**
     * Read and written through getIsFree and setIsFree.
     */
    private boolean isFree;
    private boolean likeByCurrentUser;
    private Date lastOpenDateByCurrentUser;
    private int lastPlayingPosition;
    private int openState;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public Occasion getOccasion() {
        return occasion;
    }

    public Date getDate() {
        return date;
    }

    public Date getPublishDate() { return publishDate;}

    public Speaker getSpeaker() {return speaker;}

    public String getLocation() {return location;}

    public Category getCategory() {return category;}

    public List<String> getTags() {return tags;}

    public String getNotification() {return notification;}

    public String getSummary() {return summary;}

    /**
     * Returns the value stored by setTrackLength.
     */
    public String getTimeLen() {return trackLength;}

    public String getMediaSize() {return mediaSize;}

    public int getFavoriteCount() {
        return favoriteCount;
    }

    public void setFavoriteCount(int favoriteCount) {
        this.favoriteCount = favoriteCount;
    }

    public int getDownloadCount() {
        return downloadCount;
    }

    public void setDownloadCount(int downloadCount) {
        this.downloadCount = downloadCount;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public void setOccasion(Occasion occasion) {
        this.occasion = occasion;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setPublishDate(Date publishDate) {
        this.publishDate = publishDate;
    }

    public void setSpeaker(Speaker speaker) {
        this.speaker = speaker;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    /**
     * Stores the caller's list by reference.
     */
    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void setNotification(String notification) {
        this.notification = notification;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setTrackLength(String len) {
        this.trackLength = len;
    }

    public void setMediaSize(String mediaSize) {
        this.mediaSize = mediaSize;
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

    /**
     * An item counts as live when it has no media size: null or empty returns true, and any
     * non-empty string returns false.
     */
    public boolean isLive(){
        return  mediaSize == null ||  mediaSize.length() == 0;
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

    @Override
    public int compareTo(Media o) {
        // Orders ascending by id; for example, ids 3 and 7 give -4, so 3 sorts first.
        return id == o.getId() ? 0: id - o.getId() ;
    }

    @Override
    public int hashCode() {
        // Uses the id directly as the hash, which keeps it consistent with equals.
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        // Accepts an instance of any Media subclass, and only the ids are compared.
        if (obj == null || !(obj instanceof Media))
            return false;
        if (obj == this)
            return true;

        return ((Media) obj).getId() == id;
    }

    public int getOpenState() {
        return openState;
    }

    public void setOpenState(int openState) {
        this.openState = openState;
    }
}
