/*
 * Describes one item of a server-driven app layout, parsed from a JSON object, and decides from
 * its order, start date and duration whether it is shown now. The JSON constructor fills only the
 * keys that are present, and isVisible then compares those fields with the current clock.
 */
package com.bridenia.DataModel.ObjectModel;

import android.text.format.DateUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.Utility.Util;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLayoutItem {

    private int id;
    private Integer layoutType;
    private String contentLabel;
    private Integer layoutContentType;
    private Integer contentItemId;
    private Integer order;
    private Date startDate;
    private Integer durationHours;
    private String link;
    public AppLayoutItem() {

    }

    /**
     * Every key is optional: a missing ContentItemId becomes -1, a missing Link becomes an empty
     * string, and other missing keys keep their defaults. A JSONException is logged and reported
     * to Crashlytics, and fields read before the failing key keep their values.
     */
    public AppLayoutItem(JSONObject jsonObject) {
        try {
            if(jsonObject.has("AppLayoutItemId"))
                this.id = jsonObject.getInt("AppLayoutItemId");
            if(jsonObject.has("LayoutType"))
                this.layoutType = jsonObject.getInt("LayoutType");
            if(jsonObject.has("ContentLabel"))
                this.contentLabel = jsonObject.getString("ContentLabel");
            if(jsonObject.has("LayoutContentType"))
                this.layoutContentType = jsonObject.getInt("LayoutContentType");
            if(jsonObject.has("ContentItemId"))
                this.contentItemId = jsonObject.getInt("ContentItemId");
            else
                this.contentItemId = -1;

            if(jsonObject.has("Order"))
                this.order = jsonObject.getInt("Order");
            if(jsonObject.has("StartDate"))
                this.startDate = Util.getDateTimeFromString(jsonObject.getString("StartDate"), "yyyy-MM-dd'T'HH:mm:ssZ");
            if(jsonObject.has("DurationHours"))
                this.durationHours = jsonObject.getInt("DurationHours");
            if(jsonObject.has("Link"))
                this.link = jsonObject.getString("Link");
            else
                this.link = "";
        } catch (JSONException e) {
            Log.e("AppLayoutItem", "load json: ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Returns false for a negative order and true when there is no start date. Otherwise the item
     * is visible only while the current time lies between the start and that start plus
     * the duration.
     */
    public boolean isVisible() {

        // Item is not visible if order is negative.
        if(this.order != null && this.order < 0)
            return false;

        // Item is always visible if the start date is null.
        if(this.startDate == null)
            return true;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(this.startDate);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // If Duration hours is not defined or null, then rest of the day will be considered as duration.
        long duration = 0;
        if (this.durationHours != null && this.durationHours > 0)
            duration = this.durationHours * DateUtils.HOUR_IN_MILLIS;
        else{
            // Traced for a start at 10:30: (24 - 10) hours minus 30 minutes gives a window of 13.5
            // hours, up to midnight.
            duration = (24 - hour) * DateUtils.HOUR_IN_MILLIS -  minute * 60 * 1000;
        }

        // The start instant is compared with System.currentTimeMillis as it is.
        long itemStartDate = this.startDate.getTime();
        long thresholdStart = System.currentTimeMillis();

        // If threshold snapshot is between startDate and (startDate + duration) then the item is visible
        if(itemStartDate <= thresholdStart && (itemStartDate + duration) >= System.currentTimeMillis()){
            return true;
        }

        return false;
    }

    public long getId() {
        return id;
    }

    /**
     * Casts to int, so a long outside the int range is truncated.
     */
    public void setId(long id) {
        this.id = (int)id;
    }
    public void setId(int id) {
        this.id = id;
    }

    public Integer getLayoutType() {
        return layoutType;
    }

    public void setLayoutType(Integer layoutType) {
        this.layoutType = layoutType;
    }

    public String getContentLabel() {
        return contentLabel;
    }

    public void setContentLabel(String contentLabel) {
        this.contentLabel = contentLabel;
    }

    public Integer getLayoutContentType() {
        return layoutContentType;
    }

    public void setLayoutContentType(Integer layoutContentType) {
        this.layoutContentType = layoutContentType;
    }

    /**
     * Maps a null id, as left by the no-arg constructor, to -1, which matches what the JSON
     * constructor stores when the key is missing.
     */
    public Integer getContentItemId() {
        if(contentItemId == null)
            return -1;
        return contentItemId;
    }

    public void setContentItemId(Integer contentItemId) {
        this.contentItemId = contentItemId;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Integer getDurationHours() {
        return durationHours;
    }

    public void setDurationHours(Integer durationHours) {
        this.durationHours = durationHours;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
