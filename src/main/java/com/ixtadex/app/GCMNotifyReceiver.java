/*
 * Forwards each incoming push broadcast to GCMNotifyService under a wake lock by pointing the
 * intent at that service. The service releases the lock through completeWakefulIntent.
 */
package com.ixtadex.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GCMNotifyReceiver extends WakefulBroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Setting the component explicitly makes the broadcast's own intent start this app's
		// service.
		ComponentName cn = new ComponentName(context.getPackageName(), GCMNotifyService.class.getName());
		startWakefulService(context, intent.setComponent(cn));
		setResultCode(Activity.RESULT_OK);
	}
	
}
