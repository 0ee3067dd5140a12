/*
 * Opens search results, articles and collections by calling the page script interfaces directly.
 * It then checks the markup each page hands to its WebView and the Realm data behind it. openAsset
 * launches the app, waits for the first section's cards and asks for an asset by id. It returns
 * once the pager shows a MainActivityAssetFragment. Going back uses activity.onBackPressed and
 * waits for a MainActivityMenuFragment. Saved state is read through MainActivity.SavedForLater and
 * Realm, and sharing through the started chooser intent.
 */
package com.ixtadex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.view.View;

import io.realm.Realm;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** Search, articles, collections, saving and sharing, all started from the page script. */
public class ReadingTest extends AppTest {
    /**
     * Waiting for data-type ensures the section's script interface is registered before
     * ViewCMSAsset is called on it.
     */
    private Fragment openAsset(String id) {
        launch();
        Fragment section = page();
        htmlWith(section, "data-type");
        cards(section).ViewCMSAsset(id);
        idleUntil(() -> page() instanceof MainActivityAssetFragment);
        return page();
    }

    @Test
    public void searchKeepsItsTermsAndListsWhatMatches() {
        launch();
        Fragment search = openSection("🔍 Search");
        htmlWith(search, "Enter new search terms");
        // The terms are stored under search_last and written back into the search field's value
        // attribute.
        cards(search).RunSearch("wildcats opener");
        assertEquals("wildcats opener", prefs().getString("search_last", ""));
        String html = htmlWith(search, "id=\"s001\"");
        // Both terms find s001 and s002 but not s004.
        assertTrue(html.contains("id=\"s002\"") && !html.contains("id=\"s004\""));
        assertTrue(html.contains("value=\"wildcats opener\""));

        // An empty search shows the empty notice and keeps the search field on the page.
        cards(search).RunSearch("");
        assertTrue(htmlWith(search, "No items found").contains("search-field"));

        cards(search).RunSearch("wildcats opener");
        htmlWith(search, "id=\"s001\"");

        // With the :search: section deleted from Realm, the next search must still list its
        // results, so the page copes with that section missing.
        Realm.getDefaultInstance().executeTransaction(r -> r.where(DBCMSSection.class).equalTo("path", ":search:").findAll().deleteAllFromRealm());
        cards(search).RunSearch("new coach");
        htmlWith(search, "id=\"s004\"");
    }

    @Test
    public void anArticleShowsItsPartsAndBackReturnsToTheSection() {
        Fragment asset = openAsset("n001");
        String html = htmlWith(asset, "<h1>Local update 1: city council</h1>");
        assertTrue(html.contains("<span class=\"not-saved\">\u2B50</span>"));
        assertTrue(html.contains("<p class=\"byline\">By Dana Field</p>") && html.contains("class=\"pubdate\""));
        assertTrue(html.contains("class=\"avatar\"") && html.contains("<p class=\"subhead\">Part 1 of the series</p>"));
        // The advertisement must sit between the third and fourth parts of the article body.
        int third = html.indexOf("Residents spoke"), ad = html.indexOf("Advertisement"), fourth = html.indexOf("A vote is due");
        assertTrue(third < ad && ad < fourth);
        assertTrue(html.contains("<h1>More Info</h1>") && html.contains("Meeting times"));
        // Related items are listed, but img01 is left out of the related list.
        assertTrue(html.contains("<h1>Related</h1>") && html.contains("id=\"s001\"") && !html.contains("id=\"img01\""));
        assertTrue(html.contains("id=\"asset_inject_poll\""));

        // Back returns to the section page with the menu bar shown and the pager holding 9 pages
        // again.
        activity.onBackPressed();
        idleUntil(() -> page() instanceof MainActivityMenuFragment);
        assertEquals(View.VISIBLE, menu().getVisibility());
        assertEquals(9, ((MainActivity.MainPagerAdapter) ((android.support.v4.view.ViewPager) activity.findViewById(R.id.viewpager)).getAdapter()).getCount());
    }

