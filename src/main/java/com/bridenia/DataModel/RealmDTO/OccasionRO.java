/*
 * Holds an occasion as a Realm record keyed by id and maps it to and from the plain Occasion
 * object. The copy constructor and getOccasionObject carry id, title, image URL, order index and
 * follow flag; the separate order field is carried by neither and is set only through setOrder.
 */
package com.bridenia.DataModel.RealmDTO;

import com.bridenia.DataModel.ObjectModel.Occasion;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class OccasionRO extends RealmObject {

    @PrimaryKey
    private int id;
    private String title;
    private String imageUrl;
    private int orderIndex;
    /**
     * Per-user follow state; its setter lets a stored record be updated in place without
     * rebuilding it from an Occasion.
     */
    private boolean followByCurrentUser;
    private int order;

    public OccasionRO() {

    }

    public OccasionRO(Occasion occ) {
        this.id = occ.getId();
        this.title = occ.getTitle();
        this.orderIndex = occ.getOrderIndex();
        this.imageUrl = occ.getImageUrl();
        this.followByCurrentUser = occ.isFollowByCurrentUser();
    }

    public Occasion getOccasionObject() {
        Occasion occ = new Occasion();
        occ.setId(this.id);
        occ.setTitle(this.title);
        occ.setOrderIndex(this.orderIndex);
        occ.setImageUrl(this.imageUrl);
        occ.setFollowByCurrentUser(this.followByCurrentUser);
        return occ;
    }

    //region getter setter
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
