// Stand-in for Realm's sort order (the Realm database cannot run off a phone).
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
