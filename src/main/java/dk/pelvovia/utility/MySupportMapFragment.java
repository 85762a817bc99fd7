/*
 * A SupportMapFragment that takes the map view built by the parent and, below JELLY_BEAN, walks
 * its whole view tree once before returning it. Only views already in the tree at that moment are
 * changed; views added later are untouched.
 */
package dk.pelvovia.utility;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * When display a MapView as in:
 * <pre>{@code
 * <fragment
 *   android:id="@+id/map"
 *   android:name="dk.pelvovia.utility.MySupportMapFragment"
 *   android:layout_width="match_parent"
 *   android:layout_height="match_parent" />
 * }</pre>
 * one can see the activity background behind the map. This is just to ugly.
 * <p>
 * Below <code>Build.VERSION_CODES.JELLY_BEAN</code>, the background of each SurfaceView in the
 * view-tree below the top of the map is therefore set transparent.
 */

public class MySupportMapFragment extends SupportMapFragment {
	/**
	 * @return the view from the parent plus any change to the transparency of the map
	 */
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState
	) {
		// The parent builds the map view; this subclass only adjusts it.
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// On JELLY_BEAN and later the view is returned unchanged.
		if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN )
			setMapTransparent(view);

		return view;
	}

	/**
	 * Groups are only descended into and never recolored; only SurfaceView leaves get the
	 * transparent background, and other leaves are left alone.
	 */
	private final void setMapTransparent(View view) {
		if ( view instanceof ViewGroup ) {
			// We have an group
			ViewGroup vg = (ViewGroup) view;
			// Recursively call our self on the children
			int count = vg.getChildCount();
			// The child count is read once before the loop; the walk never adds or removes views,
			// so the count stays valid.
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
