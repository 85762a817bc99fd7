/*
 * Stores each fix in _currentLocation and then forwards it to the listener given at construction.
 * setCurrentLocation lets the owner seed or overwrite the stored fix without notifying that
 * listener. getCurrentLocation returns null until a fix or a seed arrives. Status changes and
 * enable or disable events from the providers are ignored.
 */
package dk.zalbenex.taxi.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * The one Android listener that both providers of MyLocationManager feed. It keeps the latest fix
 * and passes every fix on to the LocationUpdateListener.
 */
class MyLocationListener implements LocationListener
{
	// -------------------------------------------------------------------------
	// Data
	private final LocationUpdateListener _locationUpdateListener;
	/**
	 * Null until the first fix or setCurrentLocation; the last write wins, whichever provider it
	 * came from.
	 */
	private Location _currentLocation;
	// -------------------------------------------------------------------------
	// Code

	MyLocationListener( LocationUpdateListener locationUpdateListener )
	{
		_locationUpdateListener = locationUpdateListener;
		_currentLocation = null;
	}

	void setCurrentLocation( Location location )
	{
		_currentLocation = location;
	}

	Location getCurrentLocation()
	{
		return _currentLocation;
	}

	@Override
	public void onLocationChanged( Location location )
	{
		// Every fix is passed on; LocationGuesser decides which ones are good enough.
		_currentLocation = location;
		_locationUpdateListener.onLocationChanged( location );
	}

	@Override
	public void onStatusChanged( String provider, int status, Bundle extras )
	{
	}

	@Override
	public void onProviderEnabled( String provider )
	{
	}

	@Override
	public void onProviderDisabled( String provider )
	{
	}
}
