// Stand-in for Firebase messaging's FirebaseMessaging: the process-wide instance; there is no
// registration service here, so it only keeps the auto-init flag (not served by any registry here).
package com.google.firebase.messaging;

public class FirebaseMessaging {
	private static FirebaseMessaging sInstance;
	private boolean _autoInitEnabled;

	private FirebaseMessaging() {
	}

	public static synchronized FirebaseMessaging getInstance() {
		if (sInstance == null)
			sInstance = new FirebaseMessaging();
		return sInstance;
	}

	public void setAutoInitEnabled(boolean enabled) {
		_autoInitEnabled = enabled;
	}
}
