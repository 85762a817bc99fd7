package dk.zalbenex.taxi.mainmenu;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.FirebaseMessaging;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.MyAddress;
import dk.pelvovia.payment.AccountInfo;
import dk.pelvovia.protocol.AnswerCode;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.protocol.OrderRequest;
import dk.pelvovia.tablet.HotelTabletSessionSingleton;
import dk.pelvovia.utility.Compatibility;
import dk.pelvovia.utility.Field;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.utility.MyGeocoder;
import dk.pelvovia.utility.MyHtml;
import dk.pelvovia.utility.MyStrings;
import dk.pelvovia.utility.Pointer;
import dk.pelvovia.view.ActionButton;
import dk.pelvovia.view.BaseMenuItem;
import dk.pelvovia.view.MainMenuItem;
import dk.pelvovia.view.PropertiesMenuItem;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.MyApplication;
import dk.zalbenex.taxi.ads.DanTaxi4x48Dialog;
import dk.zalbenex.taxi.common.AlertChoiceDialogFragment;
import dk.zalbenex.taxi.common.AlertDialogFragment;
import dk.zalbenex.taxi.common.AsyncTaskCompleteListener;
import dk.zalbenex.taxi.common.ChoiceDialogFragment;
import dk.zalbenex.taxi.common.CommonActivity;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.common.CommonUtilities;
import dk.zalbenex.taxi.common.DateDialogFragment;
import dk.zalbenex.taxi.common.Direction;
import dk.zalbenex.taxi.common.InputDialogFragment;
import dk.zalbenex.taxi.common.TimeDialogFragment;
import dk.zalbenex.taxi.common.WakeLocker;
import dk.zalbenex.taxi.config.Config;
import dk.zalbenex.taxi.database.DbAdapter;
import dk.zalbenex.taxi.location.LocationGuesser;
import dk.zalbenex.taxi.location.LocationNumberFragment;
import dk.zalbenex.taxi.location.LocationUpdateListener;
import dk.zalbenex.taxi.location.MyLocationManager;
import dk.zalbenex.taxi.location.SelectLocationFragmentInterface;
import dk.zalbenex.taxi.location.SelectLocationOpenStreetFragment;
import dk.zalbenex.taxi.preference.AccountFragment;
import dk.zalbenex.taxi.preference.AddressListFragment;
import dk.zalbenex.taxi.preference.FavoriteListFragment;
import dk.zalbenex.taxi.preference.MissingDetailsFragment;
import dk.zalbenex.taxi.preference.MyPreferences;
import dk.zalbenex.taxi.preference.RecentListFragment;
import dk.zalbenex.taxi.status.AddressObject;
import dk.zalbenex.taxi.status.FacebookObject;
import dk.zalbenex.taxi.status.FavoritObject;
import dk.zalbenex.taxi.status.InternetObject;
import dk.zalbenex.taxi.status.LastOrderedObject;
import dk.zalbenex.taxi.status.PointOfInterestObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements both MyGeocoder callbacks: handleGetAddressByName receives candidates for typed text,
 * and handleAddressRetrieved receives the reverse-geocoded address for a GPS position requested by
 * getAddress.
 */
