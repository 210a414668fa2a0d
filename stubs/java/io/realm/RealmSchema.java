// Stand-in for Realm's io.realm.RealmSchema: the classes of a store, by simple class name.
package io.realm;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RealmSchema {
    private final Map<String, RealmObjectSchema> classes = new HashMap<>();

    RealmSchema(Set<Class<?>> storedClasses) {
        for (Class<?> clazz : storedClasses) {
            RealmObjectSchema objectSchema = create(clazz.getSimpleName());
            for (Field field : RealmCache.fields(clazz))
                objectSchema.addField(field.getName(), field.getType());
        }
    }

    public RealmObjectSchema get(String className) {
        return classes.get(className);
    }

    /**
     * This stub always allows this; a typed Realm's schema is immutable and refuses create.
     */
    public RealmObjectSchema create(String className) {
        if (classes.containsKey(className))
            throw new IllegalArgumentException("Class already exists: " + className);
        RealmObjectSchema objectSchema = new RealmObjectSchema(className);
        classes.put(className, objectSchema);
        return objectSchema;
    }
}
