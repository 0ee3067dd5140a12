// Stand-in for Realm's base class of stored objects (the Realm database cannot run off a phone).
// Objects are plain Java objects held by the in-memory store; identity is the object itself.
package io.realm;

public abstract class RealmObject {
}
