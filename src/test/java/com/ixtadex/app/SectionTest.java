/*
 * Checks how the menu's sections fetch content from StandInServers, keep it in Realm and show it
 * as cards or as a loaded URL. assetsOf reads a section's asset list by path straight from the
 * default Realm, so assertions see what the app stored, not only what it showed. The refresh test
 * swaps the served assets file for an edited copy and winds back the fragment's private
 * lastrefresh so that a refresh is due. It restores the original file afterwards.
 */
package com.ixtadex.app;

import static org.junit.Assert.*;


import io.realm.Realm;
import io.realm.RealmList;
import io.realm.Sort;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import stubservers.StandInServers;

public class SectionTest extends AppTest {
    private static RealmList<DBCMSAsset> assetsOf(String path) {
        return Realm.getDefaultInstance().where(DBCMSSection.class).equalTo("path", path).findAll().get(0).getAssets();
    }

    @Test
    public void cmsKeywordAndFeedSectionsAreFetchedKeptAndShownAsCards() {
        launch();
        String html = htmlWith(page(), "data-type");
        // Top Stories keeps 25 assets after the first fetch.
        assertEquals(25, assetsOf("Top Stories").size());
        // An ad card must appear between the third and fourth cards.
        int third = html.indexOf("id=\"n003\""), ad = html.indexOf("<h3>Advertisement</h3>"), fourth = html.indexOf("id=\"n004\"");
        assertTrue(third > 0 && third < ad && ad < fourth);
        assertTrue(html.contains("adunit=/AD_NETWORK_CODE/AD_UNIT_PATH/news"));

        html = htmlWith(openSection("Wildcats"), "data-type");
        assertTrue(html.contains("data-youtube=\"dQw4w9WgXcQ\" id=\"s002\""));
        assertTrue(html.contains("id=\"s003\"") && html.contains("id=\"s006\""));
        assertFalse("#nomobile assets stay off the app", html.contains("id=\"s007\""));

        html = htmlWith(openSection("Events"), "data-type");
        assertTrue(html.contains("eventinfo['e001']") && html.contains("Add to calendar"));
    }

    @Test
    public void linkSectionsLoadTheirUrlAndUnknownTypesShowANotice() {
        launch();
        // A link section loads its URL into the WebView instead of markup, and an unknown type
        // gets a notice asking for a newer version.
        assertEquals("https://weather.newsapp.example/", web(openSection("Weather")).getLastLoadedUrl());
        assertTrue(htmlWith(openSection("Podcasts"), "Menu item type is not known").contains("newer version"));
    }

    @Test
    public void aRefreshBringsInNewAssetsKeepsTheTwentyFiveNewestAndDropsDeletedOnes() throws Exception {
        launch();
        htmlWith(page(), "data-type");
        Path given = StandInServers.assets;
        JSONArray data = new JSONArray(new String(Files.readAllBytes(given), StandardCharsets.UTF_8));
        // The entry at index 9 is marked deleted with a later lastupdated, so the refresh picks it
        // up. The final assertion expects n010 to be gone from Realm.
        data.getJSONObject(9).put("deleted", true).put("lastupdated", 1765003600);
        // Two newer assets are added to the same section, so the refresh has more than it keeps.
        data.put(new JSONObject("{id:'n031',type:'article',starttime:1765003600,title:'Later',sections:['news/local']}"));
        data.put(new JSONObject("{id:'n032',type:'article',starttime:1765003000,title:'Late',sections:['news/local']}"));
        StandInServers.assets = Files.write(Files.createTempFile(Paths.get("target"), "assets", ".json"), data.toString().getBytes(StandardCharsets.UTF_8));
        try {
            // Robolectric's looper clock does not move System.currentTimeMillis: the last refresh is set five minutes back.
            Field last = MainActivityMenuFragment.class.getDeclaredField("lastrefresh");
            last.setAccessible(true);
            // Pushing lastrefresh five minutes back and then idling 15 s of looper time lets the
            // fragment's scheduled check find a refresh due.
            last.setLong(page(), last.getLong(page()) - 5 * 60 * 1000);
            ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
            htmlWith(page(), "id=\"n031\"");
        } finally {
            StandInServers.assets = given;
        }
        RealmList<DBCMSAsset> assets = assetsOf("Top Stories");
        // The count stays 25 after two assets are added and one is deleted. The oldest kept by
        // starttime is now n024, so older ones were pushed out.
        assertEquals(25, assets.size());
        assertEquals("n024", assets.sort("starttime", Sort.ASCENDING).get(0).getId());
        assertEquals(0, Realm.getDefaultInstance().where(DBCMSAsset.class).equalTo("id", "n010").findAll().size());
    }
}
