/*
 * Turns incoming GCM data messages into system notifications. Each message carries a push_id used
 * to drop repeats, plus article id, alert text, JSON arrays of sections and keywords, and a type.
 * Holding AppController.dblock, it reads Realm menu items to find the first enabled menu name that
 * matches the article, then applies the user's push mode to decide whether and under what heading
 * to notify. The last push_id is then stored, and the wake lock taken by GCMNotifyReceiver is
 * released in every case.
 */
package com.ixtadex.app;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import org.json.JSONArray;

public class GCMNotifyService extends IntentService {
	
	public GCMNotifyService() {
		super("GCMNotifyService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		
		if (extras != null && !extras.isEmpty()) {  // has effect of unparcelling Bundle
			// Only plain data messages are handled; other GCM types such as deleted or send-error
			// events are passed over.
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				try {
					SharedPreferences globalPrefs = PreferenceManager.getDefaultSharedPreferences(GCMNotifyService.this);
					// A repeat of the last processed push_id is ignored. A message with no push_id
					// throws here and is caught below, so it is never processed or recorded.
					if (!intent.getStringExtra("push_id").equals(globalPrefs.getString("lastPushId", ""))) {
						String intenttype = intent.getStringExtra("type");
						String id = intent.getStringExtra("id");
						String assettitle = intent.getStringExtra("alert");
						// Both extras must be valid JSON arrays; otherwise the outer catch drops
						// the message without recording its push_id.
						JSONArray sections = new JSONArray(intent.getStringExtra("sections"));
						JSONArray keywords = new JSONArray(intent.getStringExtra("keywords"));
						
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GCMNotifyService.this);
						
						//match up the article with the user's filter preferences, and determine what menu item name to show in the notification
						String title = null;
						AppController ac = (AppController)getApplicationContext();
						// Acquired before the try, so the finally always releases it; other code
						// sharing dblock waits while Realm is open here.
						ac.dblock.lock();
						Realm realm = null;
						try {
						// A schema change deletes the local Realm file instead of failing, so the
						// menu items may be empty until reloaded.
						Realm.setDefaultConfiguration(new RealmConfiguration.Builder(GCMNotifyService.this).deleteRealmIfMigrationNeeded().build());
						realm = Realm.getDefaultInstance();
						// Sorting by pos means the first matching item in menu order supplies the
						// heading.
						RealmResults<DBMenuItem> menuitems = realm.where(DBMenuItem.class).lessThan("pos", 1000).findAll().sort("pos");
						// The outer loop walks the article's sections in order, so the first
						// section wins over menu order; each loop stops once a title is found.
						for (int i = 0; i < sections.length() && title == null; i++) {
							String section = sections.getString(i);
							for (int j = 0; j < menuitems.size() && title == null; j++) {
								DBMenuItem curritem = menuitems.get(j);
								String currtype = curritem.getType();
								String currdata = curritem.getData();
								String name = curritem.getName();
								if (curritem.isPush() && prefs.getBoolean("showsection|" + name, true) && currtype.equals("cms") && section.startsWith(currdata)) {
									title = name;
								}
							}
						}
						for (int i = 0; i < keywords.length() && title == null; i++) {
							String keyword = keywords.getString(i);
							for (int j = 0; j < menuitems.size() && title == null; j++) {
								DBMenuItem curritem = menuitems.get(j);
								String currtype = curritem.getType();
								String currdata = curritem.getData();
								String name = curritem.getName();
								if (curritem.isPush() && prefs.getBoolean("showsection|" + name, true) && currtype.equals("keyword") && currdata.equals(keyword)) {
									title = name;
								}
							}
						}
						//handle fallback (all/none filter modes)
						String pushmode = prefs.getString("push_notify_mode", "all");
						if (pushmode.equals("all")) {
							if (title == null) {
								title = "Latest";
							}
						} else if (pushmode.equals("none")) {
							// The "none" mode suppresses every notification even when a menu item
							// matched.
							title = null;
						} else {
							// Any other mode keeps the match only if no hidden push item also
							// matches; e.g. with section "news/world", a hidden "cms" item with
							// data "news" cancels the notification.
							for (int i = 0; i < sections.length() && title != null; i++) {
								String section = sections.getString(i);
								for (int j = 0; j < menuitems.size() && title != null; j++) {
									DBMenuItem curritem = menuitems.get(j);
									String currtype = curritem.getType();
									String currdata = curritem.getData();
									String name = curritem.getName();
									if (curritem.isPush() && currtype.equals("cms") && !prefs.getBoolean("showsection|" + name, true) && section.startsWith(currdata)) {
										title = null;
									}
								}
							}
							for (int i = 0; i < keywords.length() && title != null; i++) {
								String keyword = keywords.getString(i);
								for (int j = 0; j < menuitems.size() && title != null; j++) {
									DBMenuItem curritem = menuitems.get(j);
									String currtype = curritem.getType();
									String currdata = curritem.getData();
									String name = curritem.getName();
									if (curritem.isPush() && currtype.equals("keyword") && !prefs.getBoolean("showsection|" + name, true) && currdata.equals(keyword)) {
										title = null;
									}
								}
							}
						}

						if (title != null) {		
							// Notification ids count up from 1 and persist across messages.
							int notifynum = prefs.getInt("nextPushNum", 1);
							try {
								NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
								NotificationCompat.Builder builder = new NotificationCompat.Builder(GCMNotifyService.this);
								Intent notifyIntent = new Intent(GCMNotifyService.this, MainActivity.class);
								// The article id in the action makes each PendingIntent distinct;
								// with request code 0 and no flags, intents sharing an action
								// would reuse the first article's extras.
								notifyIntent.setAction("com.ixtadex.app.article_guid" + id);
								notifyIntent.putExtra("menu", title);
								notifyIntent.putExtra("id", id);
								notifyIntent.putExtra("title", assettitle);
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
									builder.setSmallIcon(R.mipmap.ic_launcher);
								} else {
									builder.setSmallIcon(R.drawable.ic_stat);
									builder.setColor(ContextCompat.getColor(GCMNotifyService.this, R.color.colorPrimaryDark));
								}
								// Test pushes get " (Test)" after the heading so they stand apart
								// from live ones.
								if (intenttype.endsWith("_test")) {
									title += " (Test)";
								}
								builder.setContentTitle(title);
								builder.setContentText(assettitle);
								builder.setWhen(System.currentTimeMillis());
								builder.setContentIntent(PendingIntent.getActivity(GCMNotifyService.this, 0, notifyIntent, 0));
								builder.setAutoCancel(true);
								builder.setLights(Color.GREEN, 1000, 1000);
								if (prefs.getBoolean("push_notify_news_alert_vibrate", true)) {
									builder.setDefaults(Notification.DEFAULT_VIBRATE);
								}
								// No sound is set when the sound preference is empty.
								if (!prefs.getString("push_notify_news_alert_sound", "").equals("")) {
									builder.setSound(Uri.parse(prefs.getString("push_notify_news_alert_sound", "")));
								}
								builder.setOnlyAlertOnce(false);
								Notification notify = builder.build();
								nm.notify(notifynum, notify);
								// Keeps at most five notifications: posting id 7 cancels id 2,
								// leaving ids 3 to 7.
								if (notifynum >= 5) nm.cancel(notifynum - 5);
								notifynum++;
								SharedPreferences.Editor editor = globalPrefs.edit();
								editor.putInt("nextPushNum", notifynum);
								editor.apply();
	
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						} finally {
							// Closes Realm and releases the lock even if matching or building the
							// notification throws.
							if (realm != null) realm.close();
							ac.dblock.unlock();
						}
						
						//mark it so we don't process it again if the same push ID arrives more than once
						SharedPreferences.Editor editor = globalPrefs.edit();
						// Recorded whether or not a notification was shown, so a suppressed
						// article is not re-evaluated when it arrives again.
						editor.putString("lastPushId", intent.getStringExtra("push_id"));
						editor.apply();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
        // Called on every path, including ignored or failed messages, so the receiver's wake lock
        // is always released.
        GCMNotifyReceiver.completeWakefulIntent(intent);
	}
	
}
