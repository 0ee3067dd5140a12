package com.ixtadex.app;

import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import stubservers.StandInServers;

/** Starts the app as its launcher does, against the stand-in servers, and reads what it shows. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;

    @Before
    public void startServers() throws Exception {
        StandInServers.down = false;
        StandInServers.start();
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts MainActivity from the launcher intent, as the launcher does. */
    protected MainActivity start() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.ixtadex.app");
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /** Starts the app and waits until the fetched menu is in the menu bar. */
    protected MainActivity launch() {
        start();
        idleUntil(() -> menu().getChildCount() > 2);
        return activity;
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds (at most 20 s). */
    protected static void idleUntil(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected LinearLayout menu() {
        return (LinearLayout) activity.findViewById(R.id.menu);
    }

    /** Taps the menu bar entry that reads name, and returns its page once it shows cards or a notice. */
    protected Fragment openSection(String name) {
        // On a first start the bar still marks Search, chosen before the menu came, and a tap on
        // the marked entry does nothing: the first entry is chosen before the wanted one.
        menu().getChildAt(0).performClick();
        for (int x = 0; x < menu().getChildCount(); x++) {
            if (((TextView) menu().getChildAt(x)).getText().toString().equals(name)) {
                menu().getChildAt(x).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
        return page();
    }

    protected Fragment page() {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        return ((MainActivity.MainPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    /** The Android object that a section page registers for its page script. */
    protected static MainActivityMenuFragment.WebAppInterface cards(Fragment page) {
        return (MainActivityMenuFragment.WebAppInterface) web(page).getJavascriptInterface("Android");
    }

    protected static ShadowWebView web(Fragment fragment) {
        WebView wv = (WebView) fragment.getView().findViewById(R.id.web);
        return (ShadowWebView) Shadow.extract(wv);
    }

    protected static String html(Fragment fragment) {
        ShadowWebView.LoadDataWithBaseURL data = web(fragment).getLastLoadDataWithBaseURL();
        return data == null ? "" : data.data;
    }

    /** Has the page's script ask for the location; the page gets no answer before the user's choice in the dialog. */
    protected static boolean locationAllowed(Fragment page, DialogAction choice) {
        Boolean[] allowed = {null};
        web(page).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example", (origin, allow, retain) -> allowed[0] = allow && !retain);
        assertNull(allowed[0]);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(choice).performClick();
        return allowed[0];
    }

    /** Waits until the page has loaded markup that contains text, and returns it. */
    protected static String htmlWith(Fragment fragment, String text) {
        idleUntil(() -> html(fragment).contains(text));
        return html(fragment);
    }
}
