/*
 * Stores a speaker as a Realm record keyed by id and converts it to and from the plain Speaker
 * object, copying name, image URL, description, follower count, deadTime and follow flag. Follower
 * count and follow flag have setters so a stored record can be updated in place. Order is kept
 * only on the record and is set through setOrder.
 */
package com.bridenia.DataModel.RealmDTO;

import com.bridenia.DataModel.ObjectModel.Speaker;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class SpeakerRO extends RealmObject {

    @PrimaryKey
    private int id;
    private String speakerName;
    private String imageUrl;
    private String description;
    private int followerCount;
    private Date deadTime;
    private int order;
    private boolean followByCurrentUser;

    public SpeakerRO() {

    }

    /**
     * Assigns followerCount directly rather than through setFollowerCount, so the non-negative
     * check is not applied and a negative count from the source is stored as is.
     */
    public SpeakerRO(Speaker speaker) {
        this.id = speaker.getId();
        this.speakerName = speaker.getSpeakerName();
        this.imageUrl = speaker.getImageUrl();
        this.followerCount = speaker.getFollowerCount();
        this.deadTime = speaker.getDeadTime();
        this.description = speaker.getDescription();
        this.followByCurrentUser = speaker.isFollowByCurrentUser();
    }

    public Speaker getSpeakerObject() {
        Speaker speaker = new Speaker();
        speaker.setId(this.id);
        speaker.setSpeakerName(this.speakerName);
        speaker.setImageUrl(this.imageUrl);
        speaker.setFollowerCount(this.followerCount);
        speaker.setDeadTime(this.deadTime);
        speaker.setDescription(this.description);
        speaker.setFollowByCurrentUser(this.followByCurrentUser);
        return speaker;
    }

    //region getter setter
    public int getId() {
        return id;
    }

    public String getSpeakerName() {
        return speakerName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDescription() {
        return description;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    /**
     * Negative values are ignored and the old count kept: a count of 5 followed by
     * setFollowerCount(-1) stays 5.
     */
    public void setFollowerCount(int followerCount) {
        if(followerCount >= 0)
            this.followerCount = followerCount;
    }

    public Date getDeadTime() {
        return deadTime;
    }

    public boolean isFollowByCurrentUser() {
        return followByCurrentUser;
    }

    public void setFollowByCurrentUser(boolean followByCurrentUser) {
        this.followByCurrentUser = followByCurrentUser;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
    //endregion
}
