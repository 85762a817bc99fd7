// Stand-in for Google Play services' maps BitmapDescriptorFactory: makes a BitmapDescriptor from a
// drawable resource (not served by any registry here).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
