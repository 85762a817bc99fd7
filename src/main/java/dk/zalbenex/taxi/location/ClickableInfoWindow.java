/*
 * A marker info window whose bubble calls a click listener when tapped instead of closing.
 */
package dk.zalbenex.taxi.location;

import android.view.View;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

/**
 * Marker bubble that calls a listener when it is tapped. The marker itself is set by
 * MarkerInfoWindow.onOpen, which also fills in the title and snippet.
 */
public class ClickableInfoWindow extends MarkerInfoWindow
{
	public ClickableInfoWindow( int layoutResId, MapView mapView, Marker marker, View.OnClickListener listener )
	{
		super( layoutResId, mapView );
		// BasicInfoWindow closes the bubble on any touch. A tap calls the listener instead.
		mView.setOnTouchListener( null );
		// The click listener takes the place of the removed touch listener on the bubble's root
		// view.
		mView.setOnClickListener( listener );
	}
}
