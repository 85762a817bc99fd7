/*
 * Swaps MyGeocoder's backend for an OpenStreetMap Nominatim-style service: the overridden task
 * factories return tasks whose lookup() builds a reverse or search URL and calls the inherited
 * lookupJsonWithUri, which passes the response to this class's parseJsonAddressList. These
 * lookup() methods throw no IOException, so request failures come back as a null result instead of
 * running the base fallback. Each JSON result becomes an Address, with a missing road or city
 * filled from secondary fields and, outside Germany, from a bundled per-country postcode file.
 * Delivery to listeners is inherited unchanged from the base tasks.
 */
package dk.pelvovia.utility;

import android.content.Context;
import android.location.Address;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import dk.zalbenex.taxi.config.Config;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MyGeocoder_OSM extends MyGeocoder
{
    /**
     * Kept here because the base class's context field is private, and the postcode lookup needs
     * it to reach raw resources.
     */
    private Context context = null;

	MyGeocoder_OSM( Context context, Handler handler )
	{
		super( context, handler );
        this.context = context;
	}
	
	
	/**
	 * Both factories return subclasses that keep the base extract and delivery steps and replace
	 * only lookup().
	 */
	@Override
	protected MyGeocoder.GetAddressFromPointTask newGetAddressTask() { 
		return new GetAddressTaskMap(); 
	}
	@Override
	protected MyGeocoder.GetAddressFromStringTask newGetAddressStringTask() { 
		return new GetAddressStringTaskMap(); 
	}
	

	/**
	 * Can be overridden with the taxi.geocoder.url system property; the value must end in "/",
	 * because the formats append "reverse?" or "search?" directly.
	 */
	private static final String URI = System.getProperty("taxi.geocoder.url", "https://nominatim.openstreetmap.org/");
	/**
	 * The jsonv2 reverse endpoint answers with a single object, which parseJsonAddressList
	 * handles.
	 */
	private static final String Format_LatLon = "%sreverse?lat=%s&lon=%s&accept-language=%s&format=jsonv2&email=%s";
	/**
	 * Search answers with an array of up to 20 matches, with an "address" object and name details
	 * for each.
	 */
	private static final String Format_Text = "%ssearch?q=%s&addressdetails=1&accept-language=%s&format=jsonv2&email=%s&namedetails=1&limit=20";
	
	private class GetAddressTaskMap extends MyGeocoder.GetAddressFromPointTask
	{
        @Override protected List<Address> lookup() {

			String latString = String.valueOf(_lat).replace(",", "."); // Just in case
			String lonString = String.valueOf(_lng).replace(",", ".");


            final String email = "geocoding@app.example";

            // Formatting with Locale.US keeps the numbers locale-independent, and the language
            // comes from the same _locale as the Address objects.
            String uri = String.format(Locale.US, MyGeocoder_OSM.Format_LatLon, URI, latString, lonString, _locale.getLanguage(), email);
            // A non-empty country list narrows results, so {"dk", "se"} appends
            // "&countrycodes=dk,se"; a null or empty list adds nothing.
            if(Config.APP_COUNTRIES_LIST != null && Config.APP_COUNTRIES_LIST.length > 0) uri = uri.concat("&countrycodes=" + TextUtils.join(",",Config.APP_COUNTRIES_LIST));

            Log.d("MyGeocoder", "URI: " + uri);
			return lookupJsonWithUri( uri );
		}
	}
	private class GetAddressStringTaskMap extends MyGeocoder.GetAddressFromStringTask 
	{
        @Override
        protected List<Address> lookup() {
            final String email = "geocoding@app.example";

            // The query is percent-encoded before it is placed into q=.
            String uri = String.format(Locale.US, MyGeocoder_OSM.Format_Text, URI, Uri.encode( _addrString ), _locale.getLanguage(), email);
            if(Config.APP_COUNTRIES_LIST != null && Config.APP_COUNTRIES_LIST.length > 0) uri = uri.concat("&countrycodes=" + TextUtils.join(",",Config.APP_COUNTRIES_LIST));

            Log.d("MyGeocoder", "URI: " + uri);
            return lookupJsonWithUri(uri);
        }
	}

	/**
	 * Returns a non-null list: one entry for an object, one per element for an array, and an empty
	 * list for any other top-level value.
	 */
	@Override
	protected List<Address> parseJsonAddressList( JSONTokener tokener ) throws JSONException 
	{
        List<Address> list = new ArrayList<Address>();

        Object myObj = tokener.nextValue();
        if (myObj instanceof JSONObject){
            JSONObject jsonObject = (JSONObject) myObj;
            list.add(parseJsonAddress( jsonObject ));
        }else if (myObj instanceof JSONArray) {
            JSONArray array = (JSONArray) myObj;
            for( int i = 0; i < array.length(); ++i )
                list.add( parseJsonAddress( array.getJSONObject( i ) ) );
        }

        return list;
	}

    /**
     * Returns null both for a missing key and for a JSON null; other values go through optString,
     * so a number such as 12 becomes "12".
     */
    private String stringOrNull(JSONObject jsonObject, String key) {
        if (!jsonObject.isNull(key)) return jsonObject.optString(key);
        return null;
    }

	private Address parseJsonAddress(JSONObject jsonAddress) throws JSONException 
	{
		Log.d( "DEBUG", "-- Debug :: parseJsonAddress()" );
		Log.d( "DEBUG", "jsonAddress = " + jsonAddress );
		
		// IMPORTANT: This logic is dependent upon the output of Nominatim's JSON.
		Address address = new Address( _locale );

		// Latitude and longitude.
		double lat = jsonAddress.optDouble( "lat" );
		// optDouble also parses numeric strings and gives NaN when the key is missing.
		double lon = jsonAddress.optDouble( "lon" );

        JSONObject jsonAddressAddress = jsonAddress.optJSONObject( "address" );
        String displayName = stringOrNull( jsonAddress, "display_name" );
        String type = stringOrNull( jsonAddress, "type" );

        String road, houseNumber, postcode, suburb, hamlet, village, city, countryCode, country, town, county, pedestrian, footway, cycleway, bridleway;
        // All start as null, so when the response has no "address" object, only the coordinates
        // and display name are set below.
        road = houseNumber = postcode = suburb = hamlet = village = city = countryCode = country = town = county = pedestrian = footway = cycleway = bridleway = null;
        if(jsonAddressAddress != null) {
            road = stringOrNull( jsonAddressAddress, "road" );
            houseNumber = stringOrNull( jsonAddressAddress, "house_number" );
            postcode = stringOrNull( jsonAddressAddress, "postcode" );
            suburb = stringOrNull( jsonAddressAddress, "suburb" );
            hamlet = stringOrNull( jsonAddressAddress, "hamlet" );
            village = stringOrNull( jsonAddressAddress, "village" );
            city = stringOrNull( jsonAddressAddress, "city" );
            countryCode = stringOrNull( jsonAddressAddress, "country_code" );
            country = stringOrNull( jsonAddressAddress, "country" );
            town = stringOrNull( jsonAddressAddress, "town" );
            county = stringOrNull( jsonAddressAddress, "county" );
            pedestrian = stringOrNull( jsonAddressAddress, "pedestrian" );
            footway = stringOrNull( jsonAddressAddress, "footway" );
            cycleway = stringOrNull( jsonAddressAddress, "cycleway" );
            bridleway = stringOrNull( jsonAddressAddress, "bridleway" );


            //in case there is no road just grab any part of this road that maybe not road present
            if (road == null || road.isEmpty()){
                // A missing road is filled from the first non-empty of pedestrian, footway,
                // cycleway and bridleway, in that order.
                if (pedestrian != null && !pedestrian.isEmpty()) road = pedestrian;
                else if (footway != null && !footway.isEmpty()) road = footway;
                else if (cycleway != null && !cycleway.isEmpty()) road = cycleway;
                else if (bridleway != null && !bridleway.isEmpty()) road = bridleway;
            }

            // The result's "type" names a key inside the address object, so type "restaurant"
            // takes address.restaurant as the feature name, or null if that key is absent.
            if(type != null && !type.isEmpty()) address.setFeatureName( stringOrNull( jsonAddressAddress, type ) );

            //if there is no city, look the postcode up in the raw zipcode resources to find the city name (not for Germany)
            if( (city == null || city.isEmpty()) && (postcode != null && !postcode.isEmpty()) && countryCode != null && !"de".equals(countryCode.toLowerCase())) city = getCityNameFromCountryPostCodesList(postcode, countryCode);

            // After the postcode lookup, a missing city is filled from the first non-empty of
            // town, village, hamlet, suburb and county; for example, with only village "Lyngby"
            // present, locality becomes "Lyngby".
            if (city == null || city.isEmpty()) {
                if (town != null && !town.isEmpty()) city = town;
                else if (village != null && !village.isEmpty()) city = village;
                else if (hamlet != null && !hamlet.isEmpty()) city = hamlet;
                else if (suburb != null && !suburb.isEmpty()) city = suburb;
                else if (county != null && !county.isEmpty()) city = county;
            }

            if (road != null && !road.isEmpty()) {
                address.setThoroughfare( road );
            } else {
                //there's no road field in responses from server
                if (address.getFeatureName() == null || address.getFeatureName().isEmpty())
                    address.setFeatureName( city );
                // With no road at all, the city stands in as thoroughfare, and as feature name if
                // the type lookup gave none; it may still be null.
                address.setThoroughfare( city );
            }
            address.setCountryCode( countryCode );
            address.setCountryName( country );
            address.setLocality( city );
            address.setSubThoroughfare( houseNumber );
            address.setPostalCode( postcode );
        }


		if( displayName != null ) address.setAddressLine( 0, displayName );
        address.setLatitude(lat);
        address.setLongitude(lon);
		
		Log.d( "DEBUG", "address = " + address );
		return address;
	}

    /**
     * Looks up the raw resource "zipcodes_" plus the lower-cased code, so "DK" reads zipcodes_dk;
     * a missing resource gives identifier 0, openRawResource then throws, and the catch returns
     * null.
     */
    private String getCityNameFromCountryPostCodesList(String postcode, String countrycode){

        // name of the raw resource holding the postcodes of the country
        String filepath = "zipcodes_" + countrycode.toLowerCase();

        int resourceId = context.getResources().
                getIdentifier(filepath, "raw", context.getPackageName());

        String cityname = null;

        // read the text file into a string
        String json = null;
        try {
            InputStream is = context.getResources().openRawResource(resourceId);

            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            Reader reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));
            int n;
            // Reads the whole file into memory in 1024-character chunks, decoded as UTF-8.
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
            is.close();
            json = writer.toString();



            // use gson instead of json
            final Gson gson = new GsonBuilder().create();

            //convert the JSON into maps keyed by postcode
            final Type type = new TypeToken<Map<String, Map<String, String>>>() {}.getType();
            // The file must be a JSON object keyed by postcode whose values hold a "city" entry,
            // such as {"8000": {"city": "Aarhus"}}; an unknown postcode or a missing "city" leaves
            // the result null.
            Map<String, Map<String, String>> cityData = gson.fromJson(json, type);

            if (cityData != null) {
                Map<String, String> citydataPostcode = cityData.get(postcode);
                if (citydataPostcode != null) cityname = citydataPostcode.get("city");
            }

        } catch(Exception e) {
            Log.e("MyGeocoder_OSM", "Error parsing postcodes' JSON... " + e.toString());
        }
        return cityname;
    }

	/**
	 * Names this backend in the inherited error logs.
	 */
	@Override protected String debugServiceName() {
		return "OSM";
	}
}
