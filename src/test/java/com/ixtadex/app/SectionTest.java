package com.ixtadex.app;

import static org.junit.Assert.*;


import io.realm.Realm;
import io.realm.RealmList;

import org.junit.Test;

public class SectionTest extends AppTest {
    private static RealmList<DBCMSAsset> assetsOf(String path) {
        return Realm.getDefaultInstance().where(DBCMSSection.class).equalTo("path", path).findAll().get(0).getAssets();
    }

    @Test
    public void cmsKeywordAndFeedSectionsAreFetchedKeptAndShownAsCards() {
        launch();
        String html = htmlWith(page(), "data-type");
        assertEquals(25, assetsOf("Top Stories").size());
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
        assertEquals("https://weather.newsapp.example/", web(openSection("Weather")).getLastLoadedUrl());
        assertTrue(htmlWith(openSection("Podcasts"), "Menu item type is not known").contains("newer version"));
    }

    @Test
    public void aSectionKeepsItsTwentyFiveNewestAndDropsDeletedAssets() {
        launch();
        idleUntil(() -> html(page()).contains("data-type"));
        Realm.getDefaultInstance().executeTransaction(r -> {
            DBCMSAsset withdrawn = r.createObject(DBCMSAsset.class);
            withdrawn.setId("s008");
            withdrawn.setInfo("{\"id\":\"s008\",\"type\":\"article\",\"title\":\"\",\"teaser\":\"\"}");
            assetsOf("Top Stories").add(withdrawn);
        });
        controller.pause().stop().destroy();
        // Started again, the app fetches the section's next page: five older assets.
        launch();
        idleUntil(() -> Realm.getDefaultInstance().where(DBCMSSection.class).equalTo("path", "Top Stories").findAll().get(0).getNextstart() == 30);
        RealmList<DBCMSAsset> assets = assetsOf("Top Stories");
        assertEquals(25, assets.size());
        assertEquals("n001", assets.sort("starttime", io.realm.Sort.DESCENDING).get(0).getId());
        assertEquals("n025", assets.sort("starttime", io.realm.Sort.ASCENDING).get(0).getId());
        assertEquals(0, Realm.getDefaultInstance().where(DBCMSAsset.class).equalTo("id", "s008").findAll().size());
    }
}
