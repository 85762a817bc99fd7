// Stand-in for Google Play services' analytics Tracker: keeps the current screen name and logs each
// hit with it (Log.d) instead of sending it (not served by any registry here).
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private final String _trackingId;
	private String _screenName;

	Tracker(String trackingId) {
		_trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		_screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.d("Tracker", _trackingId + " screen=" + _screenName + " hit=" + hit);
	}
}
