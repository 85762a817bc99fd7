// Stand-in for Firebase messaging's RemoteMessage: a push message with its string data map, made
// from a Map by a test or the program (not served by any registry here).
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
	private final Map<String, String> _data;

	public RemoteMessage(Map<String, String> data) {
		_data = Collections.unmodifiableMap(new HashMap<String, String>(data));
	}

	public Map<String, String> getData() {
		return _data;
	}
}
