/*
 * Wraps an osmdroid Marker given at construction in a View.OnClickListener; since onClick has an
 * empty body, the stored marker is never read in this class.
 */
package dk.zalbenex.taxi.location;

import android.view.View;

import org.osmdroid.views.overlay.Marker;

/**
 * Placeholder click listener that holds a marker; clicks are ignored.
 */
public class OnCustomClickListener implements View.OnClickListener
{
	// -------------------------------------------------------------------------------------------------------------------
	// Data
    Marker mMarker = null;
	// -------------------------------------------------------------------------------------------------------------------
	// Code
	//-------------------
	OnCustomClickListener()
	{
		// The no-argument constructor leaves mMarker null, the same value as its field
		// initializer.
		this.mMarker = null;
	}
	//-------------------
	OnCustomClickListener( final Marker marker )
	{
		this.mMarker = marker;
	}
	//-------------------
	@Override
    public void onClick( final View view )
    {

    }
}
