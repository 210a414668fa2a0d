/*
 * Records user actions on media items and other targets, packs each action into one numeric code
 * for the server, and replays the server's action history into the local Realm database. Local
 * actions are built with the field constructors. Server entries come through the JSON or
 * ClientUserAction constructors, which decode the code with setActionCode. sendUserActions turns
 * stored ActionLogRO rows into ActionLog objects, posts them, and on success flags the matching
 * rows as sent. loadUserActions fetches the history since a date, stores any entry not yet
 * present, and applies track lists, settings, search history and like or follow state from it.
 */
package com.bridenia.DataModel.ObjectModel;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.bridenia.Api.ApiService;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.DataModel.RealmDTO.AlbumRO;
import com.bridenia.DataModel.RealmDTO.CategoryRO;
import com.bridenia.DataModel.RealmDTO.MediaRO;
import com.bridenia.DataModel.RealmDTO.OccasionRO;
import com.bridenia.DataModel.RealmDTO.SpeakerRO;
import com.bridenia.DataModel.RealmDTO.TrackListRO;
import com.bridenia.Utility.Util;
import com.bridenia.View.activities.SearchActivity;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionLog {
    private TargetType targetType;
    private ActionType actionType;
    /**
     * Id of the target object, packed from bit 8 of the action code; it is 0 when decoded from a
     * code that carries no id.
     */
    private int targetObjId;
    private String description;
    private Date eventDate;
    /**
     * True for actions that came from the server or that the caller passes as delivered; the short
     * constructor sets false, so the action still counts as unsent.
     */
    private boolean sendToServer;

    public ActionLog(TargetType targetType, ActionType actionType, String description, int targetObjId, Date eventDate, boolean sendToServer){
        this.targetType = targetType;
        this.actionType = actionType;
        this.targetObjId = targetObjId;
        this.description = description;
        this.eventDate = eventDate;
        this.sendToServer = sendToServer;
    }

    /**
     * Builds a new local action stamped with the current time and not yet sent.
     */
    public ActionLog(TargetType targetType, ActionType actionType, String description, int targetObjId){
        this.targetType = targetType;
        this.actionType = actionType;
        this.targetObjId = targetObjId;
        this.description = description;
        this.eventDate = new Date();
        this.sendToServer = false;
    }

    /**
     * intValue keeps only the low 32 bits of C, so the phone bits from bit 32 up are dropped
     * before the type and id are decoded; D is taken as epoch milliseconds.
     */
    public ActionLog(ClientUserAction action){
        setActionCode(action.C.intValue());
        this.description = action.Desc;
        this.eventDate = new Date(action.D);
        this.sendToServer = true;
    }

    /**
     * Accepts lower or upper case keys (c or C, d or D, Desc or desc). A missing code gives 0,
     * which leaves both enums null and the id 0; a missing time gives the epoch date, and a
     * missing description gives an empty string.
     */
    public ActionLog(JSONObject action){
        try {
            int actionCode;
            long eventMillis;
            String desc;
            if (action.has("c"))
                actionCode = action.getInt("c");
            else if (action.has("C"))
                actionCode = action.getInt("C");
            else
                actionCode = 0;
            if (action.has("d"))
                eventMillis = action.getLong("d");
            else if (action.has("D"))
                eventMillis = action.getLong("D");
            else
                eventMillis = 0;
            if (action.has("Desc"))
                desc = action.getString("Desc");
            else if (action.has("desc"))
                desc = action.getString("desc");
            else
                desc = "";
            setActionCode(actionCode);
            this.description = desc;
            this.eventDate = new Date(eventMillis);
            this.sendToServer = true;
        } catch (JSONException ex){
            Log.e("ActionLog", "ActionLog Constructor: ", ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    public TargetType getTargetType(){
        return this.targetType;
    }

    public ActionType getActionType(){
        return this.actionType;
    }

    public String getDescription(){
        return this.description;
    }

    public int getTargetObjId(){
        return this.targetObjId;
    }

    public Date getEventDate(){
        return this.eventDate;
    }

    public boolean getSendToServer() {
        return this.sendToServer;
    }

    public void setTargetObjId(int targetObjId) {
        this.targetObjId = targetObjId;
    }

    public void setTargetType(TargetType targetType){
        this.targetType = targetType;
    }

    public void setActionType(ActionType actionType){
        this.actionType = actionType;
    }

    /**
     * Event time in epoch milliseconds; eventDate must not be null.
     */
    private long getDateLong(){
        return this.eventDate.getTime();
    }

    //Action code layout (from the lowest bit):
    //0-3: action type
    //4-7: target type
    //8 and up: target id
    //32 and up: phone number (only when the user is included)
    private Long getActionCode(Context context, boolean includeUser){
        // Worked example: a Like (3) on an Album (2) with id 5 gives 5 << 8 = 0x500, then OR 0x20
        // = 0x520, then plus 3 = 0x523. Both switches below need non-null enums, because switching
        // on null throws.
        long code = 0;
        if (includeUser) {
            try{
                UserClient userClient = UserClient.getUserClient(context);
                if ((userClient != null) && (userClient.getPhoneNumber() != null)) {
                    // The first two characters of the stored phone number are dropped, and the
                    // rest must parse as a long; any failure is logged and the code is built
                    // without the phone part.
                    long phoneNumber = Long.parseLong(userClient.getPhoneNumber().substring(2));
                    code += (phoneNumber << 32);
                }
            }
            catch (Exception ex){
                Log.e("ActionLog", "getActionCode: ", ex);
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
        // The shift is done in int arithmetic, so the id decodes back intact only while it is
        // below 2^23; ids of 0 or less add nothing.
        if (this.targetObjId > 0)
            code |= this.targetObjId << 8;
        // Target type fills bits 4-7 with a value from 1 to 11; those bits are still zero here, so
        // OR only sets them.
        switch (this.targetType){
            case Media:{
                code |= 0x10;
                break;
            }
            case Album:{
                code |= 0x20;
                break;
            }
            case Speaker:{
                code |= 0x30;
                break;
            }
            case Category:{
                code |= 0x40;
                break;
            }
            case Occasion: {
                code |= 0x50;
                break;
            }
            case Tag:{
                code |= 0x60;
                break;
            }
            case Application:{
                code |= 0x70;
                break;
            }
            case Search:{
                code |= 0x80;
                break;
            }
            case TrackList:{
                code |= 0x90;
                break;
            }
            case Settings:{
                code |= 0xA0;
                break;
            }
            case Comment:{
                code |= 0xB0;
                break;
            }
        }
        // Action type fills bits 0-3 with a value from 1 to 7; the low nibble is still zero, so
        // adding gives the same result as OR.
        switch (this.actionType){
            case Open:{
                code += 0x01;
                break;
            }
            case Download:{
                code += 0x02;
                break;
            }
            case Like:{
                code += 0x03;
                break;
            }
            case Follow:{
                code += 0x04;
                break;
            }
            case UserData: {
                code += 0x05;
                break;
            }
            case UnLike: {
                code += 0x06;
                break;
            }
            case UnFollow: {
                code += 0x07;
                break;
            }
        }
        return code;
    }

    /**
     * Reverses getActionCode for the low 32 bits: the id is everything from bit 8 up, then each
     * nibble selects an enum. A nibble with no case, such as 0, leaves that field unchanged, which
     * means null in the decoding constructors. Example: 0x523 gives id 5, Like and Album.
     */
    private void setActionCode(Integer code){
        this.targetObjId = code >> 8;
        switch (code & 0x0F/*unit digit*/){
            case 1: this.actionType = ActionType.Open;break;
            case 2: this.actionType = ActionType.Download;break;
            case 3: this.actionType = ActionType.Like;break;
            case 4: this.actionType = ActionType.Follow;break;
            case 5: this.actionType = ActionType.UserData;break;
            case 6: this.actionType = ActionType.UnLike;break;
            case 7: this.actionType = ActionType.UnFollow;break;
        }
        // Brings the target-type nibble down to the lowest four bits for the second switch.
        code >>= 4;
        switch (code & 0x0F/*unit digit*/){
            case 1: this.targetType = TargetType.Media;break;
            case 2: this.targetType = TargetType.Album;break;
            case 3: this.targetType = TargetType.Speaker;break;
            case 4: this.targetType = TargetType.Category;break;
            case 5: this.targetType = TargetType.Occasion;break;
            case 6: this.targetType = TargetType.Tag;break;
            case 7: this.targetType = TargetType.Application;break;
            case 8: this.targetType = TargetType.Search;break;
            case 9: this.targetType = TargetType.TrackList;break;
            case 10: this.targetType = TargetType.Settings;break;
            case 11: this.targetType = TargetType.Comment;break;
        }
    }

    /**
     * Server wire format of one action. Gson writes these field names as the JSON keys and by
     * default leaves out null fields, so DevId appears only when it is set.
     */
    class ClientUserAction{
        /**
         * Action id
         */
        Long C;
        /**
         * Action time stamp
         */
        Long D;
        /**
         * Description of action
         */
        String Desc;
        /**
         * Android client Id who has done the action.
         */
        String DevId;

        ClientUserAction(Long actionCode, Long eventMillis, String desc, String devId){
            this.C = actionCode;
            this.D = eventMillis;
            this.Desc =  desc;
            this.DevId = devId;
        }
    }

    /**
     * Packs this action for upload; the phone bits and the device id are added only when addUserId
     * is true, and otherwise DevId is null.
     */
    private ClientUserAction getActionLogServerFormat(Context context, boolean addUserId){
        return new ClientUserAction(this.getActionCode(context, addUserId), this.getDateLong(), this.description, addUserId ? Util.getDeviceId(context): null);
    }

    /**
     * Converts the actions to the server's JSON array through Gson. Only the first action that is
     * kept carries the phone bits and the device id, because the flag is true only while the
     * output list is empty. With onlyUnsent, actions already marked as sent are skipped. An empty
     * input gives an empty array, and output that cannot be reparsed gives null.
     */
    public static JSONArray getActionLogJsonFormat(Context context, List<ActionLog> actionList, boolean onlyUnsent){
        List<ClientUserAction> actionLogList = new ArrayList<>();
        for (ActionLog log: actionList) {
            if (onlyUnsent && log.getSendToServer())
                continue;
            ClientUserAction userAction = log.getActionLogServerFormat(context, (actionLogList.size() == 0));
            actionLogList.add(userAction);
        }
        Gson gson = new Gson();
        String jsonString = gson.toJson(actionLogList.toArray());
        JSONArray json;
        try {
            json = new JSONArray(jsonString);
        } catch (JSONException ex) {
            Log.e("ActionLog", "getActionLogJsonFormat: "+ jsonString, ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
            json = null;
        }
        return json;
    }

    /**
     * Uploads every stored action that passes isValidAction and sends nothing when none pass. The
     * callback runs after the request ends and marks rows as sent only if the server reported
     * success.
     */
    public static void sendUserActions(Context context, List<ActionLogRO> model){
        List<ActionLog> userActions = new ArrayList<>();
        for (ActionLogRO act: model) {
            if (!act.isValidAction())
                continue;
            userActions.add(act.getActionLogObject());
        }
        if (!userActions.isEmpty()) {
            ApiService apiService = new ApiService(context);
            apiService.sendUserActivityLog((received, data) -> {
                if (received) {
                    try (Realm realm = Realm.getDefaultInstance()) {
                        for (ActionLog act : userActions) {
                            // Rows are matched on event date and target id only, and just the
                            // first match is flagged.
                            ActionLogRO actRO = realm.where(ActionLogRO.class).equalTo("eventDate", act.getEventDate()).and().equalTo("targetObjId", act.getTargetObjId()).findFirst();
                            if (actRO != null) {
                                // Each row is updated in its own transaction, so rows flagged
                                // before a failure stay flagged.
                                realm.beginTransaction();
                                actRO.setSendToServer(true);
                                realm.commitTransaction();
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("ActionLog", "syncData: ", ex);
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
            }, userActions);
        }
    }

    // Returns the already stored record, or null when a new one had to be created.
    private static ActionLogRO getOrCreateEquivalentActionLogRO(ActionLog actionLog){
        // A match needs the same event date, target type name and target id. An exception during
        // lookup or insert is logged and also yields null, which the caller handles as a newly
        // stored record.
        try (Realm realm = Realm.getDefaultInstance()) {
            ActionLogRO act = realm.where(ActionLogRO.class).equalTo("eventDate", actionLog.getEventDate()).and().equalTo("targetTypeDesc", actionLog.getTargetType().toString()).and().equalTo("targetObjId", actionLog.getTargetObjId()).findFirst();
            if (act == null){
                realm.beginTransaction();
                // The row is created and filled inside the open transaction; the commit makes it
                // visible to later lookups for the following history entries.
                ActionLogRO newAct = realm.createObject(ActionLogRO.class);
                newAct.FillFromActionLogObject(actionLog);
                realm.copyToRealm(newAct);
                realm.commitTransaction();
            }
            return act;
        }
        catch (Exception ex)
        {
            Log.e("ActionLog", "getEquivalentActionLogRO: ", ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        return null;
    }

    /**
     * Requests the user's action history, passing the lastSync time in milliseconds, or null ticks
     * when lastSync is null. Returns true once the request is issued, not when it succeeds, and
     * returns false without a request when there is no user or phone number.
     */
    public static boolean loadUserActions(Context context, Date lastSync){
        UserClient client = UserClient.getUserClient(context);
        Long ticks = null;
        if (lastSync != null)
            ticks = lastSync.getTime();
        if ((client != null) && (client.getPhoneNumber() != null)) {
            ApiService apiService = new ApiService(context);
            apiService.getUserActionHistory((received, data) -> {
                // Only for the user who asked: log-off syncs, then clears, before the answer comes.
                if (received && client.getPhoneNumber().equals(UserClient.getUserClient(context).getPhoneNumber())) {
                    try {
                        // The history sits under the ua key; a missing key or a bad entry stops
                        // the remaining entries, and the error is logged.
                        JSONArray actions = data.getJSONArray("ua");
                        if (actions.length() > 0){
                            for (int i = 0; i < actions.length(); i++){
                                ActionLog log = new ActionLog(actions.getJSONObject(i));
                                // Every entry is stored locally if it is not already present;
                                // roLog is null when the entry was just added, and that decides
                                // below whether like and follow state is replayed.
                                ActionLogRO roLog = getOrCreateEquivalentActionLogRO(log);
                                // For track lists the description holds a JSON array of objects,
                                // each with a title and an items array of media ids; each object
                                // is merged into the TrackListRO with the same title.
                                if (log.getTargetType() == TargetType.TrackList) {
                                    try(Realm realm = Realm.getDefaultInstance()){
                                        // Existing lists are indexed by title once per history
                                        // entry; lists created further down are not added to this
                                        // map.
                                        HashMap<String, TrackListRO> trackListsByTitle = new HashMap<>();
                                        List<TrackListRO> storedTrackLists = realm.where(TrackListRO.class).findAll();
                                        for (TrackListRO p: storedTrackLists)
                                            trackListsByTitle.put(p.getTitle(), p);
                                        JSONArray tracks = new JSONArray(log.getDescription());
                                        for (int j = 0; j < tracks.length(); j++){
                                            JSONObject track = tracks.getJSONObject(j);
                                            String tTitle = track.getString("title");
                                            JSONArray tItems = track.getJSONArray("items");
                                            // Each track uses one transaction: a new title is
                                            // created with the title as its primary key value and
                                            // gets all items, while an existing list only gains
                                            // the items it lacks. Example: stored [1,2] plus
                                            // incoming [2,3] becomes [1,2,3].
                                            realm.beginTransaction();
                                            if (!trackListsByTitle.containsKey(tTitle)){
                                                TrackListRO trackListRO = realm.createObject(TrackListRO.class, tTitle);
                                                for (int k =0; k < tItems.length(); k++) {
                                                    int itemId = tItems.getInt(k);
                                                    trackListRO.addMedia(itemId);
                                                }
                                                realm.copyToRealm(trackListRO);
                                            }
                                            else {
                                                TrackListRO trackListRO = trackListsByTitle.get(tTitle);
                                                if (trackListRO != null) {
                                                    for (int k = 0; k < tItems.length(); k++) {
                                                        int item = tItems.getInt(k);
                                                        // An item is added only when the list exists and
                                                        // lacks that id, so replaying the same entry twice
                                                        // adds nothing.
                                                        if ((trackListRO.getMediaList() != null) && (!trackListRO.getMediaList().contains(item)))
                                                            trackListRO.addMedia(item);
                                                    }
                                                    realm.copyToRealmOrUpdate(trackListRO);
                                                }
                                            }
                                            realm.commitTransaction();
                                        }
                                    }
                                    catch (Exception ex)
                                    {
                                        Log.e("ActionLog", "loadUserActionsFromServer (parse user tracks json): ", ex);
                                        FirebaseCrashlytics.getInstance().recordException(ex);
                                    }
                                }
                                else if (log.getTargetType() == TargetType.Settings){
                                    // Settings arrive in the description as Gson JSON of
                                    // SettingsDto. They replace the stored settings only when
                                    // their last change date is later, so an older or equal entry
                                    // is ignored.
                                    SettingsDto currentSettings = SettingsDto.getSetting(context);
                                    try {
                                        SettingsDto newSettings = new Gson().fromJson(log.getDescription(), SettingsDto.class);
                                        if (newSettings.getLastChangeDate() > currentSettings.getLastChangeDate())
                                            SettingsDto.saveSettings(context, newSettings);
                                    }
                                    catch (Exception ex)
                                    {
                                        Log.e("ActionLog", "loadUserActionsFromServer (parse settings json): ", ex);
                                        FirebaseCrashlytics.getInstance().recordException(ex);
                                    }
                                }
                                else if (log.getTargetType() == TargetType.Search){
                                    // Search entries go into the local search history, with the
                                    // description as the search text.
                                    SearchActivity.AddSearchItemToHistoryLog(context, log.getDescription(), false);
                                }
                                else {
                                    // Like and follow state is replayed only for entries stored
                                    // just now with a non-negative id, so a history entry already
                                    // known locally never flips a flag again.
                                    if ((roLog == null) && (log.getTargetObjId() >= 0)) {
                                        try (Realm realm = Realm.getDefaultInstance()) {
                                            realm.beginTransaction();
                                            // Tag, Application and the other target types have no
                                            // case here and change nothing.
                                            switch (log.getTargetType()) {
                                                case Media: {
                                                    MediaRO m = realm.where(MediaRO.class).equalTo("id", log.getTargetObjId()).findFirst();
                                                    if (m != null) {
                                                        // The flag is flipped only when it disagrees with
                                                        // the action: Like or Follow turns it on, UnLike or
                                                        // UnFollow turns it off, and Open, Download or
                                                        // UserData leave it alone. Example: a Like on a
                                                        // media item that is already liked changes nothing.
                                                        if ((m.isLikeByCurrentUser() && (log.getActionType() == ActionType.UnLike || log.getActionType() == ActionType.UnFollow)) || (!m.isLikeByCurrentUser() && (log.getActionType() == ActionType.Like || log.getActionType() == ActionType.Follow)))
                                                            m.setLikeByCurrentUser(!m.isLikeByCurrentUser());
                                                    }
                                                    break;
                                                }
                                                case Album: {
                                                    AlbumRO a = realm.where(AlbumRO.class).equalTo("id", log.getTargetObjId()).findFirst();
                                                    if (a != null) {
                                                        if ((a.isLikeByCurrentUser() && (log.getActionType() == ActionType.UnLike || log.getActionType() == ActionType.UnFollow)) || (!a.isLikeByCurrentUser() && (log.getActionType() == ActionType.Like || log.getActionType() == ActionType.Follow)))
                                                            a.setLikeByCurrentUser(!a.isLikeByCurrentUser());
                                                    }
                                                    break;
                                                }
                                                case Speaker: {
                                                    SpeakerRO s = realm.where(SpeakerRO.class).equalTo("id", log.getTargetObjId()).findFirst();
                                                    if (s != null) {
                                                        // Speakers, categories and occasions follow the same
                                                        // rule on their follow flag, so a Like counts as a
                                                        // follow here.
                                                        if ((s.isFollowByCurrentUser() && (log.getActionType() == ActionType.UnLike || log.getActionType() == ActionType.UnFollow)) || (!s.isFollowByCurrentUser() && (log.getActionType() == ActionType.Like || log.getActionType() == ActionType.Follow)))
                                                            s.setFollowByCurrentUser(!s.isFollowByCurrentUser());
                                                    }
                                                    break;
                                                }
                                                case Category: {
                                                    CategoryRO c = realm.where(CategoryRO.class).equalTo("id", log.getTargetObjId()).findFirst();
                                                    if (c != null) {
                                                        if ((c.isFollowByCurrentUser() && (log.getActionType() == ActionType.UnLike || log.getActionType() == ActionType.UnFollow)) || (!c.isFollowByCurrentUser() && (log.getActionType() == ActionType.Like || log.getActionType() == ActionType.Follow)))
                                                            c.setFollowByCurrentUser(!c.isFollowByCurrentUser());
                                                    }
                                                    break;
                                                }
                                                case Occasion: {
                                                    OccasionRO o = realm.where(OccasionRO.class).equalTo("id", log.getTargetObjId()).findFirst();
                                                    if (o != null) {
                                                        if ((o.isFollowByCurrentUser() && (log.getActionType() == ActionType.UnLike || log.getActionType() == ActionType.UnFollow)) || (!o.isFollowByCurrentUser() && (log.getActionType() == ActionType.Like || log.getActionType() == ActionType.Follow)))
                                                            o.setFollowByCurrentUser(!o.isFollowByCurrentUser());
                                                    }
                                                    break;
                                                }
                                            }
                                            realm.commitTransaction();
                                        } catch (Exception ex) {
                                            Log.e("ActionLog", "loadUserActionsFromServer: ", ex);
                                            FirebaseCrashlytics.getInstance().recordException(ex);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("ActionLog", "loadUserActionsFromServer: ", ex);
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
            }, client.getPhoneNumber(), ticks);
            return true;
        }
        return false;
    }
}
