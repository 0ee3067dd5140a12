// Stand-in for Realm's query (the Realm database cannot run off a phone). Conditions read the
// model classes' fields by name; they are joined by AND, and or() starts another AND group.
package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds conditions as plain Java checks over whatever list its source returns, reading fields
 * only when findAll's results are evaluated; real Realm rejects an unknown field name when the
 * condition is added, while here a bad name shows up only at evaluation.
 */
public class RealmQuery<E extends RealmObject> {
    interface Source<E> {
        List<E> get();
    }

    private interface Condition {
        boolean matches(Object object);
    }

    private final Realm.Store store;
    private final Source<E> source;
    private final List<List<Condition>> groups = new ArrayList<List<Condition>>();

    RealmQuery(Realm.Store store, Source<E> source) {
        this.store = store;
        this.source = source;
        groups.add(new ArrayList<Condition>());
    }

    private RealmQuery<E> add(Condition condition) {
        groups.get(groups.size() - 1).add(condition);
        return this;
    }

    public RealmQuery<E> equalTo(final String field, final String value) {
        return add(new Condition() {
            public boolean matches(Object object) {
                return value == null ? Realm.Store.read(object, field) == null : value.equals(Realm.Store.read(object, field));
            }
        });
    }

    public RealmQuery<E> equalTo(final String field, final int value) {
        return add(new Condition() {
            public boolean matches(Object object) {
                return ((Number) Realm.Store.read(object, field)).intValue() == value;
            }
        });
    }

    public RealmQuery<E> lessThan(final String field, final int value) {
        return add(new Condition() {
            public boolean matches(Object object) {
                return ((Number) Realm.Store.read(object, field)).intValue() < value;
            }
        });
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<Condition>());
        return this;
    }

    public RealmResults<E> findAll() {
        final List<List<Condition>> query = new ArrayList<List<Condition>>(groups);
        return new RealmResults<E>(store, new Source<E>() {
            public List<E> get() {
                List<E> result = new ArrayList<E>();
                for (E object : source.get()) {
                    for (List<Condition> group : query) {
                        boolean all = true;
                        for (Condition condition : group) {
                            all = all && condition.matches(object);
                        }
                        if (all) {
                            result.add(object);
                            break;
                        }
                    }
                }
                return result;
            }
        });
    }
}
