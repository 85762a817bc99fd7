// Stand-in for Google Play services' maps SupportMapFragment: a plain support-v4 Fragment that
// renders nothing; getMapAsync hands a stand-in GoogleMap to the callback on the main looper
// (not served by any registry here).
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

public class SupportMapFragment extends Fragment {
	private GoogleMap _map;

	public void getMapAsync(final OnMapReadyCallback callback) {
		if (_map == null)
			_map = new GoogleMap();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(_map);
			}
		});
	}
}
