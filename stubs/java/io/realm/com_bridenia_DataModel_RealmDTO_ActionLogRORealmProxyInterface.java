// Stand-in for the accessor interface Realm's annotation processor generates for ActionLogRO.
package io.realm;

import java.util.Date;

public interface com_bridenia_DataModel_RealmDTO_ActionLogRORealmProxyInterface {
    String realmGet$actionTypeDesc();

    String realmGet$description();

    Date realmGet$eventDate();

    boolean realmGet$sendToServer();

    int realmGet$targetObjId();

    String realmGet$targetTypeDesc();

    void realmSet$actionTypeDesc(String value);

    void realmSet$description(String value);

    void realmSet$eventDate(Date value);

    void realmSet$sendToServer(boolean value);

    void realmSet$targetObjId(int value);

    void realmSet$targetTypeDesc(String value);
}
