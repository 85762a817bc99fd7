// Stand-in for Google Play services' analytics HitBuilders: the builders the app uses, each making
// the parameter map of one hit for Tracker.send (not served by any registry here).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
	public static class AppViewBuilder {
		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<String, String>();
			// Plain keys here; the real builders use Measurement Protocol keys, such as "&t".
			hit.put("type", "screenview");
			return hit;
		}
	}

	public static class EventBuilder {
		private final Map<String, String> _hit = new HashMap<String, String>();

		public EventBuilder() {
			_hit.put("type", "event");
		}

		public EventBuilder setCategory(String category) {
			_hit.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			_hit.put("action", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			_hit.put("label", label);
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(_hit);
		}
	}
}
