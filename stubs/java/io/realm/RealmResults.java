// Stand-in for Realm's RealmResults (in-memory store for running under Robolectric),
// written for this project. Holds the stored objects a query found, in the query's order.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final List<E> rows;

    RealmResults(Realm realm, List<E> rows) {
        this.realm = realm;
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

    /** Removes these objects from the store; needs a write transaction. */
    public boolean deleteAllFromRealm() {
        realm.deleteRows(rows);
        boolean deleted = !rows.isEmpty();
        rows.clear();
        return deleted;
    }

    /** As in early Realm versions, clearing the results deletes the objects from the store. */
    @Override
    public void clear() {
        deleteAllFromRealm();
    }
}
