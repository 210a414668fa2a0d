/*
 * Loads one server response into the local Realm database and reports through
 * onInfoProcessed.onLoad whether everything was stored. onReceived first deletes layout items,
 * folders and albums. It then replays the stored action log through getUserActionsData to learn
 * what the user follows and when each media item was last opened. Next it writes lookup tables,
 * media, albums and folders in separate transactions, marking rows with that user state. Finally
 * createVirtualAlbums adds per-user albums in id ranges of their own, and
 * saveBaseInfoToSharedPreferences stores user and job data, all on the one Realm instance that
 * onReceived opens and closes.
 */
package com.bridenia.Api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.DataModel.ObjectModel.ActionLog;
import com.bridenia.DataModel.ObjectModel.ActionType;
import com.bridenia.DataModel.ObjectModel.AppLayoutItem;
import com.bridenia.DataModel.ObjectModel.Category;
import com.bridenia.DataModel.ObjectModel.ContentType;
import com.bridenia.DataModel.ObjectModel.MediaType;
import com.bridenia.DataModel.ObjectModel.Occasion;
import com.bridenia.DataModel.ObjectModel.Speaker;
import com.bridenia.DataModel.ObjectModel.TargetType;
import com.bridenia.DataModel.ObjectModel.UserClient;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.DataModel.RealmDTO.AlbumRO;
import com.bridenia.DataModel.RealmDTO.AppLayoutItemRO;
import com.bridenia.DataModel.RealmDTO.CategoryRO;
import com.bridenia.DataModel.RealmDTO.ContentTypeRO;
import com.bridenia.DataModel.RealmDTO.FolderRO;
import com.bridenia.DataModel.RealmDTO.MediaRO;
import com.bridenia.DataModel.RealmDTO.MediaTypeRO;
import com.bridenia.DataModel.RealmDTO.OccasionRO;
import com.bridenia.DataModel.RealmDTO.SpeakerRO;
import com.bridenia.DataModel.RealmDTO.TrackListRO;
import com.bridenia.Utility.Constant;
import com.bridenia.Utility.Util;
import com.bridenia.Utility.UtilSearch;
import com.bridenia.View.activities.MainActivity;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/***
 * parser for required api fields
 */
public class BaseInfoParser implements ApiService.OnInfoReceived {
    /**
     * Receives exactly one onLoad call per onReceived: true from the success path, false from a
     * failed fetch or any exception.
     */
    private final ApiService.OnInfoProcessed onInfoProcessed;
    /**
     * Used only for SharedPreferences access and for UserClient.saveUserCredits.
     */
    private final Context context;

    // base ids for virtually created albums
    public static final Integer virtualAlbumsIdRange = 999999;
    /**
     * The bases are one million apart, so a range can hold base through base plus 999999, which is
     * what virtualAlbumsIdRange records.
     */
    public static final Integer occasionAlbumsBaseId = 1000000;
    public static final Integer speakerAlbumsBaseId = 2000000;
    public static final Integer categoryAlbumsBaseId = 3000000;
    /**
     * Track list albums take ids 4000001, 4000002 and so on, one per non-empty track list, in the
     * order createVirtualAlbums finds them.
     */
    public static final Integer userTrackListAlbumsBaseId = 4000000;
    /**
     * createVirtualAlbums uses this id for the favorites album and this id plus one for the
     * recently played album.
     */
    public static final Integer userFavoriteAlbumsBaseId = 5000000;

    /***
     *
     * @param onInfoProcessed indicate achieve required Items for app or not
     * @param context   context for parse
     */
    public BaseInfoParser(ApiService.OnInfoProcessed onInfoProcessed, Context context) {
        this.onInfoProcessed = onInfoProcessed;
        this.context = context;
    }

