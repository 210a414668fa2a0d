/*
 * Occasion model filled from a server JSON object, with a static follow toggle. The toggle keeps
 * three things in step: the in-memory Occasion, its OccasionRO row in Realm, and an action log
 * entry. The class implements Serializable.
 */
package com.bridenia.DataModel.ObjectModel;

import android.util.Log;

import com.google.gson.Gson;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.DataModel.RealmDTO.OccasionRO;

import io.realm.Realm;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Occasion implements Serializable {
    private int id;
    private String title;
    private String imageUrl;
    private int orderIndex;
    private boolean followByCurrentUser;

    public Occasion() {
    }

    /**
     * Each key is copied only when present, so a missing key leaves its default (0 or null). If a
     * key holds a value of the wrong type, the JSONException stops parsing at that key. Fields set
     * before it keep their values, later ones stay default, and the error is only printed.
     */
    public Occasion(JSONObject jsonObject) {

        try {
            if (jsonObject.has("OccasionId"))
                this.id = jsonObject.getInt("OccasionId");

            if (jsonObject.has("OccasionName"))
                this.title = jsonObject.getString("OccasionName");

            if (jsonObject.has("ImageUrl"))
                this.imageUrl = jsonObject.getString("ImageUrl");

            if (jsonObject.has("OrderIndex"))
                this.orderIndex = jsonObject.getInt("OrderIndex");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The direction is chosen from the in-memory flag, not the stored one: if occasion says
     * followed, it unfollows. Returns the new state as a Boolean. Returns null for null input,
     * when no OccasionRO has that id, or when an exception occurs.
     */
    public static Boolean follow(Occasion occasion) {
        if (occasion == null)
            return null;

        try (Realm realm = Realm.getDefaultInstance()) {
            OccasionRO occasionRO = realm.where(OccasionRO.class).equalTo("id", occasion.getId()).findFirst();
            if (occasionRO != null) {
                if (occasion.isFollowByCurrentUser()) {
                    // The action log entry and the in-memory flag are updated before the Realm
                    // write. If the write throws, both have already changed and the method returns
                    // null.
                    ActionLogRO.AddLogToDB(new ActionLog(TargetType.Occasion, ActionType.UnFollow, null, occasion.getId()));
                    occasion.setFollowByCurrentUser(false);

                    realm.beginTransaction();
                    occasionRO.setFollowByCurrentUser(false);
                    realm.commitTransaction();
                    return false;
                } else {
                    ActionLogRO.AddLogToDB(new ActionLog(TargetType.Occasion, ActionType.Follow, null, occasion.getId()));
                    occasion.setFollowByCurrentUser(true);
                    realm.beginTransaction();
                    occasionRO.setFollowByCurrentUser(true);
                    realm.commitTransaction();
                    return true;
                }
            }

        } catch (Exception ex) {
            // This catch logs the occasion as JSON but does not report to Crashlytics, unlike the
            // Message helpers.
            Log.e("OccasionRO", "follow: " + new Gson().toJson(occasion), ex);
            return null;
        }

        return null;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getOrderIndex() {
        return orderIndex;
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

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public boolean isFollowByCurrentUser() {
        return followByCurrentUser;
    }

    public void setFollowByCurrentUser(boolean followByCurrentUser) {
        this.followByCurrentUser = followByCurrentUser;
    }
}
