/*
 * Declares the single callback through which location fixes reach their consumer.
 */
package dk.zalbenex.taxi.location;

import android.location.Location;

/**
 * Receives each new fix that MyLocationManager gets from its providers.
 */
public interface LocationUpdateListener
{
	void onLocationChanged( Location location );
}