    @Test
    public void aCollectionListsItsChildrenNumberedAndALinkLoadsItsPage() {
        Fragment collection = openAsset("s003");
        // Waiting for badge 2 ensures the numbered child list is complete before it is checked.
        String html = htmlWith(collection, "<span class=\"badge\">2</span>");
        assertTrue(html.contains("<h1>Season preview</h1>") && html.contains("<span class=\"badge\">1</span>Wildcats win the opener"));
        assertTrue(html.contains("<h1>Related</h1>") && html.contains("Ticket prices rise"));

        // s006 makes the page load an outside URL instead of handing it markup.
        activity.ViewCMSAsset("s006");
        idleUntil(() -> "https://stats.newsapp.example/standings".equals(web(page()).getLastLoadedUrl()));

        activity.ViewCMSAsset("s007");
        // The check on getView guards the moment when the new fragment exists but has no view yet.
        idleUntil(() -> page().getView() != null && html(page()).contains("<h1>Photo gallery</h1>"));
        assertFalse(html(page()).contains("class=\"badge\""));
    }

    @Test
    public void savingAnArticleAddsItToTheSavedPageAndSavingAgainRemovesIt() {
        Fragment asset = openAsset("n002");
        htmlWith(asset, "<h1>");
        MainActivityAssetFragment.WebAppInterface page = (MainActivityAssetFragment.WebAppInterface) web(asset).getJavascriptInterface("Android");
        // Saving adds n002 to the :saved: section, which the Saved menu entry then lists.
        page.ToggleSaveForLater();
        assertTrue(activity.SavedForLater("n002"));
        activity.onBackPressed();
        idleUntil(() -> page() instanceof MainActivityMenuFragment);
        Fragment saved = openSection("🌟 Saved");
        assertTrue(htmlWith(saved, "id=\"n002\"").contains("Local update 2"));

        cards(saved).ViewCMSAsset("n002");
        idleUntil(() -> page() instanceof MainActivityAssetFragment);
        // A saved article's star uses the "saved" class, not "not-saved".
        assertTrue(htmlWith(page(), "<h1>").contains("<span class=\"saved\">"));
        ((MainActivityAssetFragment.WebAppInterface) web(page()).getJavascriptInterface("Android")).ToggleSaveForLater();
        assertFalse(activity.SavedForLater("n002"));
        // Toggling again removes the asset from the :saved: section but keeps the section, now
        // empty.
        assertEquals(0, Realm.getDefaultInstance().where(DBCMSSection.class).equalTo("path", ":saved:").findAll().get(0).getAssets().size());
    }

    @Test
    public void shareOffersTheArticlesTitleAndPermalink() {
        htmlWith(openAsset("n002"), "<h1>");
        activity.onBackPressed();
        idleUntil(() -> page() instanceof MainActivityMenuFragment);
        cards(page()).ViewCMSAsset("n001");
        idleUntil(() -> page() instanceof MainActivityAssetFragment);
        htmlWith(page(), "<h1>");
        // A change to the article that was left does not reach the one that shows.
        Realm.getDefaultInstance().executeTransaction(r -> r.where(DBCMSAsset.class).equalTo("id", "n002").findAll().get(0).setLastupdated(1765100000));
        // Idling lets any listener for the Realm change run before the share is started.
        ShadowLooper.idleMainLooper();
        // A resolver for plain-text SEND gives the chooser a target, so the share menu item has
        // something to start.
        ResolveInfo sharer = new ResolveInfo();
        sharer.activityInfo = new android.content.pm.ActivityInfo();
        sharer.activityInfo.packageName = "org.example.share";
        sharer.activityInfo.name = "Share";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), sharer);
        // The share item starts a chooser that wraps a SEND intent with the shown article's title
        // and permalink.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Local update 1: city council", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://newsapp.example/news/local/article_n001.html", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
