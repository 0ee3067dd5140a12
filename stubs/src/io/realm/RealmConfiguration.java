// Stand-in for Realm's configuration (the Realm database cannot run off a phone): one in-memory
// store per configuration, keyed by the app's files directory.
package io.realm;

import android.content.Context;

public class RealmConfiguration {
    final String key;

    private RealmConfiguration(String key) {
        this.key = key;
    }

    public static class Builder {
        private final String key;

        public Builder(Context context) {
            key = context.getFilesDir().getAbsolutePath();
        }

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(key);
        }
    }
}
