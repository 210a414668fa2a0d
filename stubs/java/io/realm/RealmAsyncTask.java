// Stand-in for Realm's io.realm.RealmAsyncTask: handle on a queued async transaction.
package io.realm;

public interface RealmAsyncTask {
}
