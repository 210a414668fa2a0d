/*
 * Holds app-wide values: the shared-preferences file name and keys, the drawer target ids, and
 * configuration fields. The URL, logo and credit-icon fields are non-final and get no value here,
 * so they read as null, 0 or false until some code assigns them. Token is derived once, when the
 * class is loaded.
 */
package com.bridenia.Utility;

public class Constant {

    public static int Logo_Drawer_id;
    public static int Logo_Launcher_Drawer_id;
    public static final String Token;
    public static String App_URL;
    public static String Update_log_URL;
    public static String BASE_URL;
    public static String BASE_URL_DOWNLOAD;
    public static boolean showCreditIcon;

    /**
     * The name of the shared-preferences file that the messaging code opens with MODE_PRIVATE. It
     * is non-final, so it can be reassigned at run time.
     */
    public static String PreferencesKey = "com.bridenia_preferences";
    public static final String prefChangeSettingsKey = "changeSettings";
    public static final String prefDarkThemeKey = "dark-theme";
    public static final String prefLanguageKey = "language";
    public static final String prefLockViewIntroStatusKey = "lockViewIntroStatus";
    public static final String prefShowViewIntroStatusKey = "showViewIntroStatus";
    public static final String prefPlayingMediaIdKey = "playingMediaId";
    public static final String prefPlayingAlbumIdKey = "playingAlbumId";
    public static final String prefPlayingMediaPositionKey = "playingMediaPosition";
    /**
     * Written with the server's ver value after a token upload that passed a token.
     */
    public static final String prefLastVersionKey = "lastVersion";
    public static final String prefLastVersionUpdateAlarmKey = "lastVersionUpdateAlarm";
    public static final String prefUpdateLogKey = "updateLog";
    public static final String prefPlanUsageLimitKey = "PlanLimit";
    public static final String prefPlanExpirationMillisKey = "PlanExpiration";
    /**
     * Set true only after a successful default-topic subscription, and cleared whenever a new FCM
     * token arrives.
     */
    public static final String prefIsSetFcmDefaultTopicKey = "isSetFcmDefaultTopic";
    public static final String prefUserKey = "user";
    public static final String prefChangeUserProfileKey = "changeUserData";
    public static final String prefLastDateOfFetchingBaseInfoKey = "lastDateOfFetchingBaseInfo";
    public static final String prefHasUserSignedUpKey = "hasSignedUp";
    public static final String prefDeviceIdKey = "devId";
    public static final String prefIsShowAppIntroKey = "isShowAppIntro";
    public static final String prefJobListKey = "jobs";
    public static final String prefSearchHistoryKey = "searchHistory";
    public static final String prefSettingsKey = "settings";
    public static final String prefCacheFilesPathKey = "cacheFilesPath";

    //        Main Drawer
    public static final int TargetIdBookmark = 3;
    /**
     * Ids for the main drawer entries, running on from TargetIdBookmark. TargetIdAlbum sits apart
     * from this range.
     */
    public static final int TargetIdFilter = 4;
    public static final int TargetIdUserProfile = 5;
    public static final int TargetIdClearMemory = 6;
    public static final int TargetIdInbox = 7;
    public static final int TargetIdSettings = 8;
    public static final int TargetIdContactUs = 9;
    public static final int TargetIdAboutUs = 10;

    public static final int TargetIdAlbum = 20;

    static {
        // Computed in the static initializer so that Token can stay final. Every reader sees the
        // same Util.md5 result of a fixed literal.
        Token = Util.md5("YOUR_API_TOKEN_SECRET");
    }
}
