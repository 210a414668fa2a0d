/*
 * User playback and download preferences, stored as one Gson JSON string under the "settings" key
 * of the app's private SharedPreferences. getSetting reads and deserialises that string, falling
 * back to defaults on any failure. saveSettings serialises the whole object, records it in the
 * action log, and writes it back with a changeSettings flag. Gson uses the no-argument
 * constructor, so the field initialisers are the values used on first run and for any key missing
 * from the stored JSON.
 */
package com.bridenia.DataModel.ObjectModel;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.Utility.Constant;

public class SettingsDto {

    private final static String TAG = "SettingsDto";
    /**
     * Each initialiser below is the default for a fresh install and for any key absent from the
     * saved JSON.
     */
    private boolean resumePlaying = true;
    private boolean playImmediately = false;
    private boolean playNextTrackInAlbum = true;
    private boolean showPrevNextInNotification = false;
    private boolean showSeekingBtnInPlayer = true;
    /**
     * Forward seek defaults to 30 and rewind to 10. The setters accept any int, including zero or
     * negatives.
     */
    private int amountOfSeekPlayPosition = 30;
    private int amountOfSeekRewindPlayPosition = 10;

    private boolean downloadViaWifi = false;

    private boolean autoDownload = true;

    /**
     * Boxed Long starting at 0L, so a settings object that never sets it reports 0.
     */
    private Long lastChangeDate = 0L;

    public SettingsDto() {
    }

    /**
     * Never throws. If preferences can't be read, the string isn't JSON, or it isn't a JSON
     * object, the exception is logged, the raw string is attached to the Crashlytics report as a
     * custom key, and a default SettingsDto is returned. With nothing stored, the default "{}"
     * parses to an all-default object.
     */
    public static SettingsDto getSetting(Context context) {

        // Declared outside the try so the catch can attach whatever string was actually read.
        String jsonStr = "";
        try {
            SharedPreferences sp = context.getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
            jsonStr = sp.getString("settings", "{}");


            Gson gson = new Gson();
            JsonObject jsonObject = JsonParser.parseString(jsonStr).getAsJsonObject();

            // Remove the saveInExternalStorage field before parsing
            if (jsonObject.has("saveInExternalStorage")) {
                jsonObject.remove("saveInExternalStorage");
                // jsonStr is rebuilt from the tree only when the key existed; otherwise the
                // original string is parsed unchanged.
                jsonStr = jsonObject.toString();
            }

            return gson.fromJson(jsonStr, SettingsDto.class);
        } catch (Exception ex) {
            Log.e(TAG, "getSetting: ", ex);
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("settings_json_str", jsonStr);
            crashlytics.recordException(ex);
        }
        return new SettingsDto();
    }

    /**
     * Returns false for a null settingsDto or context, or when serialisation or logging throws. On
     * success the JSON is first recorded as a Settings/UserData action log entry with target id
     * -1, then stored.
     */
    public static boolean saveSettings(Context context, SettingsDto settingsDto) {

        SharedPreferences sp = context.getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (settingsDto == null || context == null)
            return false;

        try {
            Gson gson = new Gson();
            String value = gson.toJson(settingsDto);
            ActionLogRO.AddLogToDB(new ActionLog(TargetType.Settings, ActionType.UserData, value, -1));

            editor.putString("settings", value);
            editor.putBoolean("changeSettings", false);
            // apply() commits asynchronously, so a true return means the write was queued, not
            // that it reached disk.
            editor.apply();

            return true;
        } catch (Exception ex) {
            Log.e(TAG, "saveSettings: ", ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
            editor.putBoolean("changeSettings", true);
            editor.apply();

            return false;
        }

    }

    /**
     * Compares the nine preference values one by one and returns false for null. lastChangeDate is
     * left out, so two settings that differ only in that timestamp compare equal.
     */
    public boolean isEqual(SettingsDto settings) {

        if (settings == null)
            return false;

        return this.resumePlaying == settings.resumePlaying &&
                this.playImmediately == settings.playImmediately &&
                this.playNextTrackInAlbum == settings.playNextTrackInAlbum &&
                this.showPrevNextInNotification == settings.showPrevNextInNotification &&
                this.showSeekingBtnInPlayer == settings.showSeekingBtnInPlayer &&
                this.amountOfSeekPlayPosition == settings.amountOfSeekPlayPosition &&
                this.amountOfSeekRewindPlayPosition == settings.amountOfSeekRewindPlayPosition &&
                this.downloadViaWifi == settings.downloadViaWifi &&
                this.autoDownload == settings.autoDownload;
    }

    public boolean isResumePlaying() {
        return resumePlaying;
    }

    public void setResumePlaying(boolean resumePlaying) {
        this.resumePlaying = resumePlaying;
    }

    public boolean isPlayImmediately() {
        return playImmediately;
    }

    public void setPlayImmediately(boolean playImmediately) {
        this.playImmediately = playImmediately;
    }

    public boolean isShowPrevNextInNotification() {
        return showPrevNextInNotification;
    }

    public void setShowPrevNextInNotification(boolean showPrevNextInNotification) {
        this.showPrevNextInNotification = showPrevNextInNotification;
    }

    public int getAmountOfSeekPlayPosition() {
        return amountOfSeekPlayPosition;
    }

    public void setAmountOfSeekPlayPosition(int amountOfSeekPlayPosition) {
        this.amountOfSeekPlayPosition = amountOfSeekPlayPosition;
    }

    public int getAmountOfSeekRewindPlayPosition() {
        return amountOfSeekRewindPlayPosition;
    }

    public void setAmountOfSeekRewindPlayPosition(int amountOfSeekRewindPlayPosition) {
        this.amountOfSeekRewindPlayPosition = amountOfSeekRewindPlayPosition;
    }

    public boolean isShowSeekingBtnInPlayer() {
        return showSeekingBtnInPlayer;
    }

    public void setShowSeekingBtnInPlayer(boolean showSeekingBtnInPlayer) {
        this.showSeekingBtnInPlayer = showSeekingBtnInPlayer;
    }

    public boolean isPlayNextTrackInAlbum() {
        return playNextTrackInAlbum;
    }

    public void setPlayNextTrackInAlbum(boolean playNextTrackInAlbum) {
        this.playNextTrackInAlbum = playNextTrackInAlbum;
    }

    public boolean isDownloadViaWifi() {
        return downloadViaWifi;
    }

    public void setDownloadViaWifi(boolean downloadViaWifi) {
        this.downloadViaWifi = downloadViaWifi;
    }

    public boolean isAutoDownload() {
        return autoDownload;
    }

    public void setAutoDownload(boolean autoDownload) {
        this.autoDownload = autoDownload;
    }

    public Long getLastChangeDate() {
        return lastChangeDate;
    }

    public void setLastChangeDate(Long lastChangeDate) {
        this.lastChangeDate = lastChangeDate;
    }
}
