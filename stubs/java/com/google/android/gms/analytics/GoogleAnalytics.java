// Stand-in for Google Play services' GoogleAnalytics: one instance per process that makes Trackers;
// nothing is sent anywhere (not served by any registry here).
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
	private static GoogleAnalytics sInstance;

	private GoogleAnalytics() {
	}

	/**
	 * The context is ignored here; Google Analytics uses it to send hits.
	 */
	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null)
			sInstance = new GoogleAnalytics();
		return sInstance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
