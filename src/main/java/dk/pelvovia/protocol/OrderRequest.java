/*
 * Builds XML request messages for a taxi ordering server and posts them. A caller creates one
 * OrderRequest, fills in element fields through the public set/add methods, then calls exactly one
 * generate method, which creates the root element, adds the header elements it always needs and
 * appends the stored elements in a fixed order. The result is serialized by toString and handed to
 * HttpPostService by send. All elements belong to the single DOM Document made in the constructor,
 * and a Document takes only one root element, so an instance serves a single request.
 */
package dk.pelvovia.protocol;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import com.zalbenex.library.webservice.HttpPostService;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.MyAddress;
import dk.pelvovia.payment.AccountInfo;
import dk.pelvovia.utility.Compatibility;
import dk.pelvovia.utility.Field;
import dk.pelvovia.utility.Foreach;
import dk.pelvovia.utility.MyStrings;
import dk.zalbenex.taxi.MyApplication;
import dk.zalbenex.taxi.config.Config;

import java.io.StringWriter;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OrderRequest {

	/**
	 * Address action values; the source value is also written as the Time element's action and so
	 * enters the Api signature.
	 */
	final public static String ADDRESS_ACTION_DESTINATION  = "destination";
	final public static String ADDRESS_ACTION_SOURCE = "pickup";

	/**
	 * Owning document for every element below; stays null if the parser factory fails, after which
	 * every setter throws NullPointerException.
	 */
	private Document _doc;
	private Element _root;
	private Element _tlgIdentification;
	private Element _debug;
	private Element _appIdentification;
	private Element _userIdentification;
	private Element _customerIdentification;
	private Element _userLocation;
	private Element _location;
	private Element _mobileInfo;
	private Element _orderIdentification;
	private Element _orderIdentificationList;
	private Element _api;
	private Element _pushToken;
	private Element _time;
	private Element _name;
	private Element _process;
	private Element _comment;
	private Element _capacity;
	private Element _ePay;
	private Element _addressList;
	private Element _attributeList;
	private Element _fleet;
	private Element _fleetList;
	private Element _account;
	private Element _reference;
	private Element _callbackList;
	private Element _action;
	private Element _rating;
	private Element _facebookInfo;
	private Element _campaignInfo;
	private Element _fixedPrice;
	private Element _lastKnownLocation;
	private Element _message;

	private SimpleDateFormat _dateFormat;
	private NumberFormat _numberFormat;
	private Context _context;
	/**
	 * Shared by all instances in the process: it starts at 0, so the first request built carries
	 * seqnum 1, the next 2, and so on.
	 */
	private static long seqnum;

	

	/**
	 * The date format has no zone field, so timestamps are written in the device's default time
	 * zone.
	 */
	public OrderRequest(Context context) {
		_context = context;
		_dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		_numberFormat = NumberFormat.getInstance(Locale.US);
		// Grouping off and up to nine fraction digits keep numbers machine-readable: 1234567
		// passengers becomes "1234567", not "1,234,567", and latitude 55.676100000 becomes
		// "55.6761".
		_numberFormat.setGroupingUsed(false);
		_numberFormat.setMaximumFractionDigits(9);
		try {
			 _doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.newDocument();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Context getContext() {
		return _context;
	}

	/**
	 * Called first by every generate method; the two root attributes are fixed constants.
	 */
	private void setRoot(String name) {
		this._root = _doc.createElement(name);
		_root.setAttribute("specCreateTime", "2009-11-17T15:00:00");
		_root.setAttribute("version", "1.4");
	}

	/**
	 * Reads the clock at generate time, not when the setters ran, and pre-increments the shared
	 * counter.
	 */
	private void setTlgIdentification() {
		Date date = Calendar.getInstance().getTime();
		String createTime = _dateFormat.format(date);

		_tlgIdentification = _doc.createElement("TlgIdentification");
		_tlgIdentification.setAttribute("createTime", createTime);
		_tlgIdentification.setAttribute("seqnum", String.valueOf(++seqnum));
	}

	private void setAppIdentification(String type) {

		String version = "unknown";
		try {
			// The package name comes from MyApplication.INSTANCE while the PackageManager comes
			// from _context; if the lookup fails the version stays "unknown".
			PackageInfo pInfo = _context.getPackageManager().getPackageInfo(MyApplication.INSTANCE.getApplicationContext().getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		_appIdentification = _doc.createElement("AppIdetification");
		_appIdentification.setAttribute("type", type);
		_appIdentification.setAttribute("version", version);
	}

	/**
	 * The hash attribute is the device id from Compatibility, which setApi later folds into the
	 * signature together with type and phone number.
	 */
	public void setUserIdentification(String phoneNum) {
		String uid = Compatibility.getDeviceId(_context);

		_userIdentification = _doc.createElement("UserIdentification");
		_userIdentification.setAttribute("type", "android");
		_userIdentification.setAttribute("phoneNum", phoneNum );
		_userIdentification.setAttribute("hash", uid);
	}

	/**
	 * Stores the login pair as username and password attributes; setAccount calls this when
	 * reportCustId is true.
	 */
	public void setCustomerIdentification(String uid, String hash) {
		_customerIdentification = _doc.createElement("CustomerIdentification");
		_customerIdentification.setAttribute("type", "booking");
		_customerIdentification.setAttribute("username", uid);
		_customerIdentification.setAttribute("password", hash);
	}

	public void setUserLocation(Location location) {
		_userLocation = _doc.createElement("UserLocation");
		setLocationAttribute(_userLocation, location);
	}

	public void setLocation(Location location) {
		_location = _doc.createElement("Location");
		setLocationAttribute(_location, location);
	}

	private void setMobileInfo() {
		String model = Build.MODEL;
		String version = Build.VERSION.RELEASE;
		String lang = _context.getString(R.string.app_language);
		String provider = _context.getString(R.string.app_provider);
		String app = "unknown";
		try {
			PackageInfo pInfo = _context.getPackageManager().getPackageInfo(MyApplication.INSTANCE.getApplicationContext().getPackageName(), 0);
			app = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		_mobileInfo = _doc.createElement("MobileInfo");
		_mobileInfo.setAttribute("model", model);
		_mobileInfo.setAttribute("operatingSystem", version);
		_mobileInfo.setAttribute("language", lang);
		_mobileInfo.setAttribute("app", app);
		_mobileInfo.setAttribute("appProvider", provider);
	}

	/**
	 * Replaces any earlier single order id; generateMobileOrderRequest and
	 * generatePriceQueryRequest then mark it with action="replace".
	 */
	public void setOrderIdentification(String orderIdentification) {
		_orderIdentification = _doc.createElement("OrderIdentification");
		_orderIdentification.setAttribute("id", orderIdentification);
	}
	
	/**
	 * Builds the list used by generateOrderStatusRequest, created on the first call; each call
	 * appends one child, and duplicates are kept.
	 */
	public void addOrderIdentification(String orderIdentification) {
		if (_orderIdentificationList == null)
			_orderIdentificationList = _doc.createElement("OrderIdentificationList");
		Element id = _doc.createElement("OrderIdentification");
		id.setAttribute("id", orderIdentification);
		_orderIdentificationList.appendChild(id);
	}

	/**
	 * Requires setUserIdentification and setTime to have run, since it reads their elements
	 * directly. The digest concatenates, with no separators, user type, phone number, device hash,
	 * the salt, time action, timestamp and, when set, the customer username; the result of
	 * MyStrings.md5FromISOLatin on that string becomes the sig attribute.
	 */
	private void setApi() {
		StringBuilder digest = new StringBuilder(100);

		digest.append(_userIdentification.getAttribute("type"));
		digest.append(_userIdentification.getAttribute("phoneNum"));
		digest.append(_userIdentification.getAttribute("hash"));
		// shared salt for the request signature
		digest.append("SIGNATURE_SALT_PLACEHOLDER");
		// The time action is always the pickup constant, so the signature changes only through the
		// timestamp here.
		digest.append(_time.getAttribute("action"));
		digest.append(_time.getAttribute("timestamp"));
		if (_customerIdentification != null)
			digest.append(_customerIdentification.getAttribute("username"));

		_api = _doc.createElement("Api");
		String sig = MyStrings.md5FromISOLatin(digest.toString());
		_api.setAttribute("sig",  sig);
	}

	/**
	 * Null or empty input leaves any earlier token in place rather than clearing it.
	 */
	public void setPushToken(String value) {
		if (!MyStrings.emptyOrNull(value)) {
			_pushToken = _doc.createElement("PushToken");
			_pushToken.setAttribute("id", value);
		}
	}

	/**
	 * A null immediate omits the attribute; Boolean.TRUE writes "true".
	 */
	public void setTime(Date date, Boolean immediate) {
		_time = _doc.createElement("Time");
		_time.setAttribute("action", ADDRESS_ACTION_SOURCE);
		_time.setAttribute("timestamp", _dateFormat.format(date));
		if (immediate != null)
			_time.setAttribute("immediate", String.valueOf(immediate));
	}

	public void setName(String name) {
		_name = _doc.createElement("Name");
		_name.setAttribute("text", name);
	}

	/**
	 * With both flags null no Process element is created, and an earlier one set by a previous
	 * call stays.
	 */
	public void setProcess(Boolean manual, Boolean urgent) {
		if (manual != null || urgent != null) {
			_process = _doc.createElement("Process");
			if (manual != null)
				_process.setAttribute("manual", String.valueOf(manual));
			if (urgent != null)
				_process.setAttribute("urgent", String.valueOf(urgent));
		}
	}

	public void setComment(String comment) {
		_comment = _doc.createElement("Comment");
		_comment.setAttribute("text", comment);
	}

	public void setMessage(String message) {
		_message = _doc.createElement("Message");
		_message.setAttribute("text", message);
	}
	
	public void setCapacity(long numOfPassengers) {
		_capacity = _doc.createElement("Capacity");
		_capacity.setAttribute("numOfPassengers", _numberFormat.format(numOfPassengers));
	}


	/**
	 * Each call appends one Address to a list created on first use; pickup and destination are
	 * told apart only by the action argument, and address.location must be non-null.
	 */
	public void addAddress(String pointOfInterest, MyAddress address, String action) {
		if (_addressList == null)
			_addressList = _doc.createElement("AddressList");
		Element addressElement = _doc.createElement("Address");
		addressElement.setAttribute("action", action);
		// The source attribute depends only on whether Config's app id constant is set, not on
		// where this address came from.
		if (Config.HERE_COM_APP_ID != null)
			addressElement.setAttribute("source",  "HereComAppId");
		else
			addressElement.setAttribute("source",  "OSM");
		if (!MyStrings.emptyOrNull(pointOfInterest)) {
			Element poi = _doc.createElement("PointOfInterest");
			poi.setAttribute("label", pointOfInterest);
			addressElement.appendChild(poi);
		}
		Element streetElement = _doc.createElement("Street");
		// The unknown-street marker is sent as an empty name rather than its own text.
		streetElement.setAttribute("name", address.street.equals(MyAddress.UNKNOWN_STREET) ? "" : address.street);
		// The house number is written only when testStreetNumber reports Field.Exists; any other
		// result leaves the attribute out.
		if (address.testStreetNumber() == Field.Exists)
			streetElement.setAttribute("streetNum", address.streetNumber);
		if (!MyStrings.emptyOrNull(address.streetLetter))
			streetElement.setAttribute("letter", address.streetLetter);

		addressElement.appendChild(streetElement);
		Element cityElement = _doc.createElement("City");
		cityElement.setAttribute("zipCode", address.zip);
		cityElement.setAttribute("town", address.city);
		addressElement.appendChild(cityElement);
		Element locationElement = _doc.createElement("Location");
		setLocationAttribute(locationElement, address.location);
		addressElement.appendChild(locationElement);

		_addressList.appendChild(addressElement);
	}

	public void addAttribute(String name) {
		if (_attributeList == null)
			_attributeList = _doc.createElement("AttributeList");
		Element attributeElement = _doc.createElement("Attribute");
		attributeElement.setAttribute("code", name);
		_attributeList.appendChild(attributeElement);
	}

	/**
	 * A null list throws NullPointerException; repeated codes are appended once per occurrence.
	 */
	public void addAttributes(List<String> value) {
		for (String item : value)
			addAttribute(item);
	}

	public void addAttributeIf(boolean cond, String name) {
		if (cond)
			addAttribute(name);
	}

	/**
	 * Empty or null codes are ignored and leave any earlier Fleet element unchanged.
	 */
	public void setFleet(String code) {
		if (!MyStrings.emptyOrNull(code)) {
			_fleet = _doc.createElement("Fleet");
			_fleet.setAttribute("code", code);
		}
	}

	/**
	 * Entries go to a separate FleetList; home=true writes constraint "home", false writes
	 * "preferred".
	 */
	public void addFleet(String code, boolean home) {
		if (MyStrings.emptyOrNull(code))
			return;
		if (_fleetList == null)
			_fleetList = _doc.createElement("FleetList");
		Element fleetElement = _doc.createElement("Fleet");
		fleetElement.setAttribute("code", code);
		fleetElement.setAttribute("constraint", home ? "home" : "preferred");
		_fleetList.appendChild(fleetElement);
	}

	/**
	 * Customer identification is reported only when reportCustId is true. A null payment type
	 * counts as empty and adds nothing; an "account" type adds the Account element only when
	 * reportCustId is true; any type not listed is ignored.
	 */
	public void setAccount(String uid, String uidAsCustId, boolean reportCustId, AccountInfo default_) {
		if (reportCustId)
			setCustomerIdentification(uid, uidAsCustId);
		switch(MyStrings.nullToEmpty(default_.type)) {
			case "":
				break;
			case "account":
				if (reportCustId) {
					_account = _doc.createElement("Account");
					_account.setAttribute("num", default_.accountId);
				}
				break;
			// Every subscription key whose value is present becomes an attribute on EPay, so the
			// attribute set follows the stored subscription.
			case "ePay":
				_ePay = _doc.createElement("EPay");
				for (String key : Foreach.iterator(default_.subscription)) {
					String value = default_.subscription.optString(key, null);
					if (value != null)
						_ePay.setAttribute(key, value);
				}
				break;
		}
	}

	/**
	 * A missing customer adds no Reference at all, even when a project is given.
	 */
	public void setReference(String customer, String project) {
		if (MyStrings.emptyOrNull(customer))
			return;
		_reference = _doc.createElement("Reference");
		_reference.setAttribute("customer", customer);
		if (!MyStrings.emptyOrNull(project))
			_reference.setAttribute("project", project);
	}

	/**
	 * Null is ignored; the enum supplies the type and event pair, for example OnArrival writes
	 * type "sms" and event "arrival".
	 */
	public void addCallback(CallbackType callbackType) {
		if (callbackType == null)
			return;
		if (_callbackList == null)
			_callbackList = _doc.createElement("CallbackList");
		Element callbackElement = _doc.createElement("Callback");
		callbackElement.setAttribute("type", callbackType.type);
		callbackElement.setAttribute("event", callbackType.event);
		_callbackList.appendChild(callbackElement);
	}
	
	private void setAction(String type) {
		_action = _doc.createElement("Action");
		_action.setAttribute("type", type);
	}

	/**
	 * generateAlternativeProvidersRequest appends _action without setting it, so this must be
	 * called first; a later generateStartMonitorRequest or generateVehicleLocationRequest would
	 * replace the action with type "gps".
	 */
	public void setMaxResult(long maxResult) {
		setAction("findClosest");
		_action.setAttribute("maxResult", _numberFormat.format(maxResult));
	}

	public void setRating(String value) {
		_rating = _doc.createElement("Rating");
		_rating.setAttribute("stars", value);
	}


	/**
	 * The element is always created, even when every value is empty, which leaves a FacebookInfo
	 * with no attributes.
	 */
	public void setFacebookInfo(String id, String email, String birthday, String gender) {
		_facebookInfo = _doc.createElement("FacebookInfo");
		if (!MyStrings.emptyOrNull(id))
			_facebookInfo.setAttribute("id", id);
		if (!MyStrings.emptyOrNull(email))
			_facebookInfo.setAttribute("email", email);
		if (!MyStrings.emptyOrNull(birthday))
			_facebookInfo.setAttribute("birthday", birthday);
		if (!MyStrings.emptyOrNull(gender))
			_facebookInfo.setAttribute("gender", gender);
	}

	/**
	 * The id must be non-null; its full string form is sent.
	 */
	public void setCampaignInfo(URL id) {
		_campaignInfo = _doc.createElement("CampaignInfo");
		_campaignInfo.setAttribute("id", id.toString());
	}

	/**
	 * Null is ignored; the four values are copied as given.
	 */
	public void setFixedPrice(OrderReply.FixedPrice value) {
		if (value == null)
			return;
		_fixedPrice = _doc.createElement("FixedPrice");
		_fixedPrice.setAttribute("amount", value.amount);
		_fixedPrice.setAttribute("discount", value.discount);
		_fixedPrice.setAttribute("action", value.action);
		_fixedPrice.setAttribute("hash", value.hash);
	}

	/**
	 * Uses String.valueOf rather than _numberFormat, so very small or large values appear in
	 * exponent form, such as "1.0E-5".
	 */
	public void setLastKnownLocation(String location, double latitude, double longitude) {
		if (location == null)
			return;
		_lastKnownLocation = _doc.createElement("LastKnownLocation");
		_lastKnownLocation.setAttribute("gpsRef", location);
		_lastKnownLocation.setAttribute("latitude", String.valueOf(latitude));
		_lastKnownLocation.setAttribute("longitude", String.valueOf(longitude));
	}
	
	/**
	 * Needs setUserIdentification, setUserLocation, setTime, setName, setComment, setCapacity and
	 * at least one addAddress first; these are appended without null checks, while the remaining
	 * elements are optional and skipped when unset.
	 */
	public void generateMobileOrderRequest() {
		setRoot( "MobileOrderRequest");
		setTlgIdentification();
		setDebug();
		setMobileInfo();
		setAppIdentification("app");
		if (_orderIdentification != null)
			_orderIdentification.setAttribute("action",  "replace");
		// Must run after setTime and before the appends below, because the Api element it creates
		// is placed just after the order id.
		setApi();

		// Adding a second root to the same Document fails, so each instance can run only one
		// generate method.
		_doc.appendChild(_root);
		_root.appendChild(_tlgIdentification);
		appendChildUnlessNull(_root, _debug);
		_root.appendChild(_userIdentification);
		_root.appendChild(_userLocation);
		appendChildUnlessNull(_root, _customerIdentification);
		_root.appendChild(_mobileInfo);
		appendChildUnlessNull(_root, _orderIdentification);
		_root.appendChild(_api);
		appendChildUnlessNull(_root, _pushToken);
		_root.appendChild(_time);
		_root.appendChild(_name);
		appendChildUnlessNull(_root, _process);
		_root.appendChild(_comment);
		_root.appendChild(_capacity);

		_root.appendChild(_addressList);
		appendChildUnlessNull(_root, _attributeList);
		appendChildUnlessNull(_root, _fleet);
		appendChildUnlessNull(_root, _fleetList);
		appendChildUnlessNull(_root, _account);
		appendChildUnlessNull(_root, _ePay);
		appendChildUnlessNull(_root, _reference);
		appendChildUnlessNull(_root, _callbackList);
		appendChildUnlessNull(_root, _fixedPrice);
		appendChildUnlessNull(_root, _appIdentification);
	}

	/**
	 * Builds the same children in the same order as generateMobileOrderRequest, differing only in
	 * the root name, so both need the same setters first.
	 */
	public void generatePriceQueryRequest() {
		setRoot("PriceQueryRequest");
		setTlgIdentification();
		setDebug();
		setMobileInfo();
		setAppIdentification("app");
		if (_orderIdentification != null)
			_orderIdentification.setAttribute("action",  "replace");
		setApi();

		_doc.appendChild(_root);
		_root.appendChild(_tlgIdentification);
		appendChildUnlessNull(_root, _debug);
		_root.appendChild(_userIdentification);
		_root.appendChild(_userLocation);
		appendChildUnlessNull(_root, _customerIdentification);
		_root.appendChild(_mobileInfo);
		appendChildUnlessNull(_root, _orderIdentification);
		_root.appendChild(_api);
		appendChildUnlessNull(_root, _pushToken);
		_root.appendChild(_time);
		_root.appendChild(_name);
		appendChildUnlessNull(_root, _process);
		_root.appendChild(_comment);
		_root.appendChild(_capacity);

		_root.appendChild(_addressList);
		appendChildUnlessNull(_root, _attributeList);
		appendChildUnlessNull(_root, _fleet);
		appendChildUnlessNull(_root, _fleetList);
		appendChildUnlessNull(_root, _account);
		appendChildUnlessNull(_root, _ePay);
		appendChildUnlessNull(_root, _reference);
		appendChildUnlessNull(_root, _callbackList);
		appendChildUnlessNull(_root, _fixedPrice);
		appendChildUnlessNull(_root, _appIdentification);
	}

	/**
	 * Needs setUserIdentification and customer identification, either directly or through
	 * setAccount with reportCustId set.
	 */
	public void generateCustomerConfigRequest() {
		setRoot("CustomerConfigRequest");
		setTlgIdentification();
		setAppIdentification("app");

		_doc.appendChild(_root);
		_root.appendChild(_tlgIdentification);
		_root.appendChild(_userIdentification);
		_root.appendChild(_customerIdentification);
		appendChildUnlessNull(_root, _appIdentification);
	}

	/**
	 * Creates its own "gps" action and needs a single order id from setOrderIdentification, not
	 * the list.
	 */
	public void generateStartMonitorRequest() {
		setRoot("StartMonitorRequest");
		setTlgIdentification();
		setAction("gps");
		setAppIdentification("app");

		_doc.appendChild(_root);
		_root.appendChild(_tlgIdentification);
		_root.appendChild(_userIdentification);
		_root.appendChild(_orderIdentification);
		_root.appendChild(_action);
		appendChildUnlessNull(_root, _appIdentification);
	}

	public void generateCancelOrderRequest() {
		setRoot("CancelOrderRequest");
		setTlgIdentification();
		setAppIdentification("app");

		_doc.appendChild(_root);
		_root.appendChild(_tlgIdentification);
		_root.appendChild(_userIdentification);
		_root.appendChild(_orderIdentification);
		appendChildUnlessNull(_root, _appIdentification);
	}

	/**
	 * The comment is optional here, unlike in generateSubmitRatingRequest.
	 */
	public void generateConfirmOrderRequest() {
		setRoot("ConfirmOrderRequest");
		setTlgIdentification();
		setAppIdentification("app");

		_doc.appendChild(_root);
		_root.appendChild(_tlgIdentification);
		_root.appendChild(_userIdentification);
		_root.appendChild(_orderIdentification);
		appendChildUnlessNull(_root, _comment);
		appendChildUnlessNull(_root, _appIdentification);
	}


	public void generateAlternativeProvidersRequest() {
		setRoot("AlternativeProvidersRequest");
		setTlgIdentification();
		setAppIdentification("app");

		_doc.appendChild(_root);
		_root.appendChild(_tlgIdentification);
		_root.appendChild(_userIdentification);
		_root.appendChild(_action);
		_root.appendChild(_location);
		appendChildUnlessNull(_root, _appIdentification);
	}


	/**
	 * Reads the list built by addOrderIdentification rather than the single order id.
	 */
	public void generateOrderStatusRequest() {
		setRoot("OrderStatusRequest");
		setTlgIdentification();
		setAppIdentification("app");

		_doc.appendChild(_root);
		_root.appendChild(_tlgIdentification);
		_root.appendChild(_userIdentification);
		_root.appendChild(_orderIdentificationList);
		appendChildUnlessNull(_root, _appIdentification);
	}

	
	/**
	 * Needs user location, a single order id, a rating and a comment, all appended without null
	 * checks.
	 */
	public void generateSubmitRatingRequest() {
		setRoot("SubmitRatingRequest");
		setTlgIdentification();
		setAppIdentification("app");

		_doc.appendChild(_root);
		_root.appendChild(_tlgIdentification);
		_root.appendChild(_userIdentification);
		_root.appendChild(_userLocation);
		_root.appendChild(_orderIdentification);
		_root.appendChild(_rating);
		_root.appendChild(_comment);
		appendChildUnlessNull(_root, _appIdentification);
	}

	/**
	 * Needs setFacebookInfo and setCampaignInfo, which this request appends without null checks.
	 */
	public void generateSubmitCampaignRequest() {
		setRoot("SubmitCampaignRequest");
		setTlgIdentification();
		setMobileInfo();
		setAppIdentification("app");

		_doc.appendChild(_root);
		_root.appendChild(_tlgIdentification);
		_root.appendChild(_mobileInfo);
		_root.appendChild(_userIdentification);
		_root.appendChild(_userLocation);
		_root.appendChild(_facebookInfo);
		_root.appendChild(_campaignInfo);
		appendChildUnlessNull(_root, _appIdentification);
	}

	/**
	 * Customer and order identification are optional here, but the "gps" action is always added.
	 */
	public void generateVehicleLocationRequest() {
		setRoot("VehicleLocationRequest");
		setTlgIdentification();
		setDebug();
		setAction("gps");
		setAppIdentification("app");

		_doc.appendChild(_root);
		_root.appendChild(_tlgIdentification);
		appendChildUnlessNull(_root, _debug);
		_root.appendChild(_userIdentification);
		appendChildUnlessNull(_root, _customerIdentification);
		appendChildUnlessNull(_root, _orderIdentification);
		_root.appendChild(_action);
		appendChildUnlessNull(_root, _appIdentification);
	}

	public void generateSendMessageRequest() {
		setRoot("SendMessageRequest");
		setTlgIdentification();
		setAppIdentification("app");

		_doc.appendChild(_root);
		_root.appendChild(_tlgIdentification);
		_root.appendChild(_userIdentification);
		_root.appendChild(_userLocation);
		_root.appendChild(_orderIdentification);
		_root.appendChild(_message);
		appendChildUnlessNull(_root, _appIdentification);
	}

	public void generateSystemInfoRequest() {
		setRoot("SystemInfoRequest");
		setTlgIdentification();
		setMobileInfo();
		setAppIdentification("app");

		_doc.appendChild(_root);
		_root.appendChild(_tlgIdentification);
		_root.appendChild(_mobileInfo);
		_root.appendChild(_userIdentification);
		_root.appendChild(_userLocation);
		appendChildUnlessNull(_root, _appIdentification);
	}

	public void generateFavoriteListRequest() {
		setRoot("FavoriteListRequest");
		setTlgIdentification();
		setAppIdentification("app");

		_doc.appendChild(_root);
		_root.appendChild(_tlgIdentification);
		_root.appendChild(_userIdentification);
		_root.appendChild(_location);
		appendChildUnlessNull(_root, _appIdentification);
	}


	/**
	 * Serializes the whole document with a default Transformer; on any failure it prints the trace
	 * and returns an empty string, so calling it before a generate method yields no root element.
	 */
	@Override
	public String toString() {
		String result = "";
		try {
			DOMSource domSource = new DOMSource(_doc);
			StringWriter writer = new StringWriter();
			StreamResult streamResult = new StreamResult(writer);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.transform(domSource, streamResult);
			result = writer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Lets the generate methods append optional elements without a null test at each call.
	 */
	private static void appendChildUnlessNull(Node root, Node element) {
		if (element != null)
			root.appendChild(element);
	}

	/**
	 * Coordinates always use the reference label "wgs-84" and the shared number format, so
	 * 12.5683371 is written as "12.5683371".
	 */
	private void setLocationAttribute(Element locationElement, Location location) {
		locationElement.setAttribute("gpsRef",  "wgs-84");
		locationElement.setAttribute("latitude", _numberFormat.format(location.getLatitude()));
		locationElement.setAttribute("longitude",  _numberFormat.format(location.getLongitude()));
	}

	/**
	 * Receives the server reply or the exception raised while sending.
	 */
	public interface Callback {
		void onReply(OrderReply reply, Exception exception);
	}

	public enum CallbackType {
		OnArrival("sms", "arrival"),
		OnConfirmation("sms", "confirmation");

		String type;
		String event;
		CallbackType(String type, String event) {
			this.type = type;
			this.event = event;
		}
	}


	/**
	 * Passes a null url, leaving the endpoint choice to HttpPostService.
	 */
	public void send(Callback callback) {
		send(callback, null);
	}

	/**
	 * Serializes at call time, so a generate method must already have run; later setter calls do
	 * not change what is sent.
	 */
	public void send(Callback callback, String url) {
		HttpPostService.newRequest(_context, this.toString(), callback, url);
	}

	private void setDebug() {
	}

}
