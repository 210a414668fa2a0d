/*
 * Upgrades the Realm schema step by step from the stored version. Version 0 gains an int
 * systemCode on AlbumRO and a new FolderRO table that holds AlbumRO lists. Every version up to 2
 * gains a link string on AppLayoutItemRO.
 */
package com.bridenia.DataModel;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

public class MyMigration implements RealmMigration {
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // DynamicRealm exposes an editable schema
        RealmSchema schema = realm.getSchema();
        if (oldVersion == 0) {
            schema.get("AlbumRO")
                    .addField("systemCode", int.class);
            schema.create("FolderRO")
                    .addField("id", int.class, FieldAttribute.PRIMARY_KEY)
                    .addField("systemCode", int.class)
                    .addField("title", String.class)
                    .addField("imageUrl", String.class)
                    .addRealmListField("albumList", schema.get("AlbumRO"))
                    .addField("description", String.class)
                    .addField("favoriteCount", int.class)
                    .addField("likeByCurrentUser", boolean.class)
                    .addField("order", int.class);
            // Moves the counter to version 1, so a database at version 0 also passes the next
            // check and gets both changes; a database above version 2 gets neither.
            oldVersion++;
        }
        if (oldVersion <= 2) {
            schema.get("AppLayoutItemRO")
                    .addField("link", String.class);
        }
    }
}
