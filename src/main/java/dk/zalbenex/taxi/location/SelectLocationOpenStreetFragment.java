/*
 * Shows an OpenStreetMap map where the user picks a pickup point, found either from location fixes
 * or by tapping the map, and, in driver mode, follows the taxis of known bookings. A tap or a fix
 * sets _lastLocation, looks for a cached address within 15 m or asks the geocoder, and the result
 * is drawn as the pickup marker by the locationUpdate runnable posted on _handler. In driver mode,
 * broadcasts, a one-second countdown timer and a five-second vehicle poll feed taxi positions into
 * markers, and the map zooms to fit pickup and taxis until the user touches it. onStart builds
 * overlays and callbacks, onResume starts location, timers and internet probes, onPause stops
 * them, and onDestroyView detaches the map and releases the rest.
 */
package dk.zalbenex.taxi.location;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.MyAddress;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.protocol.OrderRequest;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.utility.MyGeocoder;
import dk.pelvovia.utility.MyStrings;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.MyApplication;
import dk.zalbenex.taxi.common.AsyncTaskCompleteListener;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.common.CommonUtilities;
import dk.zalbenex.taxi.common.Direction;
import dk.zalbenex.taxi.common.ZoomUtil;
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

import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.SimpleLocationOverlay;

/**
 * Acts as the map fragment for both picking a location and showing drivers, chosen by _showdriver.
 * It receives geocoder results through handleAddressRetrieved and GPS fixes for the person icon
 * through onLocationChanged. Callers read the result through getCurrentAddress and
 * getCurrentAddressId.
 */
