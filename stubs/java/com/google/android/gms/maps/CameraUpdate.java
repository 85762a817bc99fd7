// Stand-in for Google Play services' maps CameraUpdate: a value describing a camera move, made by
// CameraUpdateFactory (not served by any registry here).
package com.google.android.gms.maps;

public final class CameraUpdate {
	private final String _description;

	CameraUpdate(String description) {
		_description = description;
	}

	@Override
	public String toString() {
		return "CameraUpdate{" + _description + "}";
	}
}
