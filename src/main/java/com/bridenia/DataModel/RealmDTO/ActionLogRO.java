/*
 * Stores user action logs in Realm and converts between them and ActionLog objects. Target and
 * action types are kept as their enum names in string fields and turned back with valueOf.
 * AddLogToDB first rewrites album targets whose ids fall in one of the virtual album ranges into
 * occasion, speaker or category targets. AddActionToDb then inserts the entry only if no row with
 * the same event date and target id exists. All field access goes through the realmGet$/realmSet$
 * methods of the generated proxy interface.
 */
package com.bridenia.DataModel.RealmDTO;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.bridenia.Api.BaseInfoParser;
import com.bridenia.DataModel.ObjectModel.ActionLog;
import com.bridenia.DataModel.ObjectModel.ActionType;
import com.bridenia.DataModel.ObjectModel.TargetType;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.com_bridenia_DataModel_RealmDTO_ActionLogRORealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

public class ActionLogRO extends RealmObject
        implements com_bridenia_DataModel_RealmDTO_ActionLogRORealmProxyInterface {
    private static final String TAG = "ActionLogRO";

    private int targetObjId;
    /**
     * The name of a TargetType constant, set by saveTargetType and read back by getTargetType
     * through valueOf.
     */
    private String targetTypeDesc;
    private String actionTypeDesc;
    private String description;
    /**
     * Copied from and back to ActionLog. setSendToServer lets callers flip it after the row
     * exists.
     */
    private boolean sendToServer;
    private Date eventDate;

    /**
     * The injectObjectContext call runs only when the instance is a Realm proxy. A plain instance
     * built by the app skips it.
     */
    public ActionLogRO() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public ActionLogRO(ActionLog actionLogObject) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        FillFromActionLogObject(actionLogObject);
    }

    /**
     * Throws NullPointerException if actionLogObject is null, or if its target or action type is
     * null, because saveTargetType and saveActionType call toString on them.
     */
    public void FillFromActionLogObject(ActionLog actionLogObject) {
        this.saveTargetType(actionLogObject.getTargetType());
        this.saveActionType(actionLogObject.getActionType());
        this.realmSet$description(actionLogObject.getDescription());
        this.realmSet$targetObjId(actionLogObject.getTargetObjId());
        this.realmSet$eventDate(actionLogObject.getEventDate());
        this.realmSet$sendToServer(actionLogObject.getSendToServer());
    }

    /**
     * Fails with an exception if either stored type name is null or no longer names an enum
     * constant, since valueOf accepts neither.
     */
    public ActionLog getActionLogObject() {
        return new ActionLog(this.getTargetType(),
                this.getActionType(),
                this.realmGet$description(),
                this.realmGet$targetObjId(),
                this.realmGet$eventDate(),
                this.realmGet$sendToServer());
    }

    /**
     * Logs opening a page as an Open action on the Application target, with the dialog id as the
     * target id. It goes straight to AddActionToDb and skips the album remapping.
     */
    public static void AddOpenPageLog(int dialogId, String description) {
        AddActionToDb(new ActionLog(TargetType.Application,
                ActionType.Open,
                description,
                dialogId));
    }

    public static void AddLogToDB(ActionLog actionLogObject) {
        if (actionLogObject != null) {
            // if an album is targeted and its id lies in a virtual album range
            if (actionLogObject.getTargetType() == TargetType.Album
                    && actionLogObject.getTargetObjId() > BaseInfoParser.virtualAlbumsIdRange) {
                // The ranges are tested in order (occasion, then speaker, then category), and both
                // bounds are inclusive. If the ranges overlapped, the first match would win.
                if (actionLogObject.getTargetObjId() >= BaseInfoParser.occasionAlbumsBaseId &&
                        actionLogObject.getTargetObjId() <= (BaseInfoParser.occasionAlbumsBaseId + BaseInfoParser.virtualAlbumsIdRange)) {
                    // it is an occasion virtual album
                    actionLogObject.setTargetObjId(actionLogObject.getTargetObjId() - BaseInfoParser.occasionAlbumsBaseId);
                    actionLogObject.setTargetType(TargetType.Occasion);
                    // On virtual albums, Like and UnLike are recorded as Follow and UnFollow.
                    // Other action types keep their type and only get the new target.
                    if (actionLogObject.getActionType() == ActionType.Like)
                        actionLogObject.setActionType(ActionType.Follow);
                    else if (actionLogObject.getActionType() == ActionType.UnLike)
                        actionLogObject.setActionType(ActionType.UnFollow);
                } else if (actionLogObject.getTargetObjId() >= BaseInfoParser.speakerAlbumsBaseId &&
                        actionLogObject.getTargetObjId() <= (BaseInfoParser.speakerAlbumsBaseId + BaseInfoParser.virtualAlbumsIdRange)) {
                    // it is a speaker virtual album
                    actionLogObject.setTargetObjId(actionLogObject.getTargetObjId() - BaseInfoParser.speakerAlbumsBaseId);
                    actionLogObject.setTargetType(TargetType.Speaker);
                    if (actionLogObject.getActionType() == ActionType.Like)
                        actionLogObject.setActionType(ActionType.Follow);
                    else if (actionLogObject.getActionType() == ActionType.UnLike)
                        actionLogObject.setActionType(ActionType.UnFollow);
                } else if (actionLogObject.getTargetObjId() >= BaseInfoParser.categoryAlbumsBaseId &&
                        actionLogObject.getTargetObjId() <= (BaseInfoParser.categoryAlbumsBaseId + BaseInfoParser.virtualAlbumsIdRange)) {
                    // it is a category virtual album
                    actionLogObject.setTargetObjId(actionLogObject.getTargetObjId() - BaseInfoParser.categoryAlbumsBaseId);
                    actionLogObject.setTargetType(TargetType.Category);
                    if (actionLogObject.getActionType() == ActionType.Like)
                        actionLogObject.setActionType(ActionType.Follow);
                    else if (actionLogObject.getActionType() == ActionType.UnLike)
                        actionLogObject.setActionType(ActionType.UnFollow);
                }
            }
            // Reached for every non-null log, whether it was remapped or not. An id that matches
            // none of the three ranges is stored as an album log as it is.
            AddActionToDb(actionLogObject);
        }
    }

    /**
     * Opens the default Realm in try-with-resources, so the instance is closed on every path,
     * including after an exception.
     */
    private static void AddActionToDb(ActionLog actionLogObject) {
        if (actionLogObject != null) {
            try (Realm realm = Realm.getDefaultInstance()) {
                // Duplicate check: a row with the same eventDate and targetObjId counts as the
                // same event, even if its type or action differs.
                ActionLogRO result = realm.where(ActionLogRO.class)
                        .equalTo("eventDate", actionLogObject.getEventDate())
                        .and()
                        .equalTo("targetObjId", actionLogObject.getTargetObjId())
                        .findFirst();
                if (result == null) {
                    ActionLogRO actionLogRO = new ActionLogRO(actionLogObject);
                    // Rows without both type names are dropped silently instead of being written.
                    if (actionLogRO.isValidAction()) {
                        realm.beginTransaction();
                        realm.copyToRealm(actionLogRO);
                        realm.commitTransaction();
                    }
                }
            } catch (Exception e) {
                // The failing log is serialized with Gson so the report shows the entry that could
                // not be stored.
                Log.e(TAG, "AddActionToDb: " + new Gson().toJson(actionLogObject), e);
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.recordException(e);
            }
        }
    }

    /**
     * Checks only the two type names. Description and event date may be null.
     */
    public boolean isValidAction() {
        return this.realmGet$targetTypeDesc() != null && this.realmGet$actionTypeDesc() != null;
    }

    public TargetType getTargetType() {
        return TargetType.valueOf(realmGet$targetTypeDesc());
    }

    public ActionType getActionType() {
        return ActionType.valueOf(realmGet$actionTypeDesc());
    }

    public String getDescription() {
        return realmGet$description();
    }

    public int getTargetObjId() {
        return realmGet$targetObjId();
    }

    public Date getEventDate() {
        return realmGet$eventDate();
    }

    public boolean getSendToServer() {
        return realmGet$sendToServer();
    }

    public void setSendToServer(boolean sendToServer) {
        realmSet$sendToServer(sendToServer);
    }

    public void saveTargetType(TargetType targetType) {
        this.realmSet$targetTypeDesc(targetType.toString());
    }

    public void saveActionType(ActionType actionType) {
        this.realmSet$actionTypeDesc(actionType.toString());
    }

    /**
     * In this class the accessors read and write the plain fields. Routing every access through
     * them lets Realm's proxy subclass redirect reads and writes to managed storage.
     */
    @Override
    public String realmGet$actionTypeDesc() {
        return actionTypeDesc;
    }

    @Override
    public String realmGet$description() {
        return description;
    }

    @Override
    public Date realmGet$eventDate() {
        return eventDate;
    }

    @Override
    public boolean realmGet$sendToServer() {
        return sendToServer;
    }

    @Override
    public int realmGet$targetObjId() {
        return targetObjId;
    }

    @Override
    public String realmGet$targetTypeDesc() {
        return targetTypeDesc;
    }

    @Override
    public void realmSet$actionTypeDesc(String actionTypeDesc) {
        this.actionTypeDesc = actionTypeDesc;
    }

    @Override
    public void realmSet$description(String description) {
        this.description = description;
    }

    @Override
    public void realmSet$eventDate(Date eventDate) {
        this.eventDate = eventDate;
    }

    @Override
    public void realmSet$sendToServer(boolean sendToServer) {
        this.sendToServer = sendToServer;
    }

    @Override
    public void realmSet$targetObjId(int targetObjId) {
        this.targetObjId = targetObjId;
    }

    @Override
    public void realmSet$targetTypeDesc(String targetTypeDesc) {
        this.targetTypeDesc = targetTypeDesc;
    }
}
