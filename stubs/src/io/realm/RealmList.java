// Stand-in for Realm's list field (the Realm database cannot run off a phone): the objects it
// holds are the store's own, so queries and sorts over it see their current values.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmList<E extends RealmObject> extends ArrayList<E> {
    private final Realm.Store store;

    RealmList(Realm.Store store) {
        this.store = store;
    }

    public RealmQuery<E> where() {
        return new RealmQuery<E>(store, new RealmQuery.Source<E>() {
            public List<E> get() {
                synchronized (store) {
                    return new ArrayList<E>(RealmList.this);
                }
            }
        });
    }

    public RealmResults<E> sort(String field, Sort order) {
        return where().findAll().sort(field, order);
    }
}
