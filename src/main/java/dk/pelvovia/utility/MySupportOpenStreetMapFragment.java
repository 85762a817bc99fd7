/*
 * A plain support Fragment whose view is an osmdroid MapView built for the hosting activity. Below
 * JELLY_BEAN it applies the same transparency walk as MySupportMapFragment before returning the
 * view.
 */
package dk.pelvovia.utility;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.osmdroid.views.MapView;

/**
 * Same as MySupportMapFragment, but for OpenStreetMap
 */

public class MySupportOpenStreetMapFragment extends Fragment {
	/**
	 * @return the view from the parent plus any change to the transparency of the map
	 */
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState
	) {
		// The parent's result is discarded; the fragment's view is always the new MapView.
		super.onCreateView(inflater, container, savedInstanceState);
		// getActivity() supplies the context, so this relies on the fragment being attached when
		// onCreateView runs.
		MapView map = new MapView(getActivity());

		View view = map;

		if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN )
			setMapTransparent(view);

		return view;
	}

	/**
	 * Depth-first walk: groups are descended into, and SurfaceView leaves are given a transparent
	 * background.
	 */
	private final void setMapTransparent(View view) {
		if ( view instanceof ViewGroup ) {
			// We have an group
			ViewGroup vg = (ViewGroup) view;
			// Recursively call our self on the children
			int count = vg.getChildCount();
			for ( int ix = 0; ix < count; ix++ ) {
				View childView = vg.getChildAt(ix);
				setMapTransparent(childView);
			}
		} else if ( view instanceof SurfaceView ) {
			// We have a single leave - set transparent background
			view.setBackgroundColor(Color.TRANSPARENT);
		}
	}
}
