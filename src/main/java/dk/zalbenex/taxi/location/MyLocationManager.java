package dk.zalbenex.taxi.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

/**
 * Wraps Android location updates. A coarse provider and a fine provider both feed the same
 * MyLocationListener, which was given the LocationUpdateListener.
 */
public class MyLocationManager 
{
	// -------------------------------------------------------------------------
	// Data
	private LocationManager _coarseLocationManager;
	private LocationManager _fineLocationManager;
	private String _coarselocationProviderName;
	private String _finelocationProviderName;
	private MyLocationListener _myLocationListener;
	private final float _minDist;
	private final long _minTime;
	private boolean _isStarted;
	// -------------------------------------------------------------------------
	// Code




	public MyLocationManager( LocationUpdateListener locationUpdateListener )
	{
		Log.d( "DEBUG" , "-- debug -- MyLocationManager() :: MyLocationManager" );
		_isStarted = false;
		_myLocationListener = new MyLocationListener( locationUpdateListener );
		// Zero distance and zero time ask for every update the providers deliver, with no
		// throttling.
		_minDist = 0.0f;
		_minTime = 0;
	}

	/**
	 * Tries to get a lock on the location services. If a cached location is available it is returned from this function
	 * but the "new" location is delivered as an event on whatever class implements the interface
	 */
	public Location startLocationService( final Context context )
	{
		Log.d( "DEBUG" , "-- debug -- startLocationService() :: MyLocationManager" );
		// Set before any provider is looked up, so the state reads started even when no provider
		// is enabled.
		_isStarted = true; 
		_coarseLocationManager = ( LocationManager )context.getSystemService( Context.LOCATION_SERVICE );
		_fineLocationManager = ( LocationManager )context.getSystemService( Context.LOCATION_SERVICE );

		{
			// Use network
			Criteria low = new Criteria();
			low.setAccuracy( Criteria.ACCURACY_COARSE );
			// With enabledOnly true, getBestProvider returns null when no enabled provider
			// matches, and then no updates are requested at this accuracy.
			_coarselocationProviderName = _coarseLocationManager.getBestProvider( low, true );
			if ( (_coarseLocationManager != null) && (_coarselocationProviderName != null) )
			{
				_myLocationListener.setCurrentLocation( _coarseLocationManager.getLastKnownLocation( _coarselocationProviderName ) );
				_coarseLocationManager.requestLocationUpdates( _coarselocationProviderName, _minTime, _minDist, _myLocationListener );
			}
		}
		{
			// Use GPS
			Criteria high = new Criteria();
			high.setAccuracy( Criteria.ACCURACY_FINE );
			_finelocationProviderName = _fineLocationManager.getBestProvider( high, true );
			if ( (_fineLocationManager != null) && (_finelocationProviderName != null) )
			{
				Location last = _fineLocationManager.getLastKnownLocation( _finelocationProviderName );
				if ( last != null ) _myLocationListener.setCurrentLocation( last );
				_fineLocationManager.requestLocationUpdates( _finelocationProviderName, _minTime, _minDist, _myLocationListener );
			}
		}


		// The cached location: the providers' last known one (the fine one first), or with no
		// provider enabled the last fix the listener had; else null. Later fixes arrive only
		// through the listener.
		if ( _myLocationListener.getCurrentLocation() != null )
		{
			return new Location( _myLocationListener.getCurrentLocation() ); //always return a copy
		}
		else
		{
			return null;
		}
	}

	/**
	 * Calling this before startLocationService only clears the flag, because both managers are
	 * still null.
	 */
	public void stopLocationService()
	{
		Log.d( "DEBUG" , "-- debug -- stopLocationService() :: MyLocationManager" );
		_isStarted = false;
		if ( _coarseLocationManager != null ) 
		{
			_coarseLocationManager.removeUpdates( _myLocationListener );
		}
		if ( _fineLocationManager != null ) 
		{
			_fineLocationManager.removeUpdates( _myLocationListener );
		}
	}

	public boolean getLocationServiceState_isStarted()
	{
		return _isStarted;
	}
}
