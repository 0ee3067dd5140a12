/*
 * Exercises push registration and message handling through GCMManager, the manifest-registered
 * GCMNotifyReceiver and GCMNotifyService. State is read from default SharedPreferences and from
 * StandInServers.pushTypes, which maps each registered token to its types. Registration tests call
 * GCMManager.updatePushNotificationRegistration and poll with idleUntil until the preferences show
 * the outcome. Message tests go through push(), which broadcasts, runs the started service in
 * place and returns the notification posted under the stored nextPushNum. The static pushes
 * counter gives each message a new push_id unless a test steps it back.
 */
package com.ixtadex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.gms.Shadows;

import stubservers.StandInServers;

/** Push registration (GCMManager) and push messages (GCMNotifyReceiver, GCMNotifyService). */
public class PushTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void register() {
        GCMManager.updatePushNotificationRegistration(app);
    }

    /**
     * Each registration test sets this first, so GoogleApiAvailability reports success to
     * GCMManager.
     */
    private static void playServicesPresent() {
        Shadows.shadowOf(GoogleApiAvailability.getInstance()).setIsGooglePlayServicesAvailable(ConnectionResult.SUCCESS);
    }

    @Test
    public void resumingTheAppRegistersItsTokenWithThePushApi() {
        playServicesPresent();
        launch();
        // The resume during launch starts registration, so the token appears without a direct
        // call.
        idleUntil(() -> !GCMManager.getRegistrationId(app).isEmpty());
        // The server keeps "news" for that token, and the app stores the same list under
        // pushNotifyTypes3.
        assertEquals("news", StandInServers.pushTypes.get(GCMManager.getRegistrationId(app)));
        assertEquals("news", prefs().getString("pushNotifyTypes3", ""));
        assertTrue(GCMManager.isRegistered(app));
    }

    @Test
    public void failedRegistrationsBackOffDoublingEachTime() throws Exception {
        playServicesPresent();
        // With the server down, the first attempt fails. It stores its time and a backoff of 1.
        StandInServers.down = true;
        register();
        idleUntil(() -> prefs().getLong("lastNotifyUpdateAttempt", 0) != 0);
        assertEquals(1, prefs().getLong("lastNotifyUpdateBackoff", 0));
        long first = prefs().getLong("lastNotifyUpdateAttempt", 0);
        // A second call inside the backoff window makes no attempt. The sleep and idle give a
        // stray attempt time to show, and the stored time must stay unchanged.
        register();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals("no try within the backoff", first, prefs().getLong("lastNotifyUpdateAttempt", 0));

        // Moving the last attempt 61 s back is enough to pass a backoff of 1. The attempt fails
        // again and doubles it to 2.
        prefs().edit().putLong("lastNotifyUpdateAttempt", System.currentTimeMillis() - 61000).commit();
        register();
        idleUntil(() -> prefs().getLong("lastNotifyUpdateBackoff", 0) == 2);
        assertEquals("", GCMManager.getRegistrationId(app));

        StandInServers.down = false;
        // With the server up and the attempt 121 s back, a backoff of 2 is passed. Success resets
        // the attempt time to 0.
        prefs().edit().putLong("lastNotifyUpdateAttempt", System.currentTimeMillis() - 121000).commit();
        register();
        idleUntil(() -> GCMManager.isRegistered(app));
        assertEquals(0, prefs().getLong("lastNotifyUpdateAttempt", -1));
    }

    @Test
    public void aNewAppVersionOrChangedTypesResendTheRegistration() {
        playServicesPresent();
        register();
        idleUntil(() -> GCMManager.isRegistered(app));
        String token = GCMManager.getRegistrationId(app);

        // The stored types differ from what the app registers, so the next call resends. It
        // restores "news" and keeps the same token.
        prefs().edit().putString("pushNotifyTypes3", "news,sports").commit();
        register();
        idleUntil(() -> prefs().getString("pushNotifyTypes3", "").equals("news"));
        assertEquals(token, GCMManager.getRegistrationId(app));

        // A stored app version of 0 differs from the running one, so registration fetches a new
        // token and the server no longer knows the old one.
        prefs().edit().putInt("pushNotifyAppVer", 0).commit();
        register();
        idleUntil(() -> GCMManager.isRegistered(app) && !GCMManager.getRegistrationId(app).equals(token));
        assertFalse("the old token is dropped", StandInServers.pushTypes.containsKey(token));
        assertEquals("news", StandInServers.pushTypes.get(GCMManager.getRegistrationId(app)));
    }

    private static int pushes;

    /** Sends the GCM broadcast and runs the service that the receiver starts; returns the notification posted, if any. */
    private Notification push(String type, String sections, String keywords) {
        // The number is read before sending. A posted notification uses it and advances
        // nextPushNum, so an unchanged value means nothing was posted and null is returned.
        int num = prefs().getInt("nextPushNum", 1);
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.ixtadex.app")
                .putExtra("push_id", "p" + (++pushes)).putExtra("type", type).putExtra("id", "n001")
                .putExtra("alert", "Council votes").putExtra("sections", sections).putExtra("keywords", keywords);
        // Sent as the push service sends it, holding the permission that guards the receiver.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        // Idling delivers the ordered broadcast to the receiver, which must start
        // GCMNotifyService.
        app.sendOrderedBroadcast(message, null);
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMNotifyService.class.getName(), started.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, so the notification exists once
        // it returns.
        Robolectric.buildIntentService(GCMNotifyService.class, started).create().handleIntent();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return prefs().getInt("nextPushNum", 1) == num ? null : shadowOf(nm).getNotification(num);
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    /**
     * In the default mode a section match beats a keyword match, and a keyword alone gives its
     * section's title. No match gives "Latest", and type news_test appends " (Test)". The
     * "sections" mode posts only on a section match, and "none" posts nothing.
     */
    @Test
    public void theTitleIsTheFirstMatchingSectionThenKeywordUnderEachPushMode() {
        launch();
        assertEquals("Top Stories", title(push("news", "[\"news/local\"]", "[]")));
        assertEquals("sections before keywords", "Sports", title(push("news", "[\"sports/college\"]", "[\"wildcats\"]")));
        assertEquals("Wildcats", title(push("news", "[]", "[\"wildcats\"]")));
        assertEquals("Latest", title(push("news", "[\"opinion\"]", "[]")));
        assertEquals("Top Stories (Test)", title(push("news_test", "[\"news/local\"]", "[]")));

        prefs().edit().putString("push_notify_mode", "sections").commit();
        assertNull(push("news", "[\"opinion\"]", "[]"));
        assertEquals("Sports", title(push("news", "[\"sports/college\"]", "[]")));
        // This message matches Sports by section and the hidden Wildcats by keyword, and nothing
        // is posted.
        prefs().edit().putBoolean("showsection|Wildcats", false).commit();
        assertNull("a hidden section that matches vetoes it", push("news", "[\"sports/college\"]", "[\"wildcats\"]"));

        prefs().edit().putString("push_notify_mode", "none").commit();
        assertNull(push("news", "[\"news/local\"]", "[]"));
    }

    @Test
    public void duplicatesAreSkippedIdsRotateAndTappingOpensTheArticle() {
        launch();
        Notification first = push("news", "[\"news/local\"]", "[]");
        assertEquals(Notification.DEFAULT_VIBRATE, first.defaults & Notification.DEFAULT_VIBRATE);
        // Stepping the counter back reuses the last push_id. The service treats it as a duplicate,
        // and nextPushNum stays at 2.
        pushes--;
        assertNull("the same push_id again", push("news", "[\"news/local\"]", "[]"));
        // The five new messages take numbers 2 to 6, leaving nextPushNum at 7. Posting number n
        // cancels n minus 5, so 1 goes and five remain.
        for (int x = 0; x < 5; x++) {
            push("news", "[\"news/local\"]", "[]");
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(7, prefs().getInt("nextPushNum", 0));
        assertNull("posting 6 cancels 1", shadowOf(nm).getNotification(1));
        assertEquals(5, shadowOf(nm).size());

        Intent open = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Delivering the tap intent to the running activity and resuming it opens the article, as
        // a tap on the notification would.
        controller.newIntent(open).pause().resume();
        idleUntil(() -> page() instanceof MainActivityAssetFragment);
        assertTrue(htmlWith(page(), "<h1>").contains("Local update 1"));
    }
}
