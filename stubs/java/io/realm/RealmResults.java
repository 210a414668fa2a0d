// Stand-in for Realm's io.realm.RealmResults: a snapshot of the objects a query found.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final RealmCache cache;
    private final List<E> rows;

    RealmResults(RealmCache cache, List<E> rows) {
        this.cache = cache;
        this.rows = rows;
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    /**
     * This stub needs no write transaction here, though Realm throws outside one.
     */
    public boolean deleteAllFromRealm() {
        if (rows.isEmpty())
            return false;
        cache.delete(rows);
        rows.clear();
        return true;
    }
}
