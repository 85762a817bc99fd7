/*
 * Resolves a coordinate to one address, or a text query to a list of addresses, on a background
 * AsyncTask and hands the result to a listener through the supplied Handler. The static getAddress
 * entry points pick a concrete geocoder with newMyGeocoder, ask it for a task through overridable
 * factory methods, and pass the listener and query as varargs that extract() unpacks.
 * GenericAddressTask runs lookup(), and when that throws the "Service not Available" IOException
 * it posts a one-time alert dialog and runs lookupFallback(), which queries the Google geocode
 * JSON service through lookupJsonWithUri and parseJsonAddressList. Subclasses can replace both the
 * tasks and the JSON parser.
 */
package dk.pelvovia.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import dk.pelvovia.Taxi.R;
import dk.zalbenex.taxi.config.Config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MyGeocoder 
{
	// Looks addresses up with the Android Geocoder and falls back to the
	// Google geocode JSON web service when the Geocoder service is not available.
	
	private static boolean _notifiedThatServicesAreDown = false;
	/**
	 * Thread target for the service-down alert and for result delivery, so listeners run and the
	 * dialog shows on this Handler's thread.
	 */
	private Handler _handler;
	private Context _context;
	
	/**
	 * Used for Geocoder instances, for every Address built here, and as the language parameter of
	 * web requests.
	 */
	protected Locale _locale;

	protected MyGeocoder(Context context, Handler handler) {
		_context = context;
		_handler = handler;
		// A configured code counts only if Locale.getISOLanguages lists it, so "da" gives new
		// Locale("da"), while null or an unlisted value such as "danish" falls back to the device
		// default.
		_locale = Config.GEOCODING_LANGUAGE == null || !Arrays.asList(Locale.getISOLanguages()).contains(Config.GEOCODING_LANGUAGE) ? Locale.getDefault() : new Locale(Config.GEOCODING_LANGUAGE);
	}
	
	
	/**
	 * When true, throwIfTestingFallback makes the base tasks' lookup() throw the service error,
	 * which forces the fallback path.
	 */
	private static final boolean TestFallback = false; 

	/**
	 * Only an exact "Service not Available" message triggers the fallback; any other IOException,
	 * or one with a null message, leaves the result null.
	 */
	private static boolean isServiceError(IOException e) {
		return e.getMessage()!=null && e.getMessage().equals("Service not Available");
	}
	/**
	 * The choice depends only on Config.HERE_COM_APP_ID being non-null; otherwise the
	 * OpenStreetMap subclass is used, so this method never returns a plain MyGeocoder.
	 */
	private static MyGeocoder newMyGeocoder(Context context, Handler handler) {
		if( Config.HERE_COM_APP_ID != null )
			return new MyGeocoder_here_com(context, handler);

		return new MyGeocoder_OSM( context, handler );
	}
	/**
	 * Factory hooks that subclasses override to substitute tasks with a different lookup().
	 */
	protected GetAddressFromPointTask newGetAddressTask() { 
		return new GetAddressFromPointTask(); 
	}
	protected GetAddressFromStringTask newGetAddressStringTask() { 
		return new GetAddressFromStringTask(); 
	}

	/**
	 * Callback interface for when we get the address of a location.
	 */
	public static interface OnAddressRetrieved
	{
		public void handleAddressRetrieved( Address address, double lat, double lng );
	}
	/**
	 * Returns at once and the listener fires later; latitude and longitude are boxed as Double in
	 * exactly the order that GetAddressFromPointTask.extract reads them.
	 */
	public static void getAddress(Context context, Handler handler, OnAddressRetrieved listener, LatLng latlng) {
		Log.d( "DEBUG", "-- debug -- getAddress(…, " + latlng + ") : MyGeocoder" );
		newMyGeocoder( context, handler ).newGetAddressTask().execute( listener, latlng.latitude, latlng.longitude );
	}
	
	
	private abstract class GenericAddressTask extends AsyncTask<Object, Void, List<Address>> implements Runnable
	{
		/**
		 * extract() must run first because lookup() reads the fields it fills; an IOException that
		 * is not the service error yields a null result, and runtime exceptions are not caught.
		 */
		@Override protected List<Address> doInBackground(Object ...obj)
		{
			extract(obj);
			List<Address> addresses = null;
			try
			{
				Log.d( "DEBUG", "MyGeocoder: Begin lookup." );
				addresses = lookup();
				Log.d( "DEBUG", "MyGeocoder: End lookup." );
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				if( isServiceError( e ) ) {
					Log.d( "DEBUG", "-- debug -- Google Service not Available :: getAddress() : MyGeocoder" );
					// Use Handler even though we're just using it to communicate with the "user-land thread".
					_handler.post( this );
					
					Log.d( "DEBUG", "MyGeocoder: Begin lookup fallback." );
					// The fallback runs on the background thread while the alert waits in the
					// Handler queue, and it returns null when its own request or parsing fails.
					addresses = lookupFallback();
					Log.d( "DEBUG", "MyGeocoder: End lookup fallback." );
				} 
			}
			Log.i( "DEBUG", "MyGeocoder: Addresses = " + addresses );
			return addresses;
		}
		
		
		/**
		 * Re-posting through the Handler delivers the result on the Handler's thread rather than
		 * calling the listener directly.
		 */
		@Override protected void onPostExecute(final List<Address> addresses) 
		{
			// Use Handler even though we're just recreating the "user-thread".
			_handler.post( new Runnable() {
				@Override
				public void run() {
					onPostExecuteUsingHandler(addresses);
				}
			});
		}
		
		@Override public void run() {
			// Posted from doInBackground() when the Geocoder lookup throws
			// an IOException that isServiceError() recognises, before lookupFallback() is called.
			
			// Only runs once.
			if( _notifiedThatServicesAreDown )
				return;
			// The flag is static, so it is shared by every instance and task: after the first
			// alert, no later service failure shows another dialog in the same process.
			_notifiedThatServicesAreDown = true;
			final AlertDialog.Builder alert = new AlertDialog.Builder(_context);
			alert.setTitle(R.string.mainmenu_google_service_error_title);
			alert.setMessage(R.string.mainmenu_google_service_error_text);
			alert.setPositiveButton("OK", null);
			alert.show();
		}
		
		protected abstract void extract( Object[] obj );
		protected abstract List<Address> lookup() throws IOException;
		protected abstract List<Address> lookupFallback();
		protected abstract void onPostExecuteUsingHandler( List<Address> addresses );
	}
	
	protected class GetAddressFromPointTask extends GenericAddressTask
	{
		private OnAddressRetrieved _listener;
		protected double _lat, _lng;
		
		/**
		 * The varargs must be (listener, Double, Double); a different type throws
		 * ClassCastException and a null coordinate fails on unboxing.
		 */
		@Override protected void extract( Object[] obj ) {
			_listener = (OnAddressRetrieved)obj[0];
			_lat = (Double)obj[1];
			_lng = (Double)obj[2];

		}
		@Override protected List<Address> lookup() throws IOException {
			throwIfTestingFallback();
			// Asks the platform Geocoder for at most one result.
			return new Geocoder(_context, _locale).getFromLocation(_lat, _lng, 1);
		}
		@Override protected List<Address> lookupFallback() {
			// The Geocoder lookup failed, 
			// so we call the JSON web service using non-Android parsing.
			String xycoords = "latlng=%1$f,%2$f&sensor=true&language=%3$s&key=%4$s";
			String apiKey = _context.getString(R.string.googlemap_apikey);
			// Locale.US keeps a decimal point in %f whatever the device locale, so latitude
			// 55.6761 is written as "55.676100".
			String uri = String.format(Locale.US, "https://maps.googleapis.com/maps/api/geocode/json?" + xycoords, _lat, _lng, _locale.getLanguage(), apiKey);
			Log.d( getClass().toString(), uri );
			return lookupJsonWithUri(uri);
		}
		@Override protected void onPostExecuteUsingHandler(List<Address> addresses) {
			// When the list is null or empty, a placeholder Address carrying only the queried
			// coordinates is built, so the listener always receives a non-null Address.
			Address address = (addresses != null && addresses.size() > 0 ? addresses.get(0) : null);
			if (address != null) {
				_listener.handleAddressRetrieved(address, _lat, _lng);
			} else {
				Log.d( "DEBUG", "-- Debug :: address = null :: getAddress --> MyGeocoder" );
				address = new Address(_locale);
				address.setLatitude(_lat);
				address.setLongitude(_lng);
				_listener.handleAddressRetrieved(address, _lat, _lng);
			}
		}
	}
	
	
	
	/**
	 * Callback interface for when we get addresses matching a string
	 * specified by the user.
	 */
	
	public static interface OnGetAddressByName
	{
		public void handleGetAddressByName( List<Address> listOfAddresses );
	}
	public static void getAddress(Context context, Handler handler, OnGetAddressByName listener, String addressString) {
		Log.d( "DEBUG", "-- debug -- getAddress(…, \"" + addressString + "\") : MyGeocoder" );
		// Varargs order must match GetAddressFromStringTask.extract: listener first, then the
		// query string.
		newMyGeocoder( context, handler ).newGetAddressStringTask().execute( listener, addressString );
	}
	
	protected class GetAddressFromStringTask extends GenericAddressTask 
	{
		private OnGetAddressByName _listener;
		protected String _addrString;
		
		@Override protected void extract( Object[] objs ) {
			_listener = (OnGetAddressByName)objs[ 0 ];
			_addrString = (String)objs[ 1 ];
		}
		
		@Override
		protected List<Address> lookup() throws IOException {
			throwIfTestingFallback();
			// Up to ten candidate matches for the free-text query.
			return new Geocoder(_context, _locale).getFromLocationName(_addrString,10);
		}

		@Override
		protected List<Address> lookupFallback() {
			// The Geocoder lookup failed, 
			// so we use the fallback JSON parsing to resolve the matchup.
			String googleApiKey = _context.getString(R.string.googlemap_apikey);
			// Uri.encode percent-escapes the query, so "Main St 1" becomes "Main%20St%201".
			String uri = String.format(Locale.US, "https://maps.googleapis.com/maps/api/geocode/json?address=%1$s&language=%2$s&key=%3$s", 
					Uri.encode(_addrString), _locale.getLanguage(), googleApiKey);
			Log.d( getClass().toString(), uri );
			return lookupJsonWithUri( uri );
		}
		/**
		 * A null result, from a failed lookup, a failed fallback or a non-result status, means the
		 * listener is never called, while an empty list is still passed on.
		 */
		@Override protected void onPostExecuteUsingHandler( List<Address> addresses ) {
			if( addresses != null )
				_listener.handleGetAddressByName( addresses );
			else 
				Log.d( "DEBUG", "-- Debug :: address = null :: getAddress --> MyGeocoder" );
		}
	}
	
	
	
	
	
	
	
	private static void throwIfTestingFallback() throws IOException {
		if( TestFallback ) throw new IOException("Service not Available");
	}
	
	
	/**
	 * A blocking network call, so it runs only from doInBackground paths; any IOException or
	 * JSONException is logged and turned into null, so callers see no exception.
	 */
	protected List<Address> lookupJsonWithUri( String uri ) {
		try { 

			URLConnection conn = new URL(uri).openConnection();
			conn.setRequestProperty( "Accept-Charset", "utf-8" );
			Log.i( "DEBUG", "Got type: \"" + conn.getContentType() + "\", length: " + conn.getContentLength() );
			String charset = "UTF-8";
			// The charset comes from the Content-Type header, so "application/json;
			// charset=ISO-8859-1" becomes "application/json;charset=ISO-8859-1" and yields
			// "ISO-8859-1"; with no charset parameter the default stays UTF-8.
			for( String str : MyStrings.nullToEmpty( conn.getContentType() ).replace( " ", "" ).split( ";" ) ) {
				if( str.startsWith( "charset=" ) ) {
					charset = str.split( "=", 2 )[ 1 ];
					break;
				}
			}
			InputStream in = conn.getInputStream();
			String jsonString;
			// The finally closes the stream even when reading or decoding fails.
			try { jsonString = IOUtils.toString( in, charset ); } finally { in.close(); }
			Log.w( "DEBUG", jsonString );
			return parseJsonAddressList( new JSONTokener( jsonString ) );

		} catch (IOException e) {  
			Log.e(getClass().getName(), "Error calling " + debugServiceName() + " geocode webservice.", e);  
		} catch (JSONException e) {
			Log.e(getClass().getName(), "Error parsing " + debugServiceName() + " geocode webservice response.", e);
		}

		return null;
	}

	
	
	
	
	
	/**
	 * Used only to name the service in error logs, so subclasses override it.
	 */
	protected String debugServiceName() { 
		return "Google"; 
	}
	/**
	 * The four listed error statuses return null; any other status, including "OK", reads
	 * "results", and a missing array throws JSONException, which lookupJsonWithUri turns into
	 * null.
	 */
	protected List<Address> parseJsonAddressList( JSONTokener tokener ) throws JSONException 
	{
		// Get the root JSONObject which holds the status (and results).
		JSONObject jsonObject = new JSONObject( tokener );
		String status = jsonObject.getString( "status" );

		if (status.equals("ZERO_RESULTS")) {
			Log.d("", "-- Debug :: parseJsonAddressList --> error : Zero results returned");
			return null;
		} else if (status.equals("OVER_QUERY_LIMIT")) {
			Log.d("", "-- Debug :: parseJsonAddressList --> error : Currently rate limited. Too many queries in a short time. (Over Quota)");
			return null;
		} else if (status.equals("REQUEST_DENIED")) {
			Log.d("", "-- Debug :: parseJsonAddressList --> error : Request was denied. Did you remember to add the \"sensor\" parameter?");
			return null;
		} else if (status.equals("INVALID_REQUEST")) {
			Log.d("", "-- Debug :: parseJsonAddressList --> error : The request was invalid. Was the \"address\" or \"latlng\" missing?");
			return null;
		} else { 

			List<Address> list = new ArrayList<Address>();
			JSONArray array = jsonObject.getJSONArray( "results" );
			for( int i = 0; i < array.length(); ++i )
				list.add( parseJsonAddress( array.getJSONObject( i ) ) );
			return list;

		}
	}
	/**
	 * Builds one Address from one Google result object.
	 */
	private Address parseJsonAddress( JSONObject jsonAddress ) throws JSONException
	{
		Log.d( "DEBUG", "-- Debug :: parseJsonAddress()" );
		Log.d( "DEBUG", "jsonAddress = " + jsonAddress );
		
		// IMPORTANT: This logic is dependent upon the output of Google Geocoder's JSON.
		Address address = new Address( _locale );
		
		// Extract the address elements from the comma separated formatted address.
		String[] addressElems = jsonAddress.optString( "formatted_address" ).split( ", " );
		for( int j = 0; j != addressElems.length; ++j )
			address.setAddressLine( j, addressElems[ j ] );
		
		// Latitude and longitude.
		JSONObject jsonGeo = jsonAddress.optJSONObject( "geometry" );
		if( jsonGeo != null ) {
			JSONObject jsonLoc = jsonGeo.optJSONObject( "location" );
			if( jsonLoc != null ) {
				// optDouble returns NaN when a key is missing, so coordinates can be NaN.
				address.setLatitude( jsonLoc.optDouble( "lat" ) );
				address.setLongitude( jsonLoc.optDouble( "lng" ) );
			}
		}
		
		JSONArray addressComponents = jsonAddress.optJSONArray( "address_components" );
		if( addressComponents != null ) {
			for( int i = 0; i < addressComponents.length(); ++i )
			{
				JSONObject component = addressComponents.optJSONObject( i );
				if( component == null )
					continue;
				// optString yields "" for missing names, so fields may be set to empty strings.
				String shortName = component.optString( "short_name" );
				String longName = component.optString( "long_name" ); 
				JSONArray types = component.optJSONArray( "types" );
				if( types == null ) {
					continue;
				}
				
				// One address component can have several types.
				for( int j = 0; j < types.length(); ++j )
				{
					// Each type is checked in turn and a later component overwrites an earlier one
					// for the same field; postal_town fills locality only while it is still null,
					// so a later "locality" component still replaces it.
					String type = types.optString( j );

					// Map each component type onto the matching Address field.
					if( type.equals( "street_number" ) )
						address.setSubThoroughfare( longName );
					else if( type.equals( "route" ) ) 
						address.setThoroughfare( longName );
					else if( type.equals( "locality" ) ) 
						address.setLocality( longName );
					else if( type.equals( "sublocality" ) ) 
						address.setSubLocality( longName );
					else if( type.equals( "administrative_area_level_1" ) ) 
						address.setAdminArea( longName );
					else if( type.equals( "administrative_area_level_2" ) ) 
						address.setSubAdminArea( longName );
					else if( type.equals( "country" ) ) { 
						// The short name of a country component is its code (for example "DK") and
						// the long name is its full name.
						address.setCountryCode( shortName );
						address.setCountryName( longName );
					}
					else if( type.equals( "postal_code" ) ) 
						address.setPostalCode( longName );
					else if( type.equals( "point_of_interest" ) )
						address.setFeatureName( longName );
					else if( type.equals( "postal_town" ) && address.getLocality() == null )
						address.setLocality( longName );
					else if( type.equals( "postal" ) || type.equals( "political" ) )
						; // Probably NOOP
					else {
						Log.d("DEBUG", "Skipping unknown \"" + type + "\" = \"" + shortName + "\" = \"" + longName + "\"" );
					}
				}
			}
		}
		Log.d( "DEBUG", "address = " + address );
		return address;
	}
}
