/*
 * Checks what a launch sets up: the stored menu with its search and saved sections, one pager page
 * per menu entry, and a device id kept in the preferences. It also checks that assets no stored
 * section holds are removed at launch, and that a failed menu fetch is reported by a toast while
 * the seeded entries remain.
 */
package com.ixtadex.app;

import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubservers.StandInServers;

public class StartTest extends AppTest {
    @Test
    public void startLoadsTheMenuIntoTheBarAndOnePagePerSection() {
        launch();
        Realm realm = Realm.getDefaultInstance();
        // The nine stored items match the nine names below; the last two are the search and saved
        // entries, whose sections use the paths :search: and :saved:.
        assertEquals(9, realm.where(DBMenuItem.class).findAll().size());
        assertEquals(1, realm.where(DBCMSSection.class).equalTo("path", ":search:").findAll().size());
        assertEquals(1, realm.where(DBCMSSection.class).equalTo("path", ":saved:").findAll().size());
        String[] names = {"Top Stories", "Sports", "Wildcats", "Events", "Weather", "🔒 Business", "Podcasts", "🔍 Search", "🌟 Saved"};
        for (int x = 0; x < names.length; x++) {
            assertEquals(names[x], ((TextView) menu().getChildAt(x)).getText().toString());
        }
        assertEquals(9, ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter().getCount());
        String deviceid = prefs().getString("deviceid", null);
        assertNotNull(deviceid);
        assertEquals(deviceid, activity.GetDeviceID());
    }

    @Test
    public void startDropsAssetsThatNoSectionHolds() {
        // The configuration is set before launch() so that two assets can be seeded first: "kept"
        // is held in a section's asset list and "orphan" in none.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder(RuntimeEnvironment.getApplication()).build());
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            DBCMSAsset kept = r.createObject(DBCMSAsset.class);
            kept.setId("kept");
            DBCMSSection section = r.createObject(DBCMSSection.class);
            section.setPath("Old section");
            section.getAssets().add(kept);
            r.createObject(DBCMSAsset.class).setId("orphan");
        });
        launch();
        assertEquals(1, realm.where(DBCMSAsset.class).equalTo("id", "kept").findAll().size());
        assertEquals(0, realm.where(DBCMSAsset.class).equalTo("id", "orphan").findAll().size());
    }

    @Test
    public void aMenuThatCannotBeFetchedIsToldAndTheSeededPagesStay() {
        StandInServers.down = true;
        start();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Menu retrieval failed."));
        assertEquals(2, menu().getChildCount());
    }
}
