/*
 * Keeps a sales plan type as a Realm record keyed by id, with its price, discount, duration in
 * days, usage count and expiration date. The copy constructor fills every field from a
 * SalesPlanType and getSalesPlanTypeObject writes them all back into a new one, so a round trip
 * gives the same set of values. The record itself has only getters, so it is changed by building a
 * new one from a SalesPlanType.
 */
package com.bridenia.DataModel.RealmDTO;

import com.bridenia.DataModel.ObjectModel.SalesPlanType;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class SalesPlanTypeRO extends RealmObject {

    @PrimaryKey
    private int id;
    private String salesPlanTypeName;
    private String description;
    /**
     * A null expiration date stays null in both conversions, since neither direction checks it.
     */
    private Date expirationDate;
    private int price;
    /**
     * No range check is made here or in the conversions, so zero or negative values pass through
     * unchanged.
     */
    private int durationByDays;
    private int usageServicesCount;
    private int discountAmount;

    public SalesPlanTypeRO() {

    }

    public SalesPlanTypeRO(SalesPlanType planType) {
        this.id = planType.getId();
        this.salesPlanTypeName = planType.getSalesPlanTypeName();
        this.price = planType.getPrice();
        this.discountAmount = planType.getDiscountAmount();
        this.durationByDays = planType.getDurationByDays();
        this.expirationDate = planType.getExpirationDate();
        this.usageServicesCount = planType.getUsageServicesCount();
        this.description = planType.getDescription();
    }

    public SalesPlanType getSalesPlanTypeObject() {
        SalesPlanType type = new SalesPlanType();
        type.setId(this.id);
        type.setSalesPlanTypeName(this.salesPlanTypeName);
        type.setPrice(this.price);
        type.setDiscountAmount(this.discountAmount);
        type.setDurationByDays(this.durationByDays);
        type.setExpirationDate(this.expirationDate);
        type.setUsageServicesCount(this.usageServicesCount);
        type.setDescription(this.description);
        return type;
    }

    //region getter setter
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

    public int getDiscountAmount() {
        return discountAmount;
    }
    //endregion
}
