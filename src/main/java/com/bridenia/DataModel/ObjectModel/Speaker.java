/*
 * Speaker model filled from server JSON, with a static follow toggle like Occasion's that also
 * adjusts follower counts. The toggle flips the in-memory flag and count, logs a Follow or
 * UnFollow action, then applies the same change to the SpeakerRO row in one Realm transaction.
 * That keeps the passed-in object, the stored row and the action log moving together. The class
 * implements Serializable.
 */
package com.bridenia.DataModel.ObjectModel;

import android.util.Log;

import com.google.gson.Gson;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.DataModel.RealmDTO.SpeakerRO;
import com.bridenia.Utility.Util;

import io.realm.Realm;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Speaker implements Serializable {

    private int id;
    private String speakerName;
    private String imageUrl;
    private String description;
    private Date deadTime;
    private boolean followByCurrentUser;
    private int followerCount;

    public Speaker() {
    }

    /**
     * Every key is optional; a missing one leaves its default (0 or null). A wrong-typed value
     * throws JSONException, which stops parsing at that key and is only printed. Fields read
     * earlier keep their values.
     */
    public Speaker(JSONObject jsonObject) {
        try {
            if (jsonObject.has("SpeakerId"))
                this.id = jsonObject.getInt("SpeakerId");

            if (jsonObject.has("SpeakerName"))
                this.speakerName = jsonObject.getString("SpeakerName");

            if (jsonObject.has("ImageUrl"))
                this.imageUrl = jsonObject.getString("ImageUrl");

            if (jsonObject.has("Description"))
                this.description = jsonObject.getString("Description");

            if (jsonObject.has("FollowerCount"))
                this.followerCount = jsonObject.getInt("FollowerCount");

            // DeadTime is read as a string and converted with an explicit pattern: date and time
            // separated by a literal T, ending in a numeric zone offset (Z).
            if (jsonObject.has("DeadTime"))
                this.deadTime = Util.getDateTimeFromString(jsonObject.getString("DeadTime"), "yyyy-MM-dd'T'HH:mm:ssZ");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The direction comes from the in-memory followByCurrentUser, not the stored row. Returns the
     * new state. Returns null for null input, when no SpeakerRO has that id, or when an exception
     * occurs.
     */
    public static Boolean follow(Speaker speaker) {
        if (speaker == null)
            return null;

        try (Realm realm = Realm.getDefaultInstance()) {
            SpeakerRO speakerRO = realm.where(SpeakerRO.class).equalTo("id", speaker.getId()).findFirst();
            if (speakerRO != null) {
                if (speaker.isFollowByCurrentUser()) {
                    ActionLogRO.AddLogToDB(new ActionLog(TargetType.Speaker, ActionType.UnFollow, null, speaker.getId()));
                    speaker.setFollowByCurrentUser(false);
                    // The in-memory count and the stored count are each adjusted from their own
                    // current value. For example, object 10 and row 12 become 9 and 11 on
                    // unfollow, so they agree afterwards only if they agreed before. Neither count
                    // is kept from going below zero.
                    speaker.setFollowerCount(speaker.getFollowerCount() - 1);

                    realm.beginTransaction();
                    speakerRO.setFollowByCurrentUser(false);
                    speakerRO.setFollowerCount(speakerRO.getFollowerCount() - 1);
                    realm.commitTransaction();
                    return false;
                } else {
                    ActionLogRO.AddLogToDB(new ActionLog(TargetType.Speaker, ActionType.Follow, null, speaker.getId()));
                    speaker.setFollowByCurrentUser(true);
                    speaker.setFollowerCount(speaker.getFollowerCount() + 1);
                    // The row's flag and count change inside one transaction, so they are
                    // committed together.
                    realm.beginTransaction();
                    speakerRO.setFollowByCurrentUser(true);
                    speakerRO.setFollowerCount(speakerRO.getFollowerCount() + 1);
                    realm.commitTransaction();
                    return true;
                }
            }

        } catch (Exception ex) {
            // Logs the speaker as JSON without reporting to Crashlytics. Any in-memory and
            // action-log changes made before the exception stay in place.
            Log.e("SpeakerRO", "follow: " + new Gson().toJson(speaker), ex);
            return null;
        }

        return null;
    }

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

    public Date getDeadTime() {
        return deadTime;
    }

    public void setFollowerCount(int followerCount) {
        this.followerCount = followerCount;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSpeakerName(String speakerName) {
        this.speakerName = speakerName;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDeadTime(Date deadTime) {
        this.deadTime = deadTime;
    }

    public boolean isFollowByCurrentUser() {
        return followByCurrentUser;
    }

    public void setFollowByCurrentUser(boolean followByCurrentUser) {
        this.followByCurrentUser = followByCurrentUser;
    }
}
