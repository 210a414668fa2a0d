// Stand-in for Realm's io.realm.RealmCache: the in-memory store of one Realm file, its thread instances and write lock.
package io.realm;

import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

final class RealmCache {
    /**
     * Stores are kept per path only for the life of the process and are never written to disk,
     * unlike Realm's files.
     */
    private static final Map<String, RealmCache> caches = new HashMap<>();
    private static final Map<Class<?>, List<Field>> persistedFields = new ConcurrentHashMap<>();

    final ReentrantLock writeLock = new ReentrantLock();
    final ThreadLocal<Realm> threadRealm = new ThreadLocal<>();
    /** Schema version of the store; -1 until a typed Realm opens it. */
    long version = -1;
    /** Stored objects per model class, in insertion order. */
    private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();

    static synchronized RealmCache get(String path) {
        return caches.computeIfAbsent(path, p -> new RealmCache());
    }

    /** Sets the schema version on first open, running the migration when an older store is opened. */
    synchronized void open(RealmConfiguration configuration) {
        long wanted = configuration.getSchemaVersion();
        // A missing migration is skipped and the version still rises, whereas Realm throws
        // RealmMigrationNeededException when the schema changed. A configuration asking for a
        // lower version is also accepted here, where Realm throws.
        if (version >= 0 && version < wanted && configuration.getMigration() != null)
            configuration.getMigration().migrate(new DynamicRealm(this), version, wanted);
        if (version < wanted)
            version = wanted;
    }

    synchronized Set<Class<?>> classes() {
        return new HashSet<>(tables.keySet());
    }

    @SuppressWarnings("unchecked")
    synchronized <E extends RealmObject> List<E> snapshot(Class<E> clazz) {
        // The copied list does not follow later writes, unlike Realm's live, auto-updating
        // RealmResults.
        return new ArrayList<>((List<E>) (List<?>) tables.getOrDefault(clazz, Collections.emptyList()));
    }

    synchronized <E extends RealmObject> E create(Class<E> clazz, Object primaryKey, boolean withPrimaryKey) {
        E object = newInstance(clazz);
        if (withPrimaryKey) {
            Field pk = primaryKey(clazz);
            if (pk == null)
                throw new IllegalStateException(clazz.getSimpleName() + " has no primary key");
            set(pk, object, primaryKey instanceof Number ? coerce(pk.getType(), (Number) primaryKey) : primaryKey);
            if (findByPrimaryKey(clazz, get(pk, object)) != null)
                throw new RealmPrimaryKeyConstraintException("Primary key value already exists: " + primaryKey);
        }
        Map<RealmObject, RealmObject> done = new IdentityHashMap<>();
        done.put(object, object);
        fill(object, object, false, done);
        store(object);
        return object;
    }

    @SuppressWarnings("unchecked")
    synchronized <E extends RealmObject> E copy(E object, boolean update) {
        return (E) copy(object, update, new IdentityHashMap<>());
    }

    synchronized RealmObject manage(RealmObject object) {
        return copy(object, primaryKey(object.getClass()) != null, new IdentityHashMap<>());
    }

    /** Removes the objects, unlinking them from every list and to-one field of the stored objects. */
    synchronized void delete(Collection<? extends RealmObject> objects) {
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        for (RealmObject object : objects)
            if (object.managedBy == this)
                gone.add(object);
        for (List<RealmObject> table : tables.values())
            table.removeIf(gone::contains);
        for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet())
            for (Field field : fields(table.getKey()))
                for (RealmObject row : table.getValue()) {
                    Object value = get(field, row);
                    if (value instanceof RealmObject && gone.contains(value))
                        set(field, row, null);
                    else if (value instanceof RealmList)
                        ((RealmList<?>) value).items.removeIf(gone::contains);
                }
        for (Object object : gone)
            ((RealmObject) object).managedBy = null;
    }

    /**
     * Copies an unmanaged object into the store. With a primary key already stored, update
     * overwrites that stored instance field by field, else it fails; linked objects go the same way.
     */
    private RealmObject copy(RealmObject source, boolean update, Map<RealmObject, RealmObject> done) {
        if (source.managedBy == this)
            return source;
        RealmObject target = done.get(source);
        if (target != null)
            return target;
        Field pk = primaryKey(source.getClass());
        target = pk == null ? null : findByPrimaryKey(source.getClass(), get(pk, source));
        if (target != null && !update)
            throw new RealmPrimaryKeyConstraintException("Primary key value already exists: " + get(pk, source));
        boolean isNew = target == null;
        if (isNew)
            target = newInstance(source.getClass());
        done.put(source, target);
        fill(target, source, update, done);
        if (isNew)
            store(target);
        return target;
    }

    @SuppressWarnings("unchecked")
    private void fill(RealmObject target, RealmObject source, boolean update, Map<RealmObject, RealmObject> done) {
        for (Field field : fields(target.getClass())) {
            Object value = get(field, source);
            if (value instanceof RealmObject) {
                value = copy((RealmObject) value, update, done);
            } else if (field.getType() == RealmList.class) {
                List<Object> elements = new ArrayList<>();
                if (value != null)
                    for (Object element : (RealmList<?>) value)
                        elements.add(element instanceof RealmObject ? copy((RealmObject) element, update, done) : element);
                RealmList<Object> list = (RealmList<Object>) get(field, target);
                if (list == null || list.cache != this)
                    list = new RealmList<>(this);
                list.items.clear();
                list.items.addAll(elements);
                value = list;
            }
            set(field, target, value);
        }
    }

    /**
     * The stored instance is the one handed back, and every thread shares it, whereas Realm gives
     * each thread its own proxy over a versioned snapshot.
     */
    private void store(RealmObject object) {
        object.managedBy = this;
        tables.computeIfAbsent(object.getClass(), c -> new ArrayList<>()).add(object);
    }

    private RealmObject findByPrimaryKey(Class<?> clazz, Object key) {
        Field pk = primaryKey(clazz);
        for (RealmObject row : tables.getOrDefault(clazz, Collections.emptyList()))
            if (compare(get(pk, row), key) == 0)
                return row;
        return null;
    }

    /** Compares stored values: nulls first, numbers by value, others by their natural order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null)
            return a == b ? 0 : a == null ? -1 : 1;
        // Numbers are compared by longValue, so 1.2 and 1.7 both become 1 and count as equal,
        // whereas Realm compares float and double values exactly.
        if (a instanceof Number && b instanceof Number)
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        return ((Comparable) a).compareTo(b);
    }

    /** The persisted fields of a model class: its and its superclasses' non-static, non-transient fields. */
    static List<Field> fields(Class<?> clazz) {
        return persistedFields.computeIfAbsent(clazz, c -> {
            List<Field> list = new ArrayList<>();
            for (Class<?> t = c; t != RealmObject.class && t != Object.class; t = t.getSuperclass())
                for (Field f : t.getDeclaredFields())
                    if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers()) && !f.isSynthetic()) {
                        f.setAccessible(true);
                        list.add(f);
                    }
            return list;
        });
    }

    static Field field(Class<?> clazz, String name) {
        for (Field f : fields(clazz))
            if (f.getName().equals(name))
                return f;
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + clazz.getSimpleName() + "'.");
    }

    static Field primaryKey(Class<?> clazz) {
        for (Field f : fields(clazz))
            if (f.isAnnotationPresent(PrimaryKey.class))
                return f;
        return null;
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object coerce(Class<?> type, Number value) {
        if (type == long.class || type == Long.class)
            return value.longValue();
        return type == int.class || type == Integer.class ? (Object) value.intValue() : value;
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            var constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create " + clazz.getName(), e);
        }
    }
}
