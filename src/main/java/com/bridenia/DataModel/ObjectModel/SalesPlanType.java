/*
 * Plain holder for one sales plan type parsed from a server JSON object: name, description,
 * expiration date, price, discount, duration in days and usage count. There is no behaviour beyond
 * the parsing constructor and the accessors.
 */
package com.bridenia.DataModel.ObjectModel;

import com.bridenia.Utility.Util;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SalesPlanType {

    private int id;
    private String salesPlanTypeName;
    private String description;
    private Date expirationDate;
    private int price;
    private int durationByDays;
    private int usageServicesCount;
    private int discountAmount;

    public SalesPlanType() {
    }

    /**
     * Copies each known key only when it is present, so absent keys keep their defaults (0 or
     * null). Parsing stops at the first key whose value fails to convert. Later fields stay unset,
     * and the error is only printed, not rethrown.
     */
    public SalesPlanType(JSONObject jsonObject) {

        try {
            if (jsonObject.has("SalesPlanTypeId"))
                this.id = jsonObject.getInt("SalesPlanTypeId");

            if (jsonObject.has("SalesPlanTypeName"))
                this.salesPlanTypeName = jsonObject.getString("SalesPlanTypeName");

            if (jsonObject.has("Description"))
                this.description = jsonObject.getString("Description");

            // ExpirationDate is read as a string and converted by Util.getDateTimeFromString with
            // a null pattern argument. Speaker, by contrast, passes an explicit pattern.
            if (jsonObject.has("ExpirationDate"))
                this.expirationDate = Util.getDateTimeFromString(jsonObject.getString("ExpirationDate"), null);

            // Price and discount amount are stored as separate ints; nothing in this class
            // subtracts one from the other.
            if (jsonObject.has("Price"))
                this.price = jsonObject.getInt("Price");

            if (jsonObject.has("DiscountAmount"))
                this.discountAmount = jsonObject.getInt("DiscountAmount");

            // DurationByDays and UsageServicesCount are plain ints read as given; no range or sign
            // is enforced here or by their setters.
            if (jsonObject.has("DurationByDays"))
                this.durationByDays = jsonObject.getInt("DurationByDays");

            if (jsonObject.has("UsageServicesCount"))
                this.usageServicesCount = jsonObject.getInt("UsageServicesCount");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public String getSalesPlanTypeName() {
        return salesPlanTypeName;
    }

    public String getDescription() {
        return description;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public int getPrice() {
        return price;
    }

    public int getDurationByDays() {
        return durationByDays;
    }

    public int getUsageServicesCount() {
        return usageServicesCount;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSalesPlanTypeName(String salesPlanTypeName) {
        this.salesPlanTypeName = salesPlanTypeName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setDurationByDays(int durationByDays) {
        this.durationByDays = durationByDays;
    }

    public void setUsageServicesCount(int usageServicesCount) {
        this.usageServicesCount = usageServicesCount;
    }

    public int getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(int discountAmount) {
        this.discountAmount = discountAmount;
    }
}
