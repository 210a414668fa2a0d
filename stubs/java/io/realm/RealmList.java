// Stand-in for Realm's io.realm.RealmList: ArrayList-backed; a stored object's list stores what is added to it.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;

public class RealmList<E> extends AbstractList<E> {
    final ArrayList<E> items = new ArrayList<>();
    /** The store of the object owning this list; null for an unmanaged list. */
    final RealmCache cache;

    public RealmList() {
        cache = null;
    }

    RealmList(RealmCache cache) {
        this.cache = cache;
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public E set(int index, E element) {
        return items.set(index, managed(element));
    }

    @Override
    public void add(int index, E element) {
        items.add(index, managed(element));
        modCount++;
    }

    @Override
    public E remove(int index) {
        modCount++;
        return items.remove(index);
    }

    /** Unmanaged objects added to a managed list are upserted (by primary key) and the stored one linked. */
    @SuppressWarnings("unchecked")
    private E managed(E element) {
        return cache != null && element instanceof RealmObject ? (E) cache.manage((RealmObject) element) : element;
    }
}
