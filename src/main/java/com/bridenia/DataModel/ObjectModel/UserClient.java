/*
 * Keeps the user's profile and plan data, builds it from JSON, and stores it in SharedPreferences
 * under the "user" key. getUserClient reads that stored JSON back through the constructor. The
 * constructor accepts both PascalCase and camelCase keys, so it can parse either a server response
 * or the camelCase field names Gson writes in saveUserClient and sendUserProfile. sendUserProfile
 * also records in "changeUserData" whether the last upload failed. saveUserCredits writes plan
 * limit and expiry to separate preference keys rather than into the object. isEqual compares two
 * profiles and can skip the fields the server owns.
 */
package com.bridenia.DataModel.ObjectModel;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.bridenia.Api.ApiService;
import com.bridenia.Utility.Constant;
import com.bridenia.Utility.Util;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class UserClient {
    private static final String TAG = "UserClient";

    /**
     * Never read by the constructor, so a profile loaded from JSON has it null; it is only set
     * through setIntroducerId.
     */
    private String introducerId;
    private String phoneNumber;
    private boolean verifyPhone;
    private String city;
    private String province;
    private String aliasName;
    /**
     * Boxed so that null can mean "unknown", but the constructor defaults it to true whenever
     * neither key is present.
     */
    private Boolean isMale;
    private Integer birthYear;
    private Boolean isMarried;
    private Integer planUsageLimit;
    private Integer jobTypeId;
    private String educationalDegree;
    private Date activeDate;
    private Date lastActivePlanExpiration;

    /**
     * Returns null, rather than throwing, when the stored string is not valid JSON or parsing
     * fails in any other way.
     */
    public static UserClient getUserClient(Context context) {
        UserClient result = null;
        try {
            SharedPreferences pref = context.getSharedPreferences(Constant.PreferencesKey,
                    Context.MODE_PRIVATE);
            // With no saved user the default "{}" still yields an object: every field is null
            // except isMale, which the constructor sets to true.
            JSONObject jRes = new JSONObject(pref.getString("user", "{}"));
            result = new UserClient(jRes);
        } catch (Exception e) {
            Log.e(TAG, "getUserClient: " , e);
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(e);
        }
        return result;
    }

    /**
     * The upload runs through ApiService, and the callback always saves the profile locally,
     * whether or not the upload succeeded.
     */
    public static Boolean sendUserProfile(Context context, UserClient userClient) {
        // Starts false and is set to the callback's success flag. The method returns whatever the
        // holder contains once apiService.sendUserProfile returns.
        AtomicReference<Boolean> isSent=new AtomicReference<Boolean>(false);
        ApiService apiService=new ApiService(context);
        apiService.sendUserProfile((success, response)-> {
            SharedPreferences pref = context.getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            Gson gson = new Gson();
            // Caches the profile locally even when the upload fails, so getUserClient reflects
            // what the user entered.
            editor.putString("user", gson.toJson(userClient));
            // A true "changeUserData" marks the cached profile as not yet accepted by the server.
            // A later success clears it.
            if (!success)
                editor.putBoolean("changeUserData", true);
            else
                editor.putBoolean("changeUserData", false);

            editor.apply();
            isSent.set(success);
        } , userClient);
        return isSent.get();
    }

    /**
     * Returns true only when both arguments are non-null and no JSONException occurs. A null
     * context or response writes nothing and returns false.
     */
    public static boolean saveUserCredits(Context context, JSONObject response){
        boolean res = false;
        if (response != null && context != null) {
            try {
                SharedPreferences pref = context.getSharedPreferences(Constant.PreferencesKey,
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();


                // A missing limit is stored as 0, not left at its previous value.
                if (response.has("PlanUsageLimit"))
                    editor.putInt("PlanLimit", response.getInt("PlanUsageLimit"));
                else
                    editor.putInt("PlanLimit", 0);

                // This date is parsed with the ISO-style pattern, unlike the constructor, which
                // reads the same key with a month-day-year pattern.
                if (response.has("LastActivePlanExpiration")) {
                    Date expDate = Util.getDateTimeFromString(response.getString("LastActivePlanExpiration"),
                            "yyyy-MM-dd'T'HH:mm:ssZ");
                    // If the string parses to null, PlanExpiration keeps whatever value it already
                    // had. Only an absent key resets it to 0.
                    if (expDate != null)
                        editor.putLong("PlanExpiration", expDate.getTime());
                } else {
                    editor.putLong("PlanExpiration", 0);
                }

                editor.apply();
                res = true;
            } catch (JSONException e) {
                Log.e(TAG, "saveUserCredits: " + response.toString(), e);
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.recordException(e);
            }
        }
        return res;
    }

    /**
     * A null argument leaves every field at its default, so isMale stays null here, unlike the
     * "{}" case.
     */
    public UserClient(JSONObject jRes) {
        if (jRes == null)
            return;

        // For each field the PascalCase key wins when both spellings are present. For example,
        // {"City":"A","city":"B"} gives city "A".
        try {
            if (jRes.has("PhoneNumber"))
                phoneNumber = jRes.getString("PhoneNumber");
            else if (jRes.has("phoneNumber")) {
                phoneNumber = jRes.getString("phoneNumber");
            }

            // Primitive field: when neither key is present it stays false.
            if (jRes.has("VerifyPhone"))
                verifyPhone = jRes.getBoolean("VerifyPhone");
            else if (jRes.has("verifyPhone")) {
                verifyPhone = jRes.getBoolean("verifyPhone");
            }

            if (jRes.has("City"))
                city = jRes.getString("City");
            else if (jRes.has("city"))
                city = jRes.getString("city");

            if (jRes.has("Province"))
                province = jRes.getString("Province");
            else if (jRes.has("province"))
                province = jRes.getString("province");
            if (jRes.has("AliasName"))
                aliasName = jRes.getString("AliasName");
            else if (jRes.has("aliasName"))
                aliasName = jRes.getString("aliasName");

            // The only field with a fallback: isMale becomes true when neither key is present.
            if (jRes.has("IsMale"))
                isMale = jRes.getBoolean("IsMale");
            else if (jRes.has("isMale"))
                isMale = jRes.getBoolean("isMale");
            else
                isMale = true;

            if (jRes.has("BirthYear"))
                birthYear = jRes.getInt("BirthYear");
            else if (jRes.has("birthYear"))
                birthYear = jRes.getInt("birthYear");

            if (jRes.has("IsMarried"))
                isMarried = jRes.getBoolean("IsMarried");
            else if (jRes.has("isMarried"))
                isMarried = jRes.getBoolean("isMarried");

            // getInt throws a JSONException for a value that is not a number. The catch below then
            // ends parsing, so this field and every later one stay unset.
            if (jRes.has("PlanUsageLimit"))
                planUsageLimit = jRes.getInt("PlanUsageLimit");
            else if (jRes.has("planUsageLimit"))
                planUsageLimit = jRes.getInt("planUsageLimit");

            if (jRes.has("JobTypeId"))
                jobTypeId = jRes.getInt("JobTypeId");
            else if (jRes.has("jobTypeId"))
                jobTypeId = jRes.getInt("jobTypeId");

            if (jRes.has("EducationalDegree"))
                educationalDegree = jRes.getString("EducationalDegree");
            else if (jRes.has("educationalDegree"))
                educationalDegree = jRes.getString("educationalDegree");

            // getDateTimeFromString is given the ISO-style pattern with a numeric zone offset
            // here.
            if (jRes.has("ActiveDate"))
                activeDate = Util.getDateTimeFromString(jRes.getString("ActiveDate"), "yyyy-MM-dd'T'HH:mm:ssZ");
            else if (jRes.has("activeDate"))
                activeDate = Util.getDateTimeFromString(jRes.getString("activeDate"), "yyyy-MM-dd'T'HH:mm:ssZ");

            // Uses a different pattern from activeDate and from saveUserCredits, so both kinds of
            // date string must arrive in their own formats.
            if (jRes.has("LastActivePlanExpiration"))
                lastActivePlanExpiration = Util.getDateTimeFromString(jRes.getString("LastActivePlanExpiration"),
                        "MM dd, yyyy h:mm:ss a");
            else if (jRes.has("lastActivePlanExpiration"))
                lastActivePlanExpiration = Util.getDateTimeFromString(jRes.getString("lastActivePlanExpiration"),
                        "MM dd, yyyy h:mm:ss a");

        } catch (JSONException e) {
            // The partly filled object is still returned to the caller. Only the fields before the
            // failing key are set.
            e.printStackTrace();
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(e);
        }
    }

    /**
     * Gson writes the field names as declared, in camelCase, which the constructor accepts through
     * its lowercase fallbacks.
     */
    public void saveUserClient(Context context) {
        SharedPreferences pref = context.getSharedPreferences(Constant.PreferencesKey,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        Gson gson = new Gson();
        editor.putString("user", gson.toJson(this));
        editor.apply();
    }

    /**
     * Returns false on the first field that differs. ignoreServerFields skips introducerId and
     * verifyPhone, and relaxes the null checks on planUsageLimit, activeDate and
     * lastActivePlanExpiration.
     */
    public boolean isEqual(UserClient anotherUser, boolean ignoreServerFields) {
        if (anotherUser == null)
            return false;

        // Null-safe string comparison: two nulls count as equal, and one null against a value
        // counts as different.
        if ((phoneNumber == null && anotherUser.phoneNumber != null)
                || (phoneNumber != null && anotherUser.phoneNumber == null)
                || (phoneNumber != null && !phoneNumber.equals(anotherUser.phoneNumber)))
            return false;
        if (!ignoreServerFields) {
            if ((introducerId == null && anotherUser.introducerId != null)
                    || (introducerId != null && anotherUser.introducerId == null)
                    || (introducerId != null && !introducerId.equals(anotherUser.introducerId)))
                return false;
        }

        if ((city == null && anotherUser.city != null)
                || (city != null && anotherUser.city == null)
                || (city != null && !city.equals(anotherUser.city)))
            return false;
        if ((province == null && anotherUser.province != null)
                || (province != null && anotherUser.province == null)
                || (province != null && !province.equals(anotherUser.province)))
            return false;
        if ((aliasName == null && anotherUser.aliasName != null)
                || (aliasName != null && anotherUser.aliasName == null)
                || (aliasName != null && !aliasName.equals(anotherUser.aliasName)))
            return false;

        if ((educationalDegree == null && anotherUser.educationalDegree != null)
                || (educationalDegree != null && anotherUser.educationalDegree == null)
                || (educationalDegree != null && !educationalDegree.equals(anotherUser.educationalDegree)))
            return false;

        if (!ignoreServerFields)
            if (verifyPhone != anotherUser.verifyPhone)
                return false;
        if (isMale != anotherUser.isMale)
            return false;
        if (isMarried != anotherUser.isMarried)
            return false;
        if ((birthYear == null && anotherUser.birthYear != null)
                || (birthYear != null && anotherUser.birthYear == null)
                || (birthYear != null && !birthYear.equals(anotherUser.birthYear)))
            return false;
        if ((jobTypeId == null && anotherUser.jobTypeId != null)
                || (jobTypeId != null && anotherUser.jobTypeId == null)
                || (jobTypeId != null && !jobTypeId.equals(anotherUser.jobTypeId)))
            return false;

        // When ignoring server fields, a null here against a value in anotherUser still counts as
        // equal. For example, a null planUsageLimit against 5 passes. A value here against null
        // does not pass.
        if (!ignoreServerFields && planUsageLimit == null && anotherUser.planUsageLimit != null)
            return false;
        if ((planUsageLimit != null && anotherUser.planUsageLimit == null)
                || (planUsageLimit != null && !planUsageLimit.equals(anotherUser.planUsageLimit)))
            return false;

        // Same one-sided rule as planUsageLimit. A locally built profile lacking the server date
        // can still match a server copy that has one.
        if (!ignoreServerFields && activeDate == null && anotherUser.activeDate != null)
            return false;
        if ((activeDate != null && anotherUser.activeDate == null)
                || (activeDate != null && !activeDate.equals(anotherUser.activeDate)))
            return false;

        if (!ignoreServerFields && lastActivePlanExpiration == null && anotherUser.lastActivePlanExpiration != null)
            return false;
        if ((lastActivePlanExpiration != null && anotherUser.lastActivePlanExpiration == null)
                || (lastActivePlanExpiration != null && !lastActivePlanExpiration.equals(anotherUser.lastActivePlanExpiration)))
            return false;

        return true;
    }

    /**
     * True only when phone, alias and city are non-empty, isMale is set and birthYear is at least
     * 1300. For example, birthYear 1299 returns false. Province, marital status, job and education
     * are not required.
     */
    public boolean isFillNecessaryInfo() {
        if (phoneNumber != null && phoneNumber.length() > 0
                && aliasName != null && aliasName.length() > 0
                && isMale != null
                && birthYear != null && birthYear >= 1300
                && city != null && city.length() > 0)
            return true;
        else
            return false;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }


    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public Boolean getMale() {
        return isMale;
    }

    /**
     * Takes a primitive, so a caller cannot set isMale back to null through this setter.
     */
    public void setIsMale(boolean isMale) {
        this.isMale = isMale;
    }

    public Integer getBirthYear() {
        return birthYear;
    }

    /**
     * Takes a primitive, so this setter cannot clear birthYear to null.
     */
    public void setBirthYear(int birthYear) {
        this.birthYear = birthYear;
    }

    public Boolean getMarried() {
        return isMarried;
    }

    /**
     * Unlike the other setters, this one accepts null, which lets marital status be cleared.
     */
    public void setMarried(Boolean married) {
        isMarried = married;
    }

    public Integer getJobTypeId() {
        return jobTypeId;
    }

    /**
     * Takes a primitive, so this setter cannot clear jobTypeId to null.
     */
    public void setJobTypeId(int jobTypeId) {
        this.jobTypeId = jobTypeId;
    }

    public String getEducationalDegree() {
        return educationalDegree;
    }

    public void setEducationalDegree(String educationalDegree) {
        this.educationalDegree = educationalDegree;
    }

    public Date getLastActivePlanExpiration() {
        return lastActivePlanExpiration;
    }



    public void setIntroducerId(String introducerId) {
        this.introducerId = introducerId;
    }
    public Integer getPlanUsageLimit() {
        return planUsageLimit;
    }
}
