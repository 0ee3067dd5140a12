/*
 * Walks a locked section's card to the sign-in page. It checks that the JavaScript bridge's pass
 * counts only once the web view is on the redirect page, and that passing unlocks the section: the
 * lock mark and the sam.js hook vanish and cards open as assets. It also checks that a pass must
 * be rechecked after an hour and keeps the section valid for a day.
 */
package com.ixtadex.app;

import static org.junit.Assert.*;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Test;

/** Sign-in for the locked (non-free) sections; the subscriber check stays in force. */
public class SubscriberTest extends AppTest {
    private static final String REDIRECT = "https://newsportal.example/app/gannett_sam/android_app_login.html";

    private Fragment signInFromALockedCard() {
        launch();
        Fragment business = openSection("🔒 Business");
        // While the section is locked, the card's HTML loads sam.js from the app's assets, and
        // opening the card leads to the sign-in fragment.
        assertTrue(htmlWith(business, "id=\"b002\"").contains("file:///android_asset/sam.js"));
        cards(business).ViewCMSAsset("b002");
        idleUntil(() -> page() instanceof MainActivitySAMFragment);
        return page();
    }

    @Test
    public void aPassFromTheRedirectPageUnlocksTheSections() {
        Fragment signin = signInFromALockedCard();
        assertTrue(web(signin).getLastLoadedUrl().startsWith("https://account.newsportal.example/login/"));
        assertTrue(locationAllowed(signin, DialogAction.POSITIVE));
        MainActivitySAMFragment.WebAppInterface page = (MainActivitySAMFragment.WebAppInterface) web(signin).getJavascriptInterface("Android");
        page.PassSAMCheck();
        assertFalse("only the redirect page may pass the check", activity.IsSAMPassed());

        ((android.webkit.WebView) signin.getView().findViewById(R.id.web)).loadUrl(REDIRECT);
        page.PassSAMCheck();
        assertTrue(activity.IsSAMPassed());
        // Index 5 is the sixth entry, shown as "🔒 Business" before the pass, and the wait ends
        // once it reads plain "Business".
        idleUntil(() -> page() instanceof MainActivityMenuFragment && ((TextView) menu().getChildAt(5)).getText().toString().equals("Business"));
        Fragment business = openSection("Business");
        assertFalse(htmlWith(business, "id=\"b002\"").contains("sam.js"));
        cards(business).ViewCMSAsset("b002");
        idleUntil(() -> page() instanceof MainActivityAssetFragment);
    }

    @Test
    public void aPassIsRecheckedAfterAnHourAndUnlocksTheMenuForADay() {
        signInFromALockedCard();
        activity.SetSAMPassed();
        assertTrue(activity.IsSAMPassed() && activity.IsSAMValid());
        long now = System.currentTimeMillis();
        // A pass sets the recheck time to now plus 3,600,000 ms (one hour) and the valid-until
        // time to now plus 86,400,000 ms (one day); a minute of slack covers the time since
        // SetSAMPassed.
        assertTrue(Math.abs(prefs().getLong("sam_validrecheck", 0) - (now + 3600000L)) < 60000);
        assertTrue(Math.abs(prefs().getLong("sam_validuntil", 0) - (now + 86400000L)) < 60000);

        // Moving the recheck time into the past ends the pass but not the validity; only moving
        // sam_validuntil back ends that too, so the two times are checked separately.
        prefs().edit().putLong("sam_validrecheck", now - 1).commit();
        assertFalse(activity.IsSAMPassed());
        assertTrue(activity.IsSAMValid());
        prefs().edit().putLong("sam_validuntil", now - 1).commit();
        assertFalse(activity.IsSAMValid());
    }
}