public class MainMenuFragment extends CommonFragment
			                       implements MyGeocoder.OnGetAddressByName,
	                                           MyGeocoder.OnAddressRetrieved {

    /**
     * Because this is false, getGUIElements hides the fixed-price button, so the fixed-price
     * branches of handleOrderButtonClick can only be reached by clicking it if this flag is set to
     * true.
     */
    public static final boolean EnablePayment = false;


    /**
     * Alert listeners built in onCreateView; only their positive buttons act, saving the name or
     * eurobonus as default or opening the system location settings.
     */
    private AlertChoiceDialogFragment.OnChoiceSelectedListener _saveNameListener;
	private AlertChoiceDialogFragment.OnChoiceSelectedListener _saveEurobonusListener;
	private AlertChoiceDialogFragment.OnChoiceSelectedListener _openGPSListener;

	/**
	 * Shown together with _overlayDialog while a request is in flight and hidden again by each
	 * reply handler; both come from getGUIElements, or from prepareHelpersForHotel on the hotel
	 * path when this fragment has no view.
	 */
	private ProgressBar _progress;
    private Dialog      _overlayDialog;

    /**
     * Eurobonus number for the order; loaded from the config, replaced by MissingDetailsFragment
     * results and saved back only when the user accepts the save dialog.
     */
    private String      _eurobonus;

	/**
	 * Besides the three kinds listed, it is set to "AIRPORT_PICKUP" by the airport dialog chain
	 * and to "" when a configured fixed address is loaded.
	 */
	private String address_id;			// "-1"=OSM, "0"=gps, else=from list

    /**
     * Suffix appended to the order button labels when the configured webservice host is the test
     * host; it must be set before getGUIElements reads it.
     */
    private String      testServerString;

    /**
     * Time of the last user change; onResume reloads defaults through findDefaultValues when it is
     * more than five minutes old.
     */
    private Calendar    _lastChange;
    /**
     * False means the order fields still need their defaults; onResume then calls
     * findDefaultValues, which sets it to true.
     */
    private boolean     _firstRun;
    /**
     * Lets handleLocationUpdates skip the first fix after automatic mode is switched on;
     * setAutomaticAddress(true) resets it to false.
     */
    private boolean     _gotFirstLocationUpdate;
    /**
     * True while the pickup address should follow the device position; it drives starting and
     * stopping the location service.
     */
    private boolean     _automaticAddress;
    /**
     * Set once a concrete pickup address is applied; handleAddressRetrieved ignores late geocoder
     * results while it is true.
     */
    private boolean     _addressValid;
    /**
     * Only assigned on the hotel path by prepareDataForHotel and reused when the user retries a
     * failed hotel order.
     */
    private boolean     _isOrderNow = true;

    /**
     * Passenger count; newOrderRequest sends 1 when this is zero or negative.
     */
    private long        _numPeople;
    /**
     * Attribute codes for the car; checkLoginConsistency filters them against the attribute list
     * stored in the database.
     */
    private ArrayList<String> _carproperties = new ArrayList<>();

    /**
     * Pickup time, rounded up to a multiple of five minutes by updateCurrentTime and never set
     * earlier than validDateBegin by handleTimeSet.
     */
    private Calendar    _pickupTime;
    /**
     * Date chosen in the date dialog, kept until the time dialog returns so handleTimeSet can
     * build the full pickup Calendar.
     */
    private int         _selectedYear;
    private int         _selectedMonth;
    private int         _selectedDay;

    /**
     * Extra location hint sent with each address: null or empty for none, a chosen POI name,
     * "lat:..;lon:.." for a map pick, or "AIRPORT_PICKUP".
     */
    private String      _pointOfInterest;
    /**
     * Airport dialog answers: terminal "T3", "T1" or "", time "now", a formatted date or "",
     * baggage "YES" or "NO"; all are cleared when a terminal is chosen.
     */
    private String      _airportpickup_terminal;
    private String      _airportpickup_flight;
	private String      _airportpickup_bagage;
	private String      _airportpickup_time;

    /**
     * Created once in onCreate; started and stopped by setAutomaticAddress, onResume, onPause and
     * handleInternetSuccess, and queried with getLocationServiceState_isStarted before starting.
     */
    private MyLocationManager _locationManager;
    protected Location _location;


    /**
     * Request codes passed to startFragmentForResult; onFragmentResult casts the result fragment
     * by these codes, so each code must match the fragment class it was started with.
     */
    private final static int OPTIONS_REQUEST_CODE      = 1;
    private final static int COMMENTS_REQUEST_CODE     = 2;
    private final static int MAP_REQUEST_CODE          = 3;
    private final static int FAVORITE_REQUEST_CODE     = 4;
    private final static int DETAILS_REQUEST_CODE      = 5;
    private final static int RECENT_REQUEST_CODE       = 6;
    private final static int NUMBER_REQUEST_CODE       = 7;
    private final static int FIND_ADDRESS_REQUEST_CODE = 8;
    private final static int REFERENCE_REQUEST_CODE     = 9;
    private final static int PROJECT_REQUEST_CODE       = 10;

    // Permission request codes
    private static final int ACCESS_LOCATION_PERMISSION_REQUEST = 1;
    /**
     * Request codes for Fragment.requestPermissions, handled in onRequestPermissionsResult; they
     * only need to differ from each other, not from the fragment request codes.
     */
    private static final int READ_PHONE_STATE_PERMISSION_REQUEST = 2;

    /**
     * Forwards every position from _locationManager to handleLocationUpdates.
     */
    private LocationUpdateListener _locationUpdates;

    /**
     * Customer name and phone; haveNameAndPhone requires both to be non-blank before an order can
     * be sent.
     */
    private String      _name;
    private String      _phone;
    /**
     * Selected payment account; checkLoginConsistency falls back to the config account when its
     * accountId is missing from the stored account list.
     */
    private AccountInfo _account;
    private String      _comment;
    private String      _reference;
    private String      _project;
    /**
     * Set to the sentinel "url" for a first order attempt and to the provider URL on a retry, so a
     * second no-capacity reply goes to alternative providers instead of retrying again.
     */
    private String      _url;

    /**
     * Both addresses start as empty objects, so the update methods can format them before any
     * address is chosen.
     */
    private MyAddress   _address        = new MyAddress();
    private MyAddress   _destinationAddress = new MyAddress();
    /**
     * FULL date style with SHORT time style, used by updateCurrentTime for the time menu item.
     */
    private DateFormat  _dateFormat;
	/**
	 * Price accepted in the order dialog; newOrderRequest keeps the chosen pickup time unchanged
	 * while this or the passed price is non-null.
	 */
	private OrderReply.FixedPrice _fixedPrice;
	/**
	 * Coordinates last sent for reverse geocoding by getAddress, read later by
	 * FetchMyDataTaskCompleteListener; zero when no lookup is pending.
	 */
	private double      _currentLatitude;
	private double      _currentLongitude;

    /**
     * Views looked up in getGUIElements; they stay null on the hotel path, where only _progress
     * and _overlayDialog are filled in.
     */
    private TextView    _orderButtonsLabel;
    private ActionButton _orderActionButton;
    private ActionButton _orderFixedPriceActionButton;
    private MainMenuItem _addressMenuItem;
    private MainMenuItem _destinationAddressMenuItem;
    private MainMenuItem _nameMenuItem;
    private MainMenuItem _timeMenuItem;
    private PropertiesMenuItem _optionsMenuItem;
    private MainMenuItem _referenceMenuItem;
    private MainMenuItem _projectMenuItem;
    private MainMenuItem _commentMenuItem;

    /**
     * Set when the database could not be opened in onCreateView; onDestroyView then skips
     * unregistering the receiver, which was never registered.
     */
    private boolean _onCreateFailed = false;
    /**
     * Make each permission request happen once unless the caller passes override; only the
     * location flag is carried through onSaveOrRestoreInstanceState.
     */
    private boolean _didRequestAccessLocation = false;
    private boolean _didRequestReadPhoneState = false;

	/**
	 * Listeners for the dialog chains, built in onCreateView; each one forwards to the matching
	 * handle* method, and the int-valued overloads pass an empty option string.
	 */
	private TimeDialogFragment.CustomTimeSetListener _timeSetListener;
	private DatePickerDialog.OnDateSetListener    _dateSetListener;
    private InputDialogFragment.OnInputValueSetListener _typedAddressSetListener;
    private ChoiceDialogFragment.OnSelectionListener   _airportpickupTerminalSelectionListener;
    private ChoiceDialogFragment.OnSelectionListener   _airportpickupNowSelectionListener;
    private InputDialogFragment.OnInputValueSetListener _airportpickupFlightSetListener;
    private ChoiceDialogFragment.OnSelectionListener   _airportpickupBagageSelectionListener;
    private ChoiceDialogFragment.OnSelectionListener   _poiSelectionListener;
	private ChoiceDialogFragment.OnSelectionListener   _alternativeSelectionListener;
	/**
	 * Confirmation listener for OrderDialogFragment on the normal path; the hotel path builds its
	 * own listener in executeOrderForHotels.
	 */
	private OrderDialogFragment.OnOrderSelectedListener _confirmListener;
	/**
	 * Order replies arrive here: a non-null reply goes to the success handler and a null one to
	 * the failure handler with the exception.
	 */
	private OrderRequest.Callback _orderCallback;
	private OrderRequest.Callback _orderCallbackForHotels;
	private OrderRequest.Callback _alternativeCallback;
	/**
	 * Street number taken from typed text by MyAddress.StreetNumberInAddress and passed to
	 * AddressListFragment; null when the text has none.
	 */
	private String _enteredAddressStreetNumberGuess;
	/**
	 * Last typed address text; kept when the input dialog is reopened after an empty search
	 * result, cleared when the user starts a new entry.
	 */
	private String _typedAddress;

    /**
     * Gives the address-menu handlers one interface for the pickup and the destination field, so
     * the same code can read, replace and redisplay either address.
     */
    private abstract class AddressSetter extends Pointer<MyAddress>
    {
        /**
         * Refreshes the menu item that shows this address.
         */
        public abstract void updatePrintable();
        /**
         * Only the pickup setter overrides this; for the destination it does nothing, so GPS and
         * reset requests leave the destination unchanged.
         */
        public void setAutomatic(boolean sa) { }
    }

	/**
	 * The field the current address menu is editing; chosen by _menuSelectionListener from the
	 * menu id and kept across restore as a boolean.
	 */
	private AddressSetter _editingAddress;
    /**
     * Setter for the pickup address backed by _address.
     */
    private final AddressSetter _addressPtr = new AddressSetter() {
        @Override
        public MyAddress access(MyAddress a, boolean modify) {
            // One method serves both directions: with modify true it stores a and returns it,
            // otherwise it returns the current address.
            return modify ? (_address = a) : _address;
        }

        @Override
        public void updatePrintable() {
            updatePrintableAddress();
        }

        @Override
        public void setAutomatic(boolean sa) {
            // Switching to GPS drops the old pickup address, marks the source as GPS ("0") and
            // clears any POI before location tracking starts.
            if (sa) {
                _address = new MyAddress();
                address_id = "0";
                _pointOfInterest = "";
            }

            // Starts or stops the location service; with false the current address is kept.
            setAutomaticAddress(sa);
        }
    };
    /**
     * Setter for the destination address backed by _destinationAddress; it has no automatic mode.
     */
    private final AddressSetter _destinationAddressPtr = new AddressSetter() {
        @Override
        public MyAddress access(MyAddress a, boolean modify) {
            return modify ? (_destinationAddress = a) : _destinationAddress;
        }

        @Override
        public void updatePrintable() {
            updatePrintableDestinationAddress();
        }
    };
	/**
	 * Time of the last accepted click in epoch milliseconds; zero lets the first click through.
	 */
	private long lastClickTime = 0;

    // Handles the choice made in the pickup or destination address menu.
    private ChoiceDialogFragment.OnSelectedListener _menuSelectionListener = new ChoiceDialogFragment.OnSelectedListener() {
        // The same listener serves the pickup and the destination address menus; the menu id
        // decides which field is edited.
        @Override
        public void onSelected(int id, int stringId, String option_str, int menuId) {
            Log.d("DEBUG", "-- debug -- :: handleMenuChosen() --> MainMenuFragment");

            // Any other menu id means the listener was attached to an unexpected dialog, so an
            // exception is thrown instead of editing a wrong field.
            if (menuId == R.array.address_menu)
                _editingAddress = _addressPtr;
            else if (menuId == R.array.destination_address_menu)
                _editingAddress = _destinationAddressPtr;
            else
                throw new InvalidParameterException("This can't happen.");

            // stringId is the resource id of the chosen menu text, so the cases follow the entries
            // of the address arrays, not their positions.
            switch (stringId) {
                case R.string.address_menu_airport: {
                    ((MyApp)getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Order")
                            .setAction("Secondary option")
                            .setLabel("Address from airport")
                            .build());

                    Log.d("handleMenuChosen", "processing airport pickup!");
                    // Airport pickup always works on the pickup field: GPS tracking stops and the
                    // street is cleared, so haveBasicAddress fails until the dialog chain sets the
                    // terminal address.
                    setAutomaticAddress(false);
                    _address.street = null;
                    updatePrintableAddress();

                    // The terminal menu array depends on the provider string; an unknown provider
                    // passes 0 as the array id.
                    int terminalMenu;
                    switch (getString(R.string.app_provider)) {
                        case "taxinord":
                            terminalMenu = R.array.airportpickup_terminal_menu;
                            break;
                        case "dantaxi":
                            terminalMenu = R.array.airportpickup_terminal_menu2;
                            break;
                        default:
                            terminalMenu = 0;
                            break;
                    }

                    // Starts the airport chain: terminal, then now or later, then flight, baggage,
                    // date and time, each handled by its own listener.
                    startDialogFragment(ChoiceDialogFragment.newInstance(
                            R.string.airportpickup_terminal_menu_title, terminalMenu, 0,
                            _airportpickupTerminalSelectionListener), "choicedialog");
                    break;
                }

                case R.string.address_menu_current_location: {
                    ((MyApp)getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Order")
                            .setAction("Secondary option")
                            .setLabel("Address from user location")
                            .build());

                    // Invalidate the stored location so a fresh one is used.
                    openDB();
                    // Setting the time of stored location row 1 to 0 marks it as stale, so the
                    // next fix is used instead of this old one.
                    Location location = mDbHelper.fetchLocationObject(1);
                    location.setTime(0);
                    mDbHelper.updateLocation(1, location);
                    closeDB();

                    // For the pickup field this resets the address and starts tracking; for the
                    // destination it does nothing.
                    _editingAddress.setAutomatic(true);

                    // From Android M runtime permissions are checked as a group; below that the
                    // location request is repeated with override true even if it was asked before.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        checkForPermissions();
                    else
                        requestAccessLocationPermission(true);

                    updateFixedPrice(null);
                    break;
                }

                case R.string.address_menu_enter:
                    ((MyApp)getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Order")
                            .setAction("Secondary option")
                            .setLabel("Address from input")
                            .build());

                    // false clears any previously typed text before the input dialog opens.
                    enterAddress(false);
                    break;

                case R.string.address_menu_favourites:
                    ((MyApp)getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Order")
                            .setAction("Secondary option")
                            .setLabel("Address from favorites")
                            .build());

                    // The favorite list answers through onFragmentResult with
                    // FAVORITE_REQUEST_CODE, handled by handleFavoriteResult for _editingAddress.
                    startFragmentForResult(FavoriteListFragment.newInstance(true), FAVORITE_REQUEST_CODE);
                    break;

                case R.string.address_menu_map:
                    ((MyApp)getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Order")
                            .setAction("Secondary option")
                            .setLabel("Address from map")
                            .build());

                    // The map gets the current pickup address, its source id and the automatic
                    // flag, even when the destination is being edited; handleMapResult applies the
                    // pick to _editingAddress.
                    startFragmentForResult(SelectLocationOpenStreetFragment.newInstance(
                            _automaticAddress, "", _address, address_id, false, null), MAP_REQUEST_CODE);
                    break;

                case R.string.address_menu_recent:
                    ((MyApp)getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Order")
                            .setAction("Secondary option")
                            .setLabel("Address from recents")
                            .build());

                    // The recent list answers through onFragmentResult and handleRecentResult.
                    startFragmentForResult(RecentListFragment.newInstance(true), RECENT_REQUEST_CODE);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Handles the reply to the price query sent from handleOrderButtonClick; it may arrive after
     * the fragment is detached, hence the activity check.
     */
    private final OrderRequest.Callback _onPriceQueryReplyListener = new OrderRequest.Callback() {
        @Override
        public void onReply(OrderReply orderReply, Exception exception) {
            // Fragment disconnected?
            if (getActivity() == null) return;

            // The overlay and progress bar were shown when the query was sent, so they are cleared
            // before any result handling.
            _progress.setVisibility(View.GONE);
            enableRootLayout();

            OrderReply.FixedPrice price = null;
            if (orderReply != null) {
                AnswerCode answerCode = orderReply.getAnswerCode();
                if (answerCode.getCode() == AnswerCode.Code.NoCapacity.value) {
                }

                // An error answer code shows its message and drops any price; a null reply passes
                // null on as well.
                if (displayErrorIfIsError(answerCode)) {
                    updateFixedPrice(null);
                    return;
                }

                price = orderReply.getPrice();
            }

            updateFixedPrice(price);
        }
    };

	/**
	 * Posted by checkForInternet; each run starts a new HostAvailabilityTask, whose result decides
	 * whether another check is posted.
	 */
	private Runnable _internetTask = new Runnable() {
		@Override
		public void run() {
			new HostAvailabilityTask().execute();
		}
	};

	// Create a receiver for handling a broadcast of messages found.
	private final CommonUtilities.CommonReceiver mHandleMessageReceiver = new CommonUtilities.CommonReceiver() {
		@Override
		public void onReceive(char type, String msg) {

            Log.d("DEBUG", "-- debug -- CommonReceiver() -> :: onReceive() --> MainMenuFragment");

			// type is a single character from CommonUtilities; only push messages and settings
			// changes are acted on.
			switch (type) {
				case CommonUtilities.PUSH_MESSAGE:
					// Push messages only wake the device; displaying them is left to other
					// receivers.
					WakeLocker.wakeup(getApplicationContext());
					break;

				case CommonUtilities.SETTINGS_CHANGED: {
                    Log.d("DEBUG", "Setting changed: " + msg);

					// The database is opened once around the whole settings switch, because
					// several cases read more than one config value.
					mDbHelper.open();

					switch (msg) {
						case CommonUtilities.SETTINGS_CHANGED_NAME:
							_name = mDbHelper.getConfigName();
							_phone = mDbHelper.getConfigPhone();
							_eurobonus = mDbHelper.getConfigEurobonus();
							_account = mDbHelper.getConfigAccountInfo();

							updateCurrentName();
							updateCurrentReference();
							updateFixedPrice(null);
							break;

						case CommonUtilities.SETTINGS_CHANGED_ATTRIBUTES:
							_carproperties = mDbHelper.fetchConfigCarproperty();
							_numPeople = mDbHelper.getConfigNumPeople();
							updateCurrentOptions();
							updateFixedPrice(null);
							break;

						case CommonUtilities.SETTINGS_CHANGED_FIXED_ADDRESS:
							// A fixed address id of 0 means none is configured, so the current
							// pickup address is kept.
							long fixedAddressId = mDbHelper.getConfigFixedAddressId();
							if (fixedAddressId != 0) {
								_address = mDbHelper.fetchOrderAddress(fixedAddressId).getAddress();
								_addressValid = true;

								// The fixed address is neither GPS nor a list entry, so the source
								// id and POI are cleared.
								address_id = "";
								_pointOfInterest = "";

								updatePrintableAddress();
								updateFixedPrice(null);
							}
							break;

						case CommonUtilities.SETTINGS_CHANGED_COMMENT:
							_comment = mDbHelper.getConfigComments();

							updateCurrentComment();
							updateFixedPrice(null);
							break;

						case CommonUtilities.SETTINGS_CHANGED_REFERENCE:
							_reference = mDbHelper.getConfigReference();

							updateCurrentReference();
							updateFixedPrice(null);
							break;

						case CommonUtilities.SETTINGS_CHANGED_PROJECT:
							_project = mDbHelper.getConfigProject();

							updateCurrentProject();
							updateFixedPrice(null);
							break;

						// After a login change the selected account and the car options may no
						// longer be valid, so both are rechecked.
						case CommonUtilities.SETTINGS_CHANGED_LOGIN:
							checkLoginConsistency();
							updateFixedPrice(null);
							break;
					}

					// Closes the handle opened before the switch on every branch, including
					// unknown messages.
					mDbHelper.close();
				}
                break;
			}
		}
	};

	// Populates saveable fields from a bundle
    @Override
    public void onSaveOrRestoreInstanceState(MyBundle b) {
        // The editing field is saved as a boolean: true restores the pickup setter, false the
        // destination setter.
        _editingAddress = b.val(_editingAddress == _addressPtr) ? _addressPtr : _destinationAddressPtr;
        _fixedPrice = b.val(_fixedPrice);
        // Restoring this flag stops a recreated fragment from asking again for a location
        // permission the user already answered.
        _didRequestAccessLocation = b.val(_didRequestAccessLocation);
        _typedAddress = b.val(_typedAddress);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The location manager is built here, before any view exists, so onResume and the address
        // handlers can use it whenever the view is created.
        super.onCreate(savedInstanceState);

        _locationUpdates = new LocationUpdateListener() {
            @Override
            public void onLocationChanged(Location newLocation) {
                handleLocationUpdates(newLocation);
            }
        };
        _locationManager = new MyLocationManager(_locationUpdates);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("DEBUG", "-- debug -- :: onCreate() --> MainMenuFragment");
		// The privacy text contains links; LinkMovementMethod makes them clickable and the
		// transparent highlight hides the tap color.
		final View v = inflater.inflate(R.layout.mainmenu, container, false);

        TextView privacy = (TextView) v.findViewById(R.id.privacy);
        privacy.setMovementMethod(LinkMovementMethod.getInstance());
        privacy.setHighlightColor(Color.TRANSPARENT);

        // A database that cannot be opened ends the activity: a toast is shown, _onCreateFailed is
        // set so onDestroyView skips the receiver, and no view is returned.
        try {
            mDbHelper.open();
        }
        catch (RuntimeException re) {
            Log.e("Taxi", "**** Opening the database threw a RuntimeException! ****");
            re.printStackTrace();

            Toast.makeText(getApplicationContext(), R.string.order_devicebug_text, Toast.LENGTH_LONG).show();

            _onCreateFailed = true;
            getActivity().finish();

            return null;
        }

        // Computed before getGUIElements, which appends this suffix to the order button labels.
        if (getString(R.string.webservice_host).contains("app1.testhost.example"))
            testServerString = " — TEST SERVER";
        else
            testServerString = "";

		// Must run before anything that touches the menu items, such as restoreState and the
		// update methods below.
		getGUIElements(v);

        // Registered for the push display action; onDestroyView unregisters it unless onCreateView
        // failed.
        getActivity().registerReceiver(mHandleMessageReceiver, new IntentFilter(Config.GCM_DISPLAY_MESSAGE_ACTION));

        // Setting auto startup of google messages
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        // Reads the database schema version only to log it and show it in a long toast.
        openDB();
        Integer version = mDbHelper.getConfigVersion();
        closeDB();

        Log.d("DEBUG", "Database version = " + version.toString());
        MyApplication.INSTANCE.longToast("Database version = " + version.toString());

		openDB();
        // Removes obsolete address rows through DbAdapter before any address is shown.
        mDbHelper.cleanUpAddressObjects();
		closeDB();

		// Writes the device id into FacebookObject row 1 with default values and reads that row
		// back.
		String unique_id = Compatibility.getDeviceId(getActivity());
		openDB();
		mDbHelper.fetchLocationObject(1);
		mDbHelper.updateFacebook(unique_id, "0", "", "", "");
		FacebookObject initFacebook = mDbHelper.fetchFacebookObject(1);
		closeDB();

		String unique_facebook_id_str = initFacebook.getUniqeID();
		String facebook_id_str = initFacebook.getFBid();
		String birthday_str = initFacebook.getBirthday();
		String gender_str = initFacebook.getGender();

		String country_str = _address.city;
		String location_str = _address.zip;

        // Full date with short time, for example a weekday, day, month and year followed by hours
        // and minutes.
        _dateFormat = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.FULL, SimpleDateFormat.SHORT);

        // Date picks go to handleDateSet, which stores the date and opens the time dialog.
        _dateSetListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                handleDateSet(year, monthOfYear, dayOfMonth);
            }
        };

        // The time dialog also returns the date, so the date is stored again before handleTimeSet
        // builds the pickup time.
        _timeSetListener = new TimeDialogFragment.CustomTimeSetListener() {
            public void onTimeAndDateSet(TimePicker picker,
                                         int year, int monthOfYear, int dayOfMonth,
                                         int hour, int minute) {
                _selectedYear = year;
                _selectedMonth = monthOfYear;
                _selectedDay = dayOfMonth;

                handleTimeSet(hour, minute);
            }
        };

        // Returning true accepts the typed text; handleAddressSet then starts geocoding it.
        _typedAddressSetListener = new InputDialogFragment.OnInputValueSetListener() {
            @Override
            public boolean onValueSet(String address) {
                handleAddressSet(address);
                return true;
            }
        };

        // The POI dialog uses this listener: the string overload carries the chosen name, the int
        // overload records an empty POI.
        _poiSelectionListener = new ChoiceDialogFragment.OnSelectionListener() {
            public void onOptionSelected(int id, String option_str) {
                handlePoiChosen(id, option_str);
            }
            public void onOptionSelected(int id, int value) {
                handlePoiChosen(id, "");
            }
        };

        // Terminal choice handler; the int overload passes the id with no option text.
        _airportpickupTerminalSelectionListener = new ChoiceDialogFragment.OnSelectionListener() {
            public void onOptionSelected(int id, String option_str) {
                handleAirportPickupTerminalChosen(id, option_str);
            }
            public void onOptionSelected(int id, int value) {
                handleAirportPickupTerminalChosen(id, "");
            }
        };

        _airportpickupNowSelectionListener = new ChoiceDialogFragment.OnSelectionListener() {
            public void onOptionSelected(int id, String option_str) {
                handleAirportPickupNowChosen(id, option_str);
            }
            public void onOptionSelected(int id, int value) {
                handleAirportPickupNowChosen(id, "");
            }
        };

        _airportpickupBagageSelectionListener = new ChoiceDialogFragment.OnSelectionListener() {
            public void onOptionSelected(int id, String option_str) {
                handleAirportPickupBagageChosen(id, option_str);
            }
            public void onOptionSelected(int id, int value) {
                handleAirportPickupBagageChosen(id, "");
            }
        };

        _airportpickupFlightSetListener = new InputDialogFragment.OnInputValueSetListener() {
            @Override
            public boolean onValueSet(String flight_str) {
                handleAirportPickupFlightChosen(flight_str);
                return true;
            }
        };

		// Chooses an alternative provider; only the string overload can lead to a call, since it
		// carries the phone number.
		_alternativeSelectionListener = new ChoiceDialogFragment.OnSelectionListener() {
			public void onOptionSelected(int id, String option_str) {
				handleAlternativeChosen(id, option_str);
			}
			public void onOptionSelected(int id, int value) {
				handleAlternativeChosen(id, "");
			}
		};

		// Saves the entered name as default; the negative button leaves the config unchanged.
		_saveNameListener = new AlertChoiceDialogFragment.OnChoiceSelectedListener() {
            @Override
            public void onPositiveButton() {
                ((MyApp)getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Personal info")
                        .setAction("Secondary option")
                        .setLabel("Save name as default")
                        .build());

                handleSaveNameSelected();
            }
			@Override
			public void onNegativeButton() {
			}
		};

		_saveEurobonusListener = new AlertChoiceDialogFragment.OnChoiceSelectedListener() {
			@Override
			public void onPositiveButton() {
                ((MyApp)getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Personal info")
                        .setAction("Secondary option")
                        .setLabel("Save eurobonus as default")
                        .build());
				handleSaveEurobonusSelected();
			}
			@Override
			public void onNegativeButton() {
			}
		};

		// Takes the user to the location settings when no location provider is enabled.
		_openGPSListener = new AlertChoiceDialogFragment.OnChoiceSelectedListener() {
			@Override
			public void onPositiveButton() {
				handleOpenGPSSelected();
			}
			@Override
			public void onNegativeButton() {
			}
		};

		// Positive confirmation sends the order with the price shown in the dialog, which may be
		// null; cancel is only tracked.
		_confirmListener = new OrderDialogFragment.OnOrderSelectedListener() {
			@Override
			public void onPositiveButton(OrderReply.FixedPrice price) {
				handleConfirmationSelected(price);
			}

			@Override
			public void onNegativeButton() {
                ((MyApp)getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Order")
                        .setAction("Secondary option")
                        .setLabel("Cancel order")
                        .build());
			}
		};

		// Used for first attempts and provider-URL retries; both end in handleOrderSuccess or
		// handleOrderFailed.
		_orderCallback = new OrderRequest.Callback() {
			@Override
			public void onReply(OrderReply reply, Exception error) {
				if (reply != null)
					handleOrderSuccess(reply);
				else
					handleOrderFailed(error);
			}
		};

		// Reply to the alternative-providers query started after a no-capacity answer.
		_alternativeCallback = new OrderRequest.Callback() {
			@Override
			public void onReply(OrderReply reply, Exception error) {
				if (reply != null)
					handleAlternativeSuccess(reply);
				else
					handleAlternativeFailed(error);
			}
		};

		// On recreation the saved fields are restored and _firstRun is set, so onResume does not
		// overwrite them with defaults; without a street the pickup falls back to GPS.
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
			_firstRun = true;

            if (_address.street == null)
			    setAutomaticAddress(true);
		} else {
			// A fresh start only loads name, phone and account here; onResume fills in the rest
			// through findDefaultValues.
			openDB();
			_name = mDbHelper.getConfigName();
			_phone = mDbHelper.getConfigPhone();
			_account = mDbHelper.getConfigAccountInfo();
			closeDB();

            // An empty stored phone triggers reading the SIM number, which may first ask for the
            // phone-state permission.
            if (_phone.isEmpty())
                readPhoneNumber();
		}

		return v;
	}

    @Override
    public void onStart() {
        super.onStart();

        // Permissions are checked on every start; below Android M the location request is made at
        // most once, since override is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            checkForPermissions();
        else
            requestAccessLocationPermission(false);

        // The overlay advert is shown only for the provider whose advert layout this is, and
        // removed again in onStop.
        if (getString(R.string.app_provider).equals("dantaxi"))
            showDantaxi4x48Ad();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (getString(R.string.app_provider).equals("dantaxi"))
            hideDantaxi4x48Ad();
    }

	/**
	 * Reads the device number, strips a country prefix and stores the result as the config phone;
	 * without READ_PHONE_STATE it requests the permission and returns, and
	 * onRequestPermissionsResult calls it again after a grant.
	 */
	public void readPhoneNumber() {

        // Below Android M the permission is requested only once, since override is false.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                checkForPermissions();
            else
                requestReadPhoneStatePermission(false);

            return;
        }

		// getLine1Number may return null or empty, in which case nothing is changed or saved.
		TelephonyManager tManager = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNumber = tManager.getLine1Number();

		if (!MyStrings.emptyOrNull(phoneNumber)) {

			// country_code is split into at most two comma-separated parts; the -1 limit keeps
			// empty parts, so the array has at least one element.
			String cc_str = getString(R.string.country_code);
			String[] cc_array = cc_str.split(",", -1);

			// With a non-empty country_code and a number of three or more characters only the
			// prefix cases below apply; a number matching neither leaves _phone as it was.
			if (cc_str != null && !cc_str.isEmpty() && cc_array.length >= 1 && phoneNumber.length() >= 3) {
				// Two parts: a number starting with the second part gets it replaced by the first;
				// one part: a number starting with it has it removed. Pattern.quote stops "+" from
				// being read as a regex operator.
				if (cc_array.length == 2 && phoneNumber.startsWith(cc_array[1]))
					_phone = phoneNumber.replaceFirst(Pattern.quote(cc_array[1]), cc_array[0]);
				else if (cc_array.length == 1 && phoneNumber.startsWith(cc_array[0]))
					_phone = phoneNumber.replaceFirst(Pattern.quote(cc_array[0]), "");
			} else if (phoneNumber.length() >= 3 && phoneNumber.charAt(0) == '+') {
				// Reached only when country_code is empty: a number starting with "+" loses its
				// first three characters, for example "+4512345678" becomes "12345678".
				_phone = phoneNumber.substring(3);
			} else if (phoneNumber.length() >= 4 && phoneNumber.charAt(0) == '0') {
				// A number starting with '0' loses its first four characters, for example
				// "004512345678" becomes "12345678".
				_phone = phoneNumber.substring(4);
			} else if (phoneNumber.length() == 10) {
				// A ten-character number loses its first two characters, for example "4512345678"
				// becomes "12345678".
				_phone = phoneNumber.substring(2);
			} else {
				// Shorter or other numbers are stored unchanged.
				_phone = phoneNumber;
			}

            /// Save it all the way
            openDB();
            // The value is saved even when no prefix matched and _phone kept its earlier value.
            mDbHelper.setConfigPhone(_phone);
            closeDB();
		}
	}

    @Override
	public void onDestroyView() {

        Log.d("DEBUG", "-- debug -- :: onDestroyView() --> MainMenuFragment");

		// The receiver is only registered after the database opened, so a failed onCreateView must
		// not unregister it.
		if (!_onCreateFailed)
			getActivity().unregisterReceiver(mHandleMessageReceiver);

        super.onDestroyView();
	}

	@Override
	public void onResume() {

        Log.d("DEBUG", "-- debug -- :: onResume() --> MainMenuFragment");

        super.onResume();
        // The database stays open through the checks below and is closed before
        // requestSendSystemInfo, which opens it again.
        mDbHelper.open();

		// Both checks may show a dialog: one for missing network, one offering the location
		// settings.
		hasNetworkAvailable();
		hasGPSAbility();

		// Example: a last change at 10:00 checked at 10:06 is before the 10:01 threshold, so
		// defaults are reloaded and orders older than 14 days are removed.
		if (_lastChange != null) {
			Calendar now = Calendar.getInstance();
			now.add(Calendar.MINUTE, -5);

			// Reset to the default values after 5 minutes without changes.
			if (_lastChange.before(now)) {
				_firstRun = false;
                mDbHelper.deleteOrderOlderThan14Days();
			}
		}

		// A connectivity check is only started when a network is present but the stored internet
		// row says it is unreachable.
		if (isNetworkAvailable()) {
			if (!mDbHelper.fetchHasInternet())
				checkForInternet(0);
		}

		// First run or expired state loads all defaults; otherwise only an empty comment, name or
		// phone is filled from the config.
		if (!_firstRun) {
			findDefaultValues();
			_lastChange = Calendar.getInstance();
		} else {
			// A phone change also goes through updateCurrentName, since name and phone share one
			// menu item.
			if (MyStrings.emptyOrNull(_comment)) {
				_comment = mDbHelper.getConfigComments();
				updateCurrentComment();
			}

			if (MyStrings.emptyOrNull(_name)) {
				_name = mDbHelper.getConfigName();
				updateCurrentName();
			}

			if (MyStrings.emptyOrNull(_phone)) {
				_phone = mDbHelper.getConfigPhone();
				updateCurrentName();
			}
		}

        Log.d("DEBUG", "-- debug -- _addressValid = " + _addressValid + " :: onResume() --> MainMenuFragment");
        Log.d("DEBUG", "-- debug -- _automaticAddress = " + _automaticAddress + " :: onResume() --> MainMenuFragment");

		// GPS tracking resumes only while the pickup is still automatic and no address has been
		// applied; onPause stopped the service.
		if (_addressValid == false && _automaticAddress == true)
		{
			if (_locationManager.getLocationServiceState_isStarted() == true) {
				Log.d("DEBUG", "-- debug -- _a startLocationService() allready started :: onResume() --> MainMenuFragment");
			}
			else {
			_locationManager.startLocationService(getActivity());
			Log.d("DEBUG", "-- debug -- _a startLocationService() :: onResume() --> MainMenuFragment");
			}
		}

        // Accounts or car attributes may have changed while the screen was hidden, so the
        // selection is checked against the database again.
        checkLoginConsistency();

        mDbHelper.close();

        // Sends a system-info request on every resume; its reply is only checked for an error.
        requestSendSystemInfo();
	}

    private DanTaxi4x48Dialog danTaxi4x48Dialog = null ;
    /**
     * The dialog object is created at once, so a second call within the delay does not queue
     * another one; it is filled in and shown one second later, and its dismiss listener clears the
     * field so the advert can be shown again.
     */
    private void showDantaxi4x48Ad() {
        if (danTaxi4x48Dialog == null) {
            danTaxi4x48Dialog = new DanTaxi4x48Dialog(getContext());
            new Handler().postDelayed(
                new Runnable() {

                public void run() {
                    danTaxi4x48Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    danTaxi4x48Dialog.getWindow().setBackgroundDrawable(
                            new ColorDrawable(Color.TRANSPARENT));
                    danTaxi4x48Dialog.setContentView(R.layout.dantaxi_4x48_ad);

                    danTaxi4x48Dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            danTaxi4x48Dialog = null;
                        }
                    });

                    danTaxi4x48Dialog.show();
                }
            }, 1000);
        }
    }

    /**
     * Called from onStop; clearing the field lets the next onStart show the advert again.
     */
    private void hideDantaxi4x48Ad() {
        if (danTaxi4x48Dialog != null) {
            danTaxi4x48Dialog.dismiss();
            danTaxi4x48Dialog = null;
        }
    }

	/**
	 * Sends a system info request to the server.
	 */
	private void requestSendSystemInfo() {

        // Opens its own database handle to read the phone and location row 1 for the request.
        mDbHelper.open();

		OrderRequest request = new OrderRequest(mDbHelper.getContext());
		request.setUserIdentification(mDbHelper.getConfigPhone());
        request.setUserLocation(mDbHelper.fetchLocationObject(1));
		request.generateSystemInfoRequest();
		// A null reply only prints the exception; success needs no further handling.
		request.send(new OrderRequest.Callback() {
			@Override
			public void onReply(OrderReply reply, Exception error) {
				// Currently we don't need any more specific code for this.
				if (reply == null) {
					error.printStackTrace();
					return;
				}
			}
		});

		mDbHelper.close();
    }

	/**
	 * Drops a selected account that is no longer in the stored account list and filters the car
	 * attributes to the currently available ones, refreshing both menu items.
	 */
	private void checkLoginConsistency() {
		mDbHelper.open();

		// An empty accountId means no account is selected, so there is nothing to check.
		if (!MyStrings.emptyOrNull(_account.accountId)) {
			List<OrderReply.Account> accounts = mDbHelper.getAccountList();
			boolean found = false;
			for (OrderReply.Account acc : accounts) {
				if (acc.num.equals(_account.accountId)) {
					found = true;
					break;
				}
			}

			if (!found) {
				_account = mDbHelper.getConfigAccountInfo();
				updateCurrentName();
			}
		}

		// filterAttributes is given the available attribute list and the current selection; its
		// result replaces the selection.
		_carproperties = AccountFragment.filterAttributes(mDbHelper.getCarpropertyList(), _carproperties);
		updateCurrentOptions();

		mDbHelper.close();
	}

	@Override
	public void onPause() {
        Log.d("DEBUG", "-- debug -- :: onPause() --> MainMenuFragment");

		super.onPause();
		// GPS tracking stops whenever the screen is paused; onResume restarts it only if the
		// pickup address is still unresolved.
		_locationManager.stopLocationService();
		Log.d("DEBUG", "-- debug -- stopLocationService() :: onPause() --> MainMenuFragment");

		Log.d("DEBUG", "-- debug -- _addressValid = " + _addressValid + " :: onPause() --> MainMenuFragment");
		Log.d("DEBUG", "-- debug -- _automaticAddress = " + _automaticAddress + " :: onPause() --> MainMenuFragment");
	}

	/**
	 * Dispatches the result of a fragment started with startFragmentForResult.
	 */
	@Override
	public void onFragmentResult(int requestCode, CommonFragment resultFragment) {
        Log.d("DEBUG", "-- debug -- :: onFragmentResult(" + requestCode + ", " + resultFragment.getClass().getSimpleName() + ") --> MainMenuFragment");

		// Any result from a child fragment counts as a user change and restarts the five-minute
		// window checked in onResume.
		_lastChange = Calendar.getInstance();

		// An unknown request code is ignored; a code paired with a different fragment class would
		// fail the cast.
		switch (requestCode) {
			case OPTIONS_REQUEST_CODE:
				handleOptionsResult((OptionsFragment)resultFragment);
				break;
			case COMMENTS_REQUEST_CODE:
				handleCommentsResult((CommentFragment)resultFragment);
				break;
			case REFERENCE_REQUEST_CODE:
				handleReferenceResult((ReferenceFragment)resultFragment);
				break;
			case PROJECT_REQUEST_CODE:
				handleProjectResult((ProjectFragment)resultFragment);
				break;
			case MAP_REQUEST_CODE:
				handleMapResult((SelectLocationFragmentInterface)resultFragment);
				break;
			case FAVORITE_REQUEST_CODE:
				handleFavoriteResult((FavoriteListFragment)resultFragment);
				break;
			case RECENT_REQUEST_CODE:
				handleRecentResult((RecentListFragment)resultFragment);
				break;
			case DETAILS_REQUEST_CODE:
				handleMissingDetailsResult((MissingDetailsFragment)resultFragment);
				break;
			case NUMBER_REQUEST_CODE:
				handleNumberResult((LocationNumberFragment)resultFragment);
				break;
			case FIND_ADDRESS_REQUEST_CODE:
				handleFindAddressResult((AddressListFragment)resultFragment);
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d("DEBUG", "-- debug -- :: onActivityResult(" + requestCode + ", " + resultCode + ") --> MainMenuFragment");

		// Only the change time is recorded; the intent is not read.
		_lastChange = Calendar.getInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        Log.d("DEBUG", "-- debug -- :: onSaveInstanceState() --> MainMenuFragment");
		// Keys here must match those read back in restoreState.
		outState.putParcelable("address", _address);
        outState.putParcelable("destinationAddress", _destinationAddress);
        outState.putString("poi", _pointOfInterest);
		outState.putString("name", _name);
		outState.putString("phone", _phone);
		outState.putString("eurobonus", _eurobonus);
		outState.putString("account", _account.toJson());
		outState.putString("comment", _comment);
        outState.putString("reference", _reference);
        outState.putString("project", _project);
		outState.putInt("selectedyear", _selectedYear);
		outState.putInt("selectedmonth", _selectedMonth);
		outState.putInt("selectedday", _selectedDay);
		outState.putStringArrayList("carproperties", _carproperties);
		outState.putLong("numPeople", _numPeople);
		// The pickup time is stored under the key "new" as epoch milliseconds.
		outState.putLong("new", _pickupTime.getTimeInMillis());

		// An unset change time is simply not stored, and restoreState then keeps _lastChange null.
		if (_lastChange != null)
			outState.putLong("lastchange", _lastChange.getTimeInMillis());
	}

	/**
	 * Restores the fields written by onSaveInstanceState and refreshes the menu items; the airport
	 * fields and the typed text are not part of this bundle.
	 */
	public void restoreState(Bundle inState) {

        Log.d("DEBUG", "-- debug -- :: restoreState() --> MainMenuFragment");

		if (inState != null) {
			Calendar newCalendar = Calendar.getInstance();
			// A missing "new" key reads as 0, which would give an epoch-start pickup time;
			// handleTimeSet and newOrderRequest move past times to now.
			newCalendar.setTimeInMillis(inState.getLong("new"));

			_pickupTime = newCalendar;
			_address = inState.getParcelable("address");
			_destinationAddress = inState.getParcelable("destinationAddress");
            _pointOfInterest = inState.getString("poi");
			_name = inState.getString("name");
			_phone = inState.getString("phone");
			_eurobonus = inState.getString("eurobonus");
			// A missing account defaults to "{}" before being parsed by AccountInfo.
			_account = new AccountInfo(inState.getString("account", "{}"));
			_comment = inState.getString("comment");
			_reference = inState.getString("reference");
			_project = inState.getString("project");
			_selectedYear = inState.getInt("selectedyear");
			_selectedMonth = inState.getInt("selectedmonth");
			_selectedDay = inState.getInt("selectedday");
			_carproperties = inState.getStringArrayList("carproperties");
			_numPeople = inState.getLong("numPeople");

			Calendar lastChange = Calendar.getInstance();
			long lastChangeTime = inState.getLong("lastchange");
			// Zero means no change time was saved, so _lastChange is left as it was.
			if (lastChangeTime != 0) {
				lastChange.setTimeInMillis(lastChangeTime);
				_lastChange = lastChange;
			}

			// Refreshes every menu item from the restored fields; the option and time items read
			// the restored lists and Calendar.
			updatePrintableAddress();
            updateCurrentComment();
			updatePrintableAddress();
			updatePrintableDestinationAddress();
			updateCurrentName();
			updateCurrentOptions();
			updateCurrentTime();
		}
	}

	private void handleInternetSuccess() {
        Log.d("DEBUG", "-- debug -- :: handleInternetSuccess() --> MainMenuFragment");

        String connection;

		// The network type name, or "unknown" without an active network, is stored with the
		// success row.
		NetworkInfo activeNetwork = getNetworkInfo();
		if (activeNetwork != null)
			connection = activeNetwork.getTypeName();
		else
			connection = "unknown";

		// dt_rem_date Current unix datetime.
		long dtRemDate = System.currentTimeMillis() / 1000;

		// Internet row 1 is overwritten with the current Unix time in seconds and a reachable flag
		// of 1.
		InternetObject internet = new InternetObject(1, dtRemDate, connection, 1);

		openDB();
        mDbHelper.updateInternet(internet);
		closeDB();

        // Reachability may have been the reason tracking had not started, so an automatic pickup
        // starts the location service now.
        if (_automaticAddress) {
            if (_locationManager.getLocationServiceState_isStarted() == true) {
                Log.d("DEBUG", "-- debug -- startLocationService() allready started :: handleInternetSuccess() --> MainMenuFragment");
            } else {
                _locationManager.startLocationService(getActivity());
                Log.d("DEBUG", "-- debug -- startLocationService() :: handleInternetSuccess() --> MainMenuFragment");
            }
        }

        MyApplication.INSTANCE.longToast("handleInternetSuccess :: " + connection);
	}

	private void handleInternetFailed() {

        Log.d("DEBUG", "-- debug -- :: handleInternetFailed() --> MainMenuFragment");

		// dt_rem_date Current unix datetime.
		long dtRemDate = System.currentTimeMillis() / 1000;

		// string connection ""
		// int is_visible 0
		InternetObject internet = new InternetObject(1, dtRemDate, "",  0);

		openDB();
        mDbHelper.updateInternet(internet);
		closeDB();

        MyApplication.INSTANCE.longToast("handleInternetFailed");

		_addressMenuItem.setText(R.string.mainmenu_no_internet);
		// Another reachability check is posted after 30000 ms, so checks repeat every 30 seconds
		// until one succeeds.
		checkForInternet(30000);
	}

	/**
	 * Shows a modal dialog that blocks user interaction all together.
	 */
	private void disableRootLayout() {
        // The non-cancelable panel dialog covers the screen, so no input reaches the menu while a
        // request is running.
        _overlayDialog.show();
	}

	/**
	 * Hides the modal dialog, so the user can start clicking again.
	 */
	private void enableRootLayout() {
        // hide keeps the dialog object, so the same overlay can be shown again for the next
        // request.
        _overlayDialog.hide();
	}

    /**
     * Confirms a hotel order, then relaunches the app's launch activity with CLEAR_TOP and the
     * primary language, which resets the screen for the next guest.
     */
    private void handleOrderSuccessForHotels(final CommonActivity activity, OrderReply reply)
    {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.messages_screen_order_confirmed_title)
                .setMessage(R.string.messages_screen_order_confirmed_text)
                .setPositiveButton(R.string.messages_screen_order_confirmed_ok_button, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        _overlayDialog.dismiss();
                        HotelTabletSessionSingleton.getInstance().selectPrimaryLanguage();

                        // getLaunchIntentForPackage resolves the app's own launcher activity from
                        // the package name.
                        Intent i = activity.getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage( activity.getBaseContext().getPackageName() );
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(i);
                    }
                });

        alertDialog.create().show();
    }

	/**
	 * Runs for every non-null reply to an order, including no-capacity and error answers, so the
	 * answer code is checked before anything is stored.
	 */
	private void handleOrderSuccess(OrderReply reply) {

        Log.d("DEBUG", "-- debug -- :: handleOrderSuccess() --> MainMenuFragment");

        _progress.setVisibility(View.GONE);
        enableRootLayout();

		// Any reply that reaches this point ends the first-order state, even one that later turns
		// out to be an error.
		MyPreferences.INSTANCE.setNoLongerFirstOrder();

        // A redirect URL hands the order over to a browser view and nothing is stored locally.
        String redirectUrl = reply.getRedirectUrl();
        if (redirectUrl != null) {
            Intent in = new Intent(Intent.ACTION_VIEW);
            in.setData(Uri.parse(redirectUrl));
            startAnimatedActivity(in);
            return;
        }

		String order_id_str = reply.getOrderID();
		AnswerCode answerCode = reply.getAnswerCode();

		// No capacity: if the reply names a provider URL and this was the first attempt, the order
		// is resent there; after such a retry _url holds that URL, so a second no-capacity answer
		// asks for alternative providers.
		if (answerCode.getCode() == AnswerCode.Code.NoCapacity.value) {
			String provider_address = reply.getUrlProvider();

			if (provider_address != null && _url.equals("url")) {
				retryOrderWithAlternativeUrl(provider_address);
			} else {
				requestAlternativeProviders();
			}
			return;
		}

		// Other error codes are shown to the user and nothing is stored.
		if (displayErrorIfIsError(answerCode))
			return;

		// dt_rem_date Current unix datetime.
		long dtRemDate = System.currentTimeMillis() / 1000;

		// sms int 1/0 Receive SMS when the taxi has arrived
		int sms = MyPreferences.INSTANCE.getSMSAtArrival() ? 1 : 0;

		openDB();

		long address_id = 0;
		long destinationAddress_id = 0;

        // Airport pickups store their address under the "AIRPORT_PICKUP" label; other pickups use
        // an empty label.
        if ((this.address_id != null) && (this.address_id.equals("AIRPORT_PICKUP"))) {
			address_id = mDbHelper.createAddressObject("AIRPORT_PICKUP", _address);
        }
        else
			address_id = mDbHelper.createAddressObject("", _address);

		mDbHelper.createLastOrdered(dtRemDate, 1, address_id);

        // A destination is stored and added to the recent list only when one was chosen; otherwise
        // its id stays 0 in the order row.
        if (!_destinationAddress.isEmpty()) {
			destinationAddress_id = mDbHelper.createAddressObject("", _destinationAddress);
			mDbHelper.createLastOrdered(dtRemDate, 1, destinationAddress_id);
        }

		List<LastOrderedObject> lastList = mDbHelper.fetchLastOrderedObjectList();

		// Every entry after the tenth in the fetched list is deleted; for example 13 entries leave
		// the first 10.
		int count = 0;
		for (LastOrderedObject lasti : lastList) {
			count++;
			if (count > 10)
				mDbHelper.deleteLastOrdered(lasti.getId_str());
		}

		// Null name, phone, account or comment would break the order row, so they are replaced
		// with empty values first.
		if (_name == null)
            _name = "";

		if (_phone == null)
            _phone = "";

		if (_account == null)
            _account = AccountInfo.noAccount();

		if (_comment == null)
            _comment = "";

		// Store the order in the local database.
		long new_time = _pickupTime.getTimeInMillis() / 1000;

		long orderRowId;
		// Pickup and order time are both stored as the pickup time in Unix seconds; the row also
		// keeps the URL used, so a retried order records the provider URL.
		orderRowId = mDbHelper.createOrderObject(new_time, new_time, _name, address_id, destinationAddress_id,
                            1, _phone, sms, _comment, order_id_str, _account, _url, _numPeople, _fixedPrice, "", "");

        // The car attributes are stored as child rows of the new order row id.
        mDbHelper.createOrderCarproperty(orderRowId, _carproperties);

        //Status object will inherit the new order_id and the status will initially be 0.
        mDbHelper.createStatusObject(order_id_str, dtRemDate, "0", "0", "0", "0", "0", orderRowId);

        closeDB();

		// Submit confirmation to user
		startDialogFragment(AlertDialogFragment.newInstance(answerCode.getTitle(), answerCode.getMessage(), false), "alertdialog");
		// Broadcasts UPDATE_STATUS_LIST so status screens reload and show the new order.
		CommonUtilities.displayMessage(getActivity(), CommonUtilities.UPDATE_STATUS_LIST, "");

		clearFieldsIfInTabletMode();
		updateFixedPrice(null);
	}

    /**
     * Offers a retry that rebuilds the hotel order from the stored fields, or a cancel that resets
     * to the launch activity as after a success.
     */
    private void handleOrderFailedForHotels(final CommonActivity activity, Exception error) {

        // The order failed, so offer the user to try again with the same data.
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.messages_screen_order_declined_title)
                .setMessage(R.string.messages_screen_order_declined_text)
                .setPositiveButton(R.string.messages_screen_order_declined_try_again_button, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The retry goes back through executeOrderForHotels, so all address and
                        // name checks run again before the new confirmation dialog.
                        executeOrderForHotels(_isOrderNow, _pickupTime, _name, _reference, _comment, activity);
                    }
                })
                .setNegativeButton(R.string.messages_screen_order_declined_cancel_button, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel hides the progress bar and dismisses the overlay before
                        // restarting the launch activity.
                        _progress.setVisibility(View.GONE);

                        _overlayDialog.dismiss();
                        HotelTabletSessionSingleton.getInstance().selectPrimaryLanguage();

                        Intent i = activity.getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage( activity.getBaseContext().getPackageName() );
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(i);

                    }
                });

        alertDialog.create().show();
    }

	/**
	 * Called with a null reply; only a generic error is shown, and the request can be sent again
	 * by pressing order.
	 */
	private void handleOrderFailed(Exception error) {

        Log.d("DEBUG", "-- debug -- :: handleOrderFailed() --> MainMenuFragment");

        startDialogFragment(AlertDialogFragment.newInstance(R.string.order_error_generic_title, R.string.order_error_generic), "alertdialog");
        _progress.setVisibility(View.GONE);
        enableRootLayout();

		updateFixedPrice(null);
	}

    /**
     * Builds an OrderRequest from the current fields and stored config; callers still choose the
     * request type with a generate* call and send it.
     */
    private OrderRequest newOrderRequest(OrderReply.FixedPrice fixedPrice, Context context) {

        // Update the time of ordering if we don't use fixed price.
		// If we use fixed price, we'd like to just ensure the price is queried from the point in
		// time which it was ordered at, so we aint update the pickup time in that case.
        // The next check makes sure the date picked by the user is valid, and if not sets it to
        // "now" and assumes the user forgot to update the date.
        if (_fixedPrice == null && fixedPrice == null) {
            Calendar now = Calendar.getInstance();
            // Example: a pickup time of 09:00 when it is now 09:30 is replaced by the current
            // time, while a later time is kept.
            _pickupTime = _pickupTime.after(now) ? _pickupTime : now;
        }

        openDB();
        Location myLoc = mDbHelper.fetchLocationObject(1);
        String token = mDbHelper.getConfigPushid();
        String username = mDbHelper.getConfigUsername();
        String password = mDbHelper.getConfigPassword();
        boolean isLoggedIn = mDbHelper.getConfigIsLoggedIn();
        closeDB();

		String homeCompany = MyPreferences.INSTANCE.getHomeCompany();
		Iterable<String> preferredCompanies = MyPreferences.INSTANCE.getPreferredCompanies();

        // Airport pickups send whether the pickup is immediate, derived from _airportpickup_time
        // being "now"; other orders pass null.
        boolean isAirportPickup = (_pointOfInterest != null) && (_pointOfInterest.equals("AIRPORT_PICKUP"));
        Boolean isAirportPickupNow = null;
        if (isAirportPickup) {
            isAirportPickupNow = _airportpickup_time.equals("now");
        }

        boolean smsAtArrival = MyPreferences.INSTANCE.getSMSAtArrival();
        boolean smsAtConfirmation = MyPreferences.INSTANCE.getSMSAtConfirmation();

        OrderRequest request = new OrderRequest(context);
        request.setUserIdentification(_phone);
        request.setUserLocation(myLoc);
        request.setPushToken(token);
        request.setTime(_pickupTime.getTime(), isAirportPickupNow);
        request.setName(_name);
        // For airport pickups process is true for a scheduled arrival and false for "now"; other
        // orders pass null.
        request.setProcess(isAirportPickup ? !isAirportPickupNow : null, null);
        // Example: a stored count of 0 is sent as capacity 1.
        request.setCapacity(_numPeople <= 0 ? 1 : _numPeople);
        // Both addresses carry the same POI value; they are told apart by their "pickup" and
        // "destination" role.
        request.addAddress(_pointOfInterest, _address, "pickup");

        if (!_destinationAddress.isEmpty()) {
			request.addAddress(_pointOfInterest, _destinationAddress, "destination");
        }

        request.addAttributes(_carproperties);

        // Airport pickups for either recognized provider add the "LR" and "CL" attributes on top
        // of the user's options.
        request.addAttributeIf(isAirportPickup && getString(R.string.app_provider).equals("taxinord"), "LR");
        request.addAttributeIf(isAirportPickup && getString(R.string.app_provider).equals("taxinord"), "CL");
        request.addAttributeIf(isAirportPickup && getString(R.string.app_provider).equals("dantaxi"), "LR");
        request.addAttributeIf(isAirportPickup && getString(R.string.app_provider).equals("dantaxi"), "CL");

		// The home company is added as the primary fleet and the preferred companies follow as
		// secondary fleets.
		request.addFleet(homeCompany, true);

		for (String pr : preferredCompanies) {
			request.addFleet(pr, false);
		}

		// Login details and the chosen account are sent together, so the server can check the
		// account against the user.
		request.setAccount(username, password, isLoggedIn, _account);

        if (_comment == null) _comment = "";

        request.setReference(null, null);
        request.setComment(_comment);
        // A null callback type leaves out that SMS notification.
        request.addCallback(smsAtArrival ? OrderRequest.CallbackType.OnArrival : null);
        request.addCallback(smsAtConfirmation ? OrderRequest.CallbackType.OnConfirmation : null);
		// A null price sends an order without a fixed price.
		request.setFixedPrice(fixedPrice);

        return request;
    }

	/**
	 * Execute the actual code that sends the request to the API to place an order. Also gets data
	 * from the DbAdapter and puts it into a ready order request object.
	 */
	private void handleConfirmationSelected(OrderReply.FixedPrice fixedPrice) {

        ((MyApp)getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Order")
                .setAction("Secondary option")
                .setLabel("Confirm order")
                .build());

        Log.d("DEBUG", "-- debug -- :: handleConfirmationSelected() --> MainMenuFragment");

        // The "url" sentinel marks a first attempt, which lets handleOrderSuccess retry once at a
        // provider URL on no capacity.
        _fixedPrice = fixedPrice;
        _url = "url";

        OrderRequest request = newOrderRequest(fixedPrice, getApplicationContext());
		request.generateMobileOrderRequest();

		_progress.setVisibility(View.VISIBLE);
		disableRootLayout();
		// The overlay blocks input until _orderCallback hides it in the success or failure
		// handler.
		request.send(_orderCallback);


	}

    /**
     * Hotel counterpart of handleConfirmationSelected: it uses the given activity for tracking and
     * context and sends with _orderCallbackForHotels, built by prepareHelpersForHotel.
     */
    private void handleConfirmationForHotelsSelected(OrderReply.FixedPrice fixedPrice, final CommonActivity activity)
    {
        ((MyApp)activity.getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Order")
                .setAction("Secondary option")
                .setLabel("Confirm order")
                .build());

        Log.d("DEBUG", "-- debug -- :: handleConfirmationSelected() --> MainMenuFragment");

        _fixedPrice = fixedPrice;
        _url = "url";

        OrderRequest request = newOrderRequest(fixedPrice, activity.getApplicationContext());
        request.generateMobileOrderRequest();

        _progress.setVisibility(View.VISIBLE);
        disableRootLayout();
        request.send(_orderCallbackForHotels);

    }

	/**
	 * Resends the same order after a no-capacity reply; storing the URL in _url prevents a second
	 * retry.
	 */
	private void retryOrderWithAlternativeUrl(String url) {

        Log.d("DEBUG", "-- debug -- :: retryOrderWithAlternativeUrl() --> MainMenuFragment");

        _url = url;

        OrderRequest request = newOrderRequest(_fixedPrice, getApplicationContext());
		request.generateMobileOrderRequest();

		_progress.setVisibility(View.VISIBLE);
		disableRootLayout();

		// The request goes to the provider URL instead of the default host; the reply returns to
		// handleOrderSuccess.
		request.send(_orderCallback, url);
	}

	/**
	 * Asks for up to three other providers near the pickup location after no capacity; a
	 * NullPointerException while building the request is only logged, and the database is closed
	 * in either case.
	 */
	private void requestAlternativeProviders() {

        Log.d("DEBUG", "-- debug -- :: RequestAlternativeProviders() --> MainMenuFragment");

        openDB();
		try {
			OrderRequest request = new OrderRequest(getApplicationContext());
			request.setUserIdentification(_phone);
			// Limits the reply to three providers, so the choice dialog shows at most three
			// entries plus cancel.
			request.setMaxResult(3);
			request.setLocation(_address.location);
			request.generateAlternativeProvidersRequest();

			_progress.setVisibility(View.VISIBLE);
			disableRootLayout();

			request.send(_alternativeCallback);
		} catch (NullPointerException e) {
            // If the exception comes before disableRootLayout, the overlay is not shown and the
            // screen stays usable.
            Log.e("DEBUG", "Confirming order failed: " + e.getMessage() + "\n" + Log.getStackTraceString(e));
		} finally {
            closeDB();
		}
	}

	/**
	 * Turns the provider list into a choice dialog whose entries read "name : phone", with cancel
	 * as the last entry; an empty list or an error code shows a message instead.
	 */
	private void handleAlternativeSuccess(OrderReply reply) {

        Log.d("DEBUG", "-- debug -- :: handleAlternativeSuccess() --> MainMenuFragment");

        _progress.setVisibility(View.GONE);
		enableRootLayout();

		AnswerCode answerCode = reply.getAnswerCode();
		if (!answerCode.isError()) {
			List<OrderReply.Provider> providers = reply.getProviderList();

			if (!providers.isEmpty()) {
				// One extra slot holds the cancel entry; for example two providers give a
				// three-entry array.
				String[] options = new String[providers.size() + 1];
				options[providers.size()] = getString(R.string.alternative_menu_cancel);

				for (int i = 0; i < providers.size(); ++i) {
					OrderReply.Provider provider = providers.get(i);
					options[i] = provider.name + " : " + provider.phoneNum;
				}

				// The choice goes to handleAlternativeChosen, which parses the phone number back
				// out of the option text.
				startDialogFragment(ChoiceDialogFragment.newInstance(
                    R.string.alternative_menu_title, options, 0, _alternativeSelectionListener
                ), "choicedialog");
			} else {
				startDialogFragment(AlertDialogFragment.newInstance(
                    R.string.order_error_no_capacity_title, R.string.order_error_no_capacity
                ), "alertdialog");
			}
		} else {
			startDialogFragment(AlertDialogFragment.newInstance(
                answerCode.getTitle(), answerCode.getMessage()
            ), "alertdialog");
		}
	}

	/**
	 * A failed lookup of alternatives shows a generic error and unblocks the screen.
	 */
	private void handleAlternativeFailed(Exception error) {
        Log.d("DEBUG", "-- debug -- :: handleAlternativeFailed() --> MainMenuFragment");

        startDialogFragment(AlertDialogFragment.newInstance(R.string.order_error_generic_title, R.string.order_error_generic), "alertdialog");
        _progress.setVisibility(View.GONE);
		enableRootLayout();
	}

	/**
	 * Opens the system location settings; the GPS check in onResume runs again when the user
	 * returns.
	 */
	private void handleOpenGPSSelected() {

        ((MyApp)getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Order")
                .setAction("Secondary option")
                .setLabel("Show location settings from bad GPS")
                .build());

        Log.d("DEBUG", "-- debug -- :: handleOpenGPSSelected() --> MainMenuFragment");

        startAnimatedActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	/**
	 * Update the default name for the user, if the user clicked yes when asked if they wish to
	 * update.
	 */
	private void handleSaveNameSelected() {

        Log.d("DEBUG", "-- debug -- :: handleSaveNameSelected() --> MainMenuFragment");

		// Runs after handleMissingDetailsResult has assigned _name, so the name saved is the one
		// just entered.
		if (_name != null) {
            openDB();

            mDbHelper.setConfigName(_name);

            closeDB();
		}
	}

	/**
	 * Saves the eurobonus as the default, if the user answered yes when asked.
	 */
	private void handleSaveEurobonusSelected() {

        Log.d("DEBUG", "-- debug -- :: handleSaveEurobonusSelected() --> MainMenuFragment");
		if (_eurobonus != null) {
            openDB();

            mDbHelper.setConfigEurobonus(_eurobonus);

            closeDB();
		}
	}

	/**
	 * Called after a result is obtained from the dialog where the user has to explicitly enter
	 * the street number.
	 */
	private void handleNumberResult(LocationNumberFragment numberFragment) {

        Log.d("DEBUG", "-- debug -- :: handleNumberResult() --> MainMenuFragment");
		// The number fragment returns the full address with the street number added, which
		// replaces the pickup address.
		_address = numberFragment.getAddress();
		updatePrintableAddress();

		updateFixedPrice(null);
	}

	/**
	 * Called when the user has entered some new information, such as a new name and, or
	 * eurobonus.
	 */
	private void handleMissingDetailsResult(MissingDetailsFragment missingDetailsFragment) {

        Log.d("DEBUG", "-- debug -- :: handleMissingDetailsResult() --> MainMenuFragment");
		// Name and eurobonus are read first and assigned to the fields only after the save checks
		// below, which compare against the old values.
		String name = missingDetailsFragment.getName();
		String eurobonus = missingDetailsFragment.getEurobonus();
		_phone = missingDetailsFragment.getPhone();
		_account = missingDetailsFragment.getAccount();

		openDB();
		String defaultName = mDbHelper.getConfigName();
		String defaultEurobonus = mDbHelper.getConfigEurobonus();

		// Offer to save the name as default when no name was set before, no default name exists
		// and it's the first order.
		if (MyStrings.emptyOrNull(_name) && name != null && defaultName.isEmpty() && MyPreferences.INSTANCE.isFirstOrder()) {
			// The dialog is shown now but its yes button runs later, after _name has been set from
			// this result.
			startDialogFragment(AlertChoiceDialogFragment.newInstance(R.string.order_savename_title,
					R.string.order_savename_text, R.string.order_savename_yes,
					R.string.order_savename_no, _saveNameListener), "alertchoicedialog");
		}

		// Save phone as default when the user (phone) hasn't already set a default phone.
        if (MyStrings.emptyOrNull(mDbHelper.getConfigPhone())) {
            // A phone of 8 to 10 characters is saved as default; for example "12345678" is saved
            // while "1234567" and "12345678901" are not.
            if ((_phone != null) && (_phone.length() <= 10) && _phone.length() > 7) {
                mDbHelper.setConfigPhone(_phone);
            }
        }

		if (MyStrings.emptyOrNull(_eurobonus) && eurobonus != null && defaultEurobonus.isEmpty()) {
			MyPreferences.INSTANCE.isFirstOrder();
		}

		// checkLoginConsistency opens and closes the database itself, so the close below applies
		// to an already closed handle.
		checkLoginConsistency();
		closeDB();

		// Assigned after the dialog checks so that MyStrings.emptyOrNull(_name) above saw the
		// previous name.
		_name = name;
		_eurobonus = eurobonus;

		updateCurrentName();
		updateCurrentReference();

		updateFixedPrice(null);
	}

	/**
	 * Called with the result of the map fragment.
	 */
	private void handleMapResult(SelectLocationFragmentInterface slfi) {

        Log.d("DEBUG", "-- debug -- :: handleMapResult() --> MainMenuFragment");

        // The map returns "-1" for a free position, "0" for the current GPS position, or the id of
        // a stored address.
        String adr_id_str = slfi.getCurrentAddressId();
        // A free map pick has no stored row; address_id is set to "-1" even when the destination
        // is being edited.
        if (adr_id_str.equals("-1")) { //Open Street Map
			address_id = "-1";

            MyAddress adr = this._editingAddress.set(slfi.getCurrentAddress());
            _pointOfInterest = null;
            // The POI is built from the first seven characters of each coordinate string, giving
            // the "lat:..;lon:.." form that updateCurrentComment shows.
            String latStr = adr.getLatitudeString().substring(0,7);
            String lonStr = adr.getLongitudeString().substring(0,7);
            _pointOfInterest = "lat:" + latStr + ";lon:" + lonStr;

            this._editingAddress.updatePrintable();
			updateCurrentComment();

        } else if (adr_id_str.equals("0")) { //Current GPS location
            // Picking the GPS position switches the edited field to automatic; for the destination
            // this does nothing.
            _editingAddress.setAutomatic(true);
		} else {
			// A stored address is applied through updateGUIwithAddress with the street number from
			// the map result.
			MyAddress adr = _editingAddress.set(slfi.getCurrentAddress());
            updateGUIwithAddress(_editingAddress, adr_id_str, adr.streetNumber);
		}

		updateFixedPrice(null);
	}

    /// Applies a stored address (or the airport pickup address) to the given address field and
    /// updates the GUI; offers nearby points of interest for stored addresses.
    private void updateGUIwithAddress(AddressSetter addressPtr, String address_id_str, String streetnumber) {

        Log.d("DEBUG", "-- debug -- :: updateGUIwithAddress() --> MainMenuFragment");

		// Only accept valid addresses.
		if (address_id_str != null && !address_id_str.equals("0")) {

			// A concrete address replaces GPS mode, so tracking stops before the new address is
			// applied.
			addressPtr.setAutomatic(false);

            // The airport case does not read the database; it builds the terminal address from the
            // airport fields collected by the dialog chain.
            if (address_id_str.equals("AIRPORT_PICKUP")) {

                // With neither flight nor time chosen the chain is incomplete, so nothing is
                // applied.
                if (_airportpickup_flight.isEmpty() && _airportpickup_time.isEmpty())
					return;

                // An immediate pickup resets the pickup time to now; a scheduled one puts flight,
                // baggage and arrival time into the comment, which replaces any earlier comment.
                if (_airportpickup_time.equals("now"))
					setCurrentTime();
                else
                    _comment = "Flight: " + _airportpickup_flight + ", Bagage: " + _airportpickup_bagage + ", Arrival: " + _airportpickup_time ;

                // Makes newOrderRequest treat the order as an airport pickup and send its extra
                // attributes.
                _pointOfInterest = "AIRPORT_PICKUP";

                // Both recognized providers use the same two terminal addresses, "T3" selecting
                // one and anything else the other; other providers get no address.
                switch(getString(R.string.app_provider)) {
                    case "dantaxi":
                        if (_airportpickup_terminal.equals("T3"))
                            addressPtr.set(new MyAddress("CPH/Udenrigs, Terminal ", "3", "", "2770", "Kastrup", MyAddress.locationOf(55.629029, 12.650233)));
                        else
                            addressPtr.set(new MyAddress("CPH/Indenrigs, Terminal ", "1", "", "2770", "Kastrup", MyAddress.locationOf(55.629026, 12.631235)));
                        break;

                    case "taxinord":
                        if (_airportpickup_terminal.equals("T3"))
                            addressPtr.set(new MyAddress("CPH/Udenrigs, Terminal ", "3", "", "2770", "Kastrup", MyAddress.locationOf(55.629029, 12.650233)));
                        else
                            addressPtr.set(new MyAddress("CPH/Indenrigs, Terminal ", "1", "", "2770", "Kastrup", MyAddress.locationOf(55.629026, 12.631235)));
                        break;

                    default:
                        Log.e("DEBUG", "Airport not implemented!");
                        break;
                }

                updatePrintableAddress();
                updateCurrentComment();

            } else {
                // Any other id must be a numeric row id; a non-numeric value would throw
                // NumberFormatException here.
                long add_id = Long.valueOf(address_id_str);
                openDB();
                AddressObject adrObj = mDbHelper.fetchOrderAddress(add_id);
                closeDB();

                if (adrObj != null) {
                    // Only the pickup field updates the validity flag, the source id and the POI;
                    // a destination leaves them unchanged.
                    if (addressPtr == _addressPtr) {
                        _addressValid = true;
                        this.address_id = address_id_str;
                        _pointOfInterest = "";
                    }

                    // A copy of the stored address is applied, so later edits such as the street
                    // number below do not change the stored object.
                    addressPtr.set(new MyAddress(adrObj.getAddress()));

                    // A street number from the caller, such as a typed guess or a favorite's
                    // number, overrides the stored one.
                    if (!MyStrings.emptyOrNull(streetnumber))
                        addressPtr.get().streetNumber = streetnumber;

                    openDB();
                    // Looks up POIs around the address with a search value of 2000 and then
                    // filters them by each POI's own radius below.
                    List<PointOfInterestObject> list = mDbHelper.fetchPointOfInterestObjectList(
                            MyAddress.latLngOf(adrObj.getLocation()),
                            2000);
                    closeDB();

                    if (!list.isEmpty()) {
                        // Up to four matching names are collected in stringList; the placeholder
                        // strings are overwritten by real matches.
                        int matches = 0;
                        String[] stringList = new String[4];
                        stringList[0] = "poi 1";
                        stringList[1] = "poi 2";
                        stringList[2] = "poi 3";
                        stringList[3] = "poi 4";

                        for (PointOfInterestObject poi : list) {
                            if (poi == null)
                                continue;

                            // Check the delta between the selected address and the POI.
                            Location selectedAddressLocation = new Location("selected");
                            selectedAddressLocation.setLatitude(adrObj.getLatitude());
                            selectedAddressLocation.setLongitude(adrObj.getLongitude());
                            float delta_lat_lon = selectedAddressLocation.distanceTo(selectedAddressLocation);
                            Location selectedPoiLocation = new Location("poi");
                            selectedPoiLocation.setLatitude(poi.getLatitude());
                            selectedPoiLocation.setLongitude(poi.getLongitude());
                            delta_lat_lon = selectedAddressLocation.distanceTo(selectedPoiLocation);

                            Log.d("DEBUG", "-- debug -- distance i meters between selected and poi location = " + poi.getId() + " : " + delta_lat_lon);

                            // Add POIs to a string array, so we can decide in the user interface which one is the desired POI.
                            if (delta_lat_lon < poi.getRadius()) { //poi.getRadius(): value in meters.
                                // A POI matches when the address lies within its radius; the match
                                // is stored at the next free slot.
                                stringList[matches] = poi.getName();
                                matches++;
                            }
                            // The loop stops after the fourth match, so the four-slot array cannot
                            // overflow.
                            if (matches > 3) {
                                break;
                            }
                        }
                        if (matches > 0) {
                            // At most three names are offered plus cancel; for example 2 matches
                            // give an array of 3, and 4 matches give an array of 4 with the first
                            // three names.
                            int stringListLength = Math.min(matches, 3) + 1;
                            String[] options = new String[stringListLength];  // +1 To reserve extra space for the cancel option.
                            for (int j = 0; j < options.length - 1; ++j) {
                                options[j] = stringList[j];
                            }
                            // The last entry is cancel; choosing it goes through
                            // _poiSelectionListener like any other option.
                            options[options.length - 1] = getString(R.string.poi_menu_cancel);
                            startDialogFragment(ChoiceDialogFragment.newInstance(
                                    R.string.poi_menu_title, options, 0, _poiSelectionListener
                            ), "choicedialog");
                        }
                    }

                } else {
                    // A missing row falls back to GPS for the pickup field; for the destination
                    // this does nothing.
                    addressPtr.setAutomatic(true);
                }

                // The menu item and comment are refreshed even when the POI dialog is still open,
                // since its choice only changes the POI.
                updateFixedPrice(null);
                addressPtr.updatePrintable();
                updateCurrentComment();
            }

		} else {
            Log.d("DEBUG", "-- debug -- return invalid address_id_str = " + address_id_str + " :: updateGUIwithAddress() --> MainMenuFragment");
        }
	}

	private void handleFavoriteResult(FavoriteListFragment favorite) {

        Log.d("DEBUG", "-- debug -- :: handleFavoriteResult() --> MainMenuFragment");
		// A favorite provides a street number and possibly a comment; these are written into the
		// current address before updateGUIwithAddress replaces it with the stored row.
		String address_id_str = favorite.getAddressId_str();

		if (address_id_str != null) {
            openDB();
            FavoritObject favoraddr = mDbHelper.fetchFavoritObject(address_id_str);
            closeDB();

            if (favoraddr != null) {
    			// The street number is written to the old address object, then passed on below so
    			// the newly applied address gets it too.
    			_editingAddress.get().streetNumber = favoraddr.getStreetnumber();
                if (!MyStrings.emptyOrNull(favoraddr.getComment())) {
                    _comment = favoraddr.getComment();
                }
			}
		}

        // A null id from the favorite list reaches updateGUIwithAddress, which ignores it.
        updateGUIwithAddress(_editingAddress, address_id_str, _editingAddress.get().streetNumber);
	}

	private void handleFindAddressResult(AddressListFragment addressListFragment) {

        Log.d("DEBUG", "-- debug -- :: handleFindAddressResult() --> MainMenuFragment");

        String address_id_str = addressListFragment.getAddressId_str();

		// Null or "0" means no address was picked, so the input dialog reopens with the typed text
		// kept; updateGUIwithAddress then does nothing for that id.
		if (address_id_str == null || address_id_str.equals("0")) {
			enterAddress(true);
		}

        updateGUIwithAddress(_editingAddress, address_id_str, null);
	}

	private void handleRecentResult(RecentListFragment recent) {

        Log.d("DEBUG", "-- debug -- :: handleRecentResult() --> MainMenuFragment");
		String address_id_str = recent.getAddressId_str();

        // The recent list gives a stored address id; null or "0" is ignored by
        // updateGUIwithAddress.
        updateGUIwithAddress(_editingAddress, address_id_str, null);
	}

	private void enterAddress(boolean startFromScratch) {
		// startFromScratch true keeps the previous text so the user can correct it; false starts
		// empty.
		if (!startFromScratch)
            _typedAddress = "";

        Log.d("DEBUG", MyStrings.joinNonEmpty("enterAddress", _typedAddress, ": "));
		startDialogFragment(InputDialogFragment.newInstance(R.string.address_input_title, _typedAddress, _typedAddressSetListener), "inputdialog");
	}

    private void handlePoiChosen(int id, String option_str) {

        Log.d("DEBUG", "-- debug -- :: handlePoiChosen() --> MainMenuFragment");
        // The chosen POI name, or "" for the int overload, becomes the location hint sent with the
        // addresses.
        _pointOfInterest = option_str;

        updateCurrentComment();

        updateFixedPrice(null);
    }

    private void handleAirportPickupTerminalChosen(int id, String option_str) {
        Log.d("DEBUG", "-- debug -- :: handleAirportPickupTerminalChosen() --> MainMenuFragment");

        // Choosing a terminal starts a new airport entry, so earlier answers and the comment are
        // cleared.
        _airportpickup_terminal = "";
        _airportpickup_flight = "";
        _airportpickup_time = "";
        _airportpickup_bagage = "";

        _comment = "";

        // Marks the pickup as airport-based; handleTimeSet and handleOrderSuccess check this
        // value.
        this.address_id = "AIRPORT_PICKUP";

        // Ids 0 and 1 select "T3" and "T1" for the recognized providers; other providers log an
        // error and skip straight to the now-or-later question.
        switch(getString(R.string.app_provider)) {
            case "dantaxi":
                if      (id == 0)   _airportpickup_terminal = "T3";
                else if (id == 1)   _airportpickup_terminal = "T1";
                break;

            case "taxinord":
                if      (id == 0)   _airportpickup_terminal = "T3";
                else if (id == 1)   _airportpickup_terminal = "T1";
                break;

            default:
                Log.e("DEBUG", "Airport not implemented!");
                startDialogFragment(ChoiceDialogFragment.newInstance(
                        R.string.airportpickup_now_menu_title, R.array.airportpickup_now_menu, 0,
                        _airportpickupNowSelectionListener), "choicedialog");
                return;
        }

        if      (id == 0)   _airportpickup_terminal = "T3";
        else if (id == 1)   _airportpickup_terminal = "T1";

        // Next step of the chain: immediate pickup or a later arrival.
        startDialogFragment(ChoiceDialogFragment.newInstance(
                R.string.airportpickup_now_menu_title, R.array.airportpickup_now_menu, 0,
                _airportpickupNowSelectionListener), "choicedialog");
    }

    private void handleAirportPickupNowChosen(int id, String option_str) {
        Log.d("DEBUG", "-- debug -- :: handleAirportPickupNowChosen() --> MainMenuFragment");
        // Id 0 means an immediate pickup and applies the terminal address at once; id 1 asks for
        // the flight number first.
        if (id == 0) {
            _airportpickup_time = "now";
            updateGUIwithAddress(_editingAddress, "AIRPORT_PICKUP", null);
        } else if (id == 1) {
            startDialogFragment(InputDialogFragment.newInstance(R.string.airportpickup_flight_input_title, _airportpickup_flight, _airportpickupFlightSetListener), "inputdialog");
        }
    }

    private void handleAirportPickupFlightChosen(String flight) {
        Log.d("DEBUG", "-- debug -- :: handleAirportPickupFlightChosen() --> MainMenuFragment");

        // Keep user from entering no flight and keep cycling.
        if (MyStrings.emptyOrNull(flight)) {
            return;
        }

        // A non-empty flight number leads to the baggage question.
        _airportpickup_flight = flight;

        startDialogFragment(ChoiceDialogFragment.newInstance(
                R.string.airportpickup_yesno_menu_title, R.array.airportpickup_yesno_menu, 0,
                _airportpickupBagageSelectionListener), "choicedialog");
    }

    private void handleAirportPickupBagageChosen(int id, String option_str) {
        Log.d("DEBUG", "-- debug -- :: handleAirportPickupBagageChosen() --> MainMenuFragment");
        // Baggage is recorded as "YES" or "NO" and later placed in the comment.
        if (id == 0) {
            _airportpickup_bagage = "YES";
        } else if (id == 1) {
            _airportpickup_bagage = "NO";
        }

        // The chain continues with the date and time dialogs, which end in handleTimeSet applying
        // the airport address.
        startDialogFragment(DateDialogFragment.newInstance(_pickupTime, _dateSetListener), "datedialog");
    }

    private void handleAlternativeChosen(int id, String option_str) {

        Log.d("DEBUG", "-- debug -- :: handleAlternativeChosen() --> MainMenuFragment");

		if (option_str != null) {
			// The option text has the form "name : phone"; the number is everything after the
			// three-character delimiter, for example "Cab : 12345" gives "12345".
			int colon = option_str.indexOf(" : ");
			if (colon >= 0) {
				String number = option_str.substring(colon + 3); // 3 is the length of the delimiter
				// The call is placed only when PhoneNumberUtils accepts the text as a global phone
				// number, so the cancel entry places no call.
				if (PhoneNumberUtils.isGlobalPhoneNumber(number)) {
					Uri uri = Uri.parse("tel:" + number);
					startAnimatedActivity(new Intent(Intent.ACTION_CALL, uri));
				}
			}
		}
    }

    private void handleOptionsResult(OptionsFragment options) {

        Log.d("DEBUG", "-- debug -- :: handleOptionsResult() --> MainMenuFragment");
        // The options fragment returns the edited attributes and passenger count, which replace
        // the current ones.
        _carproperties = options.getAttributes();
        _numPeople = options.getNumPeople();

        updateCurrentOptions();
        updateFixedPrice(null);
    }

    private void handleCommentsResult(CommentFragment comments) {

        Log.d("DEBUG", "-- debug -- :: handleCommentsResult() --> MainMenuFragment");
        _comment = comments.getComment();
        updateCurrentComment();
        updateFixedPrice(null);
    }

    private void handleReferenceResult(ReferenceFragment reference) {

        Log.d("DEBUG", "-- debug -- :: handleReferenceResult() --> MainMenuFragment");
        _reference = reference.getReference();
        updateCurrentReference();
        updateFixedPrice(null);
    }

    private void handleProjectResult(ProjectFragment project) {

        Log.d("DEBUG", "-- debug -- :: handleProjectResult() --> MainMenuFragment");
        _project = project.getProject();
        updateCurrentProject();
        updateFixedPrice(null);
    }

	/**
	 * Handle position updates from the GPS location server, also updates the text in the GUI.
	 */
	private void handleLocationUpdates(Location location) {
        Log.d("DEBUG", "-- debug -- :: handleLocationUpdates() --> MainMenuFragment");

        Log.d("DEBUG", "-- debug -- Provider = " + location.getProvider() + "; Accuracy = " + location.getAccuracy() + " : handleLocationUpdates() --> MainMenuFragment");

        // The accuracy marker is updated for every fix, including the first one skipped below.
        updateAddressAccuracyString(location.getAccuracy());

        // Every fix is passed to LocationGuesser, which may match it to a stored location and
        // address.
        LocationGuesser.Guess guess = LocationGuesser.updateLocation(mDbHelper, location);

        // The first fix after automatic mode is switched on only updates the accuracy and the
        // guesser and is not applied.
        if (_gotFirstLocationUpdate == false) {
			_gotFirstLocationUpdate = true;
            return;
		}

        // Without a location guess the pickup stays in automatic mode and waits for the next fix.
        if (guess.location == null) {
			return;
        }

		// A usable guess ends automatic mode, which stops the location service, so later fixes are
		// not delivered.
		setAutomaticAddress(false);
		_addressMenuItem.setText(R.string.mainmenu_location_finding);

        if (guess.address == null) {
			// Without a stored address the position is reverse-geocoded, and the result arrives in
			// handleAddressRetrieved.
			getAddress(guess.location.getLatitude(), guess.location.getLongitude());
        } else {
			// dt_rem_date Current unix datetime.
			long dt_rem_date = System.currentTimeMillis() / 1000;
			// A reused stored address gets the current Unix time and a usage count one higher, for
			// example 4 becomes 5.
			guess.address.setDate(dt_rem_date);
			guess.address.setUsedCounter(guess.address.getUsedCounter() + 1);

			openDB();
			long id = mDbHelper.updateAddress(guess.address.getId(), guess.address, 0);
			closeDB();

			Log.d("DEBUG", "-- debug -- mDbHelper.updateAddress(address_id, usedCounter)  = (" + id + ", " + guess.address.getUsedCounter() + ") - handleLocationUpdates :: MainMenu");


            // The guessed stored address is applied to the pickup field by its row id.
            updateGUIwithAddress(_addressPtr, guess.address.getId_str(), null);

            openDB();
			FacebookObject initFacebookObject = mDbHelper.fetchFacebookObject(1);
            closeDB();

			String unique_facebook_id_str = initFacebookObject.getUniqeID();
			String facebook_id_str = initFacebookObject.getFBid();
			String birthday_str = initFacebookObject.getBirthday();
			String gender_str = initFacebookObject.getGender();

			String country_str = _address.city;
			String location_str = _address.zip;
        }
	}

    private void handleAddressSet(String address) {

        Log.d("DEBUG", "-- debug -- :: handleAddressSet() --> MainMenuFragment");
        _typedAddress = address;

        // in-house address matching
        Matcher m = MyAddress.StreetNumberInAddress.matcher(address);
        // m.find searches anywhere in the text; group 1 of StreetNumberInAddress holds the number,
        // and no match gives null.
        _enteredAddressStreetNumberGuess = m.find() ? m.group(1) : null;

        // Geocoding runs asynchronously, and the candidates come back in handleGetAddressByName.
        MyGeocoder.getAddress(getActivity(), _handler, this, address);
    }

    @Override
    public void handleGetAddressByName(List<Address> list) {

        Log.d("DEBUG", "-- debug -- :: handleGetAddressByName() --> MainMenuFragment");
        // The street number guess is passed to the address list, whose choice returns through
        // FIND_ADDRESS_REQUEST_CODE to handleFindAddressResult.
        startFragmentForResult(AddressListFragment.newInstance(getString(R.string.address_input_choose), true,
                                              list, _enteredAddressStreetNumberGuess), FIND_ADDRESS_REQUEST_CODE);
    }

    private void handleTimeSet(int hour, int minute) {

        Log.d("DEBUG", "-- debug -- :: handleTimeSet(" + hour + ", " + minute + ") --> MainMenuFragment");

        // Once an airport pickup has a time, a second time pick is rejected, so a later time
        // dialog cannot change the airport comment.
        if ((this.address_id != null) && (this.address_id.equals("AIRPORT_PICKUP")) && !_airportpickup_time.isEmpty()) {
            Log.d("DEBUG", "-- debug -- reject setting time again on a AIRPORT_PICKUP ! :: handleTimeSet() --> MainMenuFragment");
            return;
        }

        // The date comes from the fields set by the date dialog; the month is zero-based as in
        // Calendar.
        Calendar newDate = new GregorianCalendar(_selectedYear, _selectedMonth, _selectedDay,
                                                 hour, minute);
        // A time in the past is replaced by the current time, for example a pick of 08:00 at 08:30
        // becomes 08:30.
        _pickupTime = newDate.before(validDateBegin()) ? validDateBegin() : newDate;
        updateCurrentTime();
        if ((this.address_id != null) && (this.address_id.equals("AIRPORT_PICKUP"))) {
            // For a scheduled airport pickup the chosen time is kept as "dd/MM/yy HH:mm" text, for
            // example 05/03/24 14:35, for the comment.
            if (_airportpickup_time.isEmpty())
                _airportpickup_time = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.US).format(_pickupTime.getTime());

            // The airport address is applied to the pickup field with the time now known.
            updateGUIwithAddress(_addressPtr, "AIRPORT_PICKUP", null);
        }

        updateFixedPrice(null);
    }

    /**
     * Earliest allowed pickup time: the current moment, as a new Calendar on each call.
     */
    public static final Calendar validDateBegin() {
        return Calendar.getInstance();
    }

    /**
     * Latest allowed pickup time, reading the account's maximum days from its own DbAdapter, so it
     * can be called without a fragment.
     */
    public static final Calendar validDateEnd(Context context) {
        long accountMaxDays;
        DbAdapter helper;
        helper = new DbAdapter(context);
        helper.open();
        accountMaxDays = helper.getConfigAccountMaxDays();
        helper.close();

        // Zero or negative means no limit is configured, so 7 days is used; for example 0 gives
        // now plus 7 days.
        if (accountMaxDays <= 0) {
            accountMaxDays = 7;	// Default
        }

		Calendar c = validDateBegin();
		// DAY_OF_MONTH addition rolls over months, so 7 days from the 28th lands in the next
		// month.
		c.add(Calendar.DAY_OF_MONTH, (int)accountMaxDays);
		return c;
	}

	private void handleDateSet(int year, int month, int day) {

        Log.d("DEBUG", "-- debug -- :: handleDateSet(" + year + ", " + month + ", " + day + ") --> MainMenuFragment");

        // The date is stored before the time dialog opens, because that dialog is created with the
        // chosen date.
        _selectedYear = year;
        _selectedMonth = month;
        _selectedDay = day;

        // The time dialog starts at the current pickup hour and minute.
        startDialogFragment(TimeDialogFragment.newInstance(
            _pickupTime.get(Calendar.HOUR_OF_DAY), _pickupTime.get(Calendar.MINUTE),
            _timeSetListener, _selectedYear, _selectedMonth, _selectedDay), "timedialog");
    }

	private void handleTimeButtonClick(View button) {

        ((MyApp)getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Order")
                .setAction("Main option")
                .setLabel("Pick up time")
                .build());

        Log.d("DEBUG", "-- debug -- :: handleTimeButtonClick() --> MainMenuFragment");
        // A click within one second of the previous accepted click is dropped, so a double tap
        // opens only one dialog.
        if (!isButtonReady()) {
            return;
        }

        // Starts the date dialog; its result continues through handleDateSet and then
        // handleTimeSet.
        startDialogFragment(DateDialogFragment.newInstance(_pickupTime, _dateSetListener), "datedialog");

    }

    private void handleNameButtonClick(View button) {

        ((MyApp)getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Order")
                .setAction("Main option")
                .setLabel("Customer info")
                .build());

        Log.d("DEBUG", "-- debug -- :: handleNameButtonClick() --> MainMenuFragment");
        if (!isButtonReady()) {
            return;
        }

        // The details fragment gets the current values and returns through DETAILS_REQUEST_CODE to
        // handleMissingDetailsResult.
        startFragmentForResult(MissingDetailsFragment.newInstance(
            _phone, _name, _eurobonus, _account, 0, null, null, false
        ), DETAILS_REQUEST_CODE);
    }

	/// Opens the pickup address menu.
	private void handleAddressButtonClick(View button) {

        ((MyApp)getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Order")
                .setAction("Main option")
                .setLabel("Pick up address")
                .build());

        Log.d("DEBUG", "-- debug -- :: handleAddressButtonClick() --> MainMenuFragment");
        if (!isButtonReady()) {
            return;
        }

        // The menu id is passed twice: as the option array and as the id _menuSelectionListener
        // uses to pick the pickup field.
        startDialogFragment(ChoiceDialogFragment.newInstance(
            R.string.address_menu_title, R.array.address_menu, _menuSelectionListener,
            R.array.address_menu
		), "choicedialog");
    }

    private void handleDestinationAddressButtonClick(View button) {

        ((MyApp)getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Order")
                .setAction("Main option")
                .setLabel("Drop off address")
                .build());

        Log.d("DEBUG", "-- debug -- :: handleDestinationAddressButtonClick() --> MainMenuFragment");
        if (!isButtonReady()) {
            return;
        }


        // Same menu flow as the pickup address, with the destination array selecting
        // _destinationAddressPtr.
        startDialogFragment(ChoiceDialogFragment.newInstance(
            R.string.address_menu_title, R.array.destination_address_menu, _menuSelectionListener,
            R.array.destination_address_menu
		), "choicedialog");

    }

    private void handleOptionsButtonClick(View button) {

        ((MyApp)getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Order")
                .setAction("Main option")
                .setLabel("Order options")
                .build());

        Log.d("DEBUG", "-- debug -- :: handleOptionsButtonClick() --> MainMenuFragment");
        if (!isButtonReady()) {
            return;
        }

        // The available attribute list comes from the database so the options screen can show the
        // current choices.
        mDbHelper.open();
        ArrayList<OrderReply.Attribute> attributes = mDbHelper.getCarpropertyList();
        mDbHelper.close();

        // A copy of the attribute list is passed, so the options screen cannot change
        // _carproperties until its result is accepted.
        startFragmentForResult(OptionsFragment.newInstance(new ArrayList<String>(_carproperties), _numPeople, attributes), OPTIONS_REQUEST_CODE);
    }

    private void handleCommentButtonClick(View button) {

        ((MyApp)getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Order")
                .setAction("Main option")
                .setLabel("Add comment")
                .build());

        Log.d("DEBUG", "-- debug -- :: handleCommentButtonClick() --> MainMenuFragment");
        if (!isButtonReady()) {
            return;
        }

        // The comment fragment returns through COMMENTS_REQUEST_CODE to handleCommentsResult.
        startFragmentForResult(CommentFragment.newInstance(_comment, false), COMMENTS_REQUEST_CODE);
    }

    private void handleReferenceButtonClick(View button) {

        ((MyApp)getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Order")
                .setAction("Main option")
                .setLabel("Add reference")
                .build());

        Log.d("DEBUG", "-- debug -- :: handleReferenceButtonClick() --> MainMenuFragment");
        if (!isButtonReady()) {
            return;
        }

        startFragmentForResult(ReferenceFragment.newInstance(_reference), REFERENCE_REQUEST_CODE);
    }

    private void handleProjectButtonClick(View button) {

        ((MyApp)getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Order")
                .setAction("Main option")
                .setLabel("Add project")
                .build());

        Log.d("DEBUG", "-- debug -- :: handleProjectButtonClick() --> MainMenuFragment");
        if (!isButtonReady()) {
            return;
        }

        startFragmentForResult(ProjectFragment.newInstance(_project), PROJECT_REQUEST_CODE);
    }

	private boolean haveBasicAddress() {
		// Street, zip and city must all be present; the literal text "null" counts as missing, as
		// stored rows may contain it.
		return !(_address.street == null || _address.zip == null || _address.city == null
				|| "null".equals(_address.street)
				|| "null".equals(_address.zip)
				|| "null".equals(_address.city));
	}

	private boolean haveRestOfAddress() {
		// A missing street number, or one stored as "null", sends the user to
		// LocationNumberFragment before ordering.
		return !(_address.testStreetNumber() == Field.Missing
				|| "null".equals(_address.streetNumber));
	}

	private boolean haveNameAndPhone() {
		// Whitespace-only values count as missing; for example a name of "  " fails the check.
		return !(_name == null || _name.trim().isEmpty()
				|| _phone == null || _phone.trim().isEmpty());
	}

	/**
	 * Prepares the hotel path, which may run without this fragment's view: it builds the hotel
	 * callback and creates the database helper, progress bar and overlay only where they are
	 * missing.
	 */
	private void prepareHelpersForHotel(final CommonActivity activity) {
		_orderCallbackForHotels = new OrderRequest.Callback() {
			@Override
			public void onReply(OrderReply reply, Exception error) {
				if (reply != null) {
					Log.d("DEBUG", "Order success...");
					handleOrderSuccessForHotels(activity, reply);
				} else {
					Log.d("DEBUG", "Order cancelled...");
					handleOrderFailedForHotels(activity, error);
				}
			}
		};

		// The fragment may not be attached, so a DbAdapter is created from the given activity when
		// none exists.
		if (mDbHelper == null) {
			mDbHelper = new DbAdapter(activity);
		}

		if (_progress == null) {
			_progress = (ProgressBar)activity.findViewById(R.id.mainmenu_progress);
		}

		if (_overlayDialog == null) {
			// Non-cancelable so the hotel guest cannot dismiss it while an order is running.
			_overlayDialog = new Dialog(activity, android.R.style.Theme_Panel);
			_overlayDialog.setCancelable(false);
		}

		enableRootLayout();
	}

	/**
	 * Loads order data for a hotel order: time, name, reference and comment come from the caller,
	 * phone, account and the fixed address from the config.
	 */
	private void prepareDataForHotel(CommonActivity activity, Calendar time, boolean isOrderNow, String name, String reference, String comment) {
		mDbHelper.open();

		_pickupTime = time;
		_isOrderNow = isOrderNow;

		// A locked config name always wins; otherwise the given name is used, with the config name
		// as fallback when it is null or empty.
		if (mDbHelper.getConfigNameLocked())
			_name = mDbHelper.getConfigName();
		else {
			_name      = name;
			if (_name == null || _name.equals(""))
				_name = mDbHelper.getConfigName();
		}

		_comment = comment;
		_reference = reference;
		_phone     = mDbHelper.getConfigPhone();
		_account = mDbHelper.getConfigAccountInfo();

		// A fixed address id of 0 leaves the pickup address unchanged, which then usually fails
		// haveBasicAddress.
		long fixedAddressId = mDbHelper.getConfigFixedAddressId();
		if (fixedAddressId != 0) {
			_address = mDbHelper.fetchOrderAddress(fixedAddressId).getAddress();
			_addressValid = true;

			address_id = "";
			_pointOfInterest = "";
		}

		mDbHelper.close();
	}


	/**
	 * Entry point for hotel orders: helpers are prepared first, then data is loaded, then the same
	 * address and name checks run before the confirmation dialog is shown through the given
	 * activity.
	 */
	public void executeOrderForHotels(boolean isOrderNow, Calendar time, String name, String reference, String comment, final CommonActivity activity) {

        Log.d("DEBUG", "-- debug -- :: executeOrder() --> MainMenuFragment");

		prepareHelpersForHotel(activity);
		clearFieldsIfInTabletMode();
		prepareDataForHotel(activity, time, isOrderNow, name, reference, comment);

		// Unlike the normal path, a missing street number only shows the missing-address message,
		// since there is no number screen here.
		if (!haveBasicAddress()) {
			activity.startDialogFragment(AlertDialogFragment.newInstance(R.string.order_missing_address_title, R.string.order_missing_address), "alertdialog");
			return;
		}

		if (!haveRestOfAddress()) {
			activity.startDialogFragment(AlertDialogFragment.newInstance(R.string.order_missing_address_title, R.string.order_missing_address), "alertdialog");
			return;
		}

		if (!haveNameAndPhone()) {
			activity.startDialogFragment(AlertDialogFragment.newInstance(R.string.order_missing_details_title, R.string.order_missing_details), "alertdialog");
			return;
		}

		// The dialog shows the formatted addresses without a price; confirming sends the order
		// through handleConfirmationForHotelsSelected.
		activity.startDialogFragment(
				OrderDialogFragment.newInstance(_address.toFormattedString(getActivity(), "\n"), !_destinationAddress.isEmpty() ? _destinationAddress.toFormattedString(getActivity(), "\n") : null, null,
						new OrderDialogFragment.OnOrderSelectedListener() {
							@Override
							public void onPositiveButton(OrderReply.FixedPrice fixedPrice) {
								handleConfirmationForHotelsSelected(fixedPrice, activity);
							}

							@Override
							public void onNegativeButton() {
								((MyApp)activity.getApplication()).getTracker().send(new HitBuilders.EventBuilder()
										.setCategory("Order")
										.setAction("Secondary option")
										.setLabel("Cancel order")
										.build());
							}
						}),
				"alertchoicedialog");
	}

	/**
	 * Validates the order step by step and opens the screen that fixes the first missing part;
	 * only a complete order reaches the confirmation dialog or the price query.
	 */
	private void handleOrderButtonClick(View button) {

        Log.d("DEBUG", "-- debug -- :: handleOrderButtonClick() --> MainMenuFragment");
        if (!isButtonReady()) {
            return;
        }

        Log.d("DEBUG", _address.toString());


		// Both order buttons share this handler; the clicked view tells whether a fixed price is
		// wanted.
		boolean isFixedPriceButton = (button == _orderFixedPriceActionButton);

		if (isFixedPriceButton)
		{
			((MyApp)getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
					.setCategory("Order")
					.setAction("Main option")
					.setLabel("Place order with fixed price")
					.build());
		}
		else
		{
			((MyApp)getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
					.setCategory("Order")
					.setAction("Main option")
					.setLabel("Place order")
					.build());
		}

		// Without street, zip or city the order cannot go on, so only an alert is shown.
		if (!haveBasicAddress()) {
			startDialogFragment(
                AlertDialogFragment.newInstance(
                    R.string.order_missing_address_title, R.string.order_missing_address
                ), "alertdialog"
            );
			return;
		}

		if (!haveRestOfAddress()) {
			// A missing street number opens the number screen, whose result returns to
			// handleNumberResult.
			startFragmentForResult(LocationNumberFragment.newInstance(_address), NUMBER_REQUEST_CODE);
			return;
		}

		if (!haveNameAndPhone()) {
            ((MyApp)getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Order")
                    .setAction("Secondary option")
                    .setLabel("Customer info invalid")
                    .build());

            // Missing name or phone opens the details screen, whose result returns to
            // handleMissingDetailsResult.
            startFragmentForResult(MissingDetailsFragment.newInstance(
                _phone, _name, _eurobonus, _account, 0, null, null, false
            ), DETAILS_REQUEST_CODE);
            return;
        }

		// A fixed-price order needs the legal terms accepted once; the choice is stored in
		// MyPreferences.
		if (isFixedPriceButton && !MyPreferences.INSTANCE.getLegalFixedPriceAccept()) {
			startDialogFragment(
                    AlertChoiceDialogFragment.newInstance(
                        R.string.legal_fixed_price_title,
                        MyHtml.fromHtml(getString(R.string.legal_fixed_price)),
                        R.string.legal_fixed_price_yes,
                        R.string.legal_fixed_price_no,
                        new AlertChoiceDialogFragment.OnChoiceSelectedListener() {
                @Override public void onPositiveButton() {
					// After acceptance the click handler runs again for the fixed-price button,
					// now past the legal check.
					MyPreferences.INSTANCE.setLegalFixedPriceAccept(true);
					handleOrderButtonClick(_orderFixedPriceActionButton);
				}
				@Override public void onNegativeButton() {
				}
			}), "alertdialog");
            return;
		}

		// Multi-line address texts for the confirmation dialog; the destination is null when none
		// was chosen.
		String address_str = _address.toFormattedString(getActivity(), "\n");
        String destination_address_str = _destinationAddress.isEmpty() ? null : _destinationAddress.toFormattedString(getActivity(), "\n");

        OrderReply.FixedPrice fixedPrice = null;
        // The first fixed-price click only queries the price; its reply arrives in
        // _onPriceQueryReplyListener, and the user presses the button again to confirm.
        if (isFixedPriceButton && _fixedPrice == null) {
            OrderRequest request = newOrderRequest(null, getApplicationContext());
            request.generatePriceQueryRequest();

            _progress.setVisibility(View.VISIBLE);
            disableRootLayout();

            request.send(_onPriceQueryReplyListener);

            // The button text shows that a price is being fetched.
            _orderFixedPriceActionButton.setText(R.string.mainmenu_waiting_for_price);
        }
        else {
            // A normal order passes a null price; a fixed-price order passes the price already
            // received.
            if (isFixedPriceButton)
                fixedPrice = _fixedPrice;

            startDialogFragment(
                OrderDialogFragment.newInstance(
                    address_str, destination_address_str, fixedPrice,
                    _confirmListener), "alertchoicedialog");
        }
    }

	private void clearFieldsIfInTabletMode() {
	}

    private void updateFixedPrice(OrderReply.FixedPrice price) {
    }

    /**
     * Logs and opens the shared mDbHelper; each call is paired with closeDB in the same method.
     */
    private void openDB() {
        Log.d("DEBUG", "-- debug -- :: openDB() --> MainMenuFragment");

        mDbHelper.open();
    }

    private void closeDB() {
        Log.d("DEBUG", "-- debug -- :: closeDB() --> MainMenuFragment");

        mDbHelper.close();
    }

    /**
     * Posts _internetTask on _handler after ms milliseconds; 0 checks at once.
     */
    private void checkForInternet(int ms) {
        Log.d("DEBUG", "-- debug -- :: checkForInternet() --> MainMenuFragment");
        _handler.postDelayed(_internetTask, ms);
    }

	/**
	 * Returns whether Android reports an active network; without one it also records the offline
	 * state and shows the no-internet text in the address item.
	 */
	private boolean isNetworkAvailable() {
        Log.d("DEBUG", "-- debug -- :: isNetworkAvailable() --> MainMenuFragment");

		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();

		// The offline row stores the current Unix time, an empty connection name and a flag of 0.
		if (activeNetworkInfo == null) {
			// dt_rem_date Current unix datetime.
			long dtRemDate = System.currentTimeMillis() / 1000;

			// string connection ""
			// int is_visible 0
			InternetObject internet = new InternetObject(1, dtRemDate, "", 0);

			openDB();
    		mDbHelper.updateInternet(internet);
			closeDB();

			// The pickup item shows the no-internet text until an address update replaces it.
			_addressMenuItem.setText(R.string.mainmenu_no_internet);
			return false;
		}

		return true;
	}

	/**
	 * Returns the active network or null; handleInternetSuccess uses it for the connection type
	 * name.
	 */
	private NetworkInfo getNetworkInfo() {

        Log.d("DEBUG", "-- debug -- :: getNetworkInfo() --> MainMenuFragment");

        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	/**
	 * Ignores clicks that come less than a second after the previous accepted click.
	 */
	private boolean isButtonReady() {
        Log.d("DEBUG", "-- debug -- :: isButtonReady() --> MainMenuFragment");

        long now = System.currentTimeMillis();
		// Example: a click at t=5000 ms after an accepted click at t=4500 ms fails because 4500 is
		// not before 4000, while a click at t=5600 ms passes.
		if (lastClickTime < now - 1000) {
			lastClickTime = now;
			return true;
		}
		return false;
	}

	/**
	 * Finds the user-default for name, eurobonus, account stuff and so on, as stored in the DB.
	 */
	private void findDefaultValues() {

        Log.d("DEBUG", "-- debug -- :: findDefaultValues() --> MainMenuFragment");

		// Resets both addresses and the POI before loading defaults, so nothing from an earlier
		// order stays.
		_pointOfInterest = null;
		_address = new MyAddress();
        _destinationAddress = new MyAddress();
		// The pickup time restarts at the current time, rounded up by updateCurrentTime.
		setCurrentTime();
		_firstRun = true;

        openDB();
		_name = mDbHelper.getConfigName();
		_eurobonus = mDbHelper.getConfigEurobonus();
		_carproperties = mDbHelper.fetchConfigCarproperty();
		_numPeople = mDbHelper.getConfigNumPeople();
		_comment = mDbHelper.getConfigComments();
		_reference = mDbHelper.getConfigReference();
		_project = mDbHelper.getConfigProject();
		_phone = mDbHelper.getConfigPhone();
		_account = mDbHelper.getConfigAccountInfo();

		// A configured fixed address becomes the pickup; otherwise the pickup switches to GPS
		// below.
		long fixedAddressId = mDbHelper.getConfigFixedAddressId();
		if (fixedAddressId != 0) {
			_address = mDbHelper.fetchOrderAddress(fixedAddressId).getAddress();
			_addressValid = true;

			this.address_id = "";
			_pointOfInterest = "";
		}

        updatePrintableAddress();
        updatePrintableDestinationAddress();

		// Without a fixed address, automatic mode starts the location service and shows the
		// accuracy marker.
		if (fixedAddressId == 0)
			setAutomaticAddress(true);

        closeDB();

        updateCurrentName();
        updateCurrentOptions();
        updateCurrentComment();
        updateFixedPrice(null);
    }

    private void getGUIElements(View v) {

        Log.d("DEBUG", "-- debug -- :: getGUIElements() --> MainMenuFragment");

		// The menu layout is passed to BaseMenuItem.setListPositions once all items are set up.
		LinearLayout mainMenuLayout = (LinearLayout)v.findViewById(R.id.main_menu);

        _timeMenuItem = (MainMenuItem)v.findViewById(R.id.mainmenu_pickuptime_button);
        _timeMenuItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleTimeButtonClick(v);
            }
        });

        _nameMenuItem = (MainMenuItem)v.findViewById(R.id.mainmenu_name_button);
        _nameMenuItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleNameButtonClick(v);
            }
        });

        _addressMenuItem = (MainMenuItem)v.findViewById(R.id.mainmenu_address_button);
        _addressMenuItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleAddressButtonClick(v);
            }
        });

        _destinationAddressMenuItem = (MainMenuItem)v.findViewById(R.id.mainmenu_destination_address_button);
        _destinationAddressMenuItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleDestinationAddressButtonClick(v);
            }
        });
        // The destination item is hidden, so the destination menu cannot be opened from this
        // screen.
        _destinationAddressMenuItem.setVisibility(View.GONE);

        _optionsMenuItem = (PropertiesMenuItem)v.findViewById(R.id.mainmenu_options_button);
        _optionsMenuItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleOptionsButtonClick(v);
            }
        });
        // With no configured attributes the options item is hidden.
        if (Config.ATTRIBUTE_LIST.length <= 0)
            _optionsMenuItem.setVisibility(View.GONE);

        _referenceMenuItem = (MainMenuItem)v.findViewById(R.id.mainmenu_reference_button);
        _referenceMenuItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleReferenceButtonClick(v);
            }
        });

        _projectMenuItem = (MainMenuItem)v.findViewById(R.id.mainmenu_project_button);
        _projectMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleProjectButtonClick(v);
            }
        });

        _commentMenuItem = (MainMenuItem)v.findViewById(R.id.mainmenu_comment_button);
        _commentMenuItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleCommentButtonClick(v);
            }
        });

        _orderButtonsLabel = (TextView)v.findViewById(R.id.mainmenu_order_buttons_label);

        _orderFixedPriceActionButton = (ActionButton)v.findViewById(R.id.mainmenu_order_fixed_price_button);
        _orderFixedPriceActionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleOrderButtonClick(v);
            }
        });
        // The fixed-price button stays hidden while EnablePayment is false.
        if (!EnablePayment)
			_orderFixedPriceActionButton.setVisibility(View.GONE);

        _orderActionButton = (ActionButton)v.findViewById(R.id.mainmenu_order_button);
        _orderActionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleOrderButtonClick(v);
            }
        });

        // The test-server suffix is appended to both order button labels.
        if (!MyStrings.emptyOrNull(testServerString)) {
            _orderFixedPriceActionButton.setText(_orderFixedPriceActionButton.getText() + testServerString);
            _orderActionButton.setText(_orderActionButton.getText() + testServerString);
        }

        // Called after the visibility changes above, so it sees which items are hidden.
        BaseMenuItem.setListPositions(mainMenuLayout);

        _progress = (ProgressBar)v.findViewById(R.id.mainmenu_progress);

        // The overlay is created here and reused by disableRootLayout and enableRootLayout for
        // each request.
        _overlayDialog = new Dialog(getContext(), android.R.style.Theme_Panel);
        _overlayDialog.setCancelable(false);

        // These features are deactivated
        _referenceMenuItem.setVisibility(View.GONE);
        _projectMenuItem.setVisibility(View.GONE);
    }

    /**
     * Removes the layout's top padding and keeps its other paddings.
     */
    private void changeLayoutForTablet(LinearLayout ll){
        ll.setPadding(ll.getPaddingLeft(), 0, ll.getPaddingRight(), ll.getPaddingBottom());
    }

    /**
     * Sets menu items to 21 sp text and a button height of 60.
     */
    private void changeLayoutForTablet(BaseMenuItem mi){
        mi.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21f);
        mi.setButtonHeight(60);
    }

    /**
     * Allows text sizes from 10 to 100 sp and sets the button height to 100 dp in pixels for the
     * current display density.
     */
    private void changeLayoutForTablet(ActionButton ab){
        ab.setTextSizeRange(TypedValue.COMPLEX_UNIT_SP, 10f, 100f);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ab.getLayoutParams();
        lp.height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics()));
        lp.topMargin = 0;
        ab.setLayoutParams(lp);
    }

    /**
     * Removes vertical padding and sets 10 pixel top and bottom margins on the button.
     */
    private void changeLayoutForTabletSmall(ActionButton ab){
        ab.setPadding(ab.getPaddingLeft(), 0, ab.getPaddingRight(), 0);

        LinearLayout.LayoutParams lpdb = (LinearLayout.LayoutParams) ab.getLayoutParams();
        lpdb.topMargin = 10;
        lpdb.bottomMargin = 10;
        ab.setLayoutParams(lpdb);
    }

    /**
     * Sets the pickup time to now and refreshes the time item, which also rounds the minutes.
     */
    private void setCurrentTime() {
        Log.d("DEBUG", "-- debug -- :: setCurrentTime() --> MainMenuFragment");
        _pickupTime = Calendar.getInstance();
        updateCurrentTime();
    }

	/**
	 * Updates the text indicating the time set.
	 */
    private void updateCurrentTime() {
        // Rounding examples: minute 12 gives (12+4)/5*5 = 15, minute 15 stays 15, and minute 58
        // gives 60, which the lenient Calendar turns into minute 0 of the next hour.
        Log.d("DEBUG", "-- debug -- :: updateCurrentTime() --> MainMenuFragment");

        // Round the minutes up to a multiple of 5.
        _pickupTime.set(Calendar.MINUTE, ((_pickupTime.get(Calendar.MINUTE) + 5 - 1) / 5) * 5);

        // The item shows the rounded time, which is also what the order will send.
        _timeMenuItem.setText(_dateFormat.format(_pickupTime.getTime()));
    }

    private void updatePrintableAddress() {

        Log.d("DEBUG", "-- debug -- :: updatePrintableAddress() --> MainMenuFragment");
        // The item shows the address on one line and the tooltip shows it line by line.
        _addressMenuItem.setText(_address.toFormattedString(getActivity(), ", "));
        _addressMenuItem.setTooltip(_address.toFormattedString(getActivity(), "\n"));
        // Both order buttons are told whether the pickup address has street, zip and city, with
        // the address item as the reason.
        _orderActionButton.setEnabledBecause(_addressMenuItem, haveBasicAddress(), true);
        _orderFixedPriceActionButton.setEnabledBecause(_addressMenuItem, haveBasicAddress(), true);
    }

    private void updatePrintableDestinationAddress() {

       Log.d("DEBUG", "-- debug -- :: updatePrintableDestinationAddress() --> MainMenuFragment");
        // The destination is formatted like the pickup address; an empty destination gives an
        // empty text.
        _destinationAddressMenuItem.setText(_destinationAddress.toFormattedString(getActivity(), ", "));
        _destinationAddressMenuItem.setTooltip(_destinationAddress.toFormattedString(getActivity(), "\n"));
        // Only the fixed-price button takes the destination into account, with false as the last
        // argument, unlike the pickup checks.
        _orderFixedPriceActionButton.setEnabledBecause(_destinationAddressMenuItem, !_destinationAddress.isEmpty(), false);
    }

	private void updateCurrentName() {
        Log.d("DEBUG", "-- debug -- :: updateCurrentName() --> MainMenuFragment");

        // Name, phone, eurobonus and account are formatted by MissingDetailsFragment, so this item
        // matches the details screen.
        _nameMenuItem.setText(MissingDetailsFragment.format(mDbHelper, _name, _phone, _eurobonus, _account));
        _nameMenuItem.setTooltip(MissingDetailsFragment.formatTooltip(getActivity(), mDbHelper, _name, _phone, _eurobonus, _account));
        _orderActionButton.setEnabledBecause(_nameMenuItem, haveNameAndPhone(), true);
        _orderFixedPriceActionButton.setEnabledBecause(_nameMenuItem, haveNameAndPhone(), true);
    }


    private void updateCurrentComment() {

        Log.d("DEBUG", "-- debug -- :: updateCurrentComment() --> MainMenuFragment");
        // With a comment: no POI or an airport POI shows only the comment; another POI is shown in
        // front, for example "Poi = Station; Gate 2".
        if (_comment != null) {
            if ((_pointOfInterest == null) || ((_pointOfInterest != null) && _pointOfInterest.isEmpty()))
                _commentMenuItem.setText(_comment);
            else if (_pointOfInterest != null && _pointOfInterest.equals("AIRPORT_PICKUP"))
                _commentMenuItem.setText(_comment);
            else
                _commentMenuItem.setText("Poi = " + _pointOfInterest + "; " + _comment);
        } else {
            // Without a comment: no POI gives an empty text; a POI gives for example "Poi =
            // Station; ".
            if ((_pointOfInterest == null) || ((_pointOfInterest != null) && _pointOfInterest.isEmpty()))
                _commentMenuItem.setText("");
            else
                _commentMenuItem.setText("Poi = " + _pointOfInterest + "; " + MyStrings.nullToEmpty(_comment));
        }
    }

    private void updateCurrentReference() {
        Log.d("DEBUG", "-- debug -- :: updateCurrentReference() --> MainMenuFragment");
    }

    private void updateCurrentProject() {
        Log.d("DEBUG", "-- debug -- :: updateCurrentProject() --> MainMenuFragment");
    }

    private void updateCurrentOptions() {
        Log.d("DEBUG", "-- debug -- :: updateCurrentOptions() --> MainMenuFragment");
        // The options item gets the database helper to show the attribute names of the selected
        // codes.
        _optionsMenuItem.setProperties(mDbHelper, _carproperties, _numPeople);
    }

    private void hasNetworkAvailable() {
        Log.d("DEBUG", "-- debug -- :: hasNetworkAvailable() --> MainMenuFragment");

        // Shows a network alert whenever no active network is reported.
        if (!isNetworkAvailable()) {
            startDialogFragment(AlertDialogFragment.newInstance(
                R.string.order_network_title, R.string.order_network_text
            ), "alertdialog");
		}
	}

	private void hasGPSAbility() {
        Log.d("DEBUG", "-- debug -- :: hasGPSAbility() --> MainMenuFragment");

		// LOCATION_PROVIDERS_ALLOWED lists the enabled location providers; null or empty means
		// none, and the user is offered the location settings.
		final String LocationProvidersAllowed = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		if (LocationProvidersAllowed == null || "".equals(LocationProvidersAllowed.trim())) {
            startDialogFragment(AlertChoiceDialogFragment.newInstance(R.string.order_gps_title, R.string.order_gps_text,
					R.string.order_gps_yes, R.string.order_gps_no, _openGPSListener), "alertchoicedialog");
		}
	}

	@Override
	public void handleAddressRetrieved(Address address, double latitude, double longitude) {
        Log.d("DEBUG", "-- debug -- :: handleAddressRetrieved() --> MainMenuFragment");

        // A late geocoder result is ignored when a concrete pickup address has been applied
        // meanwhile.
        if (_addressValid == true) {
            MyApplication.INSTANCE.longToast("return : _addressValid is true  :: handleAddressRetrieved() --> MainMenuFragment");
            Log.d("DEBUG", "-- debug -- return <_addressValid = true> :: handleAddressRetrieved() --> MainMenuFragment");
            return;
        }

        // The fix coordinates are compared with the geocoded address to check that the address
        // really belongs to the position.
        Location currentLocation = new Location("original");
        currentLocation.setLatitude(latitude);
        currentLocation.setLongitude(longitude);

        Log.d("DEBUG", "-- debug -- current[lat ; lng]    = [" + latitude + " , " + longitude + "]");
        Log.d("DEBUG", "-- debug -- address[lat ; lng]    = [" + address.getLatitude() + " , " + address.getLongitude() + "]");

        Location addressLocation = new Location("");
        addressLocation.setLatitude(address.getLatitude());
        addressLocation.setLongitude(address.getLongitude());

        Log.d("DEBUG", "-- debug -- distance i meters from current location to closest address    = " + currentLocation.distanceTo(addressLocation));

        MyApplication.INSTANCE.longToast("distance gps to closest address = " + String.format(Locale.US, "%.2f", currentLocation.distanceTo(addressLocation)) + "m");
        // distanceTo is in meters; an address more than 200 m away, for example 350 m, clears the
        // pickup address instead of using it.
        if (currentLocation.distanceTo(addressLocation) > 200) {
			// Too far away from the current location, clear the address.
			_address = new MyAddress();
			updatePrintableAddress();
            updateFixedPrice(null);
            return;
        }

		// The geocoded address is stored as a new address row, so updateGUIwithAddress can apply
		// it by id like any stored address.
		_address = new MyAddress(address);
		openDB();
		long add_id = mDbHelper.createAddressObject("", _address);

        closeDB();

        // Applying it by id sets _addressValid and may offer nearby POIs.
        updateGUIwithAddress(_addressPtr, String.valueOf(add_id), null);

        openDB();
		FacebookObject initFacebookObject = mDbHelper.fetchFacebookObject(1);
        closeDB();

		String unique_facebook_id_str = initFacebookObject.getUniqeID();
		String facebook_id_str = initFacebookObject.getFBid();
		String birthday_str = initFacebookObject.getBirthday();
		String gender_str = initFacebookObject.getGender();

		String country_str = _address.city;
		String location_str = _address.zip;
	}

	private void getAddress(double latitude, double longitude) {
        Log.d("DEBUG", "-- debug -- getAddress() : MainMenu");
        // Invalidated before the lookup, so handleAddressRetrieved accepts the coming result.
        _addressValid = false;

		// Without network there is no lookup and the stored coordinates are zeroed.
		if (!isNetworkAvailable()) {
			Log.d("DEBUG", "-- debug -- return because isNetworkAvailable = false : getAddress() : MainMenu");
			_currentLatitude = 0;
			_currentLongitude = 0;
			return;
		}

		// The coordinates are kept for FetchMyDataTaskCompleteListener, which reports the
		// geocoding result.
		_currentLatitude = latitude;
		_currentLongitude = longitude;

		LatLng location = new LatLng(latitude, longitude);

        // Geocoding runs asynchronously and answers through handleAddressRetrieved.
        MyGeocoder.getAddress(this.getActivity(), this._handler, this, location);
	}

	private void setAutomaticAddress(boolean automaticAddress) {
        Log.d("DEBUG", "-- debug -- :: setAutomaticAddress() --> MainMenuFragment");
		// true resets the accuracy marker and the flags of the GPS flow and starts the location
		// service if needed; false stops the service.
		_automaticAddress = automaticAddress;

        if (_automaticAddress) {
            // 5000 is a very poor accuracy, which puts the marker at the far end until a real fix
            // arrives.
            updateAddressAccuracyString(5000.0f);
			_gotFirstLocationUpdate = false;
			_addressValid = false;
			_currentLatitude = 0;
			_currentLongitude = 0;
			if (_locationManager.getLocationServiceState_isStarted() == true) {
				Log.d("DEBUG", "-- debug -- startLocationService() allready started :: setAutomaticAddress() --> MainMenuFragment");
			}
			else {
				_locationManager.startLocationService(getActivity());
				Log.d("DEBUG", "-- debug -- startLocationService() :: setAutomaticAddress() --> MainMenuFragment");
			}
		} else {
			// Stopping is done unconditionally, also when the service was not running.
			_locationManager.stopLocationService();
			Log.d("DEBUG", "-- debug -- stopLocationService() :: setAutomaticAddress() --> MainMenuFragment");
		}

		updateFixedPrice(null);
	}

    // Shows the accuracy as a marker on a logarithmic scale of ten positions.
    private void updateAddressAccuracyString(float accuracy) {
        // Places the marker at 1 + 8 * log10(accuracy / 20), clamped to 0..9: 20 m gives slot 1,
        // 40 m slot 3, 2 m slot 0, and 5000 m slot 9; the tiny addend keeps log away from zero.
        double n1 = 1.0 / Math.log(10);
        double n0 = -Math.log(20.0) * n1;
        double ndigit = n0 + n1 * Math.log(accuracy + 1e-10);
        int digit = Math.max((int)(1 + ndigit * 8), 0);
        digit = Math.min(digit, 9);

        // Ten filler characters, one for each possible marker slot.
        StringBuilder acc = new StringBuilder("\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7");
        acc.setCharAt(digit, '◀');

        // The text resource takes the marker string and the accuracy in whole meters.
        String accInfo = getString(R.string.mainmenu_location_acc, acc, (int)accuracy);

        _addressMenuItem.setText(accInfo);
    }
 
    
    private void checkForPermissions() {
		
	    // Check if permission is needed at all and return if true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // Collects the permissions still missing and the explanation texts to show before asking
        // for them.
        final List<String>      permissionsToRationaleList = new ArrayList<>();
        final List<String>      permissionsList          = new ArrayList<>();

        // Because && stops early, the second permission of a pair is only checked when the first
        // returns true; an explanation text is added when either returns false.
        if (!(addPermission(   permissionsList, Manifest.permission.ACCESS_FINE_LOCATION) &&
              addPermission(   permissionsList, Manifest.permission.ACCESS_COARSE_LOCATION))) 
            permissionsToRationaleList.add(getResources().getString(R.string.permission_find_location));

        // The storage pair follows the same rule as the location pair.
        if (!(addPermission(   permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
              addPermission(   permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE))) 
            permissionsToRationaleList.add(getResources().getString(R.string.permission_find_file_system));

        // The phone-state permission is checked on its own.
        if (!addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE)) 
            permissionsToRationaleList.add(getResources().getString(R.string.permission_find_access_phone));


        // Check for permissions.
        if (permissionsList.size() > 0) {
	        
            // Explain the permissions first, then request them.
            if (permissionsToRationaleList.size() > 0) {

                // The message starts with a general text and lists one bullet line per collected
                // explanation.
                String message = getResources().getString(R.string.permissions_in_order_to_work) + "\n\n";
                for (int i = 0; i < permissionsToRationaleList.size(); i++ ) {
                    message += " • " + permissionsToRationaleList.get(i) + "\n";
                }

                // Show message, then request permissions.
                showMessageOKCancel(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On OK, the missing permissions are requested through ActivityCompat with
                        // the activity's multi-permission code, so the result goes to the
                        // activity, not to this fragment.
                        ActivityCompat.requestPermissions(getActivity(), permissionsList.toArray(new String[permissionsList.size()]), MainMenu.REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                    }
                });

                return;
            }

            // Without explanation texts the permissions are requested at once; nothing is
            // requested when none is missing.
            ActivityCompat.requestPermissions(getActivity(), permissionsList.toArray(new String[permissionsList.size()]), MainMenu.REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            return;
        }       
	}
	
	// Adds the permission to the list if it isn't granted; returns false if no rationale should be shown for it.
	private boolean addPermission(List<String> permissionsList, String permission) {
        // A missing permission is always added to the list; false is returned only when Android
        // says no rationale should be shown for it.
        if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission))
                return false;
        }
        // Granted permissions and missing ones with a rationale return true.
        return true;
    }

	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener)
	{
        // The cancel button has no listener, so cancel just closes the dialog without a request.
        new AlertDialog.Builder(getActivity()).setMessage(message)
                .setPositiveButton(R.string.alert_dialog_ok, okListener)
                .setNegativeButton(R.string.alert_dialog_cancel, null)
                .create()
                .show();
    }

	private void requestAccessLocationPermission(boolean override) 
    {
        // Without override the request is made at most once; with override it is made again.
        if (_didRequestAccessLocation && !override)
            return;

        // Nothing is requested when both location permissions are already granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            return;

        // The flag is set before the request, so a repeated call without override does nothing
        // while the user is answering.
        _didRequestAccessLocation = true;
        requestPermissions(new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION,
                                         Manifest.permission.ACCESS_FINE_LOCATION },
                           ACCESS_LOCATION_PERMISSION_REQUEST);
    }

    private void requestReadPhoneStatePermission(boolean override) {
        // Same once-only rule as for location, for the phone-state permission.
        if (_didRequestReadPhoneState && !override)
            return;

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            return;

        // The result returns to onRequestPermissionsResult, which reads the number after a grant.
        _didRequestReadPhoneState = true;
        requestPermissions(new String[] { Manifest.permission.READ_PHONE_STATE },
                           READ_PHONE_STATE_PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("DEBUG", "-- debug -- :: onRequestPermissionsResult(" + requestCode + ", " + Arrays.toString(permissions) + ", " + Arrays.toString(grantResults) + ") --> MainMenuFragment");
        switch (requestCode) {
            case ACCESS_LOCATION_PERMISSION_REQUEST:
                // Location needs both results granted, in request order coarse then fine; any
                // denial shows a toast.
                if (grantResults.length <= 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(), R.string.permission_denied_access_location, Toast.LENGTH_LONG).show();
                    return;
                }
                // A running location service is restarted so it can use the granted permission.
                if (_locationManager.getLocationServiceState_isStarted()) {
                    _locationManager.stopLocationService();
                    _locationManager.startLocationService(getActivity());
                }
                break;

            case READ_PHONE_STATE_PERMISSION_REQUEST:
                // A denied or empty result only shows a toast.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(), R.string.permission_denied_read_phone_state, Toast.LENGTH_LONG).show();
                    return;
                }
                // After a grant the number is read and stored as the config phone.
                readPhoneNumber();
                break;
        }
    }

    /**
     * Called with the result of a geocoding task; it decodes the result around the coordinates
     * last stored by getAddress.
     */
    public class FetchMyDataTaskCompleteListener implements AsyncTaskCompleteListener<String> {
        @Override
        public void onTaskComplete(String result) {

            Log.d("DEBUG", "-- Debug :: FetchMyDataTaskCompleteListener --> onTaskComplete");

            // The coordinates are copied into final locals so the posted runnable below uses the
            // values from this call.
            final double _lat = _currentLatitude;
            final double _lon = _currentLongitude;

            Log.d("DEBUG", "-- debug -- current[lat , lng]    = [" + _lat + " , " + _lon + "]");

            Direction direction = new Direction();
            // passJSONObject parses the result for the given position and returns whether an
            // address was found.
            boolean status = direction.passJSONObject(result, _lat, _lon);

            if (status) {
                _address = direction.getAddress();
                updatePrintableAddress();
                updateFixedPrice(null);
            } else {
                // The fallback text, for example "lat:55.6761;lon:12.5683", is set through
                // _handler, because only the UI thread may touch the views.
                _handler.post(new Runnable() {
                    //only the original thread that created a view hierarchy can touch its views.
                    @Override
                    public void run() {
                        _addressMenuItem.setText(String.format(Locale.US, "lat:%.4f;lon:%.4f", _lat, _lon));
                    }
                });
            }

		}
	}

	/**
	 * Checks internet reachability off the main thread; onPostExecute reports the result on the UI
	 * thread.
	 */
	public class HostAvailabilityTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {

			Log.d("DEBUG", "-- debug -- HostAvailabilityTask :: MainMenu");

			// Ping google
			try {
				// The URL can be changed through the "taxi.reachability.url" system property;
				// otherwise the default URL is used.
				URL url = new URL(System.getProperty("taxi.reachability.url", "http://google.com"));
				try {
					HttpURLConnection urlc = (HttpURLConnection) url.openConnection();

					urlc.setRequestProperty("Connection", "close");
					// A connect timeout of 45000 ms; a timeout throws IOException and counts as
					// unreachable.
					urlc.setConnectTimeout(45000);
					urlc.connect();

					int responseCode = urlc.getResponseCode();
					urlc.disconnect();
					// Only an HTTP 200 answer counts as reachable; any other code, such as a
					// redirect, returns false.
					if (responseCode == HttpURLConnection.HTTP_OK) {
						return true;
					}
				}
				catch (MalformedURLException e) {
					e.printStackTrace();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			catch (MalformedURLException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean isAlive) {
			// Fragment disconnected?
			if (getActivity() == null) return;

			// Success records the network and may start GPS tracking; failure records offline and
			// posts another check in 30 seconds.
			if (isAlive) {
				handleInternetSuccess();
			} else {
				handleInternetFailed();
			}
		}
	}

}