public class SelectLocationOpenStreetFragment extends CommonFragment
                                                             implements MyGeocoder.OnAddressRetrieved
                                                                      , SelectLocationFragmentInterface, IMyLocationConsumer
{
	  /**
	   * Set by the map's touch listener and saved with the instance state. Once true, driver
	   * updates stop auto-zooming to the pickup-and-taxi box, so the user's own pan or zoom is
	   * kept.
	   */
	  private boolean _mUserHasInteractedWithMap = false;
	  /**
	   * Request code passed to startFragmentForResult for LocationNumberFragment and matched in
	   * onFragmentResult.
	   */
	  private static final int NUMBER_REQUEST_CODE = 1;
	  private static final int DEFAULT_ZOOM_LEVEL = 18;
	  private boolean _isAutoZoomOn = true;
	  private boolean _showSatelliteView = false;
	  private boolean _didInitMap = false;
	  /**
	   * True while LocationNumberFragment is open, from handleDetailsClicked until
	   * onFragmentResult. While set, locationUpdate does not redraw the pickup popup.
	   */
	  private boolean _ignore;
	  /**
	   * True when the pickup comes from location fixes rather than a given address. onStart also
	   * turns it on when the given address has latitude and longitude both 0.
	   */
	  private boolean _automaticAddress;
	  /**
	   * Set only after an address has been confirmed, from the cache, a location guess or an
	   * accepted geocoder reply. getCurrentPointOfInterest returns null while it is false.
	   */
	  private boolean _addressValid;
	  /**
	   * Driver mode. It gates the broadcast receiver, the countdown timer and the pickup title
	   * text, and it switches onStart from tap-to-select setup to driver callbacks.
	   */
	  private boolean _showdriver;
	  /**
	   * True when driver mode started without a bookref. Only then does updateDriverList rebuild
	   * _showdriverBookref from the database status list.
	   */
	  private boolean _showdriverBookrefAuto;
	  /**
	   * Feature name from the last accepted geocoder reply. It is set to "" when the address comes
	   * from the cache or a guess, and to null when a tap finds no cached address.
	   */
	  private String _pointOfInterest;
	  protected Location _location;
	  private Location _defaultLocation;
	  private String _addressName;
	  private MyAddress _address = new MyAddress();
	  private MapEventsOverlay _mapEventOverlay;
	  /**
	   * Current pickup point, which drives both the marker and the zoom. It is set from the given
	   * address, the stored location, a map tap, a location guess or a fixed-address change.
	   */
	  private GeoPoint _lastLocation;
	  /**
	   * Point handed to the most recent geocoder request. handleAddressRetrieved measures the
	   * returned address against it and discards the reply when the distance is over 200 m.
	   */
	  private GeoPoint _requestedLatLng = new GeoPoint(0, 0);
	  private Button _satelliteButton;
	  private MyLocationManager _locationManager;
	  private LocationUpdateListener _locationUpdates;
	  private OrderRequest.Callback _orderStatusRequest;
	  private OrderRequest.Callback _showDriverCallback;
	  private MapView _mapView;
	  private SimpleLocationOverlay _myLocationOverlay;
      private GpsMyLocationProvider _mLocationProvider;
      private Bitmap _mUserLocationBitmap;
      /**
       * Green pickup marker. setGenericOverlay replaces it with a new Marker on each setPopup
       * call.
       */
      private Marker _pickupMarker;
      /**
       * Driver markers keyed by order bookref. They are replaced in setDriverPopup and pruned in
       * updateDriverList when a bookref is no longer shown.
       */
      private Map<String, Marker> _driversMarkers = new HashMap<>();
      /**
       * Markers added by setPopup and setDriverPopup. onResume replaces the list, and the save and
       * restore paths clear it.
       */
      private ArrayList<Marker> _overlayItems;
      private double _distance;
      private double _duration;
      private static final int[] DriverColours = {
              R.drawable.taxipin_green,
              R.drawable.taxipin_1,
              R.drawable.taxipin_2,
              R.drawable.taxipin_3,
              R.drawable.taxipin_4,
              R.drawable.taxipin_5,
              R.drawable.taxipin_6,
              R.drawable.taxipin_7,
              R.drawable.taxipin_8,
              R.drawable.taxipin_9,
      };
      /**
       * Static, so it is shared by every instance of this fragment. updateDriverList trims its
       * keys to the current bookrefs.
       */
      private static final Map<String, Integer> _driver_colours = new HashMap<>();

      private static final float[] PinAnchor = {0.34545454f, 0.8984375f, 0.34545454f, 0.0f};
      private static final float[] TaxipinAnchor = {0.36f, 0.95652175f, 0.36f, 0.0f};

	  // Timer.
	  private TextView _timeRemaining;
	  private Timer myTimer;
	  /**
	   * Countdown of one-second ticks until the next start-monitor subscription is sent. It is
	   * reset to 15.
	   */
	  private int myTimerNextRequest;
	  /**
	   * Seconds shown in _timeRemaining. It starts at 5, is reset to 45 by each push message, and
	   * triggers the status-request fallback when it reaches -25.
	   */
	  private int myTimerCountdown;
	  /**
	   * Bookrefs whose drivers are shown. It comes from newInstance or from updateDriverList, and
	   * it is read by the timers, the vehicle poll and the user-location button.
	   */
	  private List<String> _showdriverBookref = new ArrayList<>();
      private Timer vehicleLocationLiveUpdateTimer;
      /**
       * Guards requestVehicleLocation so that a new poll round waits for a reply. The timer thread
       * and the reply callback both read and write it.
       */
      private boolean updatingVehicleLocation = false;
      /**
       * Id of the chosen address as a string. It is "0" for none, "-1" when directions report an
       * unknown street, and otherwise the database id of a cached or newly saved address.
       */
      private String address_id;

      /**
       * Broadcast receiver registered in onStart for driver mode and unregistered in
       * onDestroyView. Each message type maps to a redraw of driver data.
       */
      private CommonUtilities.CommonReceiver myDriverLocationReceiver = new CommonUtilities.CommonReceiver() {
          @Override
          public void onReceive(char messageType, String orderBookref)
          {
              Log.d("DEBUG", "-- debug -- onReceive :: CommonReceiver() --> SelectLocationOpenStreetFragment");
              // Always check broadcasts.
              if (_showdriver)
              {
                  switch (messageType)
                  {
                      case CommonUtilities.PUSH_MESSAGE:
                      {
                          // A push carries a new driver position, so markers are redrawn and the
                          // countdown is reset to 45, which delays the fallback status request.
                          handleDriverLocationChanged();
                          timerNotify();
                          break;
                      }
                      case CommonUtilities.UPDATE_STATUS_LIST:
                      {
                          // The status list changed, so the set of shown bookrefs is rebuilt
                          // before the markers are redrawn.
                          updateDriverList();
                          handleDriverLocationChanged();
                          break;
                      }
                      case CommonUtilities.UPDATE_STATUS_LIST_TRIP_FINISHED:
                      {
                          updateDriverList();
                          handleDriverLocationChanged();
                          // Once the trip is finished, both the 5-second vehicle poll and the
                          // countdown timer stop. Nothing restarts them until onResume.
                          stopVehicleLocationLiveUpdate();
                          timerStop();
                          break;
                      }
                      case CommonUtilities.SETTINGS_CHANGED:
                      {
                          switch (orderBookref)
                          {
                              case CommonUtilities.SETTINGS_CHANGED_FIXED_ADDRESS:
                                  handleFixedAddressChanged();
                                  break;
                              default:
                                  break;
                          }
                          break;
                      }
                      case CommonUtilities.DETAILED_STATUS_SELECTED:
                      {
                          // For a selected status, the marker for that bookref is opened. A
                          // bookref with no marker yields null, which showPopupInfoWindow ignores.
                          showPopupInfoWindow(_driversMarkers.get(orderBookref));
                          break;
                      }
                      default:
                      {
                          break;
                      }
                  }
              }
          }
      };

	  /**
	   * Shows the pickup popup at the last known location.
	   */
	  private Runnable locationUpdate = new Runnable()
	  {
		  @Override
		  public void run()
		  {
              Log.d("DEBUG", "-- debug -- run() :: locationUpdate() : SelectLocationOpenStreetFragment");
			  // Uses the stored pickup point first and falls back to the location overlay's own
			  // fix.
			  GeoPoint point = _lastLocation;
			  if (point == null)
			  {
				  LatLng ll = MyAddress.latLngOf(_myLocationOverlay.getMyLocation());
				  point = new GeoPoint(ll.latitude, ll.longitude);
			  }
			  if (point == null) return;

			  // Skipped while the number screen is open or when the fragment is detached, since
			  // setPopup needs the activity for strings.
			  if (!_ignore && getActivity() != null)
			  {
				  setPopup(point, false);
			  }
		  }
	  };

	  private Runnable _internetTask = new Runnable()
	  {
		  @Override
		  public void run()
		  {
              Log.d("DEBUG", "-- debug -- run() :: _internetTask() : SelectLocationOpenStreetFragment");
			  // A new AsyncTask is needed each time because an AsyncTask instance can run only
			  // once.
			  new HostAvailabilityTask().execute();
		  }
	  };

      /**
       * Shared result buffer for Location.distanceBetween, which writes the distance in meters
       * into element 0. Both overloads lock on it so that concurrent calls cannot overwrite each
       * other's result.
       */
      private static final float[] tempFloatArrayWithOneElement = new float[1];

     /**
      * Returns the distance in meters between two points, read back from the shared buffer while
      * holding its lock.
      */
     private float distanceBetween(GeoPoint from, GeoPoint to)
     {
         synchronized (tempFloatArrayWithOneElement)
         {
             Location.distanceBetween(
                     from.getLatitude(), from.getLongitude(),
                     to.getLatitude(), to.getLongitude(),
                     tempFloatArrayWithOneElement);
             return tempFloatArrayWithOneElement[0];
         }
     }
     private float distanceBetween(GeoPoint from, Location to)
     {
         synchronized (tempFloatArrayWithOneElement)
         {
             Location.distanceBetween(
                     from.getLatitude(), from.getLongitude(),
                     to.getLatitude(), to.getLongitude(),
                     tempFloatArrayWithOneElement);
             return tempFloatArrayWithOneElement[0];
         }
     }

      /**
	   * 
	   * @param enabledAutomatic
	   * @param poi
	   * @param address
	   * @param id
	   * @param showdriver
	   * @param showdriverBookref
	   * @return
	   */
	  public static SelectLocationOpenStreetFragment newInstance(boolean enabledAutomatic, String poi, MyAddress address, String id, boolean showdriver, String showdriverBookref)
	  {
		  // Arguments are copied into fields rather than a Bundle. onSaveOrRestoreInstanceState
		  // carries them across recreation.
		  SelectLocationOpenStreetFragment frag = new SelectLocationOpenStreetFragment();
		  frag._automaticAddress = enabledAutomatic;
		  frag._pointOfInterest = poi;
		  frag._address = address;
		  // A null id is stored as "0", the same value used for "no address".
		  frag.address_id = id != null ? id :"0";
		  frag._showdriver = showdriver;
		  if (showdriverBookref != null)
		  {
			  frag._showdriverBookref.add(showdriverBookref);
		  }
		  // Example: showdriver true with bookref null gives auto mode and an empty list, which
		  // updateDriverList fills from the database. A given bookref fixes the list to that
		  // single order.
		  frag._showdriverBookrefAuto = showdriver && showdriverBookref == null;
		  frag._overlayItems = new ArrayList<>();
		  return frag;
	  }

	  @Override
	  public void onSaveOrRestoreInstanceState(MyBundle bundle)
	  {
          // Each field is passed through bundle.val and reassigned with its result. The same
          // sequence is used for saving and for restoring.
          _mUserHasInteractedWithMap = bundle.val(_mUserHasInteractedWithMap);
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

          // All overlays and the pickup marker reference are dropped, and _didInitMap is reset
          // below. The next getGUIElements call then adds the location overlay again and redoes
          // the map setup.
          if (_mapView != null) {
              if (_myLocationOverlay != null)
              {
                  _mapView.getOverlays().remove(_myLocationOverlay);
              }

              if (_mapEventOverlay != null)
              {
                  _mapView.getOverlays().remove(_mapEventOverlay);
                  _mapEventOverlay = null;
              }

              // Clear all of them, if they exist.
              _mapView.getOverlays().removeAll(_mapView.getOverlays());

              if (_pickupMarker != null)
              {
                  _pickupMarker = null;
              }
          }
          // Cleared even when there is no map view, so map initialisation always runs again after
          // a save or restore.
          _didInitMap = false;
          if (_overlayItems != null)
          {
              _overlayItems.clear();
          }
	  }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Mirrors the cleanup in onSaveOrRestoreInstanceState, so that the map is re-initialised
        // from scratch after the state is saved.
        if (_mapView != null) {
            if (_myLocationOverlay != null)
            {
                _mapView.getOverlays().remove(_myLocationOverlay);
            }

            if (_mapEventOverlay != null)
            {
                _mapView.getOverlays().remove(_mapEventOverlay);
                _mapEventOverlay = null;
            }

            // Clear all of them, if they exist.
            _mapView.getOverlays().removeAll(_mapView.getOverlays());

            if (_pickupMarker != null)
            {
                _pickupMarker = null;
            }
        }
        _didInitMap = false;
        if (_overlayItems != null)
        {
            _overlayItems.clear();
        }
    }


    private void setTransparencyOnView(View v) {

        // Below API 16 it walks the view tree and makes each SurfaceView background transparent.
        // On newer versions it does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                int vgCount = vg.getChildCount();
                for (int i = 0; i < vgCount; ++i) {
                    setTransparencyOnView(vg.getChildAt(i));
                }
            } else if (v instanceof SurfaceView) {
                v.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	  {
          // Reports a "Map" screen view to the analytics tracker held by the application object.
          Tracker mTracker = ((MyApp)(getActivity().getApplication())).getTracker();
          mTracker.setScreenName("Map");
          mTracker.send(new HitBuilders.AppViewBuilder().build());
          Log.d("DEBUG", "-- debug -- :: onCreateView() --> SelectLocationOpenStreetFragment");

          // The tile provider's user agent is set before the map view is inflated, so tile
          // requests from this map carry it.
          OpenStreetMapTileProviderConstants.setUserAgentValue("com.zalbenex.FrongeTaxi.TaxiHarburg");
		  View view = inflater.inflate(R.layout.location_osm, container, false);
          _mapView = (MapView) view.findViewById(R.id.map);

          setTransparencyOnView(_mapView);
          _mapView.getController().setZoom(DEFAULT_ZOOM_LEVEL);

          // Returns false so that the map still handles the gesture. The listener only records
          // that the user has touched the map.
          _mapView.setOnTouchListener(new View.OnTouchListener() {
              @Override
              public boolean onTouch(View v, MotionEvent event) {
                  // flag user has interacted with map
                  _mUserHasInteractedWithMap = true;
                  return false;
              }
          });
          // The GPS provider feeds onLocationChanged, which moves the person icon. It runs from
          // here until onDestroyView stops it.
          _mLocationProvider = new GpsMyLocationProvider(getContext());
          _mLocationProvider.startLocationProvider( this);

          this._mUserLocationBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.person);

          // location button 'view all markers'
          ImageButton mUserLocation = (ImageButton) view.findViewById(R.id.location_user_mapview);
          mUserLocation.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {

                  // Builds a bounding box of the pickup point and every driver that is driving
                  // towards the customer or has the taximeter on. With no such driver it centres
                  // on the pickup instead.
                  if (_lastLocation == null) return;

                  final GeoPoint boxA = _lastLocation; // location of address
                  if (boxA == null) return;

                  ArrayList<GeoPoint> geoPoints = new ArrayList<>();
                  geoPoints.add(boxA);

                  boolean hasDriverLocation = false;
                  openDB();
                  for (String bookref : _showdriverBookref)
                  {
                      StatusObject statusObject = mDbHelper.fetchNewestStatusObject(bookref);
                      if (statusObject != null && (
                              statusObject.getStatus_type() == StatusDetailedFragment.StatusState.STATE_DRIVING_TOWARDS_CUSTOMER ||
                                      statusObject.getStatus_type() == StatusDetailedFragment.StatusState.STATE_TAXIMETER_ON)) {
                          // Coordinates are parsed as floats from status_data2 and status_data3.
                          // Text that does not parse leaves 0, and a 0 in either value drops that
                          // driver from the box.
                          float taxiLat = 0f;
                          try {
                              taxiLat = Float.parseFloat(statusObject.getStatus_data2());
                          } catch(NumberFormatException nfe) {
                              System.out.println("NumberFormatException: " + nfe.getMessage());
                          }
                          float taxiLng = 0f;
                          try {
                              taxiLng = Float.parseFloat(statusObject.getStatus_data3());
                          } catch(NumberFormatException nfe) {
                              System.out.println("NumberFormatException: " + nfe.getMessage());
                          }
                          GeoPoint boxB = null;
                          if (taxiLat != 0 && taxiLng != 0) {
                              boxB = new GeoPoint(taxiLat, taxiLng); // location of taxi
                          }
                          else
                          {
                              Log.d("DEBUG","DriverLocation FAILED");
                          }

                          if (boxB != null) {
                              geoPoints.add(boxB);
                              hasDriverLocation = true;
                          }
                      }
                  }
                  closeDB();

                  // Zooming to a box needs at least two points. The list always holds the pickup
                  // point and gains one entry per driver found.
                  if (hasDriverLocation) // zoom to box
                  {
                      BoundingBox bbox = BoundingBox.fromGeoPoints(geoPoints);
                      ZoomUtil.zoomToBoundingBox(_mapView, bbox);
                  } else {
                      zoomToPoint(_lastLocation, true);
                  }
              }
          });
		  return view;
	  }
	  
	  @Override
	  public void onStart()
	  {
		  super.onStart();

          /**
           * Check for needed permissions.
           */
          checkForPermissions();
		  // The database stays open for the rest of onStart and is closed on both exits below. The
		  // nested openDB and closeDB calls come in matched pairs.
		  mDbHelper.open();

		  // Fallback position built from string resources. It is used when no stored location
		  // exists and is also the initial value of _location.
		  _defaultLocation = new Location("ZalbeNex");
		  _defaultLocation.setLatitude(Float.parseFloat(getString(R.string.location_default_latitude)));
		  _defaultLocation.setLongitude(Float.parseFloat(getString(R.string.location_default_longitude)));

		  if (!_automaticAddress)
		  {
			  Location location = _address.location;

			  // Passing an address with lat=0 and lon=0 is considered null, so the location is then found automatically.
			  if (location.getLatitude() == 0 && location.getLongitude() == 0)
			  {
				  _automaticAddress = true;
			  }
			  else
			  {
				  // User has provided an exact address.
				  _lastLocation = new GeoPoint(_address.getLatLng().latitude, _address.getLatLng().longitude);
				  _addressValid = true;
			  }
		  }
		  else
		  {
			  // Automatic mode starts from location object 1 in the database, or from the default
			  // location when none is stored, until a real fix arrives.
			  openDB();
			  Location location = mDbHelper.fetchLocationObject(1);
			  closeDB();
			  LatLng ll = MyAddress.latLngOf(location != null ? location : _defaultLocation);
			  _lastLocation = new GeoPoint(ll.latitude, ll.longitude);
		  }

		  // When an address was given, auto-zoom is turned off so that handleInternetFailed does
		  // not move the map away from it.
		  _location = _defaultLocation;
		  if (!_automaticAddress) _isAutoZoomOn = false;

		  // getGUIElements runs the one-time map setup and wires the buttons. If the map view is
		  // missing, it also stops the vehicle poll.
		  getGUIElements(getView()); // Handles mapView == null.

		  if (_mapView == null)
		  {
			  mDbHelper.close();
			  return;
		  }
		  
		  // Driver mode listens for broadcasts and prepares reply callbacks. Otherwise the map
		  // takes taps to select a pickup, and a location manager supplies fixes.
		  if (_showdriver)
		  {
			  // Listen for driver messages. onStart runs again after each return from the
			  // background, so an earlier registration is dropped first.
			  try
			  {
				  // unregisterReceiver throws IllegalArgumentException when the receiver is not
				  // registered. That is the normal case on the first start, so the exception is
				  // ignored.
				  getActivity().unregisterReceiver(myDriverLocationReceiver);
			  }
			  catch (IllegalArgumentException e)
			  {
			  }
			  getActivity().registerReceiver(myDriverLocationReceiver, new IntentFilter(Config.GCM_DISPLAY_MESSAGE_ACTION));
			  
			  _orderStatusRequest = new OrderRequest.Callback() 
			  {
				  @Override
				  public void onReply(OrderReply reply, Exception e)
				  {
					  if (reply != null)
					  {
						  handleOrderStatusRequestSuccess(reply);
					  }
					  else
					  {
						  handleOrderStatusRequestFailed(e);
					  }
				  }
			  };
			  
			  _showDriverCallback = new OrderRequest.Callback()
			  {
				  @Override
				  public void onReply(OrderReply reply, Exception e)
				  {
					  if (reply != null)
					  {
						  handleShowDriverSuccess(reply);
					  }
					  else
					  {
						  handleShowDriverFailed(e);
					  }
				  }
			  };

		  } 
		  else // Request user location
		  {
			  // We must handle selecting position by touching the map.
			  _mapEventOverlay = new MapEventsOverlay(new MapEventsReceiver()
			  {
				  @Override
				  public boolean singleTapConfirmedHelper(GeoPoint p)
				  {
					  _mapView.getProjection();
					  // A confirmed single tap moves the pickup to the tapped point. Returning
					  // false lets other overlays see the tap too.
					  handleLocationChanged(new GeoPoint(p.getLatitude(), p.getLongitude()));
					  return false;
				  }
				  @Override
				  public boolean longPressHelper(GeoPoint p)
				  {
					  return false;
				  }
			  });
			  _mapView.getOverlays().add(_mapEventOverlay);

              _mapView.setTilesScaledToDpi(true);
              _mapView.setMaxZoomLevel(20);

			  _locationUpdates = new LocationUpdateListener()
			  {
				  @Override
				  public void onLocationChanged(Location location)
				  {
					  handleLocationUpdates(location);
				  }
			  }; // Must be set before starting.
			  
			  // The manager is created only once per fragment instance. onResume starts it and
			  // onPause stops it.
			  if (_locationManager == null) 
			  {
                  _locationManager = new MyLocationManager(_locationUpdates);
			  }
		  }
		  mDbHelper.close();
	  }
	  
      private Marker setGenericOverlay(Marker marker, int icon, GeoPoint geoPoint, String title, String snippet, float[] anchor)
      {
          // An existing marker is fully taken down first: its window is closed, it is removed from
          // both lists, and a fresh Marker is then always created. A null geoPoint therefore
          // removes the marker and returns null.
          if (marker != null)
          {
              marker.closeInfoWindow();
              marker.setInfoWindow(null);
              _overlayItems.remove(marker);
              _mapView.getOverlays().remove(marker);
              marker = null;
          }

          if (geoPoint != null)
          {
              if (marker == null) {
                  marker = new Marker(_mapView);
              }

              marker.setTitle(title);
              marker.setSnippet(snippet);
              marker.setPosition(geoPoint);
              marker.setIcon(ContextCompat.getDrawable(_mapView.getContext(), icon));
              // A marker tap toggles its info window. Returning true consumes the tap so the map
              // does not handle it.
              marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener()
              {
                  @Override
                  public boolean onMarkerClick(Marker marker, MapView mapView)
                  {
                      if (marker.isInfoWindowShown()) {
                          marker.closeInfoWindow();
                      } else {
                          marker.showInfoWindow();
                      }
                      return true;
                  }
              });

              // A tap on the bubble opens the street-number screen, but only for the pickup
              // marker, with an address present, outside driver mode.
              marker.setInfoWindow(new ClickableInfoWindow(R.layout.bonuspack_bubble, _mapView, marker, new OnCustomClickListener(marker)
              {
                  @Override
                  public void onClick(View v)
                  {
                      /**
                       * Pickup marker was clicked and saved address exists, open up LocationNumberFragment.
                       */
                      if (mMarker.equals(_pickupMarker) && !_address.isEmpty() && !_showdriver)
                      {
                          handleDetailsClicked(null);
                      }
                  }
              }));

              _mapView.getOverlays().add(marker);
              marker.showInfoWindow(); // NB! Must be set AFTER adding the marker.
          }
          return marker;
      }

      /**
	   * User has changed owner properties - we hook into this, so we can handle the changes.
	   */
	  private void handleFixedAddressChanged()
	  {
		  // Reads the fixed address configured in settings and makes it the pickup. It recentres
		  // the map and posts a popup redraw through _handler.
		  mDbHelper.open();
		  long configFixedAddressId = mDbHelper.getConfigFixedAddressId(); // using owner property
		  AddressObject addressObj = mDbHelper.fetchOrderAddress(configFixedAddressId);
		  mDbHelper.close();

		  _address = new MyAddress(addressObj.getAddress()); // change the address
		  LatLng latLng = _address.getLatLng();
		  _lastLocation = new GeoPoint(latLng.latitude, latLng.longitude);
		  zoomToPoint(_lastLocation, true);
		  _handler.post(locationUpdate); // update the map
	  }
	  
	  @Override
	  public void onDestroyView()
	  {
          super.onDestroyView();

	      // Clean up map.
		  if (_showdriver)
		  {
			  // The receiver was registered only in driver mode. Any exception from unregistering,
			  // such as not being registered, is ignored.
			  if (myDriverLocationReceiver != null)
			  {
				  try
				  {
					  getActivity().unregisterReceiver(myDriverLocationReceiver);
				  }
				  catch (Exception e)
				  {            		 
				  }
			  }
		  }

          // Overlays are detached before the map itself, then every map-related reference is
          // nulled so nothing holds onto the destroyed view.
          if (_mapEventOverlay != null) {
              _mapEventOverlay.onDetach(_mapView);
              _mapView.getOverlays().remove(_mapEventOverlay);
          }

          if (_myLocationOverlay != null) {
              _myLocationOverlay.onDetach(_mapView);
              _mapView.getOverlays().remove(_myLocationOverlay);
          }

          // The GPS provider was started in onCreateView.
          if (_mLocationProvider != null) {
              _mLocationProvider.stopLocationProvider();
          }

          // Clean up the MapView
          if (_mapView != null) {
              // Detaching the map and clearing its tile cache frees the tiles held in memory for
              // this view.
              _mapView.onDetach();
              _mapView.getTileProvider().clearTileCache();
          }

          this._mapView = null;
          this._myLocationOverlay = null;
          this._mapEventOverlay = null;
          this._orderStatusRequest = null;
          this._showDriverCallback = null;

         // The person bitmap was decoded in onCreateView and is recycled here, since the location
         // overlay that drew it has been released.
         if (_mUserLocationBitmap != null) {
              _mUserLocationBitmap.recycle();
              _mUserLocationBitmap = null;
         }

         myTimer = null;

         // Stop ALL timers for memory cleanup stuff.
         timerStop();
         stopVehicleLocationLiveUpdate();
	  }
	  
	  @Override
	  public void onResume()
	  {
          Log.d("DEBUG", "-- debug -- :: onResume() --> SelectLocationOpenStreetFragment");
		  super.onResume();
          // A fresh marker list on each resume. Markers from an earlier resume are no longer
          // tracked here.
          _overlayItems = new ArrayList<>();

          if (_mapView == null) return;

          // An internet probe starts at once only when the device reports a network but the
          // database still records no internet.
          openDB();
		  if (isNetworkAvailable())
		  {
              if (!mDbHelper.fetchHasInternet()) {
                  checkForInternet(0);
              }
          }
		  closeDB();

		  // If we are automatically finding the user's location we start the locationService here.
		  if (_automaticAddress)
		  {
              // The location service starts only in automatic mode and only once. Being already
              // started is just logged.
              if (this._locationManager != null)
			  {
                  if (_locationManager.getLocationServiceState_isStarted())
				  {
					  Log.d("DEBUG","-- debug -- startLocationService() allready started :: onResume() --> SelectLocationOpenStreetFragment");
				  }
				  else
				  {
					  this._locationManager.startLocationService(getApplicationContext());
					  Log.d("DEBUG","-- debug -- startLocationService() :: onResume() --> SelectLocationOpenStreetFragment");
				  }
		      }
		  }
		  
		  // If we enter this fragment with a predefined position we move there here.
		  if (!_automaticAddress) 
		  {
			  // With a predefined position, the popup redraw is posted and the map centres on that
			  // position right away.
			  _handler.post(locationUpdate);			  
			  this.zoomToPoint(_lastLocation);
		  }
		  
		  // timerStart does nothing outside driver mode or when a timer is already running. The
		  // vehicle poll is restarted only when onPause cleared it.
		  timerStart();
		  // onPause stopped the live vehicle updates. getGUIElements starts them only once.
		  if (vehicleLocationLiveUpdateTimer == null) startVehicleLocationLiveUpdate();
          if (_showdriver) {
              updateDriverList();
              handleDriverLocationChanged();
          }
	  }
	  
	  @Override
	  public void onPause()
	  {
          Log.d("DEBUG", "-- debug -- :: onPause() --> SelectLocationOpenStreetFragment");
		  // Everything that polls or listens is stopped here, and onResume restarts each of them.
		  timerStop();
		  if (this._locationManager != null)
		  {
                  this._locationManager.stopLocationService();
		      Log.d("DEBUG","-- debug -- stopLocationService() :: onPause() --> SelectLocationOpenStreetFragment");
		  }

          stopVehicleLocationLiveUpdate();
          // The internet checks stop too; onResume starts them again while there is no internet.
          _handler.removeCallbacks(_internetTask);
		  super.onPause();
	  }
	
	  @Override
	  public void onFragmentResult(int requestCode, CommonFragment fragment)
	  {
          Log.d("DEBUG", "-- debug -- :: onFragmentResult() --> SelectLocationOpenStreetFragment");
		  // Clears the flag set by handleDetailsClicked, so that locationUpdate may redraw the
		  // popup again.
		  _ignore = false;
		  if (requestCode == NUMBER_REQUEST_CODE)
		  {
			  // The number screen returns the completed address, which replaces the current one
			  // before this screen finishes.
			  _address = ((LocationNumberFragment)fragment).getAddress();
			  finish();
		  }
	  }

	  /**
	   * Reply hooks for order status and start-monitor requests. They only log, and driver
	   * positions arrive through broadcasts and the vehicle poll instead.
	   */
	  private void handleOrderStatusRequestSuccess(OrderReply reply)
	  {
          Log.d("DEBUG", "-- debug -- :: handleOrderStatusRequestSuccess() --> SelectLocationOpenStreetFragment");
      }
	  
	  private void handleOrderStatusRequestFailed(Exception ex)
	  {
          Log.d("DEBUG", "-- debug -- :: handleOrderStatusRequestFailed() --> SelectLocationOpenStreetFragment");
	  }

	  private void handleShowDriverSuccess(OrderReply reply)
	  {
          Log.d("DEBUG", "-- debug -- :: handleShowDriverSuccess() --> SelectLocationOpenStreetFragment");
	  }

	  private void handleShowDriverFailed(Exception ex)
	  {
          Log.d("DEBUG", "-- debug -- :: handleShowDriverFailed() --> SelectLocationOpenStreetFragment");
	  }

	  /**
	   * Confirms Internet connectivity.
	   */
	  private void handleInternetSuccess()
	  {
          Log.d("DEBUG", "-- debug -- :: handleInternetSuccess() --> SelectLocationOpenStreetFragment");
          // Stores a reachable-internet record with flag 1, the current time in seconds, and the
          // active network's type name, or "unknown" when there is no active network.
          String networkType = "unknown";
          NetworkInfo activeNetwork = getNetworkInfo();
          if (activeNetwork != null)
          {
              networkType = activeNetwork.getTypeName();
          }
          // Dividing by 1000 turns milliseconds into seconds. For example, 1,700,000,000,123 ms
          // becomes 1,700,000,000.
          long timestamp = System.currentTimeMillis() / 1000;
		  InternetObject internetObj = new InternetObject(1, timestamp, networkType, 1);
		  openDB();
		  mDbHelper.updateInternet(internetObj);
		  closeDB();

          MyApplication.INSTANCE.longToast("handleInternetSuccess :: " + networkType);
	  }

      /**
       * Records no internet with flag 0 and an empty network type. If still attached, it recentres
       * when auto-zoom is on and schedules the next probe.
       */
      private void handleInternetFailed()
      {
          Log.d("DEBUG", "-- debug -- :: handleInternetFailed() --> SelectLocationOpenStreetFragment");
          long timestamp = System.currentTimeMillis() / 1000;
          InternetObject internetObj = new InternetObject(1, timestamp, "", 0);
          openDB();
          mDbHelper.updateInternet(internetObj);
          closeDB();

		  if (getActivity() == null) return;

          MyApplication.INSTANCE.longToast("handleInternetFailed");
          if (_isAutoZoomOn) this.zoomToPoint(null);
          // Keeps probing every 5 seconds until a probe succeeds or the screen pauses.
          if (isResumed()) checkForInternet(5000); // try again in 5 seconds
      }


	  private void updateDriverList()
	  {
          Log.d("DEBUG", "-- debug -- :: updateDriverList() --> SelectLocationOpenStreetFragment");
		  // Runs only in auto mode. A bookref list given through newInstance is left as it is.
		  if (!_showdriverBookrefAuto) return;

		  // Make a copy of current learned driver bookrefs.
		  List<String> listOfBookrefs = new ArrayList<>();
		  List<String> oldListOfBookrefs = new ArrayList<>(_showdriverBookref);

		  // Query relevant taxi driver, ie the user has not completed the order or le alike.
		  openDB();
          // Every status list entry whose status type allows showing on the map contributes its
          // order's bookref. Entries without a status are skipped.
          List<StatusListObject> objs = mDbHelper.fetchStatusList();
		  closeDB();

          for (StatusListObject ob : objs)
          {
		      OrderObject orderObj = ob.getOrderObject();
		      StatusObject statusObj = ob.getStatusObject();

		      // May the driver be shown on the map?
              if (statusObj == null || !statusObj.getStatus_type().canShowOnMap)
			  {
				  continue;
			  }

              // Show driver on map.
              listOfBookrefs.add(orderObj.getOrderBookref());
          }

		  // Update local.
		  _showdriverBookref = listOfBookrefs;

		  // Remove uninterested popups.
          for (String bookref : oldListOfBookrefs)
          {
              if (!listOfBookrefs.contains(bookref))
              {
                  // Markers of dropped bookrefs are closed and taken off the map as well as out of
                  // the lists, so stale taxis disappear.
                  Marker marker = _driversMarkers.get(bookref);
                  if (marker != null)
                  {
                      marker.closeInfoWindow();
                      marker.setInfoWindow(null);
                      _overlayItems.remove(marker);
                      _mapView.getOverlays().remove(marker);
                  }

                  _driversMarkers.remove(bookref);
              }
          }

		  // Remove uninterested colours.
		  _driver_colours.keySet().retainAll(listOfBookrefs);
		  
		  // Remove uninterested markers.
		  for (Map.Entry<String, Marker> entry : _driversMarkers.entrySet())
		  {
			  if (!listOfBookrefs.contains(entry.getKey()))
			  {
				  _overlayItems.remove(entry.getValue());
				  _driversMarkers.remove(entry.getValue());
			  }
		  }
		  // Together with the colour-map trim above, this leaves keys only for bookrefs still
		  // shown.
		  _driversMarkers.keySet().retainAll(listOfBookrefs);
	  }
	  
	  /**
	   * Show the drivers' positions on the map.
	   */
      private void handleDriverLocationChanged()
      {
          Log.d("DEBUG", "-- debug -- :: handleDriverLocationChanged() --> SelectLocationOpenStreetFragment");

          // The width and height, each at least 240, and the padding of one seventh of the smaller
          // side are only logged.
          int w = Math.max(getView().getWidth(), 240);
          int h = Math.max(getView().getHeight(), 240);
          Log.d("DEBUG", "-- debug -- width = " + w + ", height = " + h + ", padding = " + Math.min(w, h) / 7);

          // Without a pickup point there is nothing to anchor the box, so no driver markers are
          // drawn either.
          final GeoPoint boxA = _lastLocation; // location of address
          if (boxA == null) return;

          ArrayList<GeoPoint> geoPoints = new ArrayList<>();
          geoPoints.add(boxA);

          // Each bookref is read from the database in turn. Accepted drivers with parsed
          // coordinates get a marker and a place in the zoom box.
          boolean hasDriverLocation = false;
          openDB();
          for (String bookref : _showdriverBookref)
          {
              StatusObject statusObj = mDbHelper.fetchNewestStatusObject(bookref);
              // Drivers are shown while driving to the customer, after arriving at pickup, and
              // with the taximeter on. Any other status, or none, is skipped.
              if (statusObj == null) continue;
              if (statusObj.getStatus_type() == StatusDetailedFragment.StatusState.STATE_DRIVING_TOWARDS_CUSTOMER)
              {
                  Log.d("DEBUG","-- debug -- status type ==  STATE_DRIVING_TOWARDS_CUSTOMER :: handleDriverLocationChanged() --> SelectLocationOpenStreetFragment");
              }
              else if (statusObj.getStatus_type() == StatusDetailedFragment.StatusState.STATE_ARRIVED_AT_PICKUP ||
                      statusObj.getStatus_type() == StatusDetailedFragment.StatusState.STATE_TAXIMETER_ON)
              {
                  Log.d("DEBUG","-- debug -- status type ==  STATE_TAXIMETER_ON :: handleDriverLocationChanged() --> SelectLocationOpenStreetFragment");
              }
              else
              {
                  Log.d("DEBUG","-- debug -- status type not accepted setting statusObj to null :: handleDriverLocationChanged() --> SelectLocationOpenStreetFragment");
                  statusObj = null;
              }

              if (statusObj == null)
              {
                  Log.d("DEBUG","-- debug -- return : statusObj = null :: handleDriverLocationChanged() --> SelectLocationOpenStreetFragment");
                  continue;
              }

              // Float parsing keeps about seven significant digits. Text that does not parse
              // leaves 0, which then skips the driver.
              float taxiLat = 0f;
              try {
                  taxiLat = Float.parseFloat(statusObj.getStatus_data2());
              } catch(NumberFormatException nfe) {
                  System.out.println("NumberFormatException: " + nfe.getMessage());
              }
              float taxiLng = 0f;
              try {
                  taxiLng = Float.parseFloat(statusObj.getStatus_data3());
              } catch(NumberFormatException nfe) {
                  System.out.println("NumberFormatException: " + nfe.getMessage());
              }
              GeoPoint boxB = null;
              if (taxiLat != 0 && taxiLng != 0) {
                  boxB = new GeoPoint(taxiLat, taxiLng); // location of taxi
              }
              else
              {
                  Log.d("DEBUG","DriverLocation FAILED");
              }

              if (boxB != null) {
                  geoPoints.add(boxB);

                  String driver = statusObj.getStatus_data1();
                  String time = statusObj.getDateFormatted(true);
                  // status_data1 becomes the driver name in the marker title, and the status time
                  // formatted by the status object becomes its snippet.
                  setDriverPopup(bookref, boxB, driver, time);

                  hasDriverLocation = true;
              }
          }
          closeDB();

          // Auto-zoom to the box happens only when a driver was found and the user has not yet
          // touched the map.
          if (hasDriverLocation && !_mUserHasInteractedWithMap) // zoom to box
          {
              BoundingBox bbox = BoundingBox.fromGeoPoints(geoPoints);
              ZoomUtil.zoomToBoundingBox(_mapView, bbox);
          }
      }

      /**
       * Single-driver form used by the vehicle poll. The reply already carries the coordinates, so
       * no database read is needed.
       */
      private void handleDriverLocationChangedWithDriverAndLocation(String bookref, String driver, double latitude, double longitude, String time)
      {
          Log.d("DEBUG","-- debug -- :: handleDriverLocationChangedWithDriverAndLocation() --> SelectLocationOpenStreetFragment");

          int w = Math.max(getView().getWidth(), 240);
          int h = Math.max(getView().getHeight(), 240);
          Log.d("DEBUG", "-- debug -- width = " + w + ", height = " + h + ", padding = " + Math.min(w, h) / 7);

          final GeoPoint boxA = _lastLocation; // location of address
          if (boxA == null) return;

          ArrayList<GeoPoint> geoPoints = new ArrayList<>();
          geoPoints.add(boxA);

          boolean hasDriverLocation = false;

          GeoPoint boxB = null;

          // A 0 latitude or longitude counts as no position. No marker is drawn and no zoom
          // happens.
          if (latitude != 0 && longitude != 0) {
              boxB = new GeoPoint(latitude, longitude); // location of taxi
          }
          else
          {
              Log.d("DEBUG","DriverLocation FAILED");
          }

          if (boxB != null) {
              geoPoints.add(boxB);

              hasDriverLocation = true;
              setDriverPopup(bookref, boxB, driver, time);
          }


          if (hasDriverLocation && !_mUserHasInteractedWithMap) // zoom to box
          {
              BoundingBox bbox = BoundingBox.fromGeoPoints(geoPoints);
              ZoomUtil.zoomToBoundingBox(_mapView, bbox);
          }
      }

      
	  /**
	   * User has changed map position - we hook into this, so we can handle the changes.
	   * 
	   * @param p
	   */
	  private void handleLocationChanged(GeoPoint p)
	  {
          Log.d("DEBUG", "-- debug -- :: handleLocationChanged() --> SelectLocationOpenStreetFragment");
		  // A tap overrides the automatic mode: auto-zoom turns off and location fixes stop, so a
		  // later fix cannot move the chosen point.
		  _addressValid = false;
		  _isAutoZoomOn = false;
		  _lastLocation = p;
          _locationManager.stopLocationService();
          Log.d("DEBUG", "-- debug -- stopLocationService() :: handleLocationChanged() --> SelectLocationOpenStreetFragment");

		  // Search for address in cache and possibly fire reverse geocoding, this might take some time to finish.
		  mDbHelper.open();
		  // Searches cached addresses within 500 m and accepts the nearest one closer than 15 m.
		  // Example: entries at 12 m and 4 m leave the 4 m entry chosen, and entries only at 20 m
		  // or more give no hit.
		  boolean noCacheHit = true;
		  AddressObject addrObj = null;
		  // Starts above any accepted distance, so the first entry under 15 m always replaces it.
		  float distanceClosest = 1000f;
          List<AddressObject> cache = mDbHelper.fetchAddressObjectList(new LatLng(p.getLatitude(), p.getLongitude()), 500.0f); // only the close cache is looked up
		  for (AddressObject it : cache)
		  {
			  float distance = distanceBetween(p, it.getLocation());
			  Log.d("DEBUG", "-- debug -- distance i meters between point and cache location    = " + distance);
			  if (distance < 15)
			  {
				  if (distance < distanceClosest)
				  {
					  distanceClosest = distance;
					  addrObj = it;
				  }
				  if (addrObj == null) addrObj = it;
                  MyApplication.INSTANCE.longToast("distance point to cache location = " + String.format(Locale.US,"%.2f", distanceClosest) + "m");

				  noCacheHit = false;
			  }
		  }
		  mDbHelper.close();
		  
		  // No hit clears the address and shows a "finding" or "no internet" popup at once, and
		  // the geocoder reply later fills it in.
		  if (noCacheHit) 
		  {
              address_id = "0";
			  _address = new MyAddress();
			  _pointOfInterest = null;
              setPopup(p, true);
              getAddress(p);  // Request address asynchronously. (A Handler will later handle the update.)
		  }
		  else // We already have this address, so we just have to update the GUI.
		  {
			  // A hit fills the address, its name and its id from the cache. The popup redraw runs
			  // through _handler.
			  _addressValid = true;
			  _addressName = addrObj.getName();
			  _address = new MyAddress(addrObj.getAddress());
			  _pointOfInterest = "";
			  address_id = addrObj.getId_str();
              MyApplication.INSTANCE.longToast("distance point to address = " + String.format(Locale.US,"%.2f", distanceClosest) + "m");

              _handler.post(locationUpdate);
		  }
	  }
	  
	  /**
	   * Update the position.
	   * 
	   * @param loc
	   */
	  private void handleLocationUpdates(Location loc)
	  {
          Log.d("DEBUG", "-- debug -- :: handleLocationUpdates() --> SelectLocationOpenStreetFragment");
          Log.d("DEBUG", "-- debug -- Provider = " + loc.getProvider() + "; Accuracy = " + loc.getAccuracy() + " : handleLocationUpdates() --> SelectLocationOpenStreetFragment");
		  _location = loc;
		  // All locations will be saved.
		  LocationGuesser.Guess guess = LocationGuesser.updateLocation(mDbHelper, loc);

          // A guess with no location keeps the service running for the next fix.
          if (guess.location == null) return;
		  // The first usable guess ends the search. The service stays off until the next onResume.
		  this._locationManager.stopLocationService();
		  LatLng ll = MyAddress.latLngOf(guess.location);
		  _lastLocation = new GeoPoint(ll.latitude, ll.longitude);
		  _isAutoZoomOn = false;
		  // A guess without a stored address needs reverse geocoding. A guess with one is used
		  // directly, together with its database id.
		  if (guess.address == null)
		  {
              getAddress(_lastLocation);  // Request address asynchronously. (A Handler will later handle the update.)
		  }
		  else
		  {
			  _addressValid = true;
			  _address = new MyAddress(guess.address.getAddress());
			  _pointOfInterest = "";
			  address_id = guess.address.getId_str();
              _handler.post(locationUpdate);
		  }

	  }

	  /**
	   * 
	   * @param source
	   */
	  private void handleDoneButton(View source)
	  {
          Log.d("DEBUG", "-- debug -- :: handleDoneButton() --> SelectLocationOpenStreetFragment");
		  // Example: street "Main St" with a blank number opens the number screen. A number
		  // present, or no street at all, finishes at once. The button calling this is hidden in
		  // getGUIElements.
		  if (_address.streetNumber == null || _address.streetNumber.trim().isEmpty()) // Go straight to specifying number if street has been specified.
		  {
			  if (_address.street != null)
			  {
				  handleDetailsClicked(source);
				  return;				  
			  }
		  }
		  // Done.
		  finish();
	  }
	  
	  private void updateSatelliteViewType()
	  {
		  // Only the button label switches between the two strings. The flag is saved with the
		  // instance state.
		  _satelliteButton.setText((_showSatelliteView == true) ? R.string.location_title : R.string.location_satellite_mapview_title);
	  }
	  /**
	   * 
	   * @param source
	   */
	  private void handleSatelliteButton(View source)
	  {
          Log.d("DEBUG", "-- debug -- :: handleSatelliteButton() --> SelectLocationOpenStreetFragment");
		  _showSatelliteView = !_showSatelliteView;
		  updateSatelliteViewType();
	  }
	  
	  /**
	   * 
	   * @param source
	   */
	  private void handleDetailsClicked(View source)
	  {
          Log.d("DEBUG", "-- debug -- :: handleDetailsClicked() --> SelectLocationOpenStreetFragment");
		  // The number screen starts from the current address, and _ignore holds back popup
		  // redraws until onFragmentResult.
		  startFragmentForResult(LocationNumberFragment.newInstance(this._address), NUMBER_REQUEST_CODE);
          _ignore = true;
	  }

	  /**
	   * Create a timer.
	   */
	  private void timerStart()
	  {
		  // Runs only in driver mode and only when no timer exists. Ticks start after 1 s and
		  // repeat each second on the timer's thread, and each tick is handed to the UI thread.
		  if (_showdriver && myTimer == null)
		  {
              Log.d("DEBUG", "-- debug -- :: timerStart() --> SelectLocationOpenStreetFragment");
			  myTimer = new Timer();
			  
			  final Runnable timerMethodRunnable = new Runnable()
			  {
				  @Override
				  public void run()
				  {
					  timerMethod();
				  }
			  };
			  
			  myTimer.scheduleAtFixedRate(new TimerTask()
			  {
				  @Override
				  public void run()
				  {
					  getActivity().runOnUiThread(timerMethodRunnable);
				  }
			  }, 1000, 1000); // delay , period
			  
			  // Reset timer and display it at once.
			  myTimerCountdown = 5;
			  // The countdown is shown at once as 5 instead of waiting for the first tick.
			  timerUpdate();
			  	
			  // Reset subscription.
			  myTimerNextRequest = 15;
			  // Sends the start-monitor subscription right away. timerMethod repeats it every 15
			  // ticks.
			  showDriverRequest(_showdriverBookref);
		  }
	  }

	  private void timerStop()
	  {
		  if (myTimer == null) return; // avoid null pointers

          Log.d("DEBUG", "-- debug -- :: timerStop() --> SelectLocationOpenStreetFragment");
		  // cancel stops future ticks and purge drops the cancelled task. The null reference lets
		  // timerStart create a new timer later.
		  myTimer.cancel();
		  myTimer.purge();
		  myTimer = null;

		  timerUpdate();
	  }
	  
	  /**
	   * Lower local timer.
	   */
	  private void timerMethod()
	  {
		  // Called once per second on the UI thread. It lowers both counters, resubscribes when
		  // the subscription counter runs out, and falls back to a status request when the display
		  // counter reaches -25.
		  myTimerCountdown--;
		  timerUpdate();
		  
		  // Starting from 15, this reaches 0 on the 15th tick, which gives one resubscription
		  // every 15 seconds.
		  myTimerNextRequest--;
		  if (myTimerNextRequest <= 0)
		  {
			  Log.d("DEBUG","*** Been 4 minutes, must resubscribe.");
			  myTimerNextRequest = 15;
			  showDriverRequest(_showdriverBookref);
		  }
		  
		  // From a reset value of 45, 70 ticks pass before -25 is reached. After the first start
		  // at 5, it takes 30. The counter is then set back to 45.
		  if (myTimerCountdown == -25)
		  {
			  Log.e("DEBUG", "*** No push messages for 70 seconds, fall back to order status request instead.");
			  // No push message has arrived for a while, request order status instead.
			  myTimerCountdown = 45;
              orderStatusRequest(_showdriverBookref);
		      handleDriverLocationChanged(); // Must be shown manually.
		  }
	  }

	  /**
	   * Push message has arrived.
	   */
	  private void timerNotify()
	  {
          Log.d("DEBUG","-- debug -- :: timerNotify() --> SelectLocationOpenStreetFragment");
		  // Each push pushes the fallback back to a full 70 seconds.
		  myTimerCountdown = 45;
		  timerUpdate();
	  }
	  
	  private void timerUpdate()
	  {
          if (_timeRemaining != null)
          {
              // The label is shown only in driver mode. It may show negative numbers while waiting
              // for the fallback.
              if (_showdriver) {
                  _timeRemaining.setVisibility(View.VISIBLE);
		          _timeRemaining.setText(String.valueOf(myTimerCountdown));
              }
              else _timeRemaining.setVisibility(View.GONE);
          }
	  }

      private void openDB()
      {
          Log.d("DEBUG", "-- debug -- :: openDB() --> SelectLocationOpenStreetFragment");
          mDbHelper.open();
      }

      private void closeDB()
      {
          Log.d("DEBUG", "-- debug -- :: closeDB() --> SelectLocationOpenStreetFragment");
          mDbHelper.close();
      }

      // returns the mid-point of two GeoPoints
      public static GeoPoint midPoint(GeoPoint point1, GeoPoint point2)
      {
          Log.d("DEBUG", "-- debug -- :: midPoint() --> SelectLocationOpenStreetFragment");

          // Great-circle midpoint in degrees. Example: (0, 0) and (0, 90) give By = 1 and Bx = 0,
          // so lat3 = 0 and lon3 = atan2(1, 1) = 45°, which returns (0, 45).
          final double PI_over_180 = Math.PI/180.0;

          double lat1 = point1.getLatitude() * PI_over_180;
          double lon1 = point1.getLongitude() * PI_over_180;

          double lat2 = point2.getLatitude() * PI_over_180;
          double lon2 = point2.getLongitude() * PI_over_180;

          double dLon = lon2 - lon1;

          double Bx = Math.cos(lat2) * Math.cos(dLon);
          double By = Math.cos(lat2) * Math.sin(dLon);

          double lat3 = Math.atan2( Math.sin(lat1)+Math.sin(lat2), Math.hypot(Math.cos(lat1)+Bx, By));
          double lon3 = lon1 + Math.atan2(By, Math.cos(lat1)+Bx);

          return new GeoPoint(lat3/PI_over_180, lon3/PI_over_180);
      }

      private void zoomToPoint(GeoPoint point) {
          zoomToPoint(point, true);
      }

      /**
	   * Show geolocation.
	   */
      private void zoomToPoint(GeoPoint point, boolean animate) {
          Log.d("DEBUG", "-- debug -- :: zoomToPoint() --> SelectLocationOpenStreetFragment");

          // The point is resolved in order: the given point, then the overlay's current fix, then
          // _lastLocation. If all three are null, the map does not move.
          if (point == null) {
              GeoPoint loc = _myLocationOverlay.getMyLocation();
              if (loc != null) {
                  point = loc;
              }
          }
          if (point == null) {
              point = _lastLocation;
          }

          if (point != null) {

              // A 1 m span drives calculateZoomLevel to its cap, so the zoom ends at
              // DEFAULT_ZOOM_LEVEL.
              int levelDistance = 1; // meters
              int zoomLevel = Math.min(calculateZoomLevel(levelDistance), DEFAULT_ZOOM_LEVEL);

              Log.d("DEBUG", "Move to LatLng = " + point + ", zoom = " + zoomLevel);
              if (animate)
              {
                  _mapView.getController().setCenter(point);
                  _mapView.getController().zoomTo(zoomLevel);
              }
              else
              {
                  _mapView.getController().setCenter(point);
                  _mapView.getController().zoomTo(zoomLevel);
              }
          }
      }

      /**
	   * 
	   * @param meters
	   * @return
	   */
	  private int calculateZoomLevel(int meters)
	  {
          Log.d("DEBUG", "-- debug -- :: calculateZoomLevel() --> SelectLocationOpenStreetFragment");
		  final int MAXZOOMLEVEL = DEFAULT_ZOOM_LEVEL; // view range for pickup address

		  DisplayMetrics metrics = new DisplayMetrics();
		  getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		  // Meters per pixel at zoom 1 on the equator. Each loop step halves it and raises the
		  // zoom by one until the screen width spans no more than the requested meters.
		  double unitsPerPixel = 156542.984375d; // zoom=1 @0d latitude
		  int zoomLevel = 1;
		  // Example: with 1080 px and 1 m, 156542.98 × 1080 ≈ 169 million needs 28 halvings to
		  // drop to 1 or below. That gives zoom 29, which the cap below turns into 18.
		  while (unitsPerPixel * metrics.widthPixels > meters)
	      {
			  unitsPerPixel /= 2;
			  zoomLevel++;
	      }
		  
		  if (zoomLevel > MAXZOOMLEVEL)
		  {			  
              Log.d("DEBUG","-- debug -- zoomLevel = " + zoomLevel + " ! reached max = " + MAXZOOMLEVEL + " :: calculateZoomLevel() --> SelectLocationOpenStreetFragment");
              zoomLevel = MAXZOOMLEVEL;
		  }
		  else
		  {
			  zoomLevel = Math.min(zoomLevel, MAXZOOMLEVEL);
			  zoomLevel = Math.max(zoomLevel, 1);
		  }
		  return zoomLevel;
	  }

	  /**
	   * Request taxi driver GPS location.
	   * 
	   */
      private void showDriverRequest(final List<String> bookrefs)
      {
          Log.d("DEBUG", "-- debug -- :: showDriverRequest() --> SelectLocationOpenStreetFragment");
          openDB();
          try
          {
            // For each bookref, a start-monitor request is sent to that order's URL using the
            // order's phone and bookref. A bookref without an order throws, which ends the loop,
            // so later bookrefs are not sent.
            for (String bookref : bookrefs) {
                OrderObject orderObj = mDbHelper.fetchOrderObject(bookref);
                // The shown order must have been placed.
                if (orderObj == null)
                {
                    throw new NullPointerException("orderObj");
                }
                OrderRequest showDriverRequest = new OrderRequest(getApplicationContext());
                showDriverRequest.setUserIdentification(orderObj.getOrderPhone());
                showDriverRequest.setOrderIdentification(orderObj.getOrderBookref());
                showDriverRequest.generateStartMonitorRequest();
                showDriverRequest.send(_showDriverCallback, orderObj.getOrderUrl());
            }
          } catch(NullPointerException e) {
              Log.e("DEBUG", "Showing driver failed: " + e.getMessage() + "\n" + Log.getStackTraceString(e));
          }
          finally
          {
              closeDB();
          }
      }

      /**
	   * Request order status.
	   *
	   */
 	  private void orderStatusRequest(final List<String> bookrefs)
	  {
          Log.d("DEBUG", "-- debug -- :: orderStatusRequest() --> SelectLocationOpenStreetFragment");
          openDB();
		  try
		  {
              for (String bookref : bookrefs) {
                  // Unlike the start-monitor request, this uses the configured phone and no order
                  // URL, and it can add the bookref as an order identification.
                  OrderRequest orderStatusRequest = new OrderRequest(getApplicationContext());
                  orderStatusRequest.setUserIdentification(mDbHelper.getConfigPhone());
                  orderStatusRequest.addOrderIdentification(bookref);
                  orderStatusRequest.generateOrderStatusRequest();
                  orderStatusRequest.send(_orderStatusRequest);
              }
		  } catch(NullPointerException e) {
              Log.e("DEBUG", "Order status failed: " + e.getMessage() + "\n" + Log.getStackTraceString(e));
          }
		  finally
		  {
		      closeDB();
		  }
	  }
	  	  
	  @Override
	  public String getCurrentAddressId()
	  {
		  return address_id;
	  }

	  public String getCurrentPointOfInterest()
	  {
		  // The point of interest is reported only when the current address has been confirmed.
		  return _addressValid ? _pointOfInterest : null;
	  }
	  
	  @Override
	  public MyAddress getCurrentAddress()
	  {
		  return _address;
	  }
	  
	  /**
	   * Initialize view references and listeners.
	   * 
	   * @param source
	   */
	  private void getGUIElements(View source)
	  {
          Log.d("DEBUG", "-- debug -- :: getGUIElements() --> SelectLocationOpenStreetFragment");

		  // Without a map view there is nothing to set up, and the vehicle poll is stopped so that
		  // it does not run without a view.
		  if (_mapView == null)
		  {
              Log.e("DEBUG", "Open Street Map not working!");
              stopVehicleLocationLiveUpdate();
			  return;
		  }

		  // One-time map setup, redone only after the save or restore paths reset _didInitMap. It
		  // configures gestures and zoom, adds the person overlay, centres the map, and starts the
		  // vehicle poll.
		  if (!_didInitMap)
		  {
			  _didInitMap = true;
			  _mapView.setClickable(true);
			  _mapView.setBuiltInZoomControls(true);
			  _mapView.setMultiTouchControls(true);
              _mapView.setUseDataConnection(true);
			  _mapView.setFocusable(true);
			  _mapView.setFocusableInTouchMode(true);
		      int zoomLevel = DEFAULT_ZOOM_LEVEL;
		      _mapView.getController().setZoom(zoomLevel);

              // overlay showing the user's position
              if (_myLocationOverlay == null) {
                  // The overlay draws the person bitmap decoded in onCreateView. onLocationChanged
                  // later moves it.
                  _myLocationOverlay = new SimpleLocationOverlay(_mUserLocationBitmap);
                  _myLocationOverlay.setEnabled(true);
              }
              _mapView.getOverlays().add(_myLocationOverlay);

              Log.d("DEBUG","-- debug -- setZoom(" +  Integer.toString(zoomLevel)  +") - getGUIElements : SelectLocationOpenStreetFragment");

              // zoom to point
              this.zoomToPoint(_lastLocation, false);
              startVehicleLocationLiveUpdate();
          }

		  // Buttons are wired on every call, but both end up hidden below.
		  Button doneButton = (Button)source.findViewById(R.id.location_done_button);
		  doneButton.setOnClickListener(new View.OnClickListener()
		  {
			  @Override
			  public void onClick(View v)
			  {
				  handleDoneButton(v);
			  }
		  });
		  doneButton.setVisibility(View.GONE); // dont show done button

		  _satelliteButton = (Button)source.findViewById(R.id.location_satellite_mapview);
		  _satelliteButton.setOnClickListener(new View.OnClickListener()
		  {
			  @Override
			  public void onClick(View v)
			  {
				  handleSatelliteButton(v);
			  }
		  });
		  updateSatelliteViewType();
          Drawable d = _satelliteButton.getBackground();
          // An alpha of 192 out of 255 makes the button background about 75% opaque.
          d.setAlpha(192);
		  _satelliteButton.setBackgroundDrawable(d);
		  _satelliteButton.setVisibility(View.INVISIBLE); // dont show for now
		  _mapView.setClickable(true);
	  }
	  
	  /**
	   * Is called when new location has been found.
	   */
	  @Override
	  public void onLocationChanged(Location location, IMyLocationProvider source)
	  {
		  // GPS fixes only move the person icon here. The pickup point is chosen elsewhere.
		  if (_myLocationOverlay != null)
		  {
              _myLocationOverlay.setLocation(new GeoPoint(location.getLatitude(), location.getLongitude()));
              _mapView.invalidate();
		  }
	  }
	  
	  @Override
	  public void handleAddressRetrieved(Address addr, double latitude, double longitude)
	  {
          Log.d("DEBUG", "-- debug -- handleAddressRetrieved() : SelectLocationOpenStreetFragment");
		  _addressValid = false;
		  if (addr != null)
		  {
			  // If the retrieved address is far away from the requested location it is discarded.
              Log.d("DEBUG", "-- debug -- distance i meters from current location to closest address    = " + distanceBetween(_requestedLatLng, new GeoPoint(addr.getLatitude(), addr.getLongitude())));
			  // A reply more than 200 m from the requested point is discarded: the address is
			  // cleared and the popup shows the off-road coordinates.
			  if (distanceBetween(_requestedLatLng, new GeoPoint(addr.getLatitude(), addr.getLongitude())) > 200)
			  {
				  _address = new MyAddress();
				  _handler.post(locationUpdate);
				  return;
			  }
			  
			  // We have successfully retrieved the point of interests as well as the street address.
			  _pointOfInterest = addr.getFeatureName();
			  // Replies without a street are discarded as well. Only an address with a street is
			  // saved and marked valid.
			  _address = new MyAddress(addr);
              Log.i("DEBUG", "SelectLocationOpenStreetFragment: " + _address);
			  if (MyStrings.emptyOrNull(_address.street))
			  {
				  _address = new MyAddress();
                  _handler.post(locationUpdate);
				  return;
			  }
			  
			  // We save valid addresses for later use.
			  long addrObjId;
			  // The address is saved under an empty name, and the returned row id becomes
			  // address_id, so later taps nearby hit the cache.
			  openDB();
			  {
				  addrObjId = mDbHelper.createAddressObject("", _address); // We lose the point of interest.
			  }
			  closeDB();
              address_id = String.valueOf(addrObjId);
			  _addressValid = true;
		  }
		  else
		  {
			  // A null reply clears the address. The popup redraw that follows then falls back to
			  // coordinates.
			  _address = new MyAddress();
		  }
          _handler.post(locationUpdate);
	  }
	  
	  /**
	   * 
	   * @param p
	   */
	  private void getAddress(GeoPoint p)
	  {
          Log.d("DEBUG", "-- debug -- getAddress() : SelectLocationOpenStreetFragment");
          MyApplication.INSTANCE.longToast("getAddress()");
		  _addressValid = false;
		  // Without a network, no request is made and the address stays invalid.
		  // isNetworkAvailable has already recorded the offline state.
		  if (!isNetworkAvailable())
		  {
              Log.d("DEBUG", "-- debug -- return because isNetworkAvailable = false : getAddress() : SelectLocationOpenStreetFragment");
			  return;
		  }
		  // Stored before the request so that handleAddressRetrieved can check the reply's
		  // distance. The reply comes back through _handler to this fragment.
		  _requestedLatLng = p;
          MyGeocoder.getAddress(getActivity(), _handler, this, new LatLng(p.getLatitude(), p.getLongitude()));
	  }

	  /**
	   * 
	   * @return
	   */
	  private boolean isNetworkAvailable()
	  {
          Log.d("DEBUG", "-- debug -- :: isNetworkAvailable() : SelectLocationOpenStreetFragment");
		  ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		  NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
          // Returns false when there is no active network and also writes a no-internet record
          // with flag 0. A true result writes nothing, and the success record comes only from
          // HostAvailabilityTask.
          if (activeNetworkInfo == null)
          {
              long timestamp = System.currentTimeMillis() / 1000;
              InternetObject internetObj = new InternetObject(1, timestamp, "", 0);
              openDB();
              mDbHelper.updateInternet(internetObj);
              closeDB();
			  return false;
          }
          return true;
	  }

      private NetworkInfo getNetworkInfo()
      {
          Log.d("DEBUG", "-- debug -- :: getNetworkInfo() : SelectLocationOpenStreetFragment");
          ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
          return connectivityManager.getActiveNetworkInfo();
      }

	  /**
	   * 
	   * @param delay
	   */
	  private void checkForInternet(int delay)
	  {
          Log.d("DEBUG", "-- debug -- :: checkForInternet() : SelectLocationOpenStreetFragment");
	      // A delay of 0 runs the probe on the next loop of _handler. onPause removes any probe
	      // still pending.
	      _handler.postDelayed(_internetTask, delay);
	  }

      /**
	   *
	   * @param position
	   */
      private void setPopup(GeoPoint position, boolean addressAcquiring)
      {
          Log.d("DEBUG", "-- debug -- :: setPopup() : SelectLocationOpenStreetFragment");

          String pickupTitle;
          String subtitle = null;
          // A non-empty address becomes a title and a subtitle split at its first line break.
          // Example: "Main St 4\n2100 Town" gives title "Main St 4" and subtitle "2100 Town". A
          // break at index 0 is not split.
          if (!_address.isEmpty())
          {
              pickupTitle = _address.toFormattedString(getActivity(), "\n");
              int lineBreakIndex = pickupTitle.indexOf('\n');
              if (lineBreakIndex > 0) {
                  subtitle = pickupTitle.substring(lineBreakIndex + 1);
                  pickupTitle = pickupTitle.substring(0, lineBreakIndex);
              }
          }
          else if (!addressAcquiring)
          {
              pickupTitle = getString(R.string.status_MapViewOffRoadTitle);

              // Off-road fallback: each coordinate is cut to its first 7 characters, so 55.676098
              // is shown as "55.6760". A shorter one, such as 53.5, is shown whole.
              String lat = Double.toString(position.getLatitude()), lon = Double.toString(position.getLongitude());
              subtitle = "lat:" + lat.substring(0, Math.min(7, lat.length())) +
                      ";lon:" + lon.substring(0, Math.min(7, lon.length()));
          }
          else
          {
              // While an address is being fetched, the title says either that the location is
              // being found or that there is no internet.
              if (isNetworkAvailable())
              {
                  pickupTitle = getString(R.string.mainmenu_location_finding);
              }
              else
              {
                  pickupTitle = getString(R.string.mainmenu_no_internet);
              }
          }

          if (_showdriver)
          {
              // The address title becomes the snippet under the pickup title.
              subtitle = pickupTitle;
              pickupTitle = getString(R.string.status_MapViewPickupTitle);
          }

          // The old pickup marker is replaced, its window opened, and the new marker recorded in
          // _overlayItems.
          _pickupMarker = setGenericOverlay(_pickupMarker, R.drawable.pin_green, position, pickupTitle, subtitle, PinAnchor);
          showPopupInfoWindow(_pickupMarker);
          _overlayItems.add(_pickupMarker);
      }

      /**
       *
       * @param bookref
       * @param position
       */
      private void setDriverPopup(String bookref, GeoPoint position, String driver, String time)
      {
          Log.d("DEBUG", "-- debug -- :: setDriverPopup() : SelectLocationOpenStreetFragment");

          // An existing marker for the bookref is replaced rather than duplicated. The title is
          // the taxi label followed by the driver name, and the snippet is the time.
          Marker existingDriverMarker = _driversMarkers.get(bookref);
          int driverIcon = getDriverColour(bookref);
          String driverTitle = getString(R.string.status_MapViewTaxiTitle) + " " + driver;

          Marker driverMarker = setGenericOverlay(existingDriverMarker, driverIcon, position, driverTitle, time, TaxipinAnchor);

          showPopupInfoWindow(driverMarker);

          // Save locally.
          _driversMarkers.remove(bookref);
          // Storing the new marker under the bookref lets the receiver open it and
          // updateDriverList remove it.
          _driversMarkers.put(bookref, driverMarker);

          // Add marker and show it.
          _overlayItems.add(driverMarker);
      }

      private void showPopupInfoWindow(Marker marker)
      {
          // showInfoWindow throws IllegalArgumentException in the case the log message names. That
          // case is logged and the window stays closed.
          if (marker == null) return;
          try
          {
              marker.showInfoWindow();
          }
          catch (IllegalArgumentException e)
          {
              Log.e("DEBUG", "Could not show popup info window, means \"marker is not on this map\"?");
          }
      }

      /**
	   * 
	   * @param orderBookref
	   * @return
	   */
	  public static int getDriverColour(String orderBookref)
	  {
		  // Returns the green taxi pin for every bookref.
		  return R.drawable.taxipin_green;
	  }
	  
	  /**
	   * Helperclass to test if user have internet access.
	   */
	public class HostAvailabilityTask extends AsyncTask<String, Void, Boolean>
    {
		@Override
		protected Boolean doInBackground(String... params)
		{
            Log.d("DEBUG", "-- debug -- doInBackground() :: HostAvailabilityTask() : SelectLocationOpenStreetFragment");
	        try 
	        {
	        	// The probe URL comes from the system property "taxi.reachability.url" when it is
	        	// set, and otherwise from the default given here.
	        	HttpURLConnection urlc = (HttpURLConnection) (new URL(System.getProperty("taxi.reachability.url", "http://google.com")).openConnection());
	            urlc.setRequestProperty("Connection", "close");
	            // A 45-second connect timeout means a failed probe can take that long before
	            // handleInternetFailed runs.
	            urlc.setConnectTimeout(45 * 1000); // 45 seconds
	            urlc.connect();
	            int responseCode = urlc.getResponseCode();
	            urlc.disconnect();
	            // Only HTTP 200 counts as reachable. A redirect, any other status, a bad URL or an
	            // I/O error yields false.
	            if (responseCode == 200) 
	            {
	                return true;
	            }
	        } catch (MalformedURLException e1)
	        {
                Log.d("DEBUG", "-- debug -- MalformedURLException :: HostAvailabilityTask() : SelectLocationOpenStreetFragment");
	            e1.printStackTrace();
	        } catch (IOException e) 
	        {
                Log.d("DEBUG", "-- debug -- IOException :: HostAvailabilityTask() : SelectLocationOpenStreetFragment");
	            e.printStackTrace();
	        }
	        return false;
	    }
		
	    @Override
	    protected void onPostExecute(Boolean result)
	    { 
            Log.d("DEBUG", "-- debug -- onPostExecute() :: HostAvailabilityTask() : SelectLocationOpenStreetFragment");
	    	// Requested activity is dead.
	    	if (getActivity() == null) return;

	        // onPostExecute runs on the UI thread, so both handlers may touch views. The
	        // getActivity check skips them after detaching.
	        if (result == true) 
	        {
	        	handleInternetSuccess();
	        }
	        else
	        {
	        	handleInternetFailed();
	        }
	    }
    }
	
	/**
	 * Handles the onTaskComplete event.
	 */
	public class FetchMyDataTaskCompleteListener implements AsyncTaskCompleteListener<String>
    {
        @Override
        public void onTaskComplete(String result)
        {
            Log.d("DEBUG", "-- debug -- onTaskComplete :: FetchMyDataTaskCompleteListener() --> SelectLocationOpenStreetFragment");

            // Directions are parsed against the current pickup point. A parse that succeeds
            // replaces the address and stores the distance and duration. Either way, the popup is
            // redrawn.
            double latitude = _lastLocation.getLatitude();
            double longitude = _lastLocation.getLongitude();

            Log.d("DEBUG", "-- debug -- current[lat , lng]    = [" + latitude + " , " + longitude + "]");

            // Parse the directions json input
            Direction directions = new Direction();

            if (directions.passJSONObject(result , latitude , longitude))
            {
                _address =  directions.getAddress();
                // A street reported as unknown gets address_id "-1", which marks an address that
                // has to be created.
                if (_address.hasUnknownStreet()) { // This happens, ie we have to create a new address.
                    address_id = "-1";
                }

                _distance = directions.getDistance();
                _duration = directions.getDuration();
                MyApplication.INSTANCE.longToast("Distance = " + _distance + "m , Duration = " + _duration + "sec");

                _handler.post(locationUpdate);
            }
            else
            {
                _handler.post(locationUpdate);
            }
        }
    };

    private void startVehicleLocationLiveUpdate() {
        // Replacing a running timer only cancels it. A fresh start sends a request at once. In
        // both cases the new timer fires at 0 ms and then every 5000 ms on its own thread.
        if (vehicleLocationLiveUpdateTimer != null) {
            stopVehicleLocationLiveUpdate();
        } else {
            requestVehicleLocation();
        }

        vehicleLocationLiveUpdateTimer = new Timer();
        vehicleLocationLiveUpdateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
				requestVehicleLocation();
            }
        }, 0, 5000);
    }

    private void stopVehicleLocationLiveUpdate() {
        if (vehicleLocationLiveUpdateTimer != null) {
            vehicleLocationLiveUpdateTimer.cancel();
            vehicleLocationLiveUpdateTimer = null;
        }
    }

    private void requestVehicleLocation() {
		// The flag is set before any request goes out. It is cleared in a reply callback, or at
		// once when there are no bookrefs or a bookref has no order, so a new round can only begin
		// after a reply has arrived.
		if (!updatingVehicleLocation) {
			updatingVehicleLocation = true;
			// An empty or null list clears the flag at once, so the next tick can try again after
			// updateDriverList fills it.
			if (_showdriverBookref != null && _showdriverBookref.size() != 0) {
				for (String s : _showdriverBookref) {
					openDB();
					OrderObject orderObj = mDbHelper.fetchOrderObject(s);
					closeDB();
					if (orderObj == null) {
						// An order missing from the database is skipped; the remaining bookrefs
						// are still polled.
						updatingVehicleLocation = false;
						continue;
					}
					final String currentShowDriverBookref = s;
					OrderRequest showDriverRequest = new OrderRequest(getApplicationContext());
					showDriverRequest.setUserIdentification(orderObj.getOrderPhone());
					showDriverRequest.setOrderIdentification(orderObj.getOrderBookref());
					showDriverRequest.generateVehicleLocationRequest();

					// The reply's coordinates are parsed as doubles and its vehicle id becomes the
					// driver name. Any parse error is swallowed, and the flag is cleared whether
					// or not a reply came.
					showDriverRequest.send(new OrderRequest.Callback() {
						@Override
						public void onReply(OrderReply reply, Exception ex) {
							if (reply != null) {
								try {
									double taxiLat = Double.parseDouble(reply.getLatitude());
									double taxiLng = Double.parseDouble(reply.getLongitude());
									String taxiId = reply.getVehicleId();
									System.out.println("driver: " + taxiId);
									// The GPS timestamp is in seconds and is multiplied by 1000
									// for Date. For example, 90 s becomes 90,000 ms. It is
									// formatted as HH:mm in the device's default time zone.
									Date date = new Date(reply.getGPSTimeStamp() * 1000L);
									SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
									String formattedDate = formatter.format(date);
									handleDriverLocationChangedWithDriverAndLocation(currentShowDriverBookref, taxiId, taxiLat, taxiLng, formattedDate);
								} catch (Exception ignored) {
								}
							}
							updatingVehicleLocation = false;
						}
					}, orderObj.getOrderUrl());
				}
			} else {
				updatingVehicleLocation = false;
			}
		}
    }

	private void checkForPermissions() {

		// Runtime permissions apply from API 23, so older versions return at once.
		if (Build.VERSION.SDK_INT < 23) return;

		List<String> permissionsNeeded = new ArrayList<String>();

		final List<String> permissionsList = new ArrayList<String>();

		// Location permissions.
		if (!addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION) ||
				!addPermission(permissionsList, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			permissionsNeeded.add(getResources().getString(R.string.permission_find_location));
		}

		// File system - log.
		if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
				!addPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			permissionsNeeded.add(getResources().getString(R.string.permission_find_file_system));
		}

		// Missing permissions are requested with code 124. If any group returned false from
		// addPermission, a dialog listing those groups comes first and the request is sent only
		// when OK is pressed.
		if (permissionsList.size() > 0) {
			if (permissionsNeeded.size() > 0) {
				// Need Rationale
				String message = getResources().getString(R.string.permissions_in_order_to_work);
				message += "\n\n";
				for (int i = 0; i < permissionsNeeded.size(); i++)
					message = message + " \u2022 " + permissionsNeeded.get(i) + "\n";
				showMessageOKCancel(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ActivityCompat.requestPermissions(getActivity(), permissionsList.toArray(new String[permissionsList.size()]), 124);
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(getActivity(), permissionsList.toArray(new String[permissionsList.size()]), 124);
		}
	}

	    private boolean addPermission(List<String> permissionsList, String permission) {
			// Adds a missing permission to the list. It returns false only when the permission is
			// missing and shouldShowRequestPermissionRationale is false, which adds that group to
			// the dialog text.
			if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
				permissionsList.add(permission);
				// Check for Rationale Option
				if (!shouldShowRequestPermissionRationale(permission))
					return false;
			}
			return true;
		}

	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        // OK runs the given listener. Cancel has no listener, so it only closes the dialog and
        // requests nothing.
        new AlertDialog.Builder(getActivity())
		.setMessage(message)
		.setPositiveButton(R.string.alert_dialog_ok, okListener)
		.setNegativeButton(R.string.alert_dialog_cancel, null)
		.create()
		.show();
	}
}
