/*
 * Checks how URLs are handled from three sides. Manifest intent filters are resolved by the
 * package manager. OutsideLinkHandler turns a shared link into a MainActivity start. Each page's
 * WebView uses its own WebViewClient and WebChromeClient. Started intents are taken one at a time
 * from Robolectric's shadow queue, so each block of assertions consumes the intent that its own
 * call started. The location test relies on AppTest.locationAllowed, which answers the page only
 * after a dialog button is clicked.
 */
package com.ixtadex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.afollestad.materialdialogs.DialogAction;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Links from outside the app and inside its pages, full-screen video and the pages' location requests. */
public class LinksTest extends AppTest {
    /**
     * Adds the BROWSABLE category so that link filters in the manifest, which a browser or another
     * app would match, can match this intent.
     */
    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    @Test
    public void theManifestSendsTheSitesArticleLinksAndPushMessagesToTheirClasses() {
        // An article collection link under the news path resolves to OutsideLinkHandler. The bare
        // section path on the next line resolves to nothing, so the filter matches some paths
        // under it but not the directory itself.
        List<ResolveInfo> link = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view("https://newsapp.example/news/local/collection_s003.html"), 0);
        assertEquals(OutsideLinkHandler.class.getName(), link.get(0).activityInfo.name);
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view("https://newsapp.example/news/local/"), 0).isEmpty());
        // A GCM receive broadcast carrying the app's package as its category must resolve to
        // GCMNotifyReceiver.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.ixtadex.app");
        assertEquals(GCMNotifyReceiver.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(push, 0).get(0).activityInfo.name);
    }

    @Test
    public void aSharedArticleLinkOpensThatArticleAndOtherLinksJustStartTheApp() {
        // create() is enough here: the handler starts MainActivity and finishes itself during
        // onCreate.
        OutsideLinkHandler handler = Robolectric.buildActivity(OutsideLinkHandler.class, view("https://newsapp.example/news/local/article_n001.html")).create().get();
        assertTrue(handler.isFinishing());
        Intent started = shadowOf(handler).getNextStartedActivity();
        // The started intent carries n001, the id that appears in the shared link's file name.
        assertEquals("n001", started.getStringExtra("id"));
        // Building MainActivity from that intent makes it open on the asset page instead of a
        // section.
        controller = Robolectric.buildActivity(MainActivity.class, started).setup();
        activity = controller.get();
        idleUntil(() -> page() instanceof MainActivityAssetFragment);
        assertTrue(htmlWith(page(), "<h1>").contains("Local update 1"));

        // A link outside the article paths still starts MainActivity, but with no id extra.
        handler = Robolectric.buildActivity(OutsideLinkHandler.class, view("https://newsapp.example/app/elsewhere.html")).create().get();
        started = shadowOf(handler).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(started.hasExtra("id"));
    }

    @Test
    public void pageLinksGoToTheDialerMailOrBrowserAndThePagesOwnUrlStays() {
        launch();
        Fragment weather = openSection("Weather");
        WebView wv = (WebView) weather.getView().findViewById(R.id.web);
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // Returning false lets the WebView load the section's own URL itself.
        assertFalse(client.shouldOverrideUrlLoading(wv, "https://weather.newsapp.example/"));

        // A tel link is taken over by the app and becomes an ACTION_DIAL intent with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(wv, "tel:5205550100"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5205550100", dial.getDataString());

        // The mailto query is split into subject and body, with %20 decoded to a space.
        assertTrue(client.shouldOverrideUrlLoading(wv, "mailto:desk@newsapp.example?subject=News%20tip&body=Hello"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"desk@newsapp.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("News tip", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT));

        // Any other host is handed to an outside app as a VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(wv, "https://radar.example/now"));
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://radar.example/now", browse.getDataString());
    }

    @Test
    public void aVideoGoesFullScreenAndBack() {
        launch();
        Fragment section = page();
        htmlWith(section, "data-type");
        cards(section).ViewCMSAsset("n001");
        idleUntil(() -> page() instanceof MainActivityAssetFragment);
        Fragment asset = page();
        WebChromeClient chrome = web(asset).getWebChromeClient();
        boolean[] hidden = {false};
        View video = new View(activity);
        // The page hands its player view to the chrome client. The callback records when the app
        // later asks the player to close.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        FrameLayout fullscreen = (FrameLayout) asset.getView().findViewById(R.id.fullscreen);
        // While full screen, the app bar wrapper is gone and the fragment's fullscreen container
        // is shown with the video as its first child.
        assertEquals(View.GONE, activity.findViewById(R.id.appbarwrapper).getVisibility());
        assertEquals(View.VISIBLE, fullscreen.getVisibility());
        assertSame(video, fullscreen.getChildAt(0));

        // Hiding must run the page's callback and restore both the app bar and the web view while
        // hiding the container.
        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.appbarwrapper).getVisibility());
        assertEquals(View.GONE, fullscreen.getVisibility());
        assertEquals(View.VISIBLE, asset.getView().findViewById(R.id.web).getVisibility());
    }

    @Test
    public void aPageGetsTheLocationOnlyWhenTheUserAllowsIt() {
        launch();
        // locationAllowed reports true only when the app grants without asking the WebView to
        // retain the choice. The positive button therefore grants for this visit only. The asset
        // page afterwards shows that the negative button denies.
        assertTrue(locationAllowed(openSection("Weather"), DialogAction.POSITIVE));
        cards(openSection("Top Stories")).ViewCMSAsset("n001");
        idleUntil(() -> page() instanceof MainActivityAssetFragment);
        assertFalse(locationAllowed(page(), DialogAction.NEGATIVE));
    }
}
