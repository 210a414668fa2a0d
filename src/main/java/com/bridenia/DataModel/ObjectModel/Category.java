/*
 * Models a category parsed from JSON and lets the current user toggle following it. follow flips
 * the follow flag and adjusts the follower count on both the passed object and its stored Realm
 * CategoryRO. It also records a Follow or UnFollow entry through ActionLogRO. Nothing changes
 * unless the Realm record already exists.
 */
package com.bridenia.DataModel.ObjectModel;

import android.util.Log;

import com.google.gson.Gson;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.DataModel.RealmDTO.CategoryRO;

import io.realm.Realm;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Category implements Serializable {

    private int id;
    private String mainCatLabel;
    private String subject;
    private String imageUrl;
    private int followerCount;
    private boolean followByCurrentUser;

    public Category() {
    }

    /**
     * Missing keys leave their defaults. A JSONException only prints its stack trace, and fields
     * read before it stay set.
     */
    public Category(JSONObject jsonObject) {
        try {
            if (jsonObject.has("CategoryId"))
                id = jsonObject.getInt("CategoryId");
            if (jsonObject.has("MainCatLabel"))
                mainCatLabel = jsonObject.getString("MainCatLabel");
            if (jsonObject.has("Subject"))
                subject = jsonObject.getString("Subject");
            if (jsonObject.has("ImageUrl"))
                imageUrl = jsonObject.getString("ImageUrl");
            if (jsonObject.has("FollowerCount"))
                followerCount = jsonObject.getInt("FollowerCount");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the new follow state, or null when the category is null, has no stored CategoryRO,
     * or an exception occurs. The in-memory count and the stored count are each adjusted from
     * their own current value, so a difference already between them carries over.
     */
    public static Boolean follow(Category category) {
        if (category == null)
            return null;
        // try-with-resources closes the Realm instance on every return path.
        try (Realm realm = Realm.getDefaultInstance()) {
            CategoryRO categoryRO = realm.where(CategoryRO.class).equalTo("id", category.getId()).findFirst();
            if (categoryRO != null) {
                if (category.isFollowByCurrentUser()) {
                    ActionLogRO.AddLogToDB(new ActionLog(TargetType.Category, ActionType.UnFollow, null, category.getId()));
                    category.setFollowByCurrentUser(false);
                    category.setFollowerCount(category.getFollowerCount() - 1);
                    // Realm writes must run inside a transaction. The record from findFirst is
                    // managed, so setters between beginTransaction and commitTransaction persist
                    // directly.
                    realm.beginTransaction();
                    categoryRO.setFollowByCurrentUser(false);
                    categoryRO.setFollowerCount(categoryRO.getFollowerCount() - 1);
                    realm.commitTransaction();
                    return false;
                } else {
                    ActionLogRO.AddLogToDB(new ActionLog(TargetType.Category, ActionType.Follow, null, category.getId()));
                    category.setFollowByCurrentUser(true);
                    category.setFollowerCount(category.getFollowerCount() + 1);
                    realm.beginTransaction();
                    categoryRO.setFollowByCurrentUser(true);
                    categoryRO.setFollowerCount(categoryRO.getFollowerCount() + 1);
                    realm.commitTransaction();
                    return true;
                }
            }
        } catch (Exception e) {
            // Serializes the category with Gson so the log shows the state that failed.
            Log.e("CategoryRO", "follow: " + new Gson().toJson(category), e);
        }
        return null;
    }

    public String getFullTitle() {
        // For example, label "Music" with subject "Live" gives "Music (Live)". A null, empty or
        // identical subject gives just "Music".
        return mainCatLabel + ((subject != null && subject.length() > 0 && !subject.equals(mainCatLabel)) ? " (" + subject + ")" : "");
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMainCatLabel() {
        return mainCatLabel;
    }

    public void setMainCatLabel(String mainCatLabel) {
        this.mainCatLabel = mainCatLabel;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    public void setFollowerCount(int followerCount) {
        this.followerCount = followerCount;
    }

    public boolean isFollowByCurrentUser() {
        return followByCurrentUser;
    }

    public void setFollowByCurrentUser(boolean followByCurrentUser) {
        this.followByCurrentUser = followByCurrentUser;
    }
}
