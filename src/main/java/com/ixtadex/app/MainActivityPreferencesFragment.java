/*
 * Builds the settings screen in code, without an XML layout. A "Sections" category gets one
 * checkbox per menu item read from Realm, and a "Miscellaneous" category gets the font size list,
 * the push notification mode list, a vibrate checkbox and a notification sound entry. Clicking the
 * sound entry opens the system ringtone picker, preselected from the stored value.
 * onActivityResult then writes the chosen sound back under the same key. TrackPageView is separate
 * from this flow and sends a "Settings" screen view through the application's tracker.
 */
package com.ixtadex.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

import com.google.android.gms.analytics.HitBuilders;

import io.realm.Realm;
import io.realm.RealmResults;

public class MainActivityPreferencesFragment
	extends PreferenceFragmentCompat
{
	/**
	 * Passed to startActivityForResult and checked in onActivityResult, so a result is treated as
	 * a ringtone pick only when it carries this code.
	 */
	final static int REQUEST_CODE_ALERT_RINGTONE = 1001;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		Context context = getActivity();

		// The root screen has to be installed before anything is added; getPreferenceScreen then
		// returns the same root for the additions below.
		PreferenceScreen rootPreferenceScreen = getPreferenceManager().createPreferenceScreen(context);
		setPreferenceScreen(rootPreferenceScreen);
		PreferenceScreen pscr = getPreferenceScreen();

		// Resolves the theme's preferenceTheme attribute to a style resource and wraps the context
		// with it, so every preference created below is inflated with that styling.
		TypedValue typedValue = new TypedValue();
		getActivity().getTheme().resolveAttribute(R.attr.preferenceTheme, typedValue, true);
		ContextThemeWrapper cw = new ContextThemeWrapper(context, typedValue.resourceId);

		PreferenceCategory pcat = new PreferenceCategory(cw);
		pcat.setTitle("Sections");
		pscr.addPreference(pcat);

		// Only items with pos below 1000 are listed, in ascending pos order; for example, pos
		// values 3, 1 and 1500 give checkboxes for 1 then 3.
		Realm realm = Realm.getDefaultInstance();
		RealmResults<DBMenuItem> menuitems = realm.where(DBMenuItem.class).lessThan("pos", 1000).findAll().sort("pos");
		for(int x = 0; x < menuitems.size(); x ++)
		{
			DBMenuItem item = menuitems.get(x);
			CheckBoxPreference cbp = new CheckBoxPreference(cw);
			// The key is the prefix plus the item name, so two items with the same name share one
			// stored value.
			cbp.setKey("showsection|" + item.getName());
			cbp.setTitle(item.getName());
			cbp.setChecked(true);
			pcat.addPreference(cbp);
		}
		// The Realm is closed only after the loop, because the results cannot be read once it is
		// closed.
		realm.close();

		PreferenceCategory pcat1 = new PreferenceCategory(cw);
		pcat1.setTitle("Miscellaneous");
		pscr.addPreference(pcat1);

		ListPreference lp = new ListPreference(cw);
		lp.setKey("misc_opt_font_size");
		lp.setTitle("Font size");
		// Entries and values pair by index and the value is stored as a string; picking "Large"
		// stores "20", and "18" applies while nothing is stored.
		lp.setEntries(new CharSequence[] { "Extra small", "Small", "Medium (Default)", "Large", "Extra large", "Huge" });
		lp.setEntryValues(new CharSequence[] { "12", "14", "18", "20", "24", "30" });
		lp.setDefaultValue("18");
		lp.setSummary("May require exiting the app for changes to take effect.");
		pcat1.addPreference(lp);

		ListPreference lp1 = new ListPreference(cw);
		lp1.setKey("push_notify_mode");
		lp1.setTitle("Push notifications");
		lp1.setEntries(new CharSequence[] { "All notifications (Default)", "Enabled sections only", "None" });
		// The stored value is "all", "sections" or "none", matched by index to the labels above.
		lp1.setEntryValues(new CharSequence[] { "all", "sections", "none" });
		lp1.setDefaultValue("all");
		lp1.setSummary("Deliver select news alerts to your notification center.");
		pcat1.addPreference(lp1);

		CheckBoxPreference cbp = new CheckBoxPreference(cw);
		cbp.setKey("push_notify_news_alert_vibrate");
		cbp.setTitle("Vibrate on notification");
		cbp.setChecked(true);
		pcat1.addPreference(cbp);

		// A plain Preference has no value of its own; its key is the same one that
		// onActivityResult writes the chosen sound URI to.
		Preference rtp = new Preference(cw);
		rtp.setKey("push_notify_news_alert_sound");
		rtp.setTitle("Notification ringtone");
		pcat1.addPreference(rtp);
	}

	@Override
	public boolean onPreferenceTreeClick(Preference preference)
	{
		boolean ret = false;

		// The sound entry is handled here; any other preference falls through to the superclass.
		if(preference.getKey().equals("push_notify_news_alert_sound"))
		{
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			// Limits the picker to notification sounds, offers both a default and a silent entry,
			// and marks the system default notification sound as the default.
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			// There are three cases: no stored value preselects the system default, an empty
			// string preselects silent with a null URI, and any other string is parsed as the
			// current URI.
			String uri = prefs.getString("push_notify_news_alert_sound", null);
			if(uri != null)
			{
				if(uri.length() == 0)
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri)null);
				else
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(uri));
			}
			else
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);

			startActivityForResult(intent, REQUEST_CODE_ALERT_RINGTONE);
			// Returning true marks the click as consumed, so the superclass does not also handle
			// it.
			ret = true;
		}
		else
			ret = super.onPreferenceTreeClick(preference);

		return(ret);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A result with null data, as when the picker is cancelled, goes to the superclass and
		// leaves the stored sound unchanged.
		if((requestCode == REQUEST_CODE_ALERT_RINGTONE) && (data != null))
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			SharedPreferences.Editor editor = prefs.edit();
			Uri ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

			// A null pick, which is the picker's silent choice, is stored as an empty string. This
			// keeps silent apart from a missing key, which onPreferenceTreeClick treats as the
			// system default.
			editor.putString("push_notify_news_alert_sound", (ringtone != null) ? ringtone.toString() : "");
			editor.apply();
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Fills a screen view hit with fixed custom dimensions and sets the tracker's screen name
	 * before sending, so the hit carries "Settings". The application context must be an
	 * AppController, or the cast throws.
	 */
	@SuppressWarnings({ "deprecation" })
	public void TrackPageView(Context context)
	{
		HitBuilders.ScreenViewBuilder svb = new HitBuilders.ScreenViewBuilder();
		svb.setCustomDimension(1, "native app");
		svb.setCustomDimension(2, "newsportal.example");
		svb.setCustomDimension(3, "com.ixtadex.app");
		svb.setCustomDimension(4, "other");
		svb.setCustomDimension(6, "newsapp");
		svb.setCustomDimension(7, "settings");
		svb.setCustomDimension(21, "Tucson");
		svb.setCustomDimension(51, "Tucson");
		svb.setCustomDimension(52, "1");

		((AppController)context.getApplicationContext()).GetTracker().setScreenName("Settings");
		((AppController)context.getApplicationContext()).GetTracker().send(svb.build());
	}
}
