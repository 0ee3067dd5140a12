// Stand-in for the Realm database (it cannot run off a phone): a real in-memory object store.
// There is one store per configuration, shared by every instance and thread. Objects are plain
// Java objects; a transaction changes them in place, and on commit every live RealmResults is
// evaluated anew and its change listeners are called on the looper that added them. There is no
// rollback (what a failed transaction changed stays), and primary keys are not enforced.
package io.realm;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Realm {
    private static final Map<String, Store> stores = new HashMap<String, Store>();
    private static RealmConfiguration defaultConfiguration;

    private final Store store;
    private boolean closed;

    private Realm(Store store) {
        this.store = store;
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        Store store = stores.get(defaultConfiguration.key);
        if (store == null) {
            store = new Store();
            stores.put(defaultConfiguration.key, store);
        }
        return new Realm(store);
    }

    public <E extends RealmObject> RealmQuery<E> where(final Class<E> clazz) {
        return new RealmQuery<E>(store, new RealmQuery.Source<E>() {
            public List<E> get() {
                return store.objectsOf(clazz);
            }
        });
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            for (Field field : clazz.getDeclaredFields()) {
                if (field.getType() == RealmList.class) {
                    field.setAccessible(true);
                    field.set(object, new RealmList<RealmObject>(store));
                }
            }
            synchronized (store) {
                store.objects.add(object);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (store) {
            try {
                transaction.execute(this);
            } finally {
                store.commit();
            }
        }
    }

    /** Instances hold nothing else of their own: the store lives on for the other instances. */
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    static final class Store {
        final List<RealmObject> objects = new ArrayList<RealmObject>();
        private final List<WeakReference<RealmResults<?>>> live = new ArrayList<WeakReference<RealmResults<?>>>();

        synchronized <E extends RealmObject> List<E> objectsOf(Class<E> clazz) {
            List<E> result = new ArrayList<E>();
            for (RealmObject object : objects) {
                if (clazz.isInstance(object)) {
                    result.add(clazz.cast(object));
                }
            }
            return result;
        }

        synchronized void register(RealmResults<?> results) {
            live.add(new WeakReference<RealmResults<?>>(results));
        }

        /** Removes the object from the store and from every RealmList that holds it. */
        synchronized void delete(RealmObject deleted) {
            objects.remove(deleted);
            for (RealmObject object : objects) {
                for (Field field : object.getClass().getDeclaredFields()) {
                    if (field.getType() == RealmList.class) {
                        RealmList<?> list = (RealmList<?>) read(object, field.getName());
                        while (list != null && list.remove(deleted)) {
                        }
                    }
                }
            }
        }

        synchronized void commit() {
            for (Iterator<WeakReference<RealmResults<?>>> it = live.iterator(); it.hasNext(); ) {
                RealmResults<?> results = it.next().get();
                if (results == null) {
                    it.remove();
                } else {
                    results.refresh();
                }
            }
        }

        static Object read(Object object, String name) {
            for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field field = c.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(object);
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            throw new IllegalArgumentException("No field " + name + " in " + object.getClass().getName());
        }

        static <E> List<E> sorted(List<E> list, final String field, final Sort order) {
            List<E> result = new ArrayList<E>(list);
            result.sort(new Comparator<E>() {
                @SuppressWarnings({"unchecked", "rawtypes"})
                public int compare(E a, E b) {
                    Comparable va = (Comparable) read(a, field);
                    Comparable vb = (Comparable) read(b, field);
                    int c = va == null ? (vb == null ? 0 : -1) : (vb == null ? 1 : va.compareTo(vb));
                    return order == Sort.DESCENDING ? -c : c;
                }
            });
            return result;
        }
    }
}
