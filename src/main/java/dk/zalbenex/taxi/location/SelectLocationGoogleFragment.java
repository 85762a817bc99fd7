/*
 * Lets the user pick a pickup point on a map, or, in driver mode, follows the taxis of active
 * orders on the same map. newInstance stores the arguments. onStart picks the first pickup point
 * from the given address, the stored location row 1 or the default coordinates in resources.
 * onCreateView adds the child map fragment, and onMapReady later wires buttons, listeners,
 * callbacks and timers. In pick mode, map taps and device location updates go through an address
 * cache or the reverse geocoder, and every path ends by posting locationUpdate, which redraws the
 * pickup marker from _lastLocation and _address. In driver mode, broadcasts, a one-second
 * countdown timer and a 15-second vehicle timer fetch driver positions and fit the camera around
 * the pickup point and the drivers, opening and closing mDbHelper around each database access.
 */
package dk.zalbenex.taxi.location;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.MyAddress;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.protocol.OrderRequest;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.utility.MyGeocoder;
import dk.pelvovia.utility.MyStrings;
import dk.pelvovia.utility.MySupportMapFragment;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.MyApplication;
import dk.zalbenex.taxi.common.AsyncTaskCompleteListener;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.common.CommonUtilities;
import dk.zalbenex.taxi.common.Direction;
import dk.zalbenex.taxi.config.Config;
import dk.zalbenex.taxi.status.AddressObject;
import dk.zalbenex.taxi.status.InternetObject;
import dk.zalbenex.taxi.status.OrderObject;
import dk.zalbenex.taxi.status.StatusDetailedFragment;
import dk.zalbenex.taxi.status.StatusListObject;
import dk.zalbenex.taxi.status.StatusObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SelectLocationGoogleFragment extends CommonFragment
		implements
			MyGeocoder.OnAddressRetrieved,
			SelectLocationFragmentInterface,
			OnMapReadyCallback {

	// ***************************************************************
	private static final int REQ_PERMISSION = 9999;
	// ***************************************************************

	private static final int NUMBER_REQUEST_CODE = 1;
	/**
	 * Zoom applied once, on the first map setup, before zoomToPoint moves the camera to the pickup
	 * point.
	 */
	private static final int _ZOOMLEVEL = 19;

	/**
	 * Static, so every instance shares it; updateDriverList keeps only the keys that are still
	 * active bookrefs.
	 */
	private static final Map<String, Integer> _driver_colours = new HashMap<String, Integer>();
	private static final int[] DriverColours = new int[]{
			R.drawable.taxipin_green, R.drawable.taxipin_1,
			R.drawable.taxipin_2, R.drawable.taxipin_3, R.drawable.taxipin_4,
			R.drawable.taxipin_5, R.drawable.taxipin_6, R.drawable.taxipin_7,
			R.drawable.taxipin_8, R.drawable.taxipin_9};
	/**
	 * Four values read by setGenericOverlay: marker anchor x and y, then info window anchor x and
	 * y, as fractions of the icon size from its upper-left corner.
	 */
	private static final float[] PinAnchor = {0.34545454f,
			0.8984375f, 0.34545454f, 0.0f};
	/**
	 * Same layout for the taxi pin: x is 90/250 = 0.36 of the width, y is 220/230 ≈ 0.957 of the
	 * height, and the info window sits on the top edge.
	 */
	private static final float[] TaxipinAnchor = {90.0f / 250.0f,
			220.0f / 230.0f, 90.0f / 250.0f, 0.0f};

	/**
	 * Scratch buffer for the result of Location.distanceBetween; both distanceBetween helpers lock
	 * it, so one call cannot overwrite the value another has not yet read.
	 */
	private static final float[] tempFloatArrayWithOneElement = new float[1];

	/**
	 * True when the pickup point comes from the device location; onStart also sets it when the
	 * given address has 0,0 coordinates.
	 */
	private boolean _automaticAddress;
	private MyAddress _address = new MyAddress();
	private String _addressName;
	private String _pointOfInterest;
	private boolean _showdriver;
	private boolean _showdriverBookrefAuto;
	/**
	 * Bookrefs whose drivers are shown; in auto mode updateDriverList replaces it with the orders
	 * from the status table that may be shown on the map.
	 */
	private List<String> _showdriverBookref = new ArrayList<String>();
	/**
	 * Cleared once a point is chosen by a tap or a location guess; handleInternetFailed re-zooms
	 * only while it is still set.
	 */
	private boolean _isAutoZoomOn = true;
	private boolean _showSatelliteView = false;
	private boolean _didInitMap = false;
	/**
	 * Set while the number screen is open, so locationUpdate does not redraw the pickup marker
	 * meanwhile; onFragmentResult clears it.
	 */
	private boolean _ignore;

	private String address_id;
	protected Location _location;
	/**
	 * Pickup point: the marker position, and the point always included in the driver camera
	 * bounds; both driver handlers return early while it is null.
	 */
	private LatLng _lastLocation;
	/**
	 * Point last sent to the reverse geocoder; handleAddressRetrieved measures the returned
	 * address against it.
	 */
	private LatLng _requestedLatLng = new LatLng(0.0, 0.0);
	private GoogleMap _map;
	private MyLocationManager _locationManager;
	private LocationUpdateListener _locationUpdates;

	private double _distance;
	private double _duration;

	private TextView _timeRemaining;

	private Button _satelliteButton;

	private Timer myTimer;
	/**
	 * Seconds left before falling back to an order status request; timerMethod lowers it each tick
	 * and a push message resets it.
	 */
	private int myTimerCountdown;
	/**
	 * Seconds left before the monitor request is sent again.
	 */
	private int myTimerNextRequest;

	/**
	 * One taxi marker per bookref, so a new position replaces the old marker instead of adding
	 * another.
	 */
	private Map<String, Marker> _driver_popup = new HashMap<String, Marker>();
	private Marker _popup;
	private Location _defaultLocation;
	/**
	 * Whether _address belongs to the current point; getCurrentPointOfInterest returns null while
	 * it is false.
	 */
	private boolean _addressValid;

	/**
	 * Created in onMapReady only in driver mode, so they stay null in pick mode.
	 */
	private OrderRequest.Callback _orderStatusRequest;
	private OrderRequest.Callback _showDriverCallback;

	private SupportMapFragment _mapFragment;

	/**
	 * Guard so a 15-second tick starts no new requests while a reply is still pending.
	 */
	private boolean updatingVehicleLocation = false;
	private Timer vehicleLocationLiveUpdateTimer;

	/**
	 * Sets fields on the new instance directly; onSaveOrRestoreInstanceState keeps them across
	 * recreation. A null id becomes "0". Auto-bookref mode is on only with showdriver and no
	 * bookref: showdriver true with bookref "AB" gives the list ["AB"] and auto mode off.
	 */
	public static SelectLocationGoogleFragment newInstance(
			boolean automatic_address, String point_of_interest,
			MyAddress address, String id, boolean showdriver,
			String showdriverBookref) {
		SelectLocationGoogleFragment fragment = new SelectLocationGoogleFragment();
		fragment._automaticAddress = automatic_address;
		fragment._pointOfInterest = point_of_interest;
		fragment._address = address;
		fragment.address_id = id == null ? "0" : id;
		fragment._showdriver = showdriver;
		if (showdriverBookref != null)
			fragment._showdriverBookref.add(showdriverBookref);
		fragment._showdriverBookrefAuto = showdriver && showdriverBookref == null;
		return fragment;
	}

	@Override
	public void onSaveOrRestoreInstanceState(MyBundle bundle) {
		// Only these fields are passed through the bundle; _lastLocation, the map, markers and
		// timers are rebuilt in onStart and onMapReady.
		_automaticAddress = bundle.val(_automaticAddress);
		_pointOfInterest = bundle.val(_pointOfInterest);
		_address = bundle.val(_address);
		address_id = bundle.val(address_id);
		_showdriver = bundle.val(_showdriver);
		_showdriverBookref = bundle.val(_showdriverBookref);
		_showdriverBookrefAuto = bundle.val(_showdriverBookrefAuto);
		_didInitMap = bundle.val(_didInitMap);
		_showSatelliteView = bundle.val(_showSatelliteView);
		_ignore = bundle.val(_ignore);
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		// Keeps the child map fragment under "mapFragment" so onCreateView can take it back from
		// savedInstanceState instead of adding a second map.
		getChildFragmentManager().putFragment(out, "mapFragment", _mapFragment);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		// ‘* * * Begin Google Analytics * * *
		// [START screen_view_hit]
		Tracker t = ((MyApp) getActivity().getApplication()).getTracker();
		// Reports a screen view named "Map" to the analytics tracker each time the view is
		// created.
		t.setScreenName("Map");
		t.send(new HitBuilders.AppViewBuilder().build());
		// [END screen_view_hit]
		// ‘* * * End Google Analytics * * *

		Log.d("DEBUG", "-- debug -- :: onCreateView() --> SelectLocationGoogleFragment");

		View v = inflater.inflate(R.layout.location_google, container, false);
		// A new map fragment is added only on first creation; after recreation the child fragment
		// manager has restored the old one.
		if (savedInstanceState == null) {
			_mapFragment = new MySupportMapFragment();
			FragmentTransaction transaction = getChildFragmentManager()
					.beginTransaction();
			transaction.add(R.id.location_mapview, _mapFragment);
			transaction.commit();
		} else {
			_mapFragment = (SupportMapFragment) getChildFragmentManager()
					.getFragment(savedInstanceState, "mapFragment");
		}

		v.findViewById(R.id.location_user_mapview)
				.setVisibility(View.GONE);
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		mDbHelper.open();
		Location location;

		// Fallback point parsed from string resources; used when the database has no stored
		// location.
		_defaultLocation = new Location("ZalbeNex");
		_defaultLocation.setLatitude(Float.parseFloat(getString(R.string.location_default_latitude)));
		_defaultLocation.setLongitude(Float.parseFloat(getString(R.string.location_default_longitude)));

		// A given address at exactly 0,0 counts as no address and switches to automatic mode;
		// otherwise its coordinates become the pickup point and the address counts as valid.
		if (!_automaticAddress) {
			if (_address.location.getLatitude() == 0
					&& _address.location.getLongitude() == 0)
				_automaticAddress = true;
			else {
				_lastLocation = _address.getLatLng();
				_addressValid = true;
			}
		} else {
			openDB();
			// Automatic mode starts from stored location row 1, or from the default point when
			// that row is missing.
			location = mDbHelper.fetchLocationObject(1);
			closeDB();
			_lastLocation = location != null
					? MyAddress.latLngOf(location)
					: MyAddress.latLngOf(_defaultLocation);
		}
		// _location starts at the default in both modes; handleLocationUpdates replaces it with
		// each real fix.
		_location = _defaultLocation;

		// Checked after the branch above, because that branch may have switched to automatic mode,
		// which keeps auto zoom on.
		if (!_automaticAddress)
			_isAutoZoomOn = false;
		// Only requests the map; the listeners, timers and location service start later in
		// onMapReady.
		getGUIElements();
		mDbHelper.close();
	}

	// ***************************************************************
	// Anchor points are measured from left-upper corner
	private Marker setGenericOverlay(
			Marker overlay,
			int resource,
			LatLng location,
			String title,
			String description,
			final float[] anchor) {
		if (overlay != null) {
			overlay.remove();
			overlay = null;
		}
		if (location == null)
			return overlay;

		MarkerOptions options = new MarkerOptions()
				.anchor(anchor[0], anchor[1])
				.draggable(false)
				.flat(false)
				.icon(BitmapDescriptorFactory.fromResource(resource))
				.infoWindowAnchor(anchor[2], anchor[3])
				.position(location)
				.rotation(0.0f)
				.snippet(description)
				.title(title)
				.visible(true);
		return _map.addMarker(options);
	}

	// ***************************************************************
	private Runnable locationUpdate = new Runnable() {
		public void run() {
			Log.d("DEBUG", "-- debug -- run() :: locationUpdate() : SelectLocationGoogleFragment");

			// The chosen point wins; the map's own location is used only while no point is set.
			LatLng realLocation = _lastLocation;

			// Fall back to the map's own location for the marker
			if (realLocation == null)
				realLocation = MyAddress.latLngOf(_map.getMyLocation());
			// Skipped while the number screen is open or the fragment is detached, since setPopup
			// needs the activity for strings.
			if (!_ignore && getActivity() != null)
				setPopup(realLocation, false);
		}
	};

	/**
	 * Moves the pickup point to the configured fixed address: reads its id, loads that address,
	 * zooms there with animation and redraws the marker.
	 */
	private void handleFixedAddressChanged() {
		mDbHelper.open();
		long id = mDbHelper.getConfigFixedAddressId();
		AddressObject obj = mDbHelper.fetchOrderAddress(id);
		mDbHelper.close();
		_address = new MyAddress(obj.getAddress());
		_lastLocation = _address.getLatLng();
		zoomToPoint(_lastLocation, true);
		_handler.post(locationUpdate);
	}

	// ***************************************************************
	@Override
	public void onDestroyView() {
		// The receiver is registered in onMapReady only in driver mode, so it is unregistered only
		// then.
		if (_showdriver)
			getActivity().unregisterReceiver(myDriverLocationReceiver);
		super.onDestroyView();
	}

	// ***************************************************************
	@Override
	public void onResume() {
		Log.d("DEBUG", "-- debug -- :: onResume() --> SelectLocationGoogleFragment");
		super.onResume();

		// Without a map nothing can start yet, so it is requested and onMapReady does the
		// starting; with a map, the same start-up steps run again after a pause.
		if (_map == null)
			getGUIElements();
		else {
			if (_automaticAddress && _locationManager != null) {
				if (_locationManager.getLocationServiceState_isStarted())
					Log.d("DEBUG", "-- debug -- startLocationService() allready started :: onResume() --> SelectLocationGoogleFragment");
				else {
					_locationManager.startLocationService(getApplicationContext());
					Log.d("DEBUG", "-- debug -- startLocationService() :: onResume() --> SelectLocationGoogleFragment");
				}
			}

			if (!_automaticAddress) {
				_handler.post(locationUpdate);
				zoomToPoint(_lastLocation);
			}

			// TAXI-timer start
			timerStart();
			startVehicleLocationLiveUpdate();
			if (_showdriver) {
				updateDriverList();
				handleDriverLocationChanged();
			}
		}

		// Check for internet connection
		openDB();
		// A host check starts only when a network is active but the database still records no
		// internet; isNetworkAvailable itself stores the offline state when no network is active.
		if (isNetworkAvailable() && !mDbHelper.fetchHasInternet())
			checkForInternet(0);
		closeDB();
	}

	// ***************************************************************
	@Override
	public void onPause() {
		Log.d("DEBUG", "-- debug -- :: onPause() --> SelectLocationGoogleFragment");
		super.onPause();

		// Stops each repeating job started on resume: the countdown timer, location updates, the
		// 15-second vehicle timer and any pending internet check.
		timerStop();

		if (_locationManager != null) {
			_locationManager.stopLocationService();
			Log.d("DEBUG", "-- debug -- stopLocationService() :: onPause() --> SelectLocationGoogleFragment");
		}

		// Stop updating position of TAXI on map
		stopVehicleLocationLiveUpdate();
		// The internet checks stop too; onResume starts them again while there is no internet.
		_handler.removeCallbacks(_internetTask);
	}

	@Override
	public void onFragmentResult(int requestCode, CommonFragment next_screen) {
		Log.d("DEBUG", "-- debug -- :: onFragmentResult() --> SelectLocationGoogleFragment");
		// The number screen is closed, so marker updates may resume.
		_ignore = false;
		switch (requestCode) {
			case NUMBER_REQUEST_CODE :
				// The edited address from the number screen becomes the result, and this screen
				// finishes at once.
				_address = ((LocationNumberFragment) next_screen).getAddress();
				finish();
				break;
		}
	}

	// ***************************************************************
	private void handleOrderStatusRequestSuccess(final OrderReply reply) {
		// Only logs; the map is redrawn from the database by handleDriverLocationChanged, not from
		// this reply.
		Log.d("DEBUG", "-- debug -- :: handleOrderStatusRequestSuccess() --> SelectLocationGoogleFragment");

	}

	// ***************************************************************
	private void handleOrderStatusRequestFailed(final Exception e) {
		Log.d("DEBUG", "-- debug -- :: handleOrderStatusRequestFailed() --> SelectLocationGoogleFragment");

	}

	// ***************************************************************
	private void handleShowDriverSuccess(final OrderReply reply) {
		Log.d("DEBUG", "-- debug -- :: handleShowDriverSuccess() --> SelectLocationGoogleFragment");

	}

	// ***************************************************************
	private void handleShowDriverFailed(final Exception e) {
		Log.d("DEBUG", "-- debug -- :: handleShowDriverFailed() --> SelectLocationGoogleFragment");

	}

	// ***************************************************************
	// CHECK INTERNET CONNECTION

	private void handleInternetSuccess() {
		Log.d("DEBUG", "-- debug -- :: handleInternetSuccess() --> SelectLocationGoogleFragment");

		// "unknown" stays when no active network is reported at the time of the reply.
		String type = "unknown";
		NetworkInfo ni = getNetworkInfo();
		if (ni != null)
			type = ni.getTypeName();

		// Row 1 of the internet table holds the latest result: time in seconds, connection type
		// and 1 for online.
		long time = System.currentTimeMillis() / 1000;
		InternetObject io = new InternetObject(1, time, type, 1);
		openDB();
		mDbHelper.updateInternet(io);
		closeDB();

		MyApplication.INSTANCE.longToast("handleInternetSuccess :: " + type);
	}

	private void handleInternetFailed() {
		Log.d("DEBUG", "-- debug -- :: handleInternetFailed() --> SelectLocationGoogleFragment");

		long time = System.currentTimeMillis() / 1000;
		// Same row, with an empty type and 0 for offline.
		InternetObject io = new InternetObject(1, time, "", 0);
		openDB();
		mDbHelper.updateInternet(io);
		closeDB();

		// The fragment may have been detached while the check ran; the toast and zoom below need
		// the activity and map.
		if (getActivity() == null)
			return;
		MyApplication.INSTANCE.longToast("handleInternetFailed");
		// zoomToPoint with null uses the map's own location and a zoom derived from its accuracy.
		if (_isAutoZoomOn)
			zoomToPoint(null);

		// A failed check schedules another one 5000 ms later, so checks repeat until one succeeds
		// or the screen pauses.
		if (isResumed())
			checkForInternet(5000);
	}

	// *******************************************************************
	// DRIVER MESSAGES
	// *******************************************************************
	private CommonUtilities.CommonReceiver myDriverLocationReceiver = new CommonUtilities.CommonReceiver() {
		@Override
		public void onReceive(char messageType, String orderBookref) {
			Log.d("DEBUG", "-- debug -- onReceive :: CommonReceiver() --> SelectLocationGoogleFragment");
			if (!_showdriver)
				return;
			switch (messageType) {
				case CommonUtilities.UPDATE_STATUS_LIST :
					updateDriverList();
					handleDriverLocationChanged();
					break;
				case CommonUtilities.SETTINGS_CHANGED :
					// For settings messages the second argument names the changed setting, not a
					// bookref.
					switch (orderBookref) {
						case CommonUtilities.SETTINGS_CHANGED_FIXED_ADDRESS :	// Fixed address changed
							handleFixedAddressChanged();
							break;
						default:
							break;
					}
					break;
				case CommonUtilities.PUSH_MESSAGE :
					// A push means fresh driver data; timerNotify resets the countdown to 45,
					// putting off the status request fallback.
					handleDriverLocationChanged();

					// TAXI-timer notify
					timerNotify();
					break;
				case CommonUtilities.UPDATE_STATUS_LIST_TRIP_FINISHED :
					updateDriverList();
					handleDriverLocationChanged();
					// A finished trip ends the live updates and the countdown; the refreshed list
					// drops that order's marker.
					stopVehicleLocationLiveUpdate();

					// TAXI-timer stop
					timerStop();
					break;
				case CommonUtilities.DETAILED_STATUS_SELECTED :
					// Opens the info window of the selected order's taxi; a bookref with no marker
					// gives null, which showPopupInfoWindow ignores.
					Marker driverPopup = _driver_popup.get(orderBookref);
					showPopupInfoWindow(driverPopup);
					break;
				default :
					break;
			}
		}
	};

	// ***************************************************************
	private void updateDriverList() {
		Log.d("DEBUG", "-- debug -- :: updateDriverList() --> SelectLocationGoogleFragment");

		if (!_showdriverBookrefAuto)
			return;

		List<String> activeBookref = new ArrayList<String>();
		List<String> oldBookref = _showdriverBookref;

		openDB();
		List<StatusListObject> statusListObjects = mDbHelper.fetchStatusList();
		closeDB();
		for (final StatusListObject obj : statusListObjects) {
			OrderObject orderObj = obj.getOrderObject();
			StatusObject statusObj = obj.getStatusObject();
			// Orders with no status object are left out, as are those whose status type does not
			// allow showing on the map.
			boolean canShowOnMap = statusObj != null && statusObj.getStatus_type().canShowOnMap;
			if (canShowOnMap)
				activeBookref.add(orderObj.getOrderBookref());
		}

		// In order to update zoom on map
		_showdriverBookref = activeBookref;
		// List.equals compares elements in order, so ["A","B"] against ["B","A"] also counts as a
		// change.
		if (!oldBookref.equals(activeBookref)) {
			if (oldBookref.size() >= 0)
				timerStop();
			if (activeBookref.size() >= 0)
				timerStart();
		}

		_driver_colours.keySet().retainAll(activeBookref);

		// Each marker leaves the map before its map entry is dropped below; dropping the entry
		// alone would leave the marker drawn.
		for (Map.Entry<String, Marker> me : _driver_popup.entrySet())
			if (!activeBookref.contains(me.getKey()))
				me.getValue().remove();
		_driver_popup.keySet().retainAll(activeBookref);

	}

	// ***************************************************************
	private void handleDriverLocationChanged() {
		Log.d("DEBUG", "-- debug -- :: handleDriverLocationChanged() --> SelectLocationGoogleFragment");

		// Floors of 240 px cover a map view that is not laid out yet and reports 0. Padding is an
		// eighth of the smaller side: 1080 by 1920 gives 135.
		int map_width = Math.max(_mapFragment.getView().getWidth(), 240);
		int map_height = Math.max(_mapFragment.getView().getHeight(), 240);
		int padding = Math.min(map_width, map_height) / 8;
		Log.d("DEBUG", "-- debug -- width = " + map_width + ", height = " + map_height + ", padding = " + padding);

		if (_lastLocation == null) {
			return;
		}
		LatLngBounds.Builder builder = LatLngBounds.builder()
				.include(_lastLocation);

		boolean has_driver = false;
		StatusObject statusObj;
		openDB();
		// Per order, the newest status decides: driving towards the customer reads the newest
		// driver location record instead, arrived or meter on keeps the status's own data, and any
		// other state is skipped.
		for (final String orderBookref : _showdriverBookref) {
			statusObj = mDbHelper.fetchNewestStatusObject(orderBookref);
			if (statusObj == null)
				continue;

			if (statusObj.getStatus_type() == StatusDetailedFragment.StatusState.STATE_DRIVING_TOWARDS_CUSTOMER) {
				// Status message when driver is driving towards customer
				statusObj = mDbHelper.fetchNewestDriverLocation(orderBookref);
				Log.d("DEBUG", "-- debug -- status type ==  STATE_DRIVING_TOWARDS_CUSTOMER :: handleDriverLocationChanged() --> SelectLocationGoogleFragment");
			} else if (statusObj.getStatus_type() == StatusDetailedFragment.StatusState.STATE_ARRIVED_AT_PICKUP
					|| statusObj.getStatus_type() == StatusDetailedFragment.StatusState.STATE_TAXIMETER_ON) {
				// Status message when driver has arived to pickup point or when taximeter is on in taxi
				Log.d("DEBUG", "-- debug -- status type ==  STATE_TAXIMETER_ON :: handleDriverLocationChanged() --> SelectLocationGoogleFragment");
			} else {
				Log.d("DEBUG", "-- debug -- status type not accepted setting statusObj to null :: handleDriverLocationChanged() --> SelectLocationGoogleFragment");
				statusObj = null;
			}

			if (statusObj == null)
			{
				Log.d("DEBUG", "-- debug -- return : statusObj = null :: handleDriverLocationChanged() --> SelectLocationGoogleFragment");
				continue;
			}

			// data2 and data3 hold latitude and longitude as text; a parse failure leaves 0, and
			// any zero coordinate counts as no position, so a point exactly on the equator or the
			// prime meridian is not drawn.
			float floatLat = 0f;
			float floatLon = 0f;
			try {
				floatLat = Float.parseFloat(statusObj.getStatus_data2());
			} catch (NumberFormatException e) {
				System.out.println("NumberFormatException: " + e.getMessage());
			}

			try {
				floatLon = Float.parseFloat(statusObj.getStatus_data3());
			} catch (NumberFormatException e) {
				System.out.println("NumberFormatException: " + e.getMessage());
			}

			LatLng driverLocation = null;
			if (floatLat != 0 && floatLon != 0)
				driverLocation = new LatLng(floatLat, floatLon);
			else
				Log.d("DEBUG", "DriverLocation FAILED");
			if (driverLocation != null) {
				builder.include(driverLocation);
				String driverTime = statusObj.getDateFormatted(true);
				// data1 goes into the marker title after the taxi title, and the status time into
				// its snippet.
				setDriverPopup(orderBookref, driverLocation, statusObj.getStatus_data1(), driverTime);
				has_driver = true;
			}
		}
		closeDB();

		// The camera moves only when at least one taxi was drawn; with the pickup point alone the
		// view stays.
		if (has_driver) {
			_map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder
					.build(), map_width, map_height, padding));
		}
	}

	// ********************************************************************
	// CHANGE LOCATION
	// ********************************************************************

	private void handleLocationChanged(LatLng latLng) {
		Log.d("DEBUG", "-- debug -- :: handleLocationChanged() --> SelectLocationGoogleFragment");

		_addressValid = false;
		_isAutoZoomOn = false;
		_lastLocation = latLng;

		// *****************************************************
		// STOP AUTOMATIC LOCATION MANAGER
		// *****************************************************
		_locationManager.stopLocationService();
		Log.d("DEBUG", "-- debug -- stopLocationService() :: handleLocationChanged() --> SelectLocationGoogleFragment");

		// ********************************************************************
		// Look for a cached address close to the point
		// ********************************************************************
		boolean found_no_address = true;
		AddressObject ao = null;

		mDbHelper.open();
		List<AddressObject> aol = mDbHelper.fetchAddressObjectList(latLng,500.0f);

		// Starts above any distance kept, so the first entry under 15 m always replaces it.
		float min_distance = 1000.0f;
		for (AddressObject cached : aol) {
			float distance_cache_point = distanceBetween(latLng,cached.getLocation());
			Log.d("DEBUG", "-- debug -- distance i meters between point and cache location    = " + distance_cache_point);

			if (distance_cache_point < 15) {
				if (distance_cache_point < min_distance) {
					ao = cached;
					min_distance = distance_cache_point;
				}

				if (ao == null)
					ao = cached;

				found_no_address = false;
				MyApplication.INSTANCE.longToast("distance point to cache location = "+String.format(Locale.US, "%.2f",min_distance)+"m");
			}
		}
		mDbHelper.close();

		if (found_no_address) {
			address_id = "0";
			_address = new MyAddress();
			_pointOfInterest = null;
			// Searching mode shows a finding or no-internet title until the geocoder reply redraws
			// the marker.
			setPopup(latLng, true);
			getAddress(latLng);
		} else {
			_addressValid = true;
			_addressName = ao.getName();
			_address = new MyAddress(ao.getAddress());
			_pointOfInterest = "";
			address_id = ao.getId_str();
			MyApplication.INSTANCE.longToast("distance point to address = "+String.format(Locale.US, "%.2f",min_distance)+"m");
			_handler.post(locationUpdate);
		}
	}


	// ********************************************************************
	// CHANGE LOCATION
	// ********************************************************************

	private void handleLocationUpdates(Location location) {
		Log.d("DEBUG", "-- debug -- :: handleLocationUpdates() --> SelectLocationGoogleFragment");

		Log.d("DEBUG", "-- debug -- Provider = "+location.getProvider()+"; Accuracy = "+location.getAccuracy()+" : handleLocationUpdates() --> SelectLocationGoogleFragment");
		_location = location;

		LocationGuesser.Guess guess = LocationGuesser.updateLocation(
				mDbHelper,
				location);

		if (guess.location == null)
			return;

		_locationManager.stopLocationService();
		_lastLocation = MyAddress.latLngOf(guess.location);
		_isAutoZoomOn = false;

		if (guess.address == null) {
			getAddress(_lastLocation);
		} else {
			_addressValid = true;
			_address = new MyAddress(guess.address.getAddress());
			_pointOfInterest = "";
			address_id = guess.address.getId_str();
			_handler.post(locationUpdate);
		}
	}

	// ********************************************************************
	// DONE BUTTON
	// ********************************************************************

	private void handleDoneButton(View v) {

		Log.d("DEBUG", "-- debug -- :: handleDoneButton() --> SelectLocationGoogleFragment");

		if ((_address.streetNumber == null || _address.streetNumber.trim().isEmpty()) && _address.street != null) {
			handleDetailsClicked(v);
			return;
		}

		finish();
	}

	// ********************************************************************
	@SuppressWarnings("deprecation")
	private void updateSatelliteViewType() {
		_map.setMapType(_showSatelliteView
				?	GoogleMap.MAP_TYPE_HYBRID
				:	GoogleMap.MAP_TYPE_NORMAL);
		_satelliteButton.setText(_showSatelliteView
				?	R.string.location_title
				:	R.string.location_satellite_mapview_title);
	}

	// ********************************************************************
	// SATELLITE BUTTON
	// ********************************************************************
	private void handleSatelliteButton(View v) {

		Log.d("DEBUG", "-- debug -- :: handleSatelliteButton() --> SelectLocationGoogleFragment");

		_showSatelliteView = !_showSatelliteView;
		updateSatelliteViewType();
	}

	// ********************************************************************
	// DETAIL event
	// ********************************************************************
	private void handleDetailsClicked(View v) {
		Log.d("DEBUG", "-- debug -- :: handleDetailsClicked() --> SelectLocationGoogleFragment");

		startFragmentForResult(LocationNumberFragment.newInstance(_address),
				NUMBER_REQUEST_CODE);
		_ignore = true;
	}

	// ********************************************************************
	// TIMER - START
	// ********************************************************************
	private void timerStart() {
		if (!_showdriver || myTimer != null)
			return;
		Log.d("DEBUG", "-- debug -- :: timerStart() --> SelectLocationGoogleFragment");

		myTimer = new java.util.Timer();
		final Runnable timerMethodRunnable = new Runnable() {
			public void run() {
				timerMethod();
			}
		};

		myTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				getActivity().runOnUiThread(timerMethodRunnable);
			}
		}, 1000, 1000); // every 1000 milliseconds

		myTimerCountdown = 5;
		timerUpdate();

		myTimerNextRequest = 30;
		showDriverRequest(_showdriverBookref);
	}

	// ********************************************************************
	// TIMER - STOP
	// ********************************************************************
	private void timerStop() {
		if (myTimer == null)
			return;
		Log.d("DEBUG", "-- debug -- :: timerStop() --> SelectLocationGoogleFragment");

		myTimer.cancel();
		myTimer.purge();
		myTimer = null;
		timerUpdate();
	}

	// ********************************************************************
	// TIMER - METHOD
	// ********************************************************************
	private void timerMethod() {
		myTimerCountdown--;
		timerUpdate();

		if (--myTimerNextRequest <= 0) {
			Log.d("DEBUG", "*** Been 4 minutes, must resubscribe.");
			myTimerNextRequest = 15;
			showDriverRequest(_showdriverBookref);
		}

		if (myTimerCountdown == -10) {
			Log.e("DEBUG", "*** No push messages for 70 seconds, fall back to order status request instead.");
			myTimerCountdown = 15;
			orderStatusRequest(_showdriverBookref);
			// Force update in case position isn't changed.
			handleDriverLocationChanged();
		}
	}

	// ********************************************************************
	// TIMER - NOTIFY
	// ********************************************************************
	private void timerNotify() {
		Log.d("DEBUG", "-- debug -- :: timerNotify() --> SelectLocationGoogleFragment");
		myTimerCountdown = 45;
		timerUpdate();
	}

	// ********************************************************************
	// TIMER - UPDATE
	// ********************************************************************
	private void timerUpdate() {
		if (_timeRemaining != null) {
			if (_showdriver) {
				_timeRemaining.setVisibility(View.VISIBLE);
				_timeRemaining.setText(String.valueOf(myTimerCountdown));
			} else {
				_timeRemaining.setVisibility(View.GONE);
			}
		}
	}

	// ***************************************************************
	private void openDB() {
		Log.d("DEBUG", "-- debug -- :: openDB() --> SelectLocationGoogleFragment");

		mDbHelper.open();
	}

	// ***************************************************************
	private void closeDB() {
		Log.d("DEBUG", "-- debug -- :: closeDB() --> SelectLocationGoogleFragment");

		mDbHelper.close();
	}

	// ***************************************************************
	// CALCULATES THE MIDDLE POINT AT 2 LOCATIONS
	// ***************************************************************
	public static LatLng midPoint(LatLng tempMyLocation,
			LatLng tempDestinationLocation) {
		Log.d("DEBUG", "-- debug -- :: midPoint() --> SelectLocationGoogleFragment");

		double RAD = Math.PI / 180;
		double lat1 = tempMyLocation.latitude * RAD;
		double lon1 = tempMyLocation.longitude * RAD;
		double lat2 = tempDestinationLocation.latitude * RAD;
		double lon2 = tempDestinationLocation.longitude * RAD;

		double dLon = lon2 - lon1;

		double Bx = Math.cos(lat2) * Math.cos(dLon);
		double By = Math.cos(lat2) * Math.sin(dLon);
		double y = Math.sin(lat1) + Math.sin(lat2);
		double x = Math.cos(lat1) + Bx;
		double lat3 = Math.atan2(y, Math.hypot(x, By));
		double lon3 = lon1 + Math.atan2(By, x);
		lat3 = lat3 / RAD;
		lon3 = lon3 / RAD;

		return new LatLng(lat3, lon3);
	}

	// ***************************************************************
	// ZOOM TO POINT
	// ***************************************************************
	private void zoomToPoint(LatLng point) {
		zoomToPoint(point,true);
	}
	/**
	 * A null point uses the map's own location with a span of five times its accuracy, so 20 m
	 * accuracy gives 100 m. Any other point keeps a span of 1 m, which calculateZoomLevel caps at
	 * 18. With no point and no map location, _lastLocation is used, and if that is also null the
	 * camera does not move.
	 */
	private void zoomToPoint(LatLng point,boolean animate) {
		Log.d("DEBUG", "-- debug -- :: zoomToPoint() --> SelectLocationGoogleFragment");

		int distance = 1;
		Location loc;
		if (point == null && (loc = _map.getMyLocation()) != null) {
			point = MyAddress.latLngOf(loc);
			distance = (int) (5.0f * loc.getAccuracy());
		}
		// Must check for null in case of no GPS
		if (point == null)
			point = _lastLocation;
		if (point != null) {
			int zoom = calculateZoomLevel(distance);
			zoom = Math.min(zoom, 38);
			Log.d("DEBUG", "Move to LatLng = " + point + ", zoom = " + zoom);

			CameraUpdate update = CameraUpdateFactory.newLatLngZoom(point,zoom);
			if (animate)
				_map.animateCamera(update);
			else
				_map.moveCamera(update);
		}
	}

	// ***************************************************************
	// CALCULATE ZOOM LEVEL
	// ***************************************************************
	private int calculateZoomLevel(int meters) {
		Log.d("DEBUG", "-- debug -- :: calculateZoomLevel() --> SelectLocationGoogleFragment");

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(
				displaymetrics);
		int screenWidth = displaymetrics.widthPixels;

		int zoom = 1;
		double mapWidth = 156542.984375;
		for (; mapWidth * screenWidth > meters; zoom++)
			mapWidth = mapWidth / 2;

		if (zoom > 18) {
			Log.d("DEBUG", "-- debug -- zoomLevel = " + zoom
					+ " ! reached max = 18 :: calculateZoomLevel() --> SelectLocationGoogleFragment");
			zoom = 18;
		}
		return zoom;
	}

	// ***************************************************************
	// SHOW MY TAXI
	// ***************************************************************
	private void showDriverRequest(List<String> listOfBookrefs) {
		Log.d("DEBUG", "-- debug -- :: showDriverRequest() --> SelectLocationGoogleFragment");

		openDB();
		try {
			for (final String bookref : listOfBookrefs) {
				OrderObject orderObj = mDbHelper.fetchOrderObject(bookref);
				if (orderObj == null)
					throw new NullPointerException("orderObj");

				OrderRequest order_request = new OrderRequest(
						getApplicationContext());
				order_request.setUserIdentification(orderObj.getOrderPhone());
				order_request.setOrderIdentification(orderObj.getOrderBookref());
				order_request.generateStartMonitorRequest();
				order_request.send(_showDriverCallback, orderObj.getOrderUrl());
			}
		} catch (NullPointerException e) {
			Log.e("DEBUG", "Showing driver failed: " + e.getMessage() + "\n" + Log.getStackTraceString(e));
		} finally {
			closeDB();
		}
	}

	// ***************************************************************
	// ORDERSTATUS TIMEOUT
	// ***************************************************************
	private void orderStatusRequest(List<String> listOfBookrefs) {
		Log.d("DEBUG", "-- debug -- :: orderStatusRequest() --> SelectLocationGoogleFragment");

		openDB();
		try {
			for (final String bookref : listOfBookrefs) {
				OrderRequest order_request = new OrderRequest(
						getApplicationContext());
				order_request.setUserIdentification(mDbHelper.getConfigPhone());
				order_request.addOrderIdentification(bookref);
				order_request.generateOrderStatusRequest();
				order_request.send(_orderStatusRequest);
			}
		} catch (NullPointerException e) {
			Log.e("DEBUG", "Order status failed: " + e.getMessage() + "\n" + Log.getStackTraceString(e));
		} finally {
			closeDB();
		}
	}

	// ********************************************************************
	// Application logic of SelectLocationFragmentInterface
	// ********************************************************************

	@Override
	public String getCurrentAddressId() {
		// "0" for a point with no stored address, a cache or database id after a match or lookup,
		// or "-1" after a JSON reply with an unknown street.
		return address_id;
	}

	public String getCurrentPointOfInterest() {
		// An empty string for cache matches and the geocoder's feature name after a lookup, but
		// only while the address is valid.
		if (_addressValid)
			return _pointOfInterest;
		else
			return null;
	}

	@Override
	public MyAddress getCurrentAddress() {
		return _address;
	}

	// ********************************************************************
	private void getGUIElements() {
		Log.d("DEBUG", "-- debug -- :: getGUIElements() --> SelectLocationGoogleFragment");

		// The map arrives later through onMapReady, which does the start-up that needs the map.
		_mapFragment.getMapAsync(this);
	}

	// ***************************************************************
	@SuppressWarnings("deprecation")
	@Override
	public void onMapReady(GoogleMap googleMap) {
		// ***************************************************************
		_map = googleMap;
		// ***************************************************************
		if (_map == null) {
			stopVehicleLocationLiveUpdate();
			// NO GOOGLE MAPS
			Log.e("DEBUG", "Google Maps not working!");
			return;
		}
		// The my-location layer is switched on only with fine location permission; otherwise the
		// permission is requested.
		if (checkPermission())
			_map.setMyLocationEnabled(true);
		else
			askPermission();

		// Traffic is shown only in driver mode.
		_map.setTrafficEnabled(_showdriver);

		// Basic zoom level ... has no affect on map position
		if (!_didInitMap) {
			_didInitMap = true;
			_map.moveCamera(CameraUpdateFactory.zoomTo(_ZOOMLEVEL));
			Log.d("DEBUG", "-- debug -- setZoom(" + Integer.toString(_ZOOMLEVEL) + ") - getGUIElements : SelectLocationGoogleFragment");
			zoomToPoint(_lastLocation, false);
		}

		Button done_button = (Button) getView().findViewById(R.id.location_done_button);
		done_button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				handleDoneButton(v);
			}
		});
		done_button.setVisibility(View.GONE);
		_satelliteButton = (Button) getView().findViewById(R.id.location_satellite_mapview);
		_satelliteButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				handleSatelliteButton(v);
			}
		});
		updateSatelliteViewType();
		// Alpha 192 of 255 leaves the button background about three quarters opaque over the map.
		Drawable background = _satelliteButton.getBackground();
		background.setAlpha(192);
		_satelliteButton.setBackgroundDrawable(background);
		_satelliteButton.setVisibility(View.VISIBLE);

		// Restarts the 15-second vehicle timer; startVehicleLocationLiveUpdate stops a running one
		// first, so only one runs.
		startVehicleLocationLiveUpdate();

		if (_map == null) {
			mDbHelper.close();
			return;
		}

		// ***************************************************************
		if (_showdriver) {
			// Register for broadcast service. onMapReady runs from onStart and onResume, so an
			// earlier registration is dropped first.
			try {
				// Unregistering a receiver that is not registered throws IllegalArgumentException,
				// which is expected here and ignored.
				getActivity().unregisterReceiver(myDriverLocationReceiver);
			} catch (IllegalArgumentException e) {
			}
			getActivity().registerReceiver(myDriverLocationReceiver,
					new IntentFilter(Config.GCM_DISPLAY_MESSAGE_ACTION));

			_orderStatusRequest = new OrderRequest.Callback() {
				@Override
				public void onReply(OrderReply reply, Exception e) {
					if (reply != null)
						handleOrderStatusRequestSuccess(reply);
					else
						handleOrderStatusRequestFailed(e);
				}
			};

			_showDriverCallback = new OrderRequest.Callback() {
				@Override
				public void onReply(OrderReply reply, Exception e) {
					if (reply != null)
						handleShowDriverSuccess(reply);
					else
						handleShowDriverFailed(e);
				}
			};
		} else {
			// Pick mode: taps choose the pickup point, and device fixes feed the location guess.
			// The location manager is created once and kept, so its started state carries across
			// resumes.
			_map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng latLng) {
					handleLocationChanged(latLng);
				}
			});

			_locationUpdates = new LocationUpdateListener() {
				@Override
				public void onLocationChanged(Location location) {
					handleLocationUpdates(location);
				}
			};

			if (_locationManager == null)
				_locationManager = new MyLocationManager(_locationUpdates);
		}

		// Tapping the pickup marker's info window opens the number screen, only in pick mode and
		// only when an address is known.
		_map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				if (marker.equals(_popup)
						&& !_address.isEmpty()
						&& !_showdriver)
					handleDetailsClicked(null);
			}
		});

		if (_automaticAddress && _locationManager != null) {
			if (_locationManager.getLocationServiceState_isStarted())
				Log.d("DEBUG", "-- debug -- startLocationService() allready started :: onResume() --> SelectLocationGoogleFragment");
			else {
				_locationManager.startLocationService(getApplicationContext());
				Log.d("DEBUG", "-- debug -- startLocationService() :: onResume() --> SelectLocationGoogleFragment");
			}
		}

		// With a given address the marker is drawn and the camera moves there; automatic mode
		// waits for a location guess instead.
		if (!_automaticAddress) {
			_handler.post(locationUpdate);
			zoomToPoint(_lastLocation);
		}

		timerStart();
		if (_showdriver) {
			updateDriverList();
			handleDriverLocationChanged();
		}
	}

	private boolean checkPermission() {
		int permission = ContextCompat.checkSelfPermission(
				getActivity(),
				Manifest.permission.ACCESS_FINE_LOCATION);
		return permission == PackageManager.PERMISSION_GRANTED;
	}

	private void askPermission() {
		ActivityCompat.requestPermissions(getActivity(),
				new String[]
						{Manifest.permission.ACCESS_FINE_LOCATION},
				REQ_PERMISSION);
	}

	/**
	 * Geocoder reply for the point in _requestedLatLng. No address, an address more than 200 m
	 * from that point (250 m is dropped) or one with no street leaves an empty address, so the
	 * marker shows the off-road title and coordinates. A kept address is stored in the cache with
	 * an empty name, and its new id becomes the current id.
	 */
	@Override
	public void handleAddressRetrieved(Address address, double lat, double lon) {
		// ***************************************************************
		Log.d("DEBUG", "-- debug -- handleAddressRetrieved() : SelectLocationGoogleFragment");
		_addressValid = false;

		if (address == null) {
			_address = new MyAddress();
			_handler.post(locationUpdate);
			return;
		}

		LatLng returnedLatLng = new LatLng(
				address.getLatitude(),
				address.getLongitude());

		// ***************************************************************
		// CONFIG - sanity check
		// ***************************************************************
		Log.d("DEBUG", "-- debug -- distance i meters from current location to closest address    = "+distanceBetween(_requestedLatLng,returnedLatLng));
		if (distanceBetween(_requestedLatLng,returnedLatLng) > 200) {
			_address = new MyAddress();
			_handler.post(locationUpdate);
			return;
		}

		_pointOfInterest = address.getFeatureName();
		_address = new MyAddress(address);
		Log.i("DEBUG", "SelectLocationGoogleFragment: " + _address);

		// Check if there's hasn't been a guess for an address.
		if (MyStrings.emptyOrNull(_address.street)) {
			_address = new MyAddress();
			_handler.post(locationUpdate);
			return;
		}
		// Cache retrieved address
		openDB();
		long id = mDbHelper.createAddressObject("", _address);
		closeDB();
		address_id = String.valueOf(id);

		_addressValid = true;
		_handler.post(locationUpdate);
	}

	// ***************************************************************
	// REVERSE GEOCODER
	// ***************************************************************
	private void getAddress(LatLng latLng) {
		Log.d("DEBUG", "-- debug -- getAddress() : SelectLocationGoogleFragment");
		MyApplication.INSTANCE.longToast("getAddress()");

		_addressValid = false;
		if (!isNetworkAvailable()) {
			Log.d("DEBUG", "-- debug -- return because isNetworkAvailable = false : getAddress() : SelectLocationGoogleFragment");
			return;
		}

		// Recorded before the asynchronous call so handleAddressRetrieved can measure the reply
		// against the requested point.
		_requestedLatLng = latLng;

		MyGeocoder.getAddress(getActivity(), _handler, this, latLng);
	}

	/**
	 * Only checks that some network is active, not that a host is reachable; HostAvailabilityTask
	 * does that. The offline state is written to internet row 1 as a side effect.
	 */
	private boolean isNetworkAvailable() {

		Log.d("DEBUG", "-- debug -- :: isNetworkAvailable() : SelectLocationGoogleFragment");

		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();

		// If there is no internet connection, store that in the database
		if (activeNetworkInfo == null) {
			long time = System.currentTimeMillis() / 1000;
			InternetObject io = new InternetObject(1, time, "", 0);
			openDB();
			 mDbHelper.updateInternet(io);
			closeDB();

			return false;
		}

		// if there is a network connection
		return true;
	}

	/**
	 * May return null when no network is active.
	 */
	private NetworkInfo getNetworkInfo() {
		Log.d("DEBUG", "-- debug -- :: getNetworkInfo() : SelectLocationGoogleFragment");

		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivityManager.getActiveNetworkInfo();
	}

	// ********************************************************************
	// CHECK for internet access
	//
	// This function gets called to check if there is an internet connection.
	public class HostAvailabilityTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {

			Log.d("DEBUG", "-- debug -- doInBackground() :: HostAvailabilityTask() : SelectLocationGoogleFragment");

			try {
				HttpURLConnection urlc = (HttpURLConnection) new URL(
						System.getProperty("taxi.reachability.url", "http://google.com")).openConnection();
				urlc.setRequestProperty("Connection", "close");
				urlc.setConnectTimeout(45000); // SET TIMEOUT
				urlc.connect();

				int responseCode = urlc.getResponseCode();
				urlc.disconnect();
				if (responseCode == 200)
					return true; // CHECK GOOGLE if the connection is alive
			} catch (MalformedURLException e) {
				Log.d("DEBUG", "-- debug -- MalformedURLException :: HostAvailabilityTask() : SelectLocationGoogleFragment");
				e.printStackTrace();
			} catch (IOException e) {
				Log.d("DEBUG", "-- debug -- IOException :: HostAvailabilityTask() : SelectLocationGoogleFragment");
				e.printStackTrace();
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Log.d("DEBUG", "-- debug -- onPostExecute() :: HostAvailabilityTask() : SelectLocationGoogleFragment");
			// Runs on the UI thread after the check; a detached fragment skips both handlers.
			if (getActivity() == null)
				return;
			if (result) {
				handleInternetSuccess();
			} else {
				handleInternetFailed();
			}
		}
	}

	/**
	 * Posting the same Runnable each time lets onPause cancel a pending check with
	 * removeCallbacks.
	 */
	private void checkForInternet(int msec) {
		Log.d("DEBUG", "-- debug -- :: checkForInternet() : SelectLocationGoogleFragment");

		_handler.postDelayed(_internetTask, msec);
	}

	/**
	 * Creates a new task on each run, since an AsyncTask instance can be executed only once.
	 */
	private Runnable _internetTask = new Runnable() {
		public void run() {
			Log.d("DEBUG", "-- debug -- run() :: _internetTask() : SelectLocationGoogleFragment");
			// AsyncTask to check if we have a internet connection
			new HostAvailabilityTask().execute();
		}
	};

	// ********************************************************************
	// TAXI-driver (end) JSON received
	// ********************************************************************

	public class FetchMyDataTaskCompleteListener
			implements
				AsyncTaskCompleteListener<String> {
		@Override
		public void onTaskComplete(String result) {
			Log.d("DEBUG", "-- debug -- onTaskComplete :: FetchMyDataTaskCompleteListener() --> SelectLocationGoogleFragment");

			// GET ADDRESS FROM JSON
			double lat_location = _lastLocation.latitude;
			double lng_location = _lastLocation.longitude;

			Log.d("DEBUG", "-- debug -- current[lat , lng]    = [" + lat_location + " , " + lng_location + "]");
			Direction d = new Direction();
			if (d.passJSONObject(result, lat_location, lng_location) == true) {

				_address = d.getAddress();
				if (_address.hasUnknownStreet())
					address_id = "-1";

				_distance = d.getDistance();
				_duration = d.getDuration();
				// Toast Directly
				MyApplication.INSTANCE.longToast("Distance = "+_distance+"m , Duration = "+_duration+"sec");
				_handler.post(locationUpdate);
			} else {
				_handler.post(locationUpdate);
			}
		}
	}

	// ********************************************************************
	// POPUP
	// ********************************************************************
	private void setPopup(final LatLng point, boolean searching) {
		Log.d("DEBUG", "-- debug -- :: setPopup() : SelectLocationGoogleFragment");

		String name = null;
		String description = null;
		if (!_address.isEmpty()) {
			name = _address.toFormattedString(getActivity(), "\n");
			int split = name.indexOf('\n');
			if (split > 0) {
				description = name.substring(split + 1);
				name = name.substring(0, split);
			}
		} else if (!searching) {
			name = getString(R.string.status_MapViewOffRoadTitle);
			// Coordinates are cut to 7 characters, e.g. 55.676098 becomes "55.6760" and -12.345678
			// becomes "-12.345". A shorter one, such as 53.5, is shown whole.
			String lat = Double.toString(point.latitude), lon = Double.toString(point.longitude);
			description = "lat:"
					+ lat.substring(0, Math.min(7, lat.length()))
					+ ";lon:"
					+ lon.substring(0, Math.min(7, lon.length()));
		} else {
			if (isNetworkAvailable())
				name = getString(R.string.mainmenu_location_finding);
			else
				name = getString(R.string.mainmenu_no_internet);
		}

		// In driver mode the pickup title comes first and the address title becomes the snippet,
		// so a second address line is not shown.
		if (_showdriver) {
			String title = getString(R.string.status_MapViewPickupTitle);
			description = name;
			name = title;
		}

		_popup = setGenericOverlay(
				_popup,
				R.drawable.pin_green,
				point,
				name,
				description,
				PinAnchor);
		showPopupInfoWindow(_popup);
	}

	/**
	 * Replaces the bookref's taxi marker with one at the new point, titled with the taxi title and
	 * driver text, with the time as snippet, and stores it for later removal.
	 */
	private void setDriverPopup(
			String bookref,
			LatLng point,
			String driver,
			String time) {
		Log.d("DEBUG", "-- debug -- :: setDriverPopup() : SelectLocationGoogleFragment");

		// For driver/taxi
		Marker popup = _driver_popup.get(bookref);
		int pin = getDriverColour(bookref);

		String name = getString(R.string.status_MapViewTaxiTitle) + " "
				+ driver;
		popup = setGenericOverlay(popup, pin, point, name, time, TaxipinAnchor);
		showPopupInfoWindow(popup);
		_driver_popup.put(bookref, popup);
	}

	/**
	 * Returns the same pin for every bookref.
	 */
	public static int getDriverColour(String bookref) {
		return R.drawable.taxipin_green;
	}

	/**
	 * A marker no longer on the map can throw IllegalArgumentException here; it is logged and the
	 * window is not shown.
	 */
	private void showPopupInfoWindow(Marker popup) {
		if (popup == null) {
			return;
		}
		try {
			popup.showInfoWindow();
		} catch (IllegalArgumentException e) {
			Log.e("DEBUG", "Could not show popup info window, means \"marker is not on this map\"?");
		}
	}

	/**
	 * Distance in meters from Location.distanceBetween, read from element 0 of the shared buffer
	 * while holding its lock.
	 */
	private float distanceBetween(LatLng latLng1, LatLng latLng2) {
		synchronized (tempFloatArrayWithOneElement) {
			Location.distanceBetween(
					latLng1.latitude,
					latLng1.longitude,
					latLng2.latitude,
					latLng2.longitude,
					tempFloatArrayWithOneElement);
			return tempFloatArrayWithOneElement[0];
		}
	}


	/**
	 * Same as above, with the second point taken from a Location.
	 */
	private float distanceBetween(LatLng latLng1, Location location) {
		synchronized (tempFloatArrayWithOneElement) {
			Location.distanceBetween(
					latLng1.latitude,
					latLng1.longitude,
					location.getLatitude(),
					location.getLongitude(),
					tempFloatArrayWithOneElement);
			return tempFloatArrayWithOneElement[0];
		}
	}

	/**
	 * Stops any running timer first so only one exists. The first run comes at once (delay 0),
	 * then every 15000 ms on the timer's own thread, not the UI thread.
	 */
	private void startVehicleLocationLiveUpdate() {
		if (vehicleLocationLiveUpdateTimer != null) {
			stopVehicleLocationLiveUpdate();
		}
		vehicleLocationLiveUpdateTimer = new Timer();
		vehicleLocationLiveUpdateTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				requestVehicleLocation();
			}
		}, 0, 15000);
	}

	private void stopVehicleLocationLiveUpdate() {
		if (vehicleLocationLiveUpdateTimer != null) {
			vehicleLocationLiveUpdateTimer.cancel();
			vehicleLocationLiveUpdateTimer = null;
		}
	}

	/**
	 * Runs on the timer thread. Sends one vehicle location request per shown bookref to the
	 * order's URL; each reply, success or failure, clears the busy flag, so with several orders
	 * the first reply allows the next tick to send again.
	 */
	private void requestVehicleLocation() {

		if (updatingVehicleLocation) {
			return;
		}
		updatingVehicleLocation = true;

		if (_showdriverBookref == null || _showdriverBookref.size() == 0) {
			updatingVehicleLocation = false;
			return;
		}

		for (final String orderBookref : _showdriverBookref) {
			openDB();
			final OrderObject orderObj = mDbHelper.fetchOrderObject(orderBookref);
			closeDB();

			// An order missing from the database is skipped, and the flag is cleared for that case
			// too.
			if (orderObj == null) {
				updatingVehicleLocation = false;
				continue;
			}

			OrderRequest orderRequest = new OrderRequest(
					getApplicationContext());
			orderRequest.setUserIdentification(orderObj.getOrderPhone());
			orderRequest.setOrderIdentification(orderObj.getOrderBookref());
			orderRequest.generateVehicleLocationRequest();

			orderRequest.send(new OrderRequest.Callback() {
				@Override
				public void onReply(OrderReply reply, Exception e) {
					if (reply != null) {
						try {
							double latitude = Double.parseDouble(reply.getLatitude());
							double longitude = Double.parseDouble(reply.getLongitude());
							String vehicleId = reply.getVehicleId();
							System.out.println("driver: " + vehicleId);
							// The GPS time stamp is in seconds; multiplying by 1000L keeps long
							// arithmetic: 3600 becomes 3,600,000 ms, shown as HH:mm in the default
							// time zone.
							Date date = new Date(reply.getGPSTimeStamp() * 1000L);
							String driverTime = new SimpleDateFormat("HH:mm").format(date);
							handleDriverLocationChangedWithDriverAndLocation(orderBookref, vehicleId, latitude, longitude, driverTime);
						} catch (Exception ignore) {
						}
					}
					updatingVehicleLocation = false;
				}
			}, orderObj.getOrderUrl());
		}
	}

	/*
	* Shows the driver's position on the map and zooms to include it.
	* */
	private void handleDriverLocationChangedWithDriverAndLocation(
			String orderBookref,
			String driver,
			double latitude,
			double longitude,
			String time) {
		Log.d("DEBUG", "-- debug -- :: handleDriverLocationChangedWithDriverAndLocation() --> SelectLocationGoogleFragment");

		int map_width = Math.max(_mapFragment.getView().getWidth(), 240);
		int map_height = Math.max(_mapFragment.getView().getHeight(), 240);
		int padding = Math.min(map_width, map_height) / 7;

		Log.d("DEBUG", "-- debug -- width = " + map_width + ", height = " + map_height + ", padding = " + padding);

		if (_lastLocation == null) {
			return;
		}
		LatLngBounds.Builder builder = LatLngBounds.builder()
				.include(_lastLocation);

		boolean has_driver = false;

		LatLng driverLocation = null;
		if (latitude != 0 && longitude != 0)
			driverLocation = new LatLng(latitude, longitude);
		else
			Log.d("DEBUG", "DriverLocation FAILED");

		if (driverLocation != null) {
			builder.include(driverLocation);
			has_driver = true;
			setDriverPopup(orderBookref, driverLocation, driver, time);
		}

		if (has_driver) {
			_map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder
					.build(), map_width, map_height, padding));
		}
	}
}
