/*
 * Static helpers that the app's screens use around media. They check sign-up, profile and plan
 * state kept in shared preferences before playback, rank similar media, sync profile data, action
 * logs and base info with the server, and open the player, album and folder screens. Most lookups
 * open a short-lived default Realm in try-with-resources and turn stored rows into model objects
 * through their getXObject methods before returning. Errors are logged and sent to Crashlytics
 * instead of thrown, so callers get null, false, 0 or an empty list. The playing media, album and
 * position are shared through preference keys written by the setters and read back by the matching
 * getters.
 */
package com.bridenia.Utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.bridenia.Api.ApiService;
import com.bridenia.Api.BaseInfoParser;
import com.bridenia.DataModel.ObjectModel.ActionLog;
import com.bridenia.DataModel.ObjectModel.Album;
import com.bridenia.DataModel.ObjectModel.Folder;
import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.DataModel.ObjectModel.UserClient;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.DataModel.RealmDTO.AlbumRO;
import com.bridenia.DataModel.RealmDTO.CategoryRO;
import com.bridenia.DataModel.RealmDTO.ContentTypeRO;
import com.bridenia.DataModel.RealmDTO.FolderRO;
import com.bridenia.DataModel.RealmDTO.MediaRO;
import com.bridenia.DataModel.RealmDTO.MediaTypeRO;
import com.bridenia.DataModel.RealmDTO.OccasionRO;
import com.bridenia.DataModel.RealmDTO.SpeakerRO;
import com.bridenia.DataModel.RealmDTO.TrackListRO;
import com.bridenia.R;
import com.bridenia.View.activities.AlbumActivity;
import com.bridenia.View.activities.AlbumListActivity;
import com.bridenia.View.activities.LoginActivity;
import com.bridenia.View.activities.MainActivity;
import com.bridenia.View.activities.PlayerActivity;
import com.bridenia.View.activities.PlayerBase;
import com.bridenia.View.activities.SalesPlanActivity;
import com.bridenia.View.activities.UserProfileActivity;
import com.bridenia.View.misc.AppLayoutParser;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UtilMedia {
    public static final String TAG = "UtilMedia";

    /**
     * Returns true only when the "hasSignedUp" flag is set and, if mustFillInfo is true, the
     * profile's required info is also filled. On either failure it shows a long toast and starts
     * LoginActivity or UserProfileActivity, so a caller that gets false should simply stop its own
     * flow.
     */
    public static boolean checkUserRegistration(Context context, boolean mustFillInfo) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
        boolean hasSignedUp = sharedPreferences.getBoolean("hasSignedUp", false);
        if (!hasSignedUp) {
            Toast.makeText(context, "لطفاً برای دسترسی به محتوای اپلیکیشن ابتدا ثبت‌نام کنید", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(context, LoginActivity.class);
            context.startActivity(intent);
        } else if (mustFillInfo && !isUserFillNecessaryInfo(context)) {
            Toast.makeText(context, "لطفاً ابتدا مشخصات الزامی حساب کاربری خود را پر کنید", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(context, UserProfileActivity.class);
            context.startActivity(intent);
            return false;
        }
        // Reached for both the signed-up case and the not-signed-up case. In the not-signed-up
        // case this yields false after LoginActivity has been started.
        return hasSignedUp;
    }

    public static boolean isUserRegistered(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("hasSignedUp", false);
    }

    /**
     * A plan counts as active only if the stored expiration, in epoch milliseconds, is later than
     * now and the stored limit is non-zero. Missing keys default to 0, so a device that never
     * stored a plan has none. For example, limit 5 with expiration an hour ahead gives true, while
     * limit 0 gives false whatever the date.
     */
    private static boolean hasActivePlan(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
        int planLimit = sharedPreferences.getInt("PlanLimit", 0);
        long planExpiration = sharedPreferences.getLong("PlanExpiration", 0);
        return planExpiration > new Date().getTime() && planLimit != 0;
    }

    /**
     * Null media is refused. Otherwise access is granted for free media, then for any active plan,
     * then when ProxyCacheFactory reports a data file for this media id. The checks short-circuit
     * in that order, so the file check only runs when the first two fail.
     */
    public static boolean hasAccessToMedia(Context context, Media media) {
        return media != null && (media.getIsFree() || hasActivePlan(context) || ProxyCacheFactory.isDataFileExist(context, media.getId()));
    }

    /**
     * A missing user client counts as not filled.
     */
    public static boolean isUserFillNecessaryInfo(Context context) {
        UserClient userClient = UserClient.getUserClient(context);
        return userClient != null && userClient.isFillNecessaryInfo();
    }

    /**
     * Scores every other stored media against the given one by title words plus shared album,
     * speaker, occasion and category. It keeps scores of at least 1 and leaves ordering and the
     * maxResult cut to Util.sortMapByValue. Null media or a maxResult of zero or less returns an
     * empty list without touching Realm.
     */
    public static List<Media> getMostSimilar(Media media, int maxResult, List<Integer> exceptInIds) {
        Map<Media, Double> similarResult = new HashMap<>();
        if (media != null && maxResult > 0) {
            try (Realm realm = Realm.getDefaultInstance()) {
                RealmResults<MediaRO> mediaROList = realm.where(MediaRO.class).findAll();

                // Titles split on runs of whitespace, square brackets, hyphens, parentheses,
                // braces, colons, periods, Latin and Arabic commas, and Latin and Arabic
                // semicolons.
                final String splitPattern = "[\\s\\[\\]\\-(){}:.,،؛;]+";
                String[] titleWords = media.getTitle().split(splitPattern);
                for (MediaRO mediaRO : mediaROList) {
                    // The media itself and any id in exceptInIds are skipped. A null exceptInIds
                    // excludes nothing.
                    if (mediaRO.getId() == media.getId()) continue;
                    if (exceptInIds != null && exceptInIds.contains(mediaRO.getId())) continue;
                    String[] candidateTitleWords = mediaRO.getTitle().split(splitPattern);

                    // For each pair of words longer than two characters, the title score adds 2
                    // for an exact match, 0.5 when one is a prefix of the other, and 0.25 when one
                    // only contains the other. Shorter words never add anything.
                    double titleScore = 0;
                    for (String a : titleWords) {
                        if (a.length() > 2) {
                            for (String b : candidateTitleWords) {
                                if (b.length() > 2) {
                                    if (b.equals(a)) {
                                        titleScore += 2;
                                    } else if (b.startsWith(a) || a.startsWith(b)) {
                                        titleScore += 0.5;
                                    } else if (b.contains(a) || a.contains(b)) {
                                        titleScore += 0.25;
                                    }
                                }
                            }
                        }
                    }
                    // Divided by the token count of the shorter title, floored at 1; short tokens
                    // still count here. For example, source "night prayer part" and candidate
                    // "night prayer" give two exact matches, 4, divided by min(3, 2) = 2, so 2.
                    titleScore = titleScore / Math.max(1, Math.min(titleWords.length, candidateTitleWords.length));

                    // The metadata score starts at 1 when the candidate's album id equals the
                    // album id looked up for the source media. It adds 1 for the same speaker,
                    // 0.75 for the same occasion and 0.5 for the same category, and each
                    // comparison needs both sides non-null.
                    double metadataScore = (mediaRO.getAlbumId() == MediaRO.GetAlbumIdByMediaId(media.getId()) ? 1 : 0);
                    if (media.getSpeaker() != null && mediaRO.getSpeakerRO() != null && mediaRO.getSpeakerRO().getId() == media.getSpeaker().getId()) {
                        metadataScore += 1;
                    }
                    if (media.getOccasion() != null && mediaRO.getOccasionRO() != null && mediaRO.getOccasionRO().getId() == media.getOccasion().getId()) {
                        metadataScore += 0.75;
                    }
                    if (media.getCategory() != null && mediaRO.getCategoryRO() != null && mediaRO.getCategoryRO().getId() == media.getCategory().getId()) {
                        metadataScore += 0.5;
                    }

                    double score = titleScore + metadataScore;
                    // Only totals of at least 1 are kept. Same category (0.5) plus one prefix
                    // match between two-word titles (0.5 / 2 = 0.25) gives 0.75 and is dropped.
                    // The same speaker alone gives 1 and is kept.
                    if (score >= 1) {
                        similarResult.put(mediaRO.getMediaObject(), score);
                    }

                }
            } catch (Exception e) {
                Log.e(TAG, "getMostSimilar: ", e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            // Sorting runs after the Realm block, so an exception partway through the scan still
            // returns whatever was scored before it.
            similarResult = Util.sortMapByValue(similarResult, false, maxResult);
            return new ArrayList<>(similarResult.keySet());
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Pushes the profile when "changeUserData" is set, then queues track lists into the action log
     * and sends unsent action logs. It reloads action logs from the server in every case where a
     * user client exists. It returns true only if the profile step succeeded or was not needed and
     * the Realm block finished without throwing. With no user client it does nothing and returns
     * false.
     */
    public static boolean syncData(Context context) {
        boolean result = true;
        boolean synced = false;
        UserClient userClient = UserClient.getUserClient(context);
        if (userClient != null) {
            SharedPreferences pref = context.getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
            if (pref.getBoolean("changeUserData", false)) {
                result = UserClient.sendUserProfile(context, userClient);
            }

            try (Realm realm = Realm.getDefaultInstance()) {
                // Must run before the query below so that entries it adds are among the unsent
                // logs sent in this pass.
                TrackListRO.AddTrackListsToActionLog();
                // Ascending eventDate hands the logs to sendUserActions in the order the actions
                // happened.
                RealmResults<ActionLogRO> actionLogROs = realm.where(ActionLogRO.class).equalTo("sendToServer", false).sort("eventDate", Sort.ASCENDING).findAll();
                if (actionLogROs != null) {
                    ActionLog.sendUserActions(context, actionLogROs);
                }
                // Reflects only the profile result; the action-log send does not change it.
                synced = result;
            } catch (Exception e) {
                Log.e(TAG, "syncData: ", e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            // Runs even when the Realm block threw.
            ActionLog.loadUserActions(context, null);
        }
        return synced;
    }

    /**
     * Offline this does nothing and cached base data stays. Online it zeroes
     * "lastDateOfFetchingBaseInfo", clears the cached media types, content types, categories,
     * occasions and speakers, and then requests base info again through BaseInfoParser.
     */
    public static void syncMediaInfo(Context context) {
        if (UtilNetwork.isNetworkConnected(context)) {
            SharedPreferences pref = context.getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // Written before the delete, so the timestamp is reset even if the Realm step fails.
            editor.putLong("lastDateOfFetchingBaseInfo", 0);
            editor.apply();

            try (Realm realm = Realm.getDefaultInstance()) {
                // All five deletes share one transaction.
                realm.beginTransaction();
                realm.where(MediaTypeRO.class).findAll().deleteAllFromRealm();
                realm.where(ContentTypeRO.class).findAll().deleteAllFromRealm();
                realm.where(CategoryRO.class).findAll().deleteAllFromRealm();
                realm.where(OccasionRO.class).findAll().deleteAllFromRealm();
                realm.where(SpeakerRO.class).findAll().deleteAllFromRealm();
                realm.commitTransaction();
            } catch (Exception e) {
                Log.e(TAG, "syncMediaInfo: ", e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            // The parser's own callback is empty. This call resolves to the Context overload with
            // the no-connection message enabled.
            refreshBaseInfo(context, new BaseInfoParser(baseInfo -> {

            }, context), true);
        }
    }

    /**
     * A null activity does nothing. Otherwise it rebuilds base info, clears Glide's memory cache
     * on the calling thread and its disk cache in the background, then runs syncData. It reports
     * the outcome in a toast and refreshes MainActivity's fragments when that screen exists.
     */
    public static void syncAll(Activity context) {
        if (context == null) {
            return;
        }
        syncMediaInfo(context);
        Glide.get(context).clearMemory();
        // Glide requires clearDiskCache off the main thread, so it runs on AsyncTask's executor
        // and its errors are only logged.
        AsyncTask.execute(() -> {
            try {
                Glide.get(context).clearDiskCache();
            } catch (Exception e) {
                Log.e(TAG, "syncAll: ", e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });

        boolean result = syncData(context);
        Toast.makeText(context, result ? "همگام‌سازی اطلاعات با موفقیت انجام شد" : "مشکلی در پروسه همگام‌سازی رخ داد", Toast.LENGTH_SHORT).show();
        // getInstance can be null when the main screen is not alive, so the refresh is skipped
        // then.
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().RefreshFragments(false);
        }
    }

    /**
     * Same as the four-argument form without the new-task flag.
     */
    public static void play(Context context, Media media, Album album) {
        play(context, media, album, false);
    }

    /**
     * Starts PlayerActivity with the media under "media" and, only when an album is given, its id
     * under "album". newTask adds FLAG_ACTIVITY_NEW_TASK, which Android needs when the context is
     * not an Activity. Null context or media does nothing, and start failures are logged instead
     * of thrown.
     */
    public static void play(Context context, Media media, Album album, boolean newTask) {
        if (context == null || media == null) {
            return;
        }

        try {
            Intent intent = new Intent(context, PlayerActivity.class);
            if (album != null) {
                intent.putExtra("album", album.getId());
            }
            intent.putExtra("media", media);
            if (newTask) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "play: ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Defaults to showing the no-connection dialog.
     */
    public static void refreshBaseInfo(final Activity context, final ApiService.OnInfoReceived callback) {
        refreshBaseInfo(context, callback, true);
    }

    /**
     * Offline, it optionally shows NoInternetDialog tied to MainActivity. Online, it asks
     * ApiService for base info with the user's phone number, or with null when there is no user
     * client.
     */
    public static void refreshBaseInfo(final Activity context, final ApiService.OnInfoReceived callback, boolean showNoConnectionMsg) {
        if (!UtilNetwork.isNetworkConnected(context)) {
            if (showNoConnectionMsg)
                UtilNetwork.NoInternetDialog(context, MainActivity.class);
        } else {
            UserClient userClient = UserClient.getUserClient(context);
            String phoneNumber = userClient == null ? null : userClient.getPhoneNumber();
            new ApiService(context).getBaseInfo(callback, phoneNumber);
        }
    }

    /**
     * Java picks the Activity overload for Activity arguments, so this one serves other contexts.
     * Here the dialog appears only if the context is still an Activity, and otherwise being
     * offline is silent.
     */
    public static void refreshBaseInfo(Context context, ApiService.OnInfoReceived callback, boolean showNoConnectionMsg) {
        if (!UtilNetwork.isNetworkConnected(context)) {
            if (showNoConnectionMsg && context instanceof Activity)
                UtilNetwork.NoInternetDialog((Activity) context, MainActivity.class);
        } else {
            UserClient userClient = UserClient.getUserClient(context);
            String phoneNumber = userClient == null ? null : userClient.getPhoneNumber();
            new ApiService(context).getBaseInfo(callback, phoneNumber);
        }
    }

    /**
     * Reads "playingMediaId"; the -1 default and any id of 0 or less mean nothing is playing. It
     * also returns null when the id is not in Realm or the lookup throws.
     */
    public static Media getPlayingMedia(Context context) {
        SharedPreferences pref = context.getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
        int mediaId = pref.getInt("playingMediaId", -1);
        if (mediaId > 0) {
            try (Realm realm = Realm.getDefaultInstance()) {
                MediaRO mediaRO = realm.where(MediaRO.class).equalTo("id", mediaId).findFirst();
                if (mediaRO != null) {
                    return mediaRO.getMediaObject();
                }
            } catch (Exception e) {
                Log.e(TAG, "getPlayingMedia: ", e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return null;
    }

    /**
     * Same rules as getPlayingMedia, using "playingAlbumId" and AlbumRO.
     */
    public static Album getPlayingAlbum(Context context) {
        SharedPreferences pref = context.getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
        int albumId = pref.getInt("playingAlbumId", -1);
        if (albumId > 0) {
            try (Realm realm = Realm.getDefaultInstance()) {
                AlbumRO albumRO = realm.where(AlbumRO.class).equalTo("id", albumId).findFirst();
                if (albumRO != null) {
                    return albumRO.getAlbumObject();
                }
            } catch (Exception e) {
                Log.e(TAG, "getPlayingAlbum: ", e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return null;
    }

    /**
     * Both ids go in one editor commit, so the pair is written together. apply updates the
     * in-memory preferences at once and persists asynchronously.
     */
    public static void setPlayingMedia(Context context, int mediaId, int albumId) {
        SharedPreferences pref = context.getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("playingMediaId", mediaId);
        editor.putInt("playingAlbumId", albumId);
        editor.apply();
    }

    /**
     * With null media, returns the global "playingMediaPosition", which is -1 if never set.
     * Otherwise returns that media's stored Realm position, falling back to 0 when the row is
     * missing or the lookup throws.
     */
    public static int getPlayingMediaPosition(Context context, Media media) {
        if (media == null) {
            SharedPreferences pref = context.getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
            return pref.getInt("playingMediaPosition", -1);
        } else {
            try (Realm realm = Realm.getDefaultInstance()) {
                MediaRO mediaRO = realm.where(MediaRO.class).equalTo("id", media.getId()).findFirst();
                if (mediaRO != null) {
                    return mediaRO.getLastPlayingPosition();
                }
            } catch (Exception e) {
                Log.e(TAG, "getPlayingMediaPosition: ", e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return 0;
    }

    /**
     * Always writes the global position preference. When media is given and its Realm row exists,
     * it updates both the passed Media object and the row inside a transaction. A missing row is
     * only logged, and the Media object is then left unchanged.
     */
    public static void setPlayingMediaPosition(Context context, Media media, int position) {
        SharedPreferences pref = context.getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("playingMediaPosition", position);
        editor.apply();

        if (media != null) {
            try (Realm realm = Realm.getDefaultInstance()) {
                MediaRO mediaRO = realm.where(MediaRO.class).equalTo("id", media.getId()).findFirst();
                if (mediaRO != null) {
                    media.setLastPlayingPosition(position);
                    realm.beginTransaction();
                    mediaRO.setLastPlayingPosition(position);
                    realm.commitTransaction();
                } else {
                    Log.e(TAG, "media not found");
                }
            } catch (Exception e) {
                // The media is serialised with Gson into the log message to show which object
                // failed.
                Gson gson = new Gson();
                Log.e(TAG, "setPlayingMediaPosition: " + gson.toJson(media), e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Passes the registration gate first, with the profile requirement set to the inverse of
     * Constant.showCreditIcon. It then loads the media and album and plays the media if the user
     * has access. Otherwise it shows a Snackbar whose action opens SalesPlanActivity. An unknown
     * media id does nothing.
     */
    public static void gotoPlayerActivity(Activity activity, int mediaId, int albumId) {
        if (!checkUserRegistration(activity, !Constant.showCreditIcon)) {
            return;
        }

        try (Realm realm = Realm.getDefaultInstance()) {
            MediaRO mediaRO = realm.where(MediaRO.class).equalTo("id", mediaId).findFirst();
            AlbumRO albumRO = realm.where(AlbumRO.class).equalTo("id", albumId).findFirst();
            // An album id that matches nothing, such as 0, falls back to the first album
            // containing the media.
            if (albumRO == null) {
                albumRO = getMediaFirstAlbum(realm, mediaId);
            }
            if (mediaRO != null) {
                Media media = mediaRO.getMediaObject();
                if (hasAccessToMedia(activity, media)) {
                    play(activity, media, albumRO == null ? null : albumRO.getAlbumObject());
                } else {
                    // android.R.id.content is the activity's root content view, so the Snackbar
                    // attaches to whatever layout is showing.
                    View contentView = activity.findViewById(android.R.id.content);
                    Snackbar.make(contentView, "شما دسترسی به این سخنرانی ندارید. لطفاً طرح (اشتراک) خریداری نمایید.", Snackbar.LENGTH_LONG)
                            .setAction("خرید طرح", view -> activity.startActivity(new Intent(activity, SalesPlanActivity.class)))
                            .show();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "gotoPlayerActivity: ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Passes the id under "album". When called from a PlayerBase screen, it finishes that screen
     * so it is not left under the album. The slide transition is set after startActivity and
     * finish so it applies to this switch.
     */
    public static void gotoAlbumActivity(Activity activity, int albumId) {
        Intent intent = new Intent(activity, AlbumActivity.class);
        intent.putExtra("album", albumId);
        activity.startActivity(intent);
        if (activity instanceof PlayerBase) {
            activity.finish();
        }
        activity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }

    /**
     * isSystemCode chooses which field folderId is matched against, "systemCode" or "id". No match
     * does nothing.
     */
    public static void gotoFolderActivity(Activity activity, int folderId, boolean isSystemCode) {
        try (Realm realm = Realm.getDefaultInstance()) {
            FolderRO folderRO = realm.where(FolderRO.class).equalTo(isSystemCode ? "systemCode" : "id", folderId).findFirst();
            if (folderRO != null) {
                gotoFolderActivity(activity, folderRO.getFolderObject());
            }
        } catch (Exception e) {
            Log.e(TAG, "gotoFolderActivity: ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Null does nothing. One album id opens AlbumActivity directly, several open AlbumListActivity
     * with the ids under "albums" and the folder title, and zero ids do nothing.
     */
    public static void gotoFolderActivity(Activity activity, Folder folder) {
        if (folder == null) {
            return;
        }
        ArrayList<Integer> albumIds = AppLayoutParser.getAlbumListIds(folder);
        if (albumIds.size() == 1) {
            gotoAlbumActivity(activity, albumIds.get(0));
        } else if (albumIds.size() > 1) {
            Intent i = new Intent(activity, AlbumListActivity.class);
            i.putExtra("albums", albumIds);
            i.putExtra("title", folder.getTitle());

            activity.startActivity(i);
            if (activity instanceof PlayerBase) {
                activity.finish();
            }
            activity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        }
    }

    /**
     * A single folder is handled as that folder. Several open AlbumListActivity with ids under
     * "folders" and an optional "title", while null or empty does nothing. This path neither
     * finishes a PlayerBase caller nor sets a transition.
     */
    public static void gotoFolderListActivity(Activity activity, List<Folder> folders, String title) {
        if (folders == null) {
            return;
        }

        if (folders.size() == 1) {
            gotoFolderActivity(activity, folders.get(0));
        } else if (folders.size() > 1) {
            ArrayList<Integer> folderIds = AppLayoutParser.getFolderListIds(folders);
            Intent i = new Intent(activity, AlbumListActivity.class);
            i.putExtra("folders", folderIds);
            if (title != null) {
                i.putExtra("title", title);

            }
            activity.startActivity(i);
        }
    }

    /**
     * Returns null when no album has this id or the lookup throws.
     */
    public static Album GetAlbumById(int id) {
        try (Realm realm = Realm.getDefaultInstance()) {
            AlbumRO albumRO = realm.where(AlbumRO.class).equalTo("id", id).findFirst();
            if (albumRO != null) {
                return albumRO.getAlbumObject();
            }
        } catch (Exception e) {
            Log.e(TAG, "gotoAlbumActivity: ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    /**
     * Works on the caller's open Realm, so the returned AlbumRO is only usable while that Realm
     * stays open. It walks albums by ascending systemCode and returns the first whose media list
     * holds mediaId, or null when none does or on error.
     */
    public static AlbumRO getMediaFirstAlbum(Realm realm, int mediaId) {
        try {
            RealmResults<AlbumRO> albums = realm.where(AlbumRO.class).sort("systemCode", Sort.ASCENDING).findAll();
            for (AlbumRO albumRO : albums) {
                for (MediaRO mediaRO : albumRO.getMediaList()) {
                    if (mediaRO.getId() == mediaId) {
                        return albumRO;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getMediaFirstAlbum: ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    /**
     * Returns null unless media, user client and phone number all exist. "://test." is stripped
     * from the download base URL, so a test-prefixed host becomes the bare host. The device id is
     * UTF-8 URL-encoded, and if encoding or getDeviceId throws, the URL is rebuilt without DevId
     * and the error is reported.
     */
    public static String getMediaUrl(Context context, Media media) {
        String mediaUrl = null;
        UserClient userClient = UserClient.getUserClient(context);
        if (media != null && userClient != null && userClient.getPhoneNumber() != null) {
            try {
                mediaUrl = Constant.BASE_URL_DOWNLOAD.replace("://test.", "://") + "/api/ClientMedia/?Phone=" + userClient.getPhoneNumber() + "&DevId=" + URLEncoder.encode(Util.getDeviceId(context), "utf-8") + "&IntroId=" + media.getId() + "&Token=" + Constant.Token;
            } catch (Exception e) {
                mediaUrl = Constant.BASE_URL_DOWNLOAD.replace("://test.", "://") + "/api/ClientMedia/?Phone=" + userClient.getPhoneNumber() + "&IntroId=" + media.getId() + "&Token=" + Constant.Token;
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return mediaUrl;
    }

    /**
     * Uses the first usable image path in order: the media's own, then its speaker's, then its
     * category's. A path counts as missing when null or the literal text "null" in any case. It is
     * prefixed with Constant.BASE_URL, and the result is null when none qualify.
     */
    public static String getMediaImage(Media media) {
        String imageUrl = null;
        if (media != null) {
            if (media.getImageUrl() != null && !media.getImageUrl().equalsIgnoreCase("null")) {
                imageUrl = Constant.BASE_URL + media.getImageUrl();
            } else if (media.getSpeaker() != null && media.getSpeaker().getImageUrl() != null && !media.getSpeaker().getImageUrl().equalsIgnoreCase("null")) {
                imageUrl = Constant.BASE_URL + media.getSpeaker().getImageUrl();
            } else if (media.getCategory() != null && media.getCategory().getImageUrl() != null && !media.getCategory().getImageUrl().equalsIgnoreCase("null")) {
                imageUrl = Constant.BASE_URL + media.getCategory().getImageUrl();
            }
        }

        return imageUrl;
    }

    /**
     * Formats as minutes and zero-padded seconds, with an hours field only when it is above zero;
     * minutes are not padded. For example, 3,725,000 ms splits into 1 h, 2 min, 5 s and gives
     * "1:2:05", and 65,000 ms gives "1:05".
     */
    public static String milliSecondsToTimer(long milliseconds) {
        String finalTimerString = "";
        String secondsString = "";

        int hours = (int) (milliseconds / (1000 * 60 * 60));
        int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);

        if (hours > 0) {
            finalTimerString = hours + ":";
        }
        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }

        finalTimerString = finalTimerString + minutes + ":" + secondsString;

        return finalTimerString;
    }

    /**
     * Both durations are cut to whole seconds before dividing, and the percentage is truncated by
     * intValue. For example, 45,900 of 180,000 ms gives 45 / 180 = 25. A total under 1000 ms makes
     * the divisor 0: that gives NaN and so 0 when current is also under a second, and otherwise
     * Infinity, which intValue turns into Integer.MAX_VALUE.
     */
    public static int getProgressPercentage(long currentDuration, long totalDuration) {
        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);

        Double percentage = (((double) currentSeconds) / totalSeconds) * 100;

        return percentage.intValue();
    }

    /**
     * Uses 1024-based units and picks the largest one not above size. It rounds to digit decimal
     * places, while sizes under 1 KB print as whole bytes. For example, 1,572,864 bytes with digit
     * 1 gives 1.5 and "1.5 MB". The number prints via double conversion, so 2 MB shows "2.0 MB". A
     * negative digit throws only when size is at least 1 KB.
     */
    public static String getSizeString(long size, int digit) {
        final long gb = 1073741824;
        final long mb = 1048576;
        final long kb = 1024;

        double s = size;
        String result = null;
        if (size >= gb) {
            s = s / gb;
            result = round(s, digit) + " GB";
        } else if (size >= mb) {
            s = s / mb;
            result = round(s, digit) + " MB";
        } else if (size >= kb) {
            s = s / kb;
            result = round(s, digit) + " KB";
        } else {
            result = size + " B";
        }
        return result;
    }

    /**
     * Scales by 10^decimalPlace, rounds half up with Math.round and scales back. For example,
     * 1.2345 with 2 places becomes 123.45, rounds to 123, and gives 1.23.
     */
    private static double round(double d, int decimalPlace) {
        if (decimalPlace < 0) {
            throw new IllegalArgumentException();
        }
        double power = (long) Math.pow(10, decimalPlace);
        return Math.round(d * power) / power;
    }
}
