// Stand-in for Google Play services' maps OnMapReadyCallback: the callback SupportMapFragment.getMapAsync hands its map to (not served by any registry here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
