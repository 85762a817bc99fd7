// Stand-in for Crashlytics Answers' CustomEvent: a named event with attributes for
// Answers.logCustom (not served by any registry here).
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {
	private final String _name;
	private final Map<String, Object> _attributes = new LinkedHashMap<String, Object>();

	public CustomEvent(String name) {
		_name = name;
	}

	public CustomEvent putCustomAttribute(String key, String value) {
		_attributes.put(key, value);
		return this;
	}

	/**
	 * No limit on the number of attributes here, unlike Answers, which keeps at most 20 per event.
	 */
	public CustomEvent putCustomAttribute(String key, Number value) {
		_attributes.put(key, value);
		return this;
	}

	@Override
	public String toString() {
		return _name + " " + _attributes;
	}
}
