// Stand-in for Realm's live query results (the Realm database cannot run off a phone). They hold
// what their query found at the last commit; each commit evaluates them anew and then calls their
// listeners on the looper of the thread that added them.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a plain list that each commit replaces, with listeners posted to the adding thread's
 * handler.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final Realm.Store store;
    private final RealmQuery.Source<E> query;
    private volatile List<E> data;
    private final List<Handler> handlers = new ArrayList<Handler>();
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new ArrayList<RealmChangeListener<RealmResults<E>>>();

    RealmResults(Realm.Store store, RealmQuery.Source<E> query) {
        this.store = store;
        this.query = query;
        synchronized (store) {
            data = query.get();
            store.register(this);
        }
    }

    void refresh() {
        data = query.get();
        synchronized (listeners) {
            for (int x = 0; x < listeners.size(); x++) {
                final RealmChangeListener<RealmResults<E>> listener = listeners.get(x);
                handlers.get(x).post(new Runnable() {
                    public void run() {
                        listener.onChange(RealmResults.this);
                    }
                });
            }
        }
    }

    /**
     * Reads the current list with no thread check, whereas real Realm throws IllegalStateException
     * when results are used off their creating thread.
     */
    @Override
    public E get(int index) {
        return data.get(index);
    }

    @Override
    public int size() {
        return data.size();
    }

    public RealmResults<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    public RealmResults<E> sort(final String field, final Sort order) {
        return new RealmResults<E>(store, new RealmQuery.Source<E>() {
            public List<E> get() {
                return Realm.Store.sorted(query.get(), field, order);
            }
        });
    }

    public void deleteAllFromRealm() {
        for (E object : data) {
            store.delete(object);
        }
    }

    public void removeChangeListeners() {
        synchronized (listeners) {
            handlers.clear();
            listeners.clear();
        }
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        synchronized (listeners) {
            handlers.add(new Handler(Looper.myLooper()));
            listeners.add(listener);
        }
    }
}