    /**
     * Runs a fixed order of steps. It clears base tables, reads user actions before any write,
     * then commits lookup tables, then media, then albums, then folders, each in its own
     * transaction. Later steps depend on earlier ones: album media and the media album ids need
     * media already stored. A missing JSON key throws JSONException, which lands in the catch
     * below. Work committed by earlier transactions stays in the database when a later step fails.
     */
    @Override
    public void onReceived(boolean isSuccess, JSONObject response) {
        // read or write new fetched data to database
        if (isSuccess) {
            try (Realm realm = Realm.getDefaultInstance()) {
                // Albums and folders are stored below with copyToRealm, and the virtual albums are
                // made with createObject, and both reject an existing primary key, so the old rows
                // must be gone first. Media rows are not cleared here, so the "oldMediae" step can
                // still find and update them.
                RemoveAllBaseTables(realm);
                // Read before the first write transaction begins. The returned map always holds a
                // set for each of the five target types, so the requireNonNull calls below do not
                // throw.
                Pair<Map<TargetType, Set<Integer>>, Map<Integer, Date>> actions = getUserActionsData(realm);
                Map<TargetType, Set<Integer>> followedByType=actions.first;
                Map<Integer, Date> lastOpenDates=actions.second;

                realm.beginTransaction();

                JSONArray mediaTypesArray = response.getJSONArray("mediaTypes");
                for (int i = 0; i < mediaTypesArray.length(); i++) {
                    JSONObject mediaTypeObj = mediaTypesArray.getJSONObject(i);
                    MediaTypeRO mediaTypeRO = new MediaTypeRO(new MediaType(mediaTypeObj));
                    realm.copyToRealmOrUpdate(mediaTypeRO);
                }

                JSONArray contentTypesArray = response.getJSONArray("contentTypes");
                for (int i = 0; i < contentTypesArray.length(); i++) {
                    JSONObject contentTypeObj = contentTypesArray.getJSONObject(i);
                    ContentTypeRO contentTypeRO = new ContentTypeRO(new ContentType(contentTypeObj));
                    realm.copyToRealmOrUpdate(contentTypeRO);
                }

                JSONArray categoryArray = response.getJSONArray("categories");
                for (int i = 0; i < categoryArray.length(); i++) {
                    JSONObject categoryObj = categoryArray.getJSONObject(i);
                    CategoryRO categoryRO = new CategoryRO(new Category(categoryObj));
                    // Order is the 1-based position in the server array, so the first category
                    // gets 1.
                    categoryRO.setOrder(i + 1);
                    if(Objects.requireNonNull(followedByType.get(TargetType.Category)).contains(categoryRO.getId()))
                    {
                        categoryRO.setFollowByCurrentUser(true);
                    }
                    realm.copyToRealmOrUpdate(categoryRO);
                }

                JSONArray occasionsArray = response.getJSONArray("occasions");
                for (int i = 0; i < occasionsArray.length(); i++) {
                    JSONObject occasionObj = occasionsArray.getJSONObject(i);
                    OccasionRO occasionRO = new OccasionRO(new Occasion(occasionObj));
                    occasionRO.setOrder(i + 1);
                    if(Objects.requireNonNull(followedByType.get(TargetType.Occasion)).contains(occasionRO.getId()))
                    {
                        occasionRO.setFollowByCurrentUser(true);
                    }
                    realm.copyToRealmOrUpdate(occasionRO);
                }

                JSONArray speakersArray = response.getJSONArray("speakers");
                for (int i = 0; i < speakersArray.length(); i++) {
                    JSONObject speakerObj = speakersArray.getJSONObject(i);
                    SpeakerRO speakerRO = new SpeakerRO(new Speaker(speakerObj));
                    speakerRO.setOrder(i + 1);
                    if(Objects.requireNonNull(followedByType.get(TargetType.Speaker)).contains(speakerRO.getId()))
                    {
                        speakerRO.setFollowByCurrentUser(true);
                    }
                    realm.copyToRealmOrUpdate(speakerRO);
                }

                JSONArray appLayoutItemArray = response.getJSONArray("appLayoutItems");
                for (int i = 0; i < appLayoutItemArray.length(); i++) {
                    JSONObject appLayoutItemObj = appLayoutItemArray.getJSONObject(i);
                    AppLayoutItemRO appLayoutItemRO = new AppLayoutItemRO(new AppLayoutItem(appLayoutItemObj));
                    realm.copyToRealmOrUpdate(appLayoutItemRO);
                }

                realm.commitTransaction();

                realm.beginTransaction();

                // Full media entries replace any stored row with the same id. The stored rows go
                // into fetchedMediaItems, which later decides which stored media survive.
                JSONArray mediaItemArray = response.getJSONArray("mediae");
                List<MediaRO> fetchedMediaItems = new ArrayList<>();
                for (int i = 0; i < mediaItemArray.length(); i++) {
                    JSONObject mediaItemObj = mediaItemArray.getJSONObject(i);
                    MediaRO mediaItemRO = new MediaRO(mediaItemObj);
                    if(Objects.requireNonNull(followedByType.get(TargetType.Media)).contains(mediaItemRO.getId()))
                    {
                        mediaItemRO.setLikeByCurrentUser(true);
                    }
                    // A locally logged open or download date wins when the record has no date or
                    // its date is not later. For example, a record dated Monday with a local log
                    // dated Tuesday ends up with Tuesday. A record dated Wednesday keeps
                    // Wednesday.
                    if(lastOpenDates.containsKey(mediaItemRO.getId())
                            && (mediaItemRO.getLastOpenDateByCurrentUser()==null
                                || Objects.requireNonNull(mediaItemRO.getLastOpenDateByCurrentUser())
                                .compareTo(Objects.requireNonNull(lastOpenDates.get(mediaItemRO.getId())))<=0))
                    {
                        mediaItemRO.setLastOpenDateByCurrentUser(lastOpenDates.get(mediaItemRO.getId()));
                    }

                    mediaItemRO = realm.copyToRealmOrUpdate(mediaItemRO);
                    fetchedMediaItems.add(mediaItemRO);
                }
                // Partial entries carry only an id and counters for media already stored. An entry
                // whose id has no stored row is ignored, and that media is then deleted below.
                JSONArray oldMediaItemArray = response.getJSONArray("oldMediae");
                for (int i = 0; i < oldMediaItemArray.length(); i++) {
                    JSONObject mediaItemObj = oldMediaItemArray.getJSONObject(i);
                    if (mediaItemObj!=null && mediaItemObj.has("mId")) {
                        int mediaId = mediaItemObj.getInt("mId");
                        // A missing "FR" counts as free, and missing state or counters default to
                        // 0.
                        int free = mediaItemObj.has("FR")? mediaItemObj.getInt("FR"):1;
                        int state = mediaItemObj.has("ST")? mediaItemObj.getInt("ST"):0;
                        int playCount = mediaItemObj.has("PC")? mediaItemObj.getInt("PC"):0;
                        int downloadCount = mediaItemObj.has("DC")? mediaItemObj.getInt("DC"):0;
                        int favoriteCount = mediaItemObj.has("FC")? mediaItemObj.getInt("FC"):0;

                        MediaRO mediaItemRO = realm.where(MediaRO.class).equalTo("id", mediaId).findFirst();
                        if (mediaItemRO != null) {
                            if (Objects.requireNonNull(followedByType.get(TargetType.Media)).contains(mediaItemRO.getId())) {
                                mediaItemRO.setLikeByCurrentUser(true);
                            }
                            if (lastOpenDates.containsKey(mediaItemRO.getId())
                                    && (mediaItemRO.getLastOpenDateByCurrentUser() == null
                                    || Objects.requireNonNull(mediaItemRO.getLastOpenDateByCurrentUser())
                                    .compareTo(Objects.requireNonNull(lastOpenDates.get(mediaItemRO.getId()))) <= 0)) {
                                mediaItemRO.setLastOpenDateByCurrentUser(lastOpenDates.get(mediaItemRO.getId()));
                            }
                            // The open state only rises: a stored state of 2 is kept against an
                            // incoming 1.
                            if(state > mediaItemRO.getOpenState()){
                                mediaItemRO.setOpenState(state);
                            }
                            mediaItemRO.setIsFree(free!=0);
                            mediaItemRO.setPlayCount(playCount);
                            mediaItemRO.setDownloadCount(downloadCount);
                            mediaItemRO.setFavoriteCount(favoriteCount);
                            realm.copyToRealmOrUpdate(mediaItemRO);
                            fetchedMediaItems.add(mediaItemRO);
                        }
                    }
                }

                // Collects the ids to keep. Every stored media whose id is in neither the full
                // list nor the matched partial list is removed in the query below.
                Integer[] fetchedMediaItemIds=new Integer[fetchedMediaItems.size()];
                for (int i=0; i<fetchedMediaItems.size();i++)
                {
                    fetchedMediaItemIds[i]=fetchedMediaItems.get(i).getId();
                }


                realm.where(MediaRO.class).beginGroup()
                        .not().in("id", fetchedMediaItemIds)
                        .endGroup().findAll().deleteAllFromRealm();
                realm.commitTransaction();

                realm.beginTransaction();

                // Built from albums in server order. A media found in a second album is set to -1
                // and stays -1 for any further albums.
                Map<Integer,Integer> albumsOfMedia = new HashMap<>();// key: mediaId, value: albumId (-1 attr to multiple main media or mediae)

                JSONArray albumItemArray = response.getJSONArray("albums");
                for (int i = 0; i < albumItemArray.length(); i++) {
                    JSONObject albumItemObj = albumItemArray.getJSONObject(i);

                    AlbumRO albumRO = new AlbumRO(albumItemObj);
                    albumRO.setOrder(i+1);

                    if(Objects.requireNonNull(followedByType.get(TargetType.Album)).contains(albumRO.getId()))
                    {
                        albumRO.setLikeByCurrentUser(true);
                    }

                    // Albums with no media are not stored at all, even if the user likes them, and
                    // they add nothing to albumsOfMedia.
                    if(albumRO.getMediaList().size()==0)
                    {
                        continue;
                    }
                    for (MediaRO item:albumRO.getMediaList())
                    {
                        if(albumsOfMedia.containsKey(item.getId()))
                        {
                            albumsOfMedia.put(item.getId(),-1);
                        }
                        else
                        {
                            albumsOfMedia.put(item.getId(),albumRO.getId());
                        }
                    }
                    realm.copyToRealm(albumRO);
                }

                // Only media that belong to exactly one stored album get an album id. For example,
                // media 7 in albums 10 and 12 maps to -1 and is skipped, while media 8 only in
                // album 10 gets album id 10.
                for (Map.Entry<Integer, Integer> item : albumsOfMedia.entrySet()) {
                    if(item.getValue()<0)
                    {
                        continue;
                    }

                    // Looked up again by id because the map keeps only ids; the stored row is the
                    // one to change.
                    MediaRO toUpdate= realm.where(MediaRO.class).equalTo("id",item.getKey()).findFirst();
                    if(toUpdate!=null)
                    {
                        toUpdate.setAlbumId(item.getValue());
                        realm.copyToRealmOrUpdate(toUpdate);
                    }
                }

                realm.commitTransaction();

                // do copy to realm
                realm.beginTransaction();
                Map<Integer,Integer> albumsOfFolder = new HashMap<>();// key: albumId, value: folderId (-1 attr to multiple folders)
                JSONArray folderItemArray = response.getJSONArray("folders");
                for (int i = 0; i < folderItemArray.length(); i++) {
                    JSONObject folderItemObj = folderItemArray.getJSONObject(i);
                    FolderRO folderRO = new FolderRO(folderItemObj);
                    folderRO.setOrder(i+1);

                    // Folders without albums are skipped and not stored, the same as empty albums.
                    if(folderRO.getAlbumList().size()==0)
                    {
                        continue;
                    }
                    for (AlbumRO item:folderRO.getAlbumList())
                    {
                        if(albumsOfFolder.containsKey(item.getId()))
                        {
                            albumsOfFolder.put(item.getId(),-1);
                        }
                        else
                        {
                            albumsOfFolder.put(item.getId(),folderRO.getId());
                        }
                    }
                    realm.copyToRealm(folderRO);
                }

                // do operation in realm
                realm.commitTransaction();
                // The search engine is created and loaded on the first successful parse. Later
                // parses reload it only when the response carried at least one full media entry,
                // since partial entries only change counters.
                if(MainActivity.searchEngine ==null)
                {
                    MainActivity.searchEngine =new UtilSearch<>();
                    MainActivity.searchEngine.loadMediaDataAsync();
                }
                else if(mediaItemArray.length()>0)
                {
                    MainActivity.searchEngine.loadMediaDataAsync();
                }

                // Runs after all server tables are committed, so the track list media lookups see
                // the final media table.
                boolean isSuccessful= createVirtualAlbums(realm,fetchedMediaItems);

                // A missing "clientUser" or the literal string "null" passes null, so only the
                // jobs are saved. A missing "jobs" array throws here and ends in the catch below.
                boolean isSaved=saveBaseInfoToSharedPreferences(response.has("clientUser") && !response.getString("clientUser").equals("null")? response.getJSONObject("clientUser"):null, response.getJSONArray("jobs"));
                if(isSaved==false)  {
                    isSuccessful=false;
                }
                // Reports false if either the virtual albums or the preferences step failed, even
                // though all server data was already committed.
                onInfoProcessed.onLoad(isSuccessful);
                return;
            } catch (Exception e) {
                Log.e("BaseInfoParser","onReceived: "+response.toString(),e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        onInfoProcessed.onLoad(false);
    }

    /**
     * Returns true when the jobs string was written and, if a user object was given,
     * UserClient.saveUserCredits also returned true. Any exception is logged and reported, and
     * false is returned. The jobs array is stored as its JSON text under the "jobs" key.
     */
    private boolean saveBaseInfoToSharedPreferences( JSONObject userItemObj, JSONArray jobsArray) {
        boolean isSuccessul=false;
        try {
            SharedPreferences preferences = context.getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            isSuccessul=true;

            if (userItemObj!=null) {
                isSuccessul=UserClient.saveUserCredits(context,userItemObj);
            }


            editor.putString("jobs", jobsArray.toString());
            // apply writes the change to disk in the background, so the return value does not
            // confirm the write finished.
            editor.apply();
            return isSuccessul;
        }
        catch (Exception e)
        {
            Log.e("BaseInfoParser","saveBaseInfoToSharedPreferences: "+(userItemObj!=null?userItemObj.toString():"") +"\n"+ jobsArray.toString(),e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return false;
    }

    /***
     * create virtual album records (favorites, recently played, user track lists) in realm
     * @param realm realm instance to write to
     * @param fetchedMediaItems media items kept after the current fetch
     * @return true if the albums were created
     */

    private boolean createVirtualAlbums(Realm realm,List<MediaRO> fetchedMediaItems) {
        // All three kinds of virtual album are made in one transaction. Their ids sit in the
        // reserved ranges above, which no longer hold stored albums after RemoveAllBaseTables, so
        // createObject does not meet an existing key.
        try {
            int userTrackListOrder=1;
            Map<MediaRO,Date> mediaWithLastOpenDate=new HashMap<>();

            realm.beginTransaction();
            AlbumRO favoriteAlbum = realm.createObject(AlbumRO.class, userFavoriteAlbumsBaseId);
            favoriteAlbum.setTitle("آثار برگزیده شما");
            favoriteAlbum.setDescription("آثاری که مورد علاقه شما هستند");
            favoriteAlbum.setLikeByCurrentUser(true);

            // album of recently opened media items
            AlbumRO lastPlayedAlbum = realm.createObject(AlbumRO.class, userFavoriteAlbumsBaseId+1);
            lastPlayedAlbum.setTitle("آثار پخش شدۀ اخیر");
            lastPlayedAlbum.setDescription("آثاری که انتخاب و دانلود شده است");
            lastPlayedAlbum.setLikeByCurrentUser(true);

            // Empty track lists get no album and use up no id, so the numbering has no gaps. Track
            // list entries whose media id is not in the media table are skipped.
            for (TrackListRO trackListItemObj: realm.where(TrackListRO.class).findAll()) {
                if(trackListItemObj.getMediaList().size()>0) {
                   AlbumRO albumRO = realm.createObject(AlbumRO.class, userTrackListAlbumsBaseId + userTrackListOrder);
                    userTrackListOrder++;
                    albumRO.setTitle(trackListItemObj.getTitle());
                    albumRO.setLikeByCurrentUser(true);

                    for (Integer mediaId : trackListItemObj.getMediaList()) {
                        MediaRO mediaRO=realm.where(MediaRO.class).equalTo("id",mediaId).findFirst();
                        if(mediaRO!=null) {
                            albumRO.addMedia(mediaRO);
                        }
                    }
                }
            }

            // Uses the like flag and last-open date that onReceived merged from the action log,
            // and covers only media kept in this fetch.
            for (MediaRO item:fetchedMediaItems)
            {
                if(item.getLastOpenDateByCurrentUser()!=null)
                {
                    mediaWithLastOpenDate.put(item,item.getLastOpenDateByCurrentUser());
                }

                if(item.isLikeByCurrentUser())
                {
                    favoriteAlbum.addMedia(item);
                }
            }
            // The recently played album gets the media keys of the map Util.sortMapByValue returns
            // for these dates, called with false and 25, added in that map's iteration order.
            List<MediaRO> mediae=new ArrayList<>(Util.sortMapByValue(mediaWithLastOpenDate,false,25).keySet());
            for (MediaRO item:mediae
                 ) {
                lastPlayedAlbum.addMedia(item);
            }

            // do operation in realm
            realm.copyToRealmOrUpdate(favoriteAlbum);
            realm.copyToRealmOrUpdate(lastPlayedAlbum);
            realm.commitTransaction();
            return true;

        } catch (Exception e) {
            Log.e("BaseInfoParser","createVirtualAlbums: ",e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return false;
    }

    /**
     * Replays the action log oldest first, so the latest event for a target decides its state. For
     * example, Like at 10:00 then UnLike at 11:00 leaves the id out of the set. Like and Follow
     * are treated as the same, as are UnLike and UnFollow. Only media also record Open and
     * Download, and the map keeps the date of the latest one. Logs that fail isValidAction are
     * ignored. All five type keys are present even when the log is empty.
     */
    private Pair<Map<TargetType,Set<Integer>>, Map<Integer, Date>> getUserActionsData(Realm realm) {
        Map<TargetType,Set<Integer>> actionsData=new HashMap<>();
        actionsData.put(TargetType.Media,new HashSet<>());
        actionsData.put(TargetType.Album,new HashSet<>());
        actionsData.put(TargetType.Speaker,new HashSet<>());
        actionsData.put(TargetType.Occasion,new HashSet<>());
        actionsData.put(TargetType.Category,new HashSet<>());

        Map<Integer, Date> mediaeLastOpenDate = new HashMap<>();

        // Sorting by eventDate ascending is what makes the later action override the earlier one
        // in the sets and in the date map.
        RealmResults<ActionLogRO> actionLogs = realm.where(ActionLogRO.class).sort("eventDate", Sort.ASCENDING).findAll();
        if(actionLogs!=null)
        {
            for (ActionLogRO log:actionLogs)
            {
                if(!log.isValidAction())
                {
                    continue;
                }
                ActionLog action = log.getActionLogObject();
                if (action.getTargetType() == TargetType.Media) {
                    int targetId = action.getTargetObjId();
                    if(action.getActionType() == ActionType.Like || action.getActionType() == ActionType.Follow) {
                        Objects.requireNonNull(actionsData.get(TargetType.Media)).add(targetId);
                    }
                    else if(action.getActionType() == ActionType.UnLike || action.getActionType() == ActionType.UnFollow) {
                        Objects.requireNonNull(actionsData.get(TargetType.Media)).remove(targetId);
                    }
                    else if(action.getActionType() == ActionType.Download || action.getActionType() == ActionType.Open)
                    {
                        mediaeLastOpenDate.put(targetId,action.getEventDate());
                    }
                }
                if (action.getTargetType() == TargetType.Album) {
                    int targetId = action.getTargetObjId();
                    if(action.getActionType() == ActionType.Like || action.getActionType() == ActionType.Follow) {
                        Objects.requireNonNull(actionsData.get(TargetType.Album)).add(targetId);
                    }
                    else if(action.getActionType() == ActionType.UnLike || action.getActionType() == ActionType.UnFollow) {
                        Objects.requireNonNull(actionsData.get(TargetType.Album)).remove(targetId);
                    }
                }
                if (action.getTargetType() == TargetType.Occasion) {
                    int targetId = action.getTargetObjId();
                    if(action.getActionType() == ActionType.Follow || action.getActionType() == ActionType.Like ) {
                        Objects.requireNonNull(actionsData.get(TargetType.Occasion)).add(targetId);
                    }
                    else if(action.getActionType() == ActionType.UnFollow || action.getActionType() == ActionType.UnLike) {
                        Objects.requireNonNull(actionsData.get(TargetType.Occasion)).remove(targetId);
                    }
                }
                if (action.getTargetType() == TargetType.Speaker) {
                    int targetId = action.getTargetObjId();
                    if(action.getActionType() == ActionType.Follow || action.getActionType() == ActionType.Like ) {
                        Objects.requireNonNull(actionsData.get(TargetType.Speaker)).add(targetId);
                    }
                    else if(action.getActionType() == ActionType.UnFollow || action.getActionType() == ActionType.UnLike) {
                        Objects.requireNonNull(actionsData.get(TargetType.Speaker)).remove(targetId);
                    }
                }
                if (action.getTargetType() == TargetType.Category) {
                    int targetId = action.getTargetObjId();
                    if(action.getActionType() == ActionType.Follow || action.getActionType() == ActionType.Like ) {
                        Objects.requireNonNull(actionsData.get(TargetType.Category)).add(targetId);
                    }
                    else if(action.getActionType() == ActionType.UnFollow || action.getActionType() == ActionType.UnLike) {
                        Objects.requireNonNull(actionsData.get(TargetType.Category)).remove(targetId);
                    }
                }
            }
        }
        return new Pair<>(actionsData,mediaeLastOpenDate);
    }

    /**
     * Runs in its own transaction and commits before onReceived reads the action log. Media,
     * lookup tables and the action log are left in place.
     */
    private void RemoveAllBaseTables(Realm realm) {
        realm.beginTransaction();
        realm.where(AppLayoutItemRO.class).findAll().deleteAllFromRealm();
        realm.where(FolderRO.class).findAll().deleteAllFromRealm();
        realm.where(AlbumRO.class).findAll().deleteAllFromRealm();

        realm.commitTransaction();
    }
}
