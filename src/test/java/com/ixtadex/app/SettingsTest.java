/*
 * Drives the settings screen through the activity's menu and checks three things: what its
 * preferences start with; that unticking a section and picking a font size show up in the menu and
 * the pages after going back; and that the ringtone preference stores the picker's result, or
 * silence when none comes back. Each test reaches the fragment only through openSettings.
 */
package com.ixtadex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class SettingsTest extends AppTest {
    private MainActivityPreferencesFragment openSettings() {
        launch();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // The cast below is made only once page() reports the settings fragment, so a page still
        // being swapped in cannot make it throw.
        idleUntil(() -> page() instanceof MainActivityPreferencesFragment);
        return (MainActivityPreferencesFragment) page();
    }

    @Test
    public void hiddenSectionsLeaveTheMenuAndTheFontSizeReachesThePages() {
        MainActivityPreferencesFragment settings = openSettings();
        assertNotNull(settings.findPreference("showsection|Top Stories"));
        assertNull("Search and Saved are not listed", settings.findPreference("showsection|🔍 Search"));
        assertEquals("all", ((ListPreference) settings.findPreference("push_notify_mode")).getValue());
        assertTrue(((CheckBoxPreference) settings.findPreference("push_notify_news_alert_vibrate")).isChecked());
        ((CheckBoxPreference) settings.findPreference("showsection|Sports")).setChecked(false);
        ((ListPreference) settings.findPreference("misc_opt_font_size")).setValue("30");

        activity.onBackPressed();
        idleUntil(() -> page() instanceof MainActivityMenuFragment);
        // With Sports unticked, the menu rebuilt after going back has 8 entries, one fewer than
        // the 9 names StartTest reads, and index 1, where Sports stood, now holds Wildcats.
        assertEquals(8, menu().getChildCount());
        assertEquals("Wildcats", ((TextView) menu().getChildAt(1)).getText().toString());
        // The chosen value "30" must reach the shown page's HTML as a 1.3em body rule.
        assertTrue(htmlWith(page(), "font-size").contains("body { font-size: 1.3em; }"));
    }

    @Test
    public void theRingtonePickerStoresTheChosenSoundOrSilence() {
        MainActivityPreferencesFragment settings = openSettings();
        settings.onPreferenceTreeClick(settings.findPreference("push_notify_news_alert_sound"));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        // -1 is Activity.RESULT_OK; the picked sound comes back in EXTRA_RINGTONE_PICKED_URI and
        // must be stored as the URI's string form.
        settings.onActivityResult(MainActivityPreferencesFragment.REQUEST_CODE_ALERT_RINGTONE, -1, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        assertEquals(sound.toString(), prefs().getString("push_notify_news_alert_sound", null));

        settings.onPreferenceTreeClick(settings.findPreference("push_notify_news_alert_sound"));
        // Reopening the picker must hand it the sound stored above as the existing choice.
        assertEquals(sound, shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        // An OK result without a picked URI stands for silence, which is stored as an empty string
        // rather than removed, since the read below gets "" and not its null default.
        settings.onActivityResult(MainActivityPreferencesFragment.REQUEST_CODE_ALERT_RINGTONE, -1, new Intent());
        assertEquals("", prefs().getString("push_notify_news_alert_sound", null));
    }
}
