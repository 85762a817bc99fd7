/*
 * Geocodes through the here.com 6.2 web service in both directions. One task builds a
 * reverse-geocode URI from the base class's _lat and _lng, and the other builds a search URI from
 * _addrString. Both hand their URI to lookupJsonWithUri. The overridden parseJsonAddressList reads
 * the answer from a tokener, walks Response, View and Result, and turns each result into an
 * android Address with parseJsonAddress.
 */
package dk.pelvovia.utility;

import android.content.Context;
import android.location.Address;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import dk.zalbenex.taxi.config.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MyGeocoder_here_com extends MyGeocoder {
	/**
	 * Spliced into both host names below, right after "geocoder", so changing it moves both
	 * requests together.
	 */
	private static final String CIT = "";

	MyGeocoder_here_com(Context context, Handler handler) {
		super(context, handler);
	}

	@Override
	protected GetAddressFromPointTask newGetAddressTask() {
		// Replaces the base class's task factory; the returned task builds a reverse-geocode URI
		// from the point.
		return new GetAddressTaskHere();
	}

	@Override
	protected GetAddressFromStringTask newGetAddressStringTask() {
		// Same for free-text lookups; the returned task searches by the address string.
		return new GetAddressStringTaskHere();
	}

	private class GetAddressTaskHere extends GetAddressFromPointTask {
		@Override
		protected List<Address> lookup() {
			// Locale.US keeps a decimal point in %f, so a latitude of 55.6761 is sent as
			// 55.676100; a locale with a decimal comma would give 55,676100 and break the query.
			// The prox value is lat, lng and a fixed 100, in that order.
			String uri = String
					.format(Locale.US,
							"https://reverse.geocoder" + CIT + ".api.here.com/6.2/reversegeocode.json"
									+ "?app_id=%s&app_code=%s"
									+ "&country=%s"
									+ "&mode=retrieveAddresses"
									+ "&gen=8"
									+ "&prox=%f,%f,100"
							,Config.HERE_COM_APP_ID, Config.HERE_COM_APP_CODE, Config.HERE_COM_COUNTRY, _lat, _lng);
			return lookupJsonWithUri(uri);
		}
	}

	private class GetAddressStringTaskHere extends GetAddressFromStringTask {
		@Override
		protected List<Address> lookup() {
			// Uri.encode escapes the search text so spaces, ampersands and similar characters stay
			// inside one parameter; for example, "Main St 1" becomes Main%20St%201.
			String uri = String
					.format(Locale.US,
							"https://geocoder" + CIT + ".api.here.com/6.2/geocode.json"
								+ "?app_id=%s&app_code=%s"
								+ "&country=%s"
								+ "&gen=8"
								+ "&searchtext=%s"
							,Config.HERE_COM_APP_ID, Config.HERE_COM_APP_CODE, Config.HERE_COM_COUNTRY, Uri
									.encode(_addrString));
			return lookupJsonWithUri(uri);
		}
	}

	@Override
	protected List<Address> parseJsonAddressList(JSONTokener tokener) throws JSONException {
		// The whole answer must be one JSON object; any other top-level value makes this
		// constructor throw JSONException.
		JSONObject jsonObjectAll = new JSONObject(tokener);
		List<Address> addresses = new ArrayList<Address>();
		JSONObject jResponse = jsonObjectAll.optJSONObject("Response");

		// Without a Response object the answer is logged and null is returned rather than an empty
		// list, so a failed answer can be told apart from one with no results.
		if ( jResponse == null ) {
			Log.w("DEBUG", "Server answer is: " + jsonObjectAll); // Show the unexpected answer, at least if in debug
			return null;
		}

		// Once Response exists, View is required and a missing View throws. Results from every
		// View are flattened into one list, in server order.
		JSONArray jsonViewArray = jResponse.getJSONArray("View");
		for ( int viewNum = 0; viewNum < jsonViewArray.length(); viewNum++ ) {
			JSONArray jraResult = jsonViewArray.getJSONObject(viewNum).getJSONArray("Result");
			for ( int resultNum = 0; resultNum < jraResult.length(); resultNum++ ) {
				JSONObject jsonAddress = jraResult.getJSONObject(resultNum);
				Address address = parseJsonAddress(jsonAddress);
				addresses.add(address);
			}
		}
		return addresses;
	}

	private Address parseJsonAddress(JSONObject jsonAddress) throws JSONException {
		Log.d("DEBUG" , "-- Debug :: parseJsonAddress()");
		Log.d("DEBUG" , "jsonAddress = " + jsonAddress);

		// Built with the base class's _locale; each field below is filled from the result's
		// Location object.
		Address address = new Address(_locale);

		JSONObject jsonLocation = jsonAddress.getJSONObject("Location");

		// DisplayPosition is optional; without it, latitude and longitude are never set. optDouble
		// gives NaN for a missing coordinate.
		JSONObject jsonDisplayPosition = jsonLocation.optJSONObject("DisplayPosition");
		if ( jsonDisplayPosition != null ) {
			address.setLatitude(jsonDisplayPosition.optDouble("Latitude"));
			address.setLongitude(jsonDisplayPosition.optDouble("Longitude"));
		}

		// Address is required; if it is absent, JSONException is thrown and the whole list is
		// aborted.
		JSONObject jsonAddressSub = jsonLocation.getJSONObject("Address");

		// optString yields an empty string, not null, for a missing key, so absent parts become ""
		// in the Address.
		address.setAddressLine(0, jsonAddressSub.optString("Label"));
		address.setCountryCode(jsonAddressSub.optString("Country"));
		// County goes into the admin area first and may be replaced below by a CountyName entry
		// from AdditionalData.
		address.setAdminArea(jsonAddressSub.optString("County"));
		address.setLocality(jsonAddressSub.optString("City"));
		address.setSubAdminArea(jsonAddressSub.optString("District"));
		address.setThoroughfare(jsonAddressSub.optString("Street"));
		address.setSubThoroughfare(jsonAddressSub.optString("HouseNumber"));
		address.setPostalCode(jsonAddressSub.optString("PostalCode"));

		// AdditionalData is a list of key/value objects. Only CountryName and CountyName are used
		// and other keys are skipped, while an entry lacking key or value throws. If there are two
		// CountyName entries, the last one wins.
		JSONArray jsonAdditionalDataArray = jsonAddressSub.optJSONArray("AdditionalData");
		if (jsonAdditionalDataArray != null) {
			for (int adNum = 0; adNum < jsonAdditionalDataArray.length(); adNum++) {
				JSONObject jsonAddSub = jsonAdditionalDataArray.getJSONObject(adNum);
				String key = jsonAddSub.getString("key");
				String value = jsonAddSub.getString("value");
				switch (key) {
					case "CountryName":
						address.setCountryName(value);
						break;
					case "CountyName":
						address.setAdminArea(value); // override with possibly better value
						break;
				}
			}
		}

		Log.d("DEBUG" , "address = " + address);
		return address;
	}

	@Override
	protected String debugServiceName() {
		return "here.com";
	}
}
