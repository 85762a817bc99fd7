/*
 * Parses a JSON directions response, keeping the first leg of the first route: its distance in
 * meters, its duration in seconds, and an address built from its end point. The end address text
 * is split on commas, and its second part must start with a numeric zip followed by the city
 * words. passJSONObject stores an address from zip, city and end coordinates, and returns true,
 * only when that zip parses and the leg ends within 200 meters of the caller's current position.
 * Otherwise it stores a bad-location address and returns false. Callers run passJSONObject first,
 * then read getAddress, getDistance and getDuration.
 */
package dk.zalbenex.taxi.common;

import android.location.Location;
import android.util.Log;

import dk.pelvovia.common.MyAddress;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Direction {
	
    /**
     * Starts as a default MyAddress. Every call to passJSONObject replaces it, except calls that
     * return early on one of the four error statuses; those keep whatever was there before.
     */
    private MyAddress _address = new MyAddress();
	private double _distance = 0; // i meters !!
	private double _duration = 0; // i sekunder !!

	public Direction () {}
	
	public MyAddress getAddress () {
		return this._address;
	}

	public double getDistance() {
		Log.d("DEBUG", "-- debug -- distance     = " + _distance + " :: getDistance() --> Direction");
		return this._distance;
	}

	public double getDuration() {
		Log.d("DEBUG", "-- debug -- duration     = " + _duration + " :: getDuration() --> Direction");
		return this._duration;
	}
	
	/**
	 * current_lat and current_lon are the caller's own position, used both for the 200 meter check
	 * and as the fallback address. A true return also covers the four error statuses, where
	 * nothing is updated, so true alone does not mean a new address was read.
	 */
	public boolean passJSONObject(String result, double current_lat, double current_lon) {
		Log.d("DEBUG", "-- debug -- :: passJSONObject() --> Direction");
		
		JSONObject jsonRootObject;
		try {
			Log.d("","-- Debug :: Direction --> passJSONObject");
			Log.d("","-- Debug :: Direction --> current_lat = " + current_lat);
			Log.d("","-- Debug :: Direction --> current_lon = " + current_lon);

			//Create an object for JSONObject
			jsonRootObject = new JSONObject(result);

			String status = jsonRootObject.getString("status");
			Log.d("","-- Debug :: passJSONObject --> status : " + status);
			
			if ( status.equals("ZERO_RESULTS")) {
				Log.d("","-- Debug :: passJSONObject --> error : Zero results returned");
				return true; // fejlkode, men returner som ok. Kaldt skal selv kontrollere for fejlkoder
			}
			
			if ( status.equals("OVER_QUERY_LIMIT")) {
				Log.d("","-- Debug :: passJSONObject --> error : Currently rate limited. Too many queries in a short time. (Over Quota)");
				return true; // fejlkode, men returner som ok. Kaldt skal selv kontrollere for fejlkoder
			}

			if ( status.equals("REQUEST_DENIED")) {
				Log.d("","-- Debug :: passJSONObject --> error : Request was denied. Did you remember to add the \"sensor\" parameter?");
				return true; // fejlkode, men returner som ok. Kaldt skal selv kontrollere for fejlkoder
			}

			if ( status.equals("INVALID_REQUEST")) {
				Log.d("","-- Debug :: passJSONObject --> error : The request was invalid. Was the \"address\" or \"latlng\" missing?");
				return true; // fejlkode, men returner som ok. Kaldt skal selv kontrollere for fejlkoder
			}
			
			// Only index 0 of routes and of legs is read; any other routes or legs are ignored. A
			// missing key here or below throws JSONException and ends in the fallback at the
			// bottom.
			JSONArray jsonArray = jsonRootObject.getJSONArray("routes");

			JSONArray legsArray = jsonArray.getJSONObject(0).getJSONArray("legs");
			
			JSONObject jsonObject = legsArray.getJSONObject(0);
			
			// hent adressen fra jsonObject
			String street;
			String zip = null;
			String city = "";
			
			street = jsonObject.getString("end_address");
			Log.d("DEBUG", "-- debug -- end_address    = " + street);
			
			String street_start = jsonObject.getString("start_address");
			Log.d("DEBUG", "-- debug -- start_address    = " + street_start);
			
			// Distance and duration are stored before the address checks, so they stay set even
			// when the method later returns false.
			_distance = jsonObject.getJSONObject("distance").getDouble("value");
			Log.d("DEBUG", "-- debug -- distance     = " + _distance + "meters");
			
			_duration = jsonObject.getJSONObject("duration").getDouble("value");
			Log.d("DEBUG", "-- debug -- duration     = " + _duration + "seconds");
			
			String end_location = jsonObject.getString("end_location");
			Log.d("DEBUG", "-- debug -- end_location    = " + end_location );

			double end_lat = jsonObject.getJSONObject("end_location").getDouble("lat");
			double end_lon = jsonObject.getJSONObject("end_location").getDouble("lng");
			Log.d("DEBUG", "-- debug -- end_location[lat ; lng]    = [" + end_lat + " , " + end_lon + "]");
			
			String start_location = jsonObject.getString("start_location");
			Log.d("DEBUG", "-- debug -- start_location    = " + start_location);

			double start_lat = jsonObject.getJSONObject("start_location").getDouble("lat");
			double start_lon = jsonObject.getJSONObject("start_location").getDouble("lng");
			Log.d("DEBUG", "-- debug -- start_location[lat , lng]    = [" + start_lat + " , " + start_lon + "]");
		    
			// The reference point is the caller's current position, not the leg's start_location;
			// the start coordinates read above are only logged.
			Location start = new Location("original");
			start.setLatitude(current_lat);
			start.setLongitude(current_lon);
			
			start.distanceTo(start);
			Log.d("DEBUG", "-- debug -- current location [lat , lng]    = [" + start.getLatitude() + " , " + start.getLongitude() + "]");
			
			Location end = new Location("");
			end.setLatitude(end_lat);
			end.setLongitude(end_lon);
			Log.d("DEBUG", "-- debug -- end_location [lat , lng]    = [" + end.getLatitude() + " , " + end.getLongitude() + "]");

		    
			Log.d("DEBUG", "-- debug -- distance i meters from current location to end location    = " + start.distanceTo(end));
		    
			// true when zip and city could be read from the address
			boolean valid;
			
			try {
				// The pattern also removes the spaces around each comma. For example, text shaped
				// like street 1, 1234 Old Town, country gives three parts with no padding.
				List<String> items = Arrays.asList(street.split("\\s*,\\s*"));
				int size = items.size();
				Log.d("DEBUG", "-- debug -- items[0] vejnavn og nummer = " + (size>0 ? items.get(0) : "?"));
				Log.d("DEBUG", "-- debug -- items[1] postnr og by = " + (size>1 ? items.get(1) : "?"));
				Log.d("DEBUG", "-- debug -- items[2] land = " + (size>2 ? items.get(2) : "?"));
				
				// A first part of Unnamed Road ends the parse with the fallback address, although
				// distance and duration are already stored.
				if ( items.get(0).equalsIgnoreCase("Unnamed Road" )) {
					_address = MyAddress.fromBadLocation(start);
					return false; 
				}
				
				// With fewer than two parts this throws IndexOutOfBoundsException, and a first
				// word that is not an integer throws NumberFormatException; both leave valid
				// false. Traced: 1234 Old Town splits into 1234, Old, Town, so zip is the text
				// 1234 and the loop joins city as Old Town. A part holding only 1234 leaves city
				// empty.
				List<String> zip_and_city = Arrays.asList(items.get(1).split(" "));
				// test på zip. skal være integer
				Integer.parseInt(zip_and_city.get(0));
				Log.d("DEBUG", "-- debug -- zip_and_city[0] postnr = " + (size>0 ? zip_and_city.get(0) : "?"));

				zip = zip_and_city.get(0);
				// the remaining words form the city name
				for (int i = 1; i < zip_and_city.size(); i++) {
					if (i == 1) {
						city = zip_and_city.get(i);
					} else {
						city = city + " " + zip_and_city.get(i);
					}
				}
				valid = true;
				
			} catch (NumberFormatException e) {
				valid = false;
			} catch (IndexOutOfBoundsException e) {
				valid = false;
			}
			

			Log.d("DEBUG", "-- debug -- by = " + city);
			
			// kontroller at zip ligger indenfor 200 meter, ellers er adressen invalid og sæt adressen til at være der hvor jeg kom i fra
			if (!(start.distanceTo(end) > 200) && valid) {
				_address = MyAddress.fromUnknownStreet(zip, city, end);
				return true;
			}
			
			_address = MyAddress.fromBadLocation(start);
			return false;
			
		} catch (JSONException e) {
			
			Log.d("DEBUG", "-- debug -- JSONException :: passJSONObject() --> Direction");
			Log.d("DEBUG", "-- debug -- JSONException  = " + e.getMessage());
			
			// This path can run before start exists, so the fallback location is built from the
			// raw coordinates.
			_address = MyAddress.fromBadLocation(MyAddress.locationOf(current_lat, current_lon));
			
			return false;
		}
	}

}
