/*
 * Turns each new location fix into a guess of where the user is. updateLocation stores every fix,
 * and keeps it as the best fix when isBetterLocation prefers it to the stored one. If the best fix
 * is accurate enough, findNearestAddress looks for the nearest stored address within reach. The
 * database is opened and closed inside the call.
 */
package dk.zalbenex.taxi.location;

import android.location.Location;
import android.util.Log;

import dk.pelvovia.common.MyAddress;
import dk.zalbenex.taxi.database.DbAdapter;
import dk.zalbenex.taxi.status.AddressObject;

import java.util.List;

/**
 * Stores every fix and tells whether the best fix so far is good enough to use, and which stored
 * address lies at it.
 * Location row 1 holds the best fix, which the rest of the app reads as the user's location. Row 2
 * holds the last fix received.
 */
public class LocationGuesser
{
	// -------------------------------------------------------------------------
	// Data
	/**
	 * location is null while no usable fix exists. address is null when no stored address lies
	 * within reach of location.
	 */
	public static class Guess
	{
		public Location location;
		public AddressObject address;
	}

	/** A fix is usable when its accuracy is this good, in metres. */
	private static final float UsableAccuracy = 50.0f;
	/** A stored address is always within reach at this distance, in metres. */
	private static final float MinAddressDistance = 15.0f;
	/** A fix this much newer than the stored one replaces it whatever its accuracy. */
	private static final long MaxAgeDifference = 2 * 60 * 1000;
	// -------------------------------------------------------------------------
	// Code

	/**
	 * Saves the fix and returns the guess made from the best fix. Never returns null. The
	 * database is opened and closed here, so it may be closed when this is called.
	 */
	public static Guess updateLocation( DbAdapter db, Location loc )
	{
		Log.d( "DEBUG" , "-- debug -- updateLocation() :: LocationGuesser" );
		Guess guess = new Guess();

		db.open();
		// Every fix is written to row 2, whether or not it becomes the best.
		db.updateLocation( 2, loc );
		Location best = db.fetchLocationObject( 1 );
		// Row 1 may be missing (null) or time 0; then the new fix becomes the best, so best is
		// never null below.
		if ( isBetterLocation( loc, best ) )
		{
			db.updateLocation( 1, loc );
			best = loc;
		}

		// A best fix with 30 m accuracy is used; one with 80 m is still stored as best but gives
		// an empty guess.
		if ( best.hasAccuracy() && best.getAccuracy() <= UsableAccuracy )
		{
			guess.location = best;
			guess.address = findNearestAddress( db, best );
		}
		db.close();

		return guess;
	}

	/**
	 * A stored fix with time 0 (never set, or cleared to ask for a fresh one) is always worse.
	 * Otherwise a fix more than two minutes newer wins, one more than two minutes older loses, and
	 * between those the more accurate one wins, the newer one on a tie.
	 */
	private static boolean isBetterLocation( Location loc, Location current )
	{
		if ( current == null || current.getTime() == 0 )
		{
			return true;
		}
		// A fix 90 s newer is within the two-minute window and wins only on accuracy. One 3
		// minutes newer wins at once, and one 3 minutes older loses.
		long timeDelta = loc.getTime() - current.getTime();
		if ( timeDelta > MaxAgeDifference )
		{
			return true;
		}
		if ( timeDelta < -MaxAgeDifference )
		{
			return false;
		}
		// A stored fix without accuracy loses to any fix inside the window.
		if ( !current.hasAccuracy() )
		{
			return true;
		}
		if ( !loc.hasAccuracy() )
		{
			return false;
		}
		// On equal accuracy only a strictly newer fix wins, so an equal-time duplicate is not
		// taken.
		return ( loc.getAccuracy() < current.getAccuracy() )
				|| ( ( timeDelta > 0 ) && ( loc.getAccuracy() == current.getAccuracy() ) );
	}

	/**
	 * The stored address nearest to the fix, within its accuracy but at least 15 m; null if none.
	 */
	private static AddressObject findNearestAddress( DbAdapter db, Location loc )
	{
		// Accuracy 8 m gives a reach of 15 m; accuracy 40 m gives 40 m.
		float reach = Math.max( MinAddressDistance, loc.getAccuracy() );
		AddressObject addrObj = null;
		// The search starts at reach, so only an address strictly closer than reach is taken, even
		// if the query returns more.
		float distanceClosest = reach;
		float[] distance = new float[1];
		List<AddressObject> cache = db.fetchAddressObjectList( MyAddress.latLngOf( loc ), reach );
		for ( AddressObject it : cache )
		{
			// distanceBetween writes the distance in metres into distance[0].
			Location.distanceBetween( loc.getLatitude(), loc.getLongitude(), it.getLatitude(), it.getLongitude(), distance );
			if ( distance[0] < distanceClosest )
			{
				distanceClosest = distance[0];
				addrObj = it;
			}
		}
		Log.d( "DEBUG" , "-- debug -- nearest stored address = " + ( addrObj == null ? "none" : addrObj.getId_str() + " at " + distanceClosest + "m" ) + " :: LocationGuesser" );
		return addrObj;
	}
}
