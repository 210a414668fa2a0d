// Stand-in for Realm's io.realm.RealmObject: a stored instance is the managed object itself.
package io.realm;

import java.util.Collections;

public abstract class RealmObject {
    /** The store holding this instance; null while the object is unmanaged or after deletion. */
    transient RealmCache managedBy;

    public final void deleteFromRealm() {
        if (managedBy == null)
            throw new IllegalStateException("Object not managed by Realm, so it cannot be removed.");
        managedBy.delete(Collections.singletonList(this));
    }
}
