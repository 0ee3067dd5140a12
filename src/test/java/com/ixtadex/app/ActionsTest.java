/*
 * Drives the section page's script interface the way a card tap would, and checks what the
 * activity starts. Each test first waits until the section markup holds the attribute its cards
 * use. It then calls the interface directly, because Robolectric runs no page script. The video
 * test checks the toast fallback before and after a package is registered with the shadow package
 * manager. The calendar test covers an event that goes straight to an insert intent and one whose
 * info offers two dates in a dialog.
 */
package com.ixtadex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;

import io.realm.Realm;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Videos and calendar events, started from a section's cards. */
public class ActionsTest extends AppTest {
    @Test
    public void aVideoOpensInTheYouTubeAppOrTellsThatItIsMissing() {
        launch();
        Fragment page = openSection("Wildcats");
        // Waiting for data-youtube in the markup ensures the section's cards are loaded before the
        // interface is called.
        htmlWith(page, "data-youtube");
        // With no YouTube package installed, the call shows a toast and starts no activity.
        cards(page).ViewYouTubeVideo("s002", "dQw4w9WgXcQ");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("outdated YouTube app"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once a package with this name exists in the shadow package manager, the same call starts
        // an intent aimed at it, with the video id in the video_id extra.
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        shadowOf(activity.getPackageManager()).installPackage(youtube);
        cards(page).ViewYouTubeVideo("s002", "dQw4w9WgXcQ");
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.youtube", player.getPackage());
        assertEquals("dQw4w9WgXcQ", player.getStringExtra("video_id"));
    }

    @Test
    public void anEventGoesToTheCalendarAndSeveralDatesArePickedInADialog() throws Exception {
        launch();
        Fragment page = openSection("Events");
        htmlWith(page, "eventinfo['e002']");
        // The page script passes the stored info string to AddToCalendar, so the test hands the
        // interface the JSON read straight from Realm.
        String bookfair = Realm.getDefaultInstance().where(DBCMSAsset.class).equalTo("id", "e002").findAll().get(0).getInfo();
        cards(page).AddToCalendar("e002", bookfair);
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        assertEquals("Book fair", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Main Library, Tucson, AZ", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertEquals(1765259200000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

        String jazz = Realm.getDefaultInstance().where(DBCMSAsset.class).equalTo("id", "e001").findAll().get(0).getInfo();
        cards(page).AddToCalendar("e001", jazz);
        // With several schedules, nothing starts until a date is chosen in the dialog.
        assertNull(shadowOf(activity).getNextStartedActivity());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.getItems().size());
        assertTrue(dialog.getItems().get(1).toString().startsWith("Mon, December 8, 2025\n"));
        // Idling lets the dialog's list lay out, so the row at position 1 has a view holder that
        // can be clicked.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        dialog.getRecyclerView().findViewHolderForAdapterPosition(1).itemView.performClick();
        insert = shadowOf(activity).getNextStartedActivity();
        // The expected begin time is the second schedule's start in seconds times 1000. For
        // example, a start of 1765000000 gives 1765000000000 ms.
        assertEquals(new JSONObject(jazz).getJSONArray("schedules").getJSONObject(1).getLong("start") * 1000L,
                insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    }
}
