/*
 * Sets up process-wide services when the app starts: Crashlytics crash reporting, one Volley
 * request queue, and a lock (dblock) that GCMNotifyService holds while it uses Realm. The
 * Analytics tracker is created on first request and then reused.
 */
package com.ixtadex.app;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.util.concurrent.locks.ReentrantLock;

public class AppController extends Application {
	
	public ReentrantLock dblock;
	private Tracker tracker;
	private RequestQueue volleyqueue;
	
	@Override
	public void onCreate() {
		super.onCreate();
		dblock = new ReentrantLock();
		Fabric.with(this, new Crashlytics());
		volleyqueue = Volley.newRequestQueue(this);
	}
	
	/**
	 * Synchronized so that two threads calling at once cannot each build a tracker; the first call
	 * creates it from R.xml.global_tracker and later calls return that same instance.
	 */
	synchronized public Tracker GetTracker() {
		if (tracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			tracker = analytics.newTracker(R.xml.global_tracker);
		}
		return tracker;
	}
	
	synchronized public RequestQueue GetVolleyQueue() {
		return volleyqueue;
	}

}
