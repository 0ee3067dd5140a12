// Stand-in for Realm's change listener (the Realm database cannot run off a phone).
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T element);
}
