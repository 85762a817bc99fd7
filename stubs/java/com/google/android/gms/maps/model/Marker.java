// Stand-in for Google Play services' maps Marker: a marker made by GoogleMap.addMarker from its
// options; with no map view, remove and showInfoWindow only log (not served by any registry here).
package com.google.android.gms.maps.model;

import android.util.Log;

public final class Marker {
	private final MarkerOptions _options;

	public Marker(MarkerOptions options) {
		_options = options;
	}

	public void remove() {
		Log.d("Marker", "remove " + _options.title + " at " + _options.position);
	}

	public void showInfoWindow() {
		Log.d("Marker", "showInfoWindow " + _options.title + ": " + _options.snippet);
	}
}
