/*
 * One purchase record built from a compact server JSON object with short keys: sale time as a
 * long, payment amount, plan name, and a bill number taken from Desc. A parse failure is printed
 * and reported to Crashlytics, and fields read before the failing key keep their values.
 */
package com.bridenia.DataModel.ObjectModel;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SoldPlanItem {

  private Long saleDate;
  private int paymentAmount;
  private String planTypeName;
  private String billNumber;

  public SoldPlanItem(JSONObject jsonObject) {

    try {

      if (jsonObject.has("D"))
        this.saleDate = jsonObject.getLong("D");

      if (jsonObject.has("Pay"))
        this.paymentAmount = jsonObject.getInt("Pay");

      if (jsonObject.has("Plan"))
        this.planTypeName = jsonObject.getString("Plan");

      if (jsonObject.has("Desc"))
        this.billNumber = jsonObject.getString("Desc");

    } catch (JSONException e) {
      e.printStackTrace();
      FirebaseCrashlytics.getInstance().recordException(e);
    }
  }

  /**
   * Builds a new Date on each call, treating saleDate as milliseconds since the epoch.
   */
  public Date getSalesDate() {
    return new Date(saleDate);
  }

  public int getPaymentAmount() {
    return paymentAmount;
  }

  public String getPlanTypeName() {
    return planTypeName;
  }

  public String getBillNumber() {
    return billNumber;
  }
}
