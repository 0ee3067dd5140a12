/*
 * Keeps the device's GCM registration in step with a remote push server, storing its state in
 * default SharedPreferences. updatePushNotificationRegistration is the entry point. With no stored
 * token, it fetches one from InstanceID and reports it with the enabled types, under a growing
 * retry delay. With a token, it resends when the types differ from the last ones the server
 * accepted or when the token belongs to an older app version. In that case it clears the token and
 * calls itself again so a fresh one is fetched. isRegistered, getRegistrationId and getAppVersion
 * read that stored state.
 */
package com.ixtadex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class GCMManager {

    /**
     * Sender ID passed to InstanceID both when fetching a token and when deleting it.
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    
    /**
     * The value is sent to the server and stored as pushNotifyTypes3 once the server reports
     * success; an empty value blocks new registration and makes the update path clear the existing
     * one.
     */
    public static String getEnabledNotificationTypes() {
        return "news";
    }
    
	/**
	 * Does nothing unless Google Play services report SUCCESS. Network work runs in AsyncTasks,
	 * and each outcome is shown as a short Toast.
	 */
	public static void updatePushNotificationRegistration(final Context context) {
	    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
    	    String gcm_id = getRegistrationId(context);
            
    		// An empty pushNotifyId means no token is held, so a first registration is tried.
    		if (gcm_id.isEmpty()) {
    			final SharedPreferences globalPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    			
    			boolean waittorun = true;
    			
    			//don't register (or attempt to reregister) if no types are approved
                String types = getEnabledNotificationTypes();
    			if (types.isEmpty()) waittorun = false;
    			
		        //don't reattempt registration until the backoff time (in minutes) has elapsed; it doubles after each failure
    			if (waittorun) {
    			    // Example: after failures with backoff 4, a call within 4 minutes (240000 ms)
    			    // of lastNotifyUpdateAttempt skips the attempt. A last value of 0 means no
    			    // pending failure, so the check passes at once.
    			    long last = globalPrefs.getLong("lastNotifyUpdateAttempt", 0);
    			    long backoff = globalPrefs.getLong("lastNotifyUpdateBackoff", 1);
    			    long backofftime = backoff * 60 * 1000;
    			    if (last + backofftime >= System.currentTimeMillis()) waittorun = false;
    			}
                
    			if (waittorun) {
		            //attempt to get the gcm registration id
		            new AsyncTask<Void,Void,String>() {
		                @Override
		                protected String doInBackground(Void... params) {
                			SharedPreferences globalPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                			String msg = "";
                			try {
                		        InstanceID instanceID = InstanceID.getInstance(context);
                			    // Blocking network call, which is why it runs inside
                			    // doInBackground.
                			    String gcm_id = instanceID.getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                			    
                    			String types = getEnabledNotificationTypes();
                    			
                    			// Token and types are URL-encoded, since a token may hold
                    			// characters such as ':' that would otherwise break the query
                    			// string.
                    			String waznurl = "https://push-api.example/mobile/push_notify/api.php?action=push_notify_update&appid=news_app&devicetype=android&deviceid=";
                    			waznurl += URLEncoder.encode(gcm_id, "UTF-8");
                    			waznurl += "&types=";
                    			waznurl += URLEncoder.encode(types, "UTF-8");
                    			
                		    	URL url = new URL(waznurl);
                		    	InputStream is = url.openStream();
                		    	
                		    	// A response body that is not JSON, or lacks a boolean "success",
                		    	// throws and takes the failure path below.
                		    	JSONObject json = new JSONObject(convertStreamToString(is));
                		    	
                		    	SharedPreferences.Editor editor = globalPrefs.edit();
                		    	// Resetting the attempt time to 0 makes the next failure start
                		    	// over at a 1-minute backoff.
                		    	editor.putLong("lastNotifyUpdateAttempt", 0);
                		    	// Token and app version are stored whatever the server answered;
                		    	// only the types wait for success, so a rejected report is resent
                		    	// later by the update branch.
                		    	editor.putString("pushNotifyId", gcm_id);
                		    	editor.putInt("pushNotifyAppVer", getAppVersion(context));
                		    	if (json.getBoolean("success")) {
                		    	    editor.putString("pushNotifyTypes3", types);
                		    	}
                		    	editor.apply();
                		    	if (json.getBoolean("success")) {
                		    	    msg = "Updated push notification registration.";
                		    	}
                			} catch (Exception e) {
                				msg = "Error:  " + e.getMessage();

                    		    SharedPreferences.Editor editor = globalPrefs.edit();
                    		    // Trace: first failure (attempt 0) sets backoff 1; the attempt
                    		    // time is then nonzero, so later failures give 2, 4, 8 minutes. A
                    		    // success resets the chain.
                    		    if (globalPrefs.getLong("lastNotifyUpdateAttempt", 0) == 0) editor.putLong("lastNotifyUpdateBackoff", 1);
                    		    else editor.putLong("lastNotifyUpdateBackoff", globalPrefs.getLong("lastNotifyUpdateBackoff", 1) * 2);
                    		    editor.putLong("lastNotifyUpdateAttempt", System.currentTimeMillis());
                    		    editor.apply();
                			}
                			return msg;
		                }
		                @Override
		                protected void onPostExecute(String msg) {
		                	try {
		        				// msg is empty when the server did not report success, so an empty
		        				// Toast may appear.
		        				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		                	} catch (Exception e) {
		        				e.printStackTrace();
		        			}
		                }
		            }.execute(null, null, null);
    			}
		    } else {
		        // A token is held; resend only when the types changed or the token was made under
		        // another app version.
		        String origtypes = PreferenceManager.getDefaultSharedPreferences(context).getString("pushNotifyTypes3", "");
                String types = getEnabledNotificationTypes();
		        if (!types.equals(origtypes) || !isRegistered(context)) {
		            new AsyncTask<Void,Void,String>() {
		                @Override
		                protected String doInBackground(Void... params) {
                			SharedPreferences globalPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                			String msg = "";
                			try {
                			    String gcm_id = getRegistrationId(context);
                			    
                			    String types = getEnabledNotificationTypes();

                    			//if not registered for this app version, clear the registration
                    			if (!isRegistered(context)) types = "";

                    			String waznurl = "https://push-api.example/mobile/push_notify/api.php?action=push_notify_update&appid=news_app&devicetype=android&deviceid=";
                    			waznurl += URLEncoder.encode(gcm_id, "UTF-8");
                    			waznurl += "&types=";
                    			waznurl += URLEncoder.encode(types, "UTF-8");
                                
                    			//update the remote server
                		    	URL url = new URL(waznurl);
                		    	InputStream is = url.openStream();
                		    	
                		    	JSONObject json = new JSONObject(convertStreamToString(is));

                		    	//if no approved types, clear our local registration
                		    	if (types.isEmpty()) {
                        		    InstanceID instanceID = InstanceID.getInstance(context);
                        		    instanceID.deleteToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                		    	}
                		    	
                		    	SharedPreferences.Editor editor = globalPrefs.edit();
                		    	editor.putLong("lastNotifyUpdateAttempt", 0);
                		    	if (types.isEmpty()) {
                                    editor.putString("pushNotifyId", "");
                                    // -2 cannot equal the 0 that getAppVersion returns on failure
                                    // or the -1 default, so isRegistered stays false while no
                                    // token is held.
                                    editor.putInt("pushNotifyAppVer", -2);
                		    	}
                		    	if (json.getBoolean("success")) {
                		    	    editor.putString("pushNotifyTypes3", types);
                		    	}
                		    	editor.apply();
                		    	if (json.getBoolean("success")) {
                		    	    msg = "Updated push notification registration.";
                		    	}

                		    	// Runs the checks again with the new preferences (apply updates
                		    	// them in memory at once). After a clear, pushNotifyId is empty,
                		    	// so this call goes to the first-registration path.
                		    	updatePushNotificationRegistration(context);
                			} catch (Exception e) {
                				// Unlike the registration path, a failure here leaves the backoff
                				// untouched, so each later call retries the update.
                				msg = "Error:  " + e.getMessage();
                			}
                			return msg;
                		}
		                @Override
		                protected void onPostExecute(String msg) {
		                	try {
		        				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		                	} catch (Exception e) {
		        				e.printStackTrace();
		        			}
		                }
		            }.execute(null, null, null);
		        }
    		}
    	}
	}
	
	/**
	 * Joins the stream's lines, each ending in "\n", and always closes the stream. On a read error
	 * it prints the trace and returns whatever was read up to that point.
	 */
	private static String convertStreamToString( InputStream is ) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ( (line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * True only when a token is stored and it was saved under the app version now installed; an
	 * app update makes this false until the token is renewed.
	 */
	public static boolean isRegistered(Context context) {
	    SharedPreferences globalPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String gcm_id = getRegistrationId(context);
		return (!gcm_id.isEmpty() && globalPrefs.getInt("pushNotifyAppVer", -1) == getAppVersion(context));
	}

	public static String getRegistrationId(Context context) {
	    SharedPreferences globalPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return globalPrefs.getString("pushNotifyId", "");
	}

	/**
	 * Returns the installed versionCode, or 0 if the package lookup throws.
	 */
	public static int getAppVersion(Context context) {
		int v = 0;
		try {
		    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    v = packageInfo.versionCode;
		} catch (Exception e) {
		}
		return v;
	}

}
