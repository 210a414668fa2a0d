// Stand-in for Realm's io.realm.DynamicRealm: the stored schema version and the schema edited by a migration.
package io.realm;

public class DynamicRealm {
    private final RealmCache cache;
    private RealmSchema schema;

    DynamicRealm(RealmCache cache) {
        this.cache = cache;
    }

    public static DynamicRealm getInstance(RealmConfiguration configuration) {
        return new DynamicRealm(RealmCache.get(configuration.getPath()));
    }

    public long getVersion() {
        synchronized (cache) {
            return cache.version;
        }
    }

    public RealmSchema getSchema() {
        if (schema == null)
            schema = new RealmSchema(cache.classes());
        return schema;
    }

    public void close() {
    }
}
