/*
 * Stores a category as a Realm record, built from a plain Category and turned back into one by
 * getCategoryObject, with setters for the follower count, follow flag and order so stored records
 * can be updated. The order field lives only on the record, since neither conversion copies it.
 */
package com.bridenia.DataModel.RealmDTO;

import com.bridenia.DataModel.ObjectModel.Category;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class CategoryRO extends RealmObject {
    @PrimaryKey
    private int id;
    private String imageUrl;
    private String mainCatLabel;
    private String subject;
    private int followerCount;
    private boolean followByCurrentUser;
    private int order;


    /**
     * Order is not copied, so it stays 0 until setOrder is called.
     */
    public CategoryRO(Category category) {
        this.id = category.getId();
        this.imageUrl = category.getImageUrl();
        this.mainCatLabel = category.getMainCatLabel();
        this.subject = category.getSubject();
        this.followerCount = category.getFollowerCount();
        this.followByCurrentUser = category.isFollowByCurrentUser();
    }

    /**
     * Realm needs this no-argument constructor.
     */
    public CategoryRO() {
    }

    /**
     * Returns a new plain Category built field by field, leaving order out.
     */
    public Category getCategoryObject(){
        var model = new Category();
        model.setId(this.id);
        model.setImageUrl(this.imageUrl);
        model.setMainCatLabel(this.mainCatLabel);
        model.setSubject(this.subject);
        model.setFollowerCount(this.followerCount);
        model.setFollowByCurrentUser(this.followByCurrentUser);
        return model;
    }
    public int getId() {
        return id;
    }

    public String getMainCatLabel() {
        return mainCatLabel;
    }

    public String getSubject() {
        return subject;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    /**
     * Negative values are ignored, so a count of 0 minus 1 stays 0.
     */
    public void setFollowerCount(int followerCount) {
        if(followerCount >=0)
            this.followerCount = followerCount;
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
}
