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

    private RealmQuery.Source<E> elements() {
        return new RealmQuery.Source<E>() {
            public List<E> get() {
                synchronized (store) {
                    return new ArrayList<E>(RealmList.this);
                }
            }
        };
    }

    public RealmQuery<E> where() {
        return new RealmQuery<E>(store, elements());
    }

    public RealmResults<E> sort(final String field, final Sort order) {
        final RealmQuery.Source<E> elements = elements();
        return new RealmResults<E>(store, new RealmQuery.Source<E>() {
            public List<E> get() {
                return Realm.Store.sorted(elements.get(), field, order);
            }
        });
    }
}
