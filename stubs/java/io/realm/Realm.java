// Stand-in for Realm's io.realm.Realm: a per-thread, ref-counted handle on one file's in-memory store.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Realm implements Closeable {
    static volatile File filesDir;
    private static volatile RealmConfiguration defaultConfiguration;
    private static final ExecutorService asyncExecutor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "RealmAsyncTransaction");
        thread.setDaemon(true);
        return thread;
    });

    private final RealmConfiguration configuration;
    private final RealmCache cache;
    private int referenceCount;
    private boolean inTransaction;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmConfiguration configuration, RealmCache cache) {
        this.configuration = configuration;
        this.cache = cache;
    }

    public static void init(Context context) {
        filesDir = context.getFilesDir();
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null)
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        return getInstance(defaultConfiguration);
    }

    /** Returns this thread's open instance for the file, or opens one (migrating an older store). */
    public static Realm getInstance(RealmConfiguration configuration) {
        RealmCache cache = RealmCache.get(configuration.getPath());
        Realm realm = cache.threadRealm.get();
        if (realm == null) {
            cache.open(configuration);
            realm = new Realm(configuration, cache);
            cache.threadRealm.set(realm);
        }
        realm.referenceCount++;
        return realm;
    }

    public String getPath() {
        return configuration.getPath();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(cache, clazz);
    }

    public void beginTransaction() {
        if (inTransaction)
            throw new IllegalStateException("The Realm is already in a write transaction in " + getPath());
        cache.writeLock.lock();
        inTransaction = true;
    }

    public void commitTransaction() {
        if (!inTransaction)
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        inTransaction = false;
        cache.writeLock.unlock();
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        return cache.create(clazz, null, false);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        return cache.create(clazz, primaryKeyValue, true);
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        return cache.copy(object, false);
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        if (RealmCache.primaryKey(object.getClass()) == null)
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        return cache.copy(object, true);
    }

    /** Queues the transaction to run later on a background thread, in its own instance and transaction. */
    public RealmAsyncTask executeTransactionAsync(Transaction transaction) {
        RealmConfiguration config = configuration;
        asyncExecutor.submit(() -> {
            // Writes go straight to memory, so if execute throws, close still commits and the
            // changes stay, whereas Realm cancels the transaction and undoes them.
            try (Realm realm = getInstance(config)) {
                realm.beginTransaction();
                transaction.execute(realm);
                realm.commitTransaction();
            }
        });
        // This handle cannot cancel anything, whereas Realm's RealmAsyncTask has cancel() and
        // isCancelled().
        return new RealmAsyncTask() {
        };
    }

    /** Only the last close of this thread's instance releases it, ending any open transaction. */
    @Override
    public void close() {
        if (referenceCount == 0 || --referenceCount > 0)
            return;
        if (inTransaction)
            commitTransaction();
        cache.threadRealm.remove();
    }
}
