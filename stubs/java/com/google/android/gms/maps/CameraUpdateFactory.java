// Stand-in for Google Play services' maps CameraUpdateFactory: makes the CameraUpdate values the
// app passes to GoogleMap (not served by any registry here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate("zoom=" + zoom);
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate("target=" + latLng + ", zoom=" + zoom);
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
		return new CameraUpdate("bounds=" + bounds + ", size=" + width + "x" + height + ", padding=" + padding);
	}
}
