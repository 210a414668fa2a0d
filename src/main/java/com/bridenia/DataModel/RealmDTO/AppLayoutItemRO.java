/*
 * Stores an app layout item as a Realm record, copying every field from a plain AppLayoutItem in
 * the constructor and back into a new one in getAppLayoutItemObject, so both forms carry the same
 * id, content, order, start date, duration and link.
 */
package com.bridenia.DataModel.RealmDTO;

import com.bridenia.DataModel.ObjectModel.AppLayoutItem;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class AppLayoutItemRO extends RealmObject {

    @PrimaryKey
    private long id;
    /**
     * The numeric fields are boxed, so a null from the plain object is stored and returned as null
     * rather than 0.
     */
    private Integer layoutType;
    private Integer layoutContentType;
    private String contentLabel;
    private Integer contentItemId;
    private Integer order;
    private Date startDate;
    private Integer durationHours;
    private String link;

    public AppLayoutItemRO(AppLayoutItem appLayoutItem) {
        this.id = appLayoutItem.getId();
        this.contentItemId = appLayoutItem.getContentItemId();
        this.contentLabel = appLayoutItem.getContentLabel();
        this.layoutContentType = appLayoutItem.getLayoutContentType();
        this.layoutType = appLayoutItem.getLayoutType();
        this.order = appLayoutItem.getOrder();
        this.startDate = appLayoutItem.getStartDate();
        this.durationHours = appLayoutItem.getDurationHours();
        this.link = appLayoutItem.getLink();
    }

    public AppLayoutItem getAppLayoutItemObject(){
        var model = new AppLayoutItem();
        model.setId(this.id);
        model.setContentItemId(this.contentItemId);
        model.setContentLabel(this.contentLabel);
        model.setLayoutContentType(this.layoutContentType);
        model.setLayoutType(this.layoutType);
        model.setOrder(this.order);
        model.setStartDate(this.startDate);
        model.setDurationHours(this.durationHours);
        model.setLink(this.link);
        return model;
    }

    /**
     * Realm needs this no-argument constructor; it leaves every field null and id 0.
     */
    public AppLayoutItemRO() {
    }

    public Integer getLayoutType() {
        return layoutType;
    }


}
