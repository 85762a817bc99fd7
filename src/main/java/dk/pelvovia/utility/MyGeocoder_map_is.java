/*
 * Geocodes through the map.is web service. The point task formats _lat and _lng into a lat/lon
 * query, and the text task formats the encoded _addrString into a str query; each uses its own
 * key, and both pass the URI to lookupJsonWithUri. The overridden parseJsonAddressList accepts
 * either one JSON object or an array of them and maps each to an Address with a fixed Icelandic
 * country.
 */
package dk.pelvovia.utility;

import android.content.Context;
import android.location.Address;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MyGeocoder_map_is extends MyGeocoder {
	/**
	 * Base URI, placed in front of both query strings through the first %s of each format.
	 */
	private static final String URI = "https://map.is/webservice/";
	// api key for reverse geocoding
	private static final String Format_LatLon = "%s?key=YOUR_MAP_IS_REVERSE_KEY&lat=%f&lon=%f";
	// api key for search
	private static final String Format_Text = "%s?key=YOUR_MAP_IS_SEARCH_KEY&str=%s";	

	MyGeocoder_map_is(Context context, Handler handler) {
		super(context, handler);
	}

	@Override
	protected GetAddressFromPointTask newGetAddressTask() {
		return new GetAddressTaskMap();
	}

	@Override
	protected GetAddressFromStringTask newGetAddressStringTask() {
		return new GetAddressStringTaskMap();
	}

	private class GetAddressTaskMap extends GetAddressFromPointTask {
		@Override
		protected List<Address> lookup() {
			// Locale.US keeps a dot in the %f values, so 64.1466 is sent as 64.146600.
			String uri = String.format(Locale.US, Format_LatLon, URI, _lat, _lng);
			return lookupJsonWithUri(uri);
		}
	}

	private class GetAddressStringTaskMap extends GetAddressFromStringTask {
		@Override
		protected List<Address> lookup() {
			// Encoded so the search text cannot end the str parameter early.
			String uri = String.format(Locale.US,
													 Format_Text,
													 URI,
													 Uri.encode(_addrString));
			return lookupJsonWithUri(uri);
		}
	}

	@Override
	protected List<Address> parseJsonAddressList(JSONTokener jTokener) throws JSONException {
		List<Address> addresses = new ArrayList<Address>();

		// The service may answer with one object or with an array, and nextValue returns whichever
		// came. Any other top-level value, such as a bare string, yields an empty list.
		Object jsonObjOrArray = jTokener.nextValue();

		if ( jsonObjOrArray instanceof JSONObject ) { // Only one result..
			JSONObject jsonAddress = (JSONObject) jsonObjOrArray;
			Address address = parseJsonAddress(jsonAddress);
			addresses.add(address);
		} else if ( jsonObjOrArray instanceof JSONArray ) {
			// Several results
			JSONArray jsonAddresses = (JSONArray) jsonObjOrArray;

			for ( int addressNum = 0; addressNum < jsonAddresses.length(); addressNum++ ) {
				JSONObject jsonAddress = jsonAddresses.getJSONObject(addressNum);
				Address address = parseJsonAddress(jsonAddress);
				addresses.add(address);
			}
		}

		return addresses;
	}

	/**
	 * Returns null both when the key is missing and when its value is JSON null, where optString
	 * alone would give an empty string or the text "null".
	 */
	private String stringOrNull(JSONObject jObj, String key) {
		return jObj.isNull(key) ? null : jObj.optString(key);
	}

	private Address parseJsonAddress(JSONObject jsonAddress) throws JSONException {
		Log.d("DEBUG" , "-- Debug :: parseJsonAddress()");
		Log.d("DEBUG" , "jsonAddress = " + jsonAddress);

		Address address = new Address(_locale);

		// optDouble gives NaN when lat or lon is missing; the values are still set on the Address
		// further down.
		double lat = jsonAddress.optDouble("lat");
		double lon = jsonAddress.optDouble("lon");

		String gata = stringOrNull(jsonAddress, "gata");
		String husnumer = stringOrNull(jsonAddress, "husnumer");
		String zip = stringOrNull(jsonAddress, "zip");
		String nafn = stringOrNull(jsonAddress, "nafn");
		String svf_nafn = stringOrNull(jsonAddress, "svf_nafn");

		if ( nafn != null )
			address.setAddressLine(0, nafn);

		// Country code and name are fixed whatever the answer holds.
		address.setCountryCode("IS");
		address.setCountryName("Ísland"); // FIXME: No way to get the actual translated text?
		// svf_nafn fills the locality; this setter and the three after it may receive null.
		address.setLocality(svf_nafn);
		address.setThoroughfare(gata);
		address.setSubThoroughfare(husnumer);
		address.setPostalCode(zip);
		address.setLatitude(lat);
		address.setLongitude(lon);

		Log.d("DEBUG" , "address = " + address);
		return address;
	}

	@Override
	protected String debugServiceName() {
		return "map.is";
	}	
}
