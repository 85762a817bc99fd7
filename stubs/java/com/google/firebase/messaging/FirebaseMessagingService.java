// Stand-in for Firebase messaging's FirebaseMessagingService: an android.app.Service whose
// callbacks the app overrides; nothing delivers pushes here, so a test or the program calls them
// (not served by any registry here).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onMessageReceived(RemoteMessage message) {
	}

	public void onNewToken(String token) {
	}

	public void onDeletedMessages() {
	}

	public void onSendError(String messageId, Exception exception) {
	}
}
