// Stand-in for Google Play services' GoogleMap: there is no map view behind it, so it draws
// nothing, has no location source, logs camera moves and ignores display settings and listeners
// (not served by any registry here).
package com.google.android.gms.maps;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		return new Marker(options);
	}

	public void moveCamera(CameraUpdate update) {
		Log.d("GoogleMap", "moveCamera " + update);
	}

	public void animateCamera(CameraUpdate update) {
		Log.d("GoogleMap", "animateCamera " + update);
	}

	/** No location source here, so no location is known. */
	public Location getMyLocation() {
		return null;
	}

	public void setMapType(int type) {
	}

	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setTrafficEnabled(boolean enabled) {
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
	}
}
