// Stand-in for Crashlytics Answers: logCustom logs the event (Log.d) instead of sending it (not
// served by any registry here).
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
	private static final Answers sInstance = new Answers();

	public static Answers getInstance() {
		return sInstance;
	}

	public void logCustom(CustomEvent event) {
		Log.d("Answers", "logCustom " + event);
	}
}
