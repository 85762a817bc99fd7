/*
 * Wraps a parsed XML reply DOM and turns it into plain values. The constructor finds the main
 * child elements of the root and of its Answer element once, then at once records each OrderStatus
 * entry into the local database through DbAdapter. Getters read attributes from those cached
 * elements on demand and build small value objects (prices, providers, accounts, attributes,
 * favorites, settings). Every missing element or attribute falls back to a default, so a sparse
 * reply gives empty lists and defaults. getAnswerCode also reports error replies as a custom
 * Answers event, and all lookups go through the static helpers at the end.
 */
package dk.pelvovia.protocol;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import dk.zalbenex.taxi.database.DbAdapter;
import dk.zalbenex.taxi.status.StatusDetailedFragment;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OrderReply {
	/**
	 * Elements found once by the constructor; any of them may be null when the reply lacks that
	 * part, and the attribute helpers turn a null element into the caller's default.
	 */
	private Element _root;
	private Element _tlgIdentification;
	private Element _orderIdentification;
	private Element _userIdentification;
	private Element _answer;
	private Element _errorList;
	private Element _presentation;
	private Element _redirect;
	private Element _urlProvider;
	private Element _providerList;
	private Element _orderStatusList;
	private Element _name;
	private Element _email;
	private Element _layout;
	private Element _preorder;
	private Element _accountList;
	private Element _attributeList;
	private Element _favoriteList;
	private Element _price;
	private Element _location;

    /**
     * Fixed-price offer read from the Answer's Price element; fields stay null when the element or
     * an attribute is absent, and it is Parcelable so Android components can pass it along.
     */
    public static class FixedPrice implements Parcelable {
		public String amount;
		public String discount;
		public String action;
		public String hash;

        public static final Parcelable.Creator<FixedPrice> CREATOR
                = new Parcelable.Creator<FixedPrice>() {
            public FixedPrice createFromParcel(Parcel in) {
                return new FixedPrice(in);
            }

            public FixedPrice[] newArray(int size) {
                return new FixedPrice[size];
            }
        };

		private FixedPrice() { }

        /**
         * Reads the four strings in the same order writeToParcel writes them; changing one order
         * without the other shifts every field.
         */
        private FixedPrice(Parcel in) {
            amount = in.readString();
            discount = in.readString();
            action = in.readString();
            hash = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(amount);
            out.writeString(discount);
            out.writeString(action);
            out.writeString(hash);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Swaps the dot in the wire amount for the default locale's decimal separator, e.g.
         * "125.50" becomes "125,50" where that separator is a comma. If the formatter is not a
         * DecimalFormat, or amount is null, the exception is printed and the unchanged amount,
         * possibly null, is returned.
         */
        public String amountLocalised() {
            String amountString = amount;
            try {
                NumberFormat nf = DecimalFormat.getInstance();
                char decimalSymbol = ((DecimalFormat)nf).getDecimalFormatSymbols().getDecimalSeparator();
                amountString = amountString.replace('.', decimalSymbol);
            } catch (ClassCastException|NullPointerException e) {
                e.printStackTrace();
            }

            return amountString;
        }
    }

	public static class Provider {
		public String name;
		public String phoneNum;
	}

	public static class Personal {
		public String firstName;
		public String lastName;
		public String email;
	}

	public static class Favorite {
		public String id;
		public String name;
		public String phoneNum;
		public String phoneDisplay;
		public String smallImage;
		public String layout;

		@Override
		public String toString() {
			return "Favorite{" +
					"id=\"" + id + "\"" +
					",name=\"" + name + "\"" +
					",phoneNum=\"" + phoneNum + "\"" +
					",phoneDisplay=\"" + phoneDisplay + "\"" +
					",smallImage=\"" + smallImage + "\"" +
					",layout=\"" + layout + "\"" +
					'}';
		}
	}

	/**
	 * Selectable order attribute; getAttributeList never sets iconResource, so it stays 0 until a
	 * caller assigns one.
	 */
	public static class Attribute implements Parcelable {
		public String code;
		public String name;
		public boolean checked;
		public int iconResource = 0;

        public static final Parcelable.Creator<Attribute> CREATOR
                = new Parcelable.Creator<Attribute>() {
            public Attribute createFromParcel(Parcel in) {
                return new Attribute(in);
            }

            public Attribute[] newArray(int size) {
                return new Attribute[size];
            }
        };

        public Attribute() {
        }

        /**
         * Field order must match writeToParcel; checked travels as a single byte, 1 for true and 0
         * for false.
         */
        private Attribute(Parcel in) {
            code = in.readString();
            name = in.readString();
            checked = in.readByte() != 0;
            iconResource = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(code);
            out.writeString(name);
            out.writeByte((byte) (checked ? 1 : 0));
            out.writeInt(iconResource);
        }

        @Override
        public int describeContents() {
            return 0;
        }
	}

	public static class Account {
		public String num;
		public String name;
		public boolean checked;
		public long departmentMin;
		public long departmentMax;
	}

	public static class Settings {
		public long layoutId;
		public String layoutName;
		public long preorderMaxDays;
	}

	/**
	 * Attribute parsers fixed in the constructor: timestamps like 2015-03-12T14:14:02 are read in
	 * the device's default time zone, and numbers in US form without grouping.
	 */
	private SimpleDateFormat _dateFormat;
	private NumberFormat _numberFormat;
	private Context _context;
	private Document _doc;


	/**
	 * Caches element references, then processes status and location data at once, so building a
	 * reply has database side effects. Any exception is printed and swallowed, which can leave
	 * later fields null; the getters then return their defaults.
	 */
	public OrderReply(Context context, Document apiReply) {
		_context = context;
		_dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		_numberFormat = NumberFormat.getInstance(Locale.US);
		_numberFormat.setGroupingUsed(false);
		_numberFormat.setMaximumFractionDigits(9);

		try {
			// Save document for later
			_doc = apiReply;

			_root = _doc.getDocumentElement();

			_tlgIdentification = findElement(_root, "TlgIdentification");

			_answer = findElement(_root, "Answer");
			if(_answer != null) {
				_errorList = findElement(_answer, "ErrorList");
				_orderIdentification = findElement(_answer, "OrderIdentification");
				_presentation = findElement(_answer, "Presentation");
				_redirect = findElement(_answer,"Redirect");
				_urlProvider = findElement(_answer, "UrlProvider");
				_providerList = findElement(_answer,"ProviderList");
				_orderStatusList = findElement(_answer,"OrderStatusList");

				// Personal and Settings may be absent; findElement returns null for a null parent,
				// so _name, _email, _layout and _preorder simply become null.
				Element personal = findElement(_answer, "Personal");
				_name = findElement(personal, "Name");
				_email = findElement(personal, "EMail");

				Element settings = findElement(_answer, "Settings");
				_layout = findElement(settings, "Layout");
				_preorder = findElement(settings, "Preorder");

				_accountList = findElement(_answer, "AccountList");
				_attributeList = findElement(_answer, "AttributeList");
				_favoriteList = findElement(_answer, "FavoriteList");
				_price = findElement(_answer, "Price");
				_location = findElement(_answer, "Location");

				// Both steps read the fields set above, so they run last, and neither runs when
				// there is no Answer element.
				processOrderStatusList( context );
				processLocationStatus( context );
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/*
     *  LOCATION STATUS
	 * <Reply workstationID="device" seqNumRef="530">
	  <TlgIdentification terminalID="1a1b1c" seqNum="201"/>
	  <Answer code="0">
		<OrderIdentification id="ID1A1234180919120903"/>
		<Location gpsRef="1808191412452" latitude="54.0" longitude="6.5" timestamp="2015-03-12T14:14:02"/>
		<Presentation message="Welcome to the future!"/>
	  </Answer>
	</Reply>
	 */
	private void processLocationStatus( Context context ) {
		// Reads the car position and its order id and logs them; the GPS time becomes seconds
		// since the epoch, or 0 when the timestamp is missing or unparseable.
		if (_location == null) {
			return;
		}

		DbAdapter dbAdapter = new DbAdapter(_context); // _context = context
		dbAdapter.open();

		// _userIdentification is set only here, and only when the reply carries a Location
		// element.
		_userIdentification = findElement(_root, "UserIdentification");

		String orderID = getAttribute(_orderIdentification, "id", "");
		String gpsRef = getAttribute(_location, "gpsRef", "");
		String latitude = getAttribute(_location, "latitude", "");
		String longitude = getAttribute(_location, "longitude", "");
		Date gpsTimeAttr = getAttributeDate(_location, "timestamp", null);
		long gpsTime = 0;
		if (gpsTimeAttr != null) {
			gpsTime = gpsTimeAttr.getTime() / 1000;
		}

		long timeNow = (System.currentTimeMillis()/1000);

		String debugOutput = "-- debug -- StatusObj[" + orderID + ", " + timeNow + ", "
		                       + gpsRef + ", " + latitude + ", " + longitude + ", " + gpsTime
		                       + "] :: handleResponse() --> OrderReply";

		Log.d("DEBUG", debugOutput );

		dbAdapter.close();
	}
	/*
     * END : LOCATION STATUS
	 */


	/*
	 * STATUS*****************************************************************************
	 *    <OrderStatusList>
	 *			<OrderStatus>
	 *				*
		 *			    OrderIdentification
		 *				  * id="ID1A1234180919122940"
		 *				* Status
			 		 	  * state="completedWithPrice"       *STATUS1
			 		 	  * vehicleId="9995"                  *VEHICLE ID
			 		  * Price
			 		 	  * taxameter="165" fixedPrice="0"   *PRICE, FIXED
			 		  * Location
					 	  * gpsRef="1808190930454"
					 	  * latitude="0.0"
					 	  * longitude="0.0"
					 	  * timestamp="2015-03-12T09:30:50"

	*/
	/*
	 * Handles response. Updates objects and database.
	 * Called from the constructor.
	 */
	private void processOrderStatusList(Context context) {
		if(_orderStatusList == null)
			return;


		DbAdapter dbAdapter = new DbAdapter(_context); // _context = context
		dbAdapter.open();


		// Iterate through all status objects
		for(Element elementStatus : findElements(_orderStatusList, "OrderStatus")) {
			// A missing child gives null, and getAttribute then yields "" for the strings and null
			// for the date, so an entry without Location stores empty coordinates and timestamp 0.
			Element elementOrderIdentification = findElement(elementStatus, "OrderIdentification");
			Element elementStatusR             = findElement(elementStatus, "Status");
			Element elementPrice               = findElement(elementStatus, "Price");
			Element elementLocation            = findElement(elementStatus, "Location");


			/*
			 * <Answer code="0">
			 		<OrderStatusList>
						<OrderStatus>
							<OrderIdentification id="ID1A1234180919100452" />
							<Status state="withCustomer"  vehicleId="9999" />
							<Price taxameter="174" fixedPrice="0" />
					</OrderStatus>
				</OrderStatusList>
			 */


			// Status Object attributes:
			String orderID     = getAttribute(  elementOrderIdentification, "id","");            // id
			// Defaulting to "" keeps the equals calls below from ever seeing null.
			String state       = getAttribute(  elementStatusR, "state","");                     // state
			String vehicleId   = getAttribute(  elementStatusR, "vehicleId","");                 // vehicle id
			String taximeter   = getAttribute(  elementPrice, "taxameter","");                   // taximeter price
			String likelyPrice = "";
			String latitude    = getAttribute(  elementLocation, "latitude", "");                // latitude
			String longitude   = getAttribute(  elementLocation, "longitude", "");               // longitude
			Date tTime         = getAttributeDate(elementLocation, "timestamp", null);           // timestamp
			long timestamp     = 0;


			if(tTime != null)
				timestamp = (tTime.getTime() / 1000);


            // 1.
			// Only a completedWithPrice status stores the taximeter price;
			// any other status stores the latitude in the price field.
			if(state.equals("completedWithPrice"))
				likelyPrice = taximeter;
			else
				likelyPrice = latitude;


            // 2.
			// Translate state into something the status detailed fragment can understand
			long   timeNow = (System.currentTimeMillis() / 1000);

            // Any state string not matched below, including an empty one, keeps STATE_UNKNOWN.
            StatusDetailedFragment.StatusState newStatusVal = StatusDetailedFragment.StatusState.STATE_UNKNOWN;

			if(      state.equals("unknown"))                newStatusVal = StatusDetailedFragment.StatusState.STATE_UNKNOWN;
			else if( state.equals("booked"))                 newStatusVal = StatusDetailedFragment.StatusState.STATE_ORDER_REGISTERED;
			else if( state.equals("findingCar") )            newStatusVal = StatusDetailedFragment.StatusState.STATE_SEARCHING_CAR;
			else if( state.equals("arriving")) {
				// Example: a Location timestamp of 2015-03-12T09:30:50 replaces the current time
				// with that instant in epoch seconds, read in the default time zone; with no
				// timestamp the current time is kept.
				newStatusVal = StatusDetailedFragment.StatusState.STATE_DRIVING_TOWARDS_CUSTOMER;
				// Use the car's location timestamp when one was sent
				if(timestamp > 0)
					timeNow = timestamp;
			}
			else if( state.equals("withCustomer"))           newStatusVal = StatusDetailedFragment.StatusState.STATE_TAXIMETER_ON;
			else if( state.equals("completed"))              newStatusVal = StatusDetailedFragment.StatusState.STATE_TAXIMETER_OFF;
			else if( state.equals("completedWithPrice"))     newStatusVal = StatusDetailedFragment.StatusState.STATE_PAYMENT_RECEIVED;
			else if( state.equals("cancelled"))              newStatusVal = StatusDetailedFragment.StatusState.STATE_CANCELLED_BY_CUSTOMER;
			else if( state.equals("deleted"))                newStatusVal = StatusDetailedFragment.StatusState.STATE_CANCELLED_BY_BOOKING;
			else if( state.equals("noCustomer"))             newStatusVal = StatusDetailedFragment.StatusState.STATE_CANCELLED_BY_DRIVER;




			// 3.
			// If the newly fetched status enum is different from the newest in the db
			  StatusDetailedFragment.StatusState latest_pull = dbAdapter.fetchNewestStatusObject( orderID ).getStatus_type(); // Latest status value from DB


			// Skip repeated statuses, except unknown, driving towards customer and GPS position updates
			if( (latest_pull == newStatusVal &&
					    (latest_pull != StatusDetailedFragment.StatusState.STATE_UNKNOWN
					     &&
				         latest_pull != StatusDetailedFragment.StatusState.STATE_DRIVING_TOWARDS_CUSTOMER
					     &&
					     latest_pull != StatusDetailedFragment.StatusState.STATE_NEW_GPS_POSITION )
			  ) )
			{
				// Do nothing.
			}
			else // Update new status
			{
				// Insert a new status object with ID retrieved from order object
				long orderId = dbAdapter.fetchOrder_id( orderID ); // Foreign key


				// Reached when the state changed or repeats one of the three always-recorded
				// states: a newest stored TAXIMETER_ON plus another withCustomer is skipped, while
				// each repeated arriving adds a row. The row stores the enum's numeric value as
				// text, vehicleId, the price field chosen in step 1, longitude and the order's
				// foreign key.
				dbAdapter.createStatusObject( orderID, timeNow, "" + newStatusVal.value, "", vehicleId, likelyPrice, longitude, orderId );

				String debugOutput = "-- debug -- StatusObj[" + orderID + ", " + timeNow + ", "
						                   + newStatusVal.value + ", "
						                   + vehicleId + ", " + likelyPrice+ ", " + longitude
						                   + "] :: handleResponse() --> OrderReply";

				Log.d( "DEBUG", debugOutput);
			}
		} //END: Iterate through all status objects

		// Reached only if no entry threw; an exception goes to the constructor's catch and ends
		// processing of the remaining entries.
		dbAdapter.close();
	}
	/*
	 * END : STATUS
	 */


	public String getVehicleId() {
		// Looks for a Status element directly under Answer, not inside OrderStatusList, and
		// returns "" when either element or the attribute is missing.
		String vehicleId = "";

		Element answer = findElement(_root, "Answer");
		if(answer != null) {
			Element orderStatus = findElement(answer, "Status");
			if(orderStatus != null )
				vehicleId = getAttribute(orderStatus, "vehicleId", "");
		}

		return vehicleId;
    }


	/**
	 * These three return "" when Location or the attribute is absent.
	 */
	public String getGPSRef() {
		return getAttribute(_location, "gpsRef", "");
	}

	public String getLatitude() {
		return getAttribute(_location, "latitude", "");
	}

	public String getLongitude() {
		return getAttribute(_location, "longitude", "");
	}

	/**
	 * Seconds since the epoch, or 0 when Location or its timestamp is missing or cannot be parsed.
	 */
	public long getGPSTimeStamp() {
		Date timestamp = getAttributeDate(_location, "timestamp", null);
		if (timestamp != null) {
			return timestamp.getTime() / 1000;
		}

		return 0;
	}


	/**
	 * Defaults to 0 when TlgIdentification or seqNum is missing or has no leading number.
	 */
	public long getTlgIdentificationSeqNum() {
		return getAttributeLong(_tlgIdentification, "seqNum", 0);
	}

	public AnswerCode getAnswerCode() {
		// A missing or unparseable answer code gives -1.
		AnswerCode ac = new AnswerCode(_context, getAttributeLong(_answer, "code", -1));

		String msg = getPresentationMessage(null);
		if(msg != null)
			ac.setMessage(msg);

		// Missing code or subcode attributes are passed as -1; without an ErrorList the loop does
		// nothing.
		for(Element errorNode : findElements(_errorList, "Error"))
			ac.addError(_context, getAttributeLong(errorNode, "code", -1), getAttributeLong(errorNode, "subcode", -1));

		// Only the first error is logged.
		if(ac.isError()) {
			try {
				// The status code and the first error's subcode serve as indexes into AnswerCode's
				// tables; an index out of range or any other failure throws, and the catch drops
				// the event without changing the returned code.
				String codeName = Arrays.asList( AnswerCode.codes ).get( ( ac.getCode() ) ).name();
				AnswerCode.ErrorValues error = ac.getErrors().get(0); // where argument is index value
				String subcodeName = Arrays.asList( AnswerCode.errors ).get( ( error.subcode ) ).name();
				String subcodeMessage = _context.getResources().getString( AnswerCode.errors[error.subcode].message );
				String orderId = (getOrderID() != null ) ? getOrderID() : "";
				Account account = null;
				if ((getAccountList() != null) && (getAccountList().size() > 0)) {
					account = getAccountList().get(0);
				}
				String user;
				DbAdapter dbAdapter = new DbAdapter(_context); // _context = context
				dbAdapter.open();
				// The user is the first account in the reply, whose name already falls back to its
				// number, else the name stored in the database config.
				user = (account != null) ? account.name : dbAdapter.getConfigName();
				dbAdapter.close();
				// Formatted in the default locale and time zone at the moment of logging.
				String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date());

				CustomEvent orderEvent = new CustomEvent("Order errors");
				orderEvent.putCustomAttribute("Status code", ac.getCode());
				orderEvent.putCustomAttribute("Status name", codeName);
				orderEvent.putCustomAttribute("Error code", error.subcode);
				orderEvent.putCustomAttribute("Error code name", subcodeName);
				orderEvent.putCustomAttribute("Error code message", subcodeMessage);
				orderEvent.putCustomAttribute("Custom message", ac.getMessage());
				orderEvent.putCustomAttribute("Order Id", orderId);
				orderEvent.putCustomAttribute("User", user);
				orderEvent.putCustomAttribute("Timestamp", timestamp);
				Answers.getInstance().logCustom(orderEvent);
			} catch (Exception e) {
				// If, unexpected exception occurs, skip logging and continue working.
			}
		}

		return ac;
	}

	public String getOrderID() {
		return getAttribute(_orderIdentification, "id", "");
	}

	public String getPresentationMessage(String defaultValue) {
		return getAttribute(_presentation, "message", defaultValue);
	}

	public String getRedirectUrl() {
		return getAttribute(_redirect, "url", null);
	}


	public String getUrlProvider() {
		return getAttribute(_urlProvider, "url", null);
	}


	/**
	 * Returns a new list on each call; empty when ProviderList is absent, as with the other list
	 * getters.
	 */
	public List<Provider> getProviderList() {
		List<Provider> providers = new ArrayList<Provider>();

		for (Element providerNode : findElements(_providerList, "Provider")) {
			Provider provider = new Provider();
			provider.name = getAttribute(providerNode, "name", "");
			provider.phoneNum = getAttribute(providerNode, "phoneNum", "");
			providers.add(provider);
		}

		return providers;
	}

	public Personal getPersonal() {
		Personal personal = new Personal();

		// Each field stays null when Personal, Name or EMail or the attribute is absent.
		personal.firstName = getAttribute(_name, "firstName", null);
		personal.lastName = getAttribute(_name, "lastName", null);
		personal.email = getAttribute(_email, "primary", null);

		return personal;
	}

	public Settings getSettings() {
		Settings settings = new Settings();

		// Defaults when Settings or an attribute is missing: layout id 0, layout name "normal",
		// preorder max days -1.
		settings.layoutId = getAttributeLong(_layout, "id", 0);
		settings.layoutName = getAttribute(_layout, "name", "normal");

		settings.preorderMaxDays = getAttributeLong(_preorder, "maxDays", -1);

		return settings;
	}

	public List<Account> getAccountList() {
		List<Account> accounts = new ArrayList<Account>();

		for (Element accountNode : findElements(_accountList, "Account")) {
			Account account = new Account();

			account.num = getAttribute(accountNode, "num", "");
			// name falls back to the account number, and checked is true only for the text "true"
			// in any letter case.
			account.name = getAttribute(accountNode, "name", account.num);
			account.checked = getAttributeBoolean(accountNode, "checked", false);
			account.departmentMin = getAttributeLong(accountNode, "departmentMin", 0);
			account.departmentMax = getAttributeLong(accountNode, "departmentMax", 0);

			accounts.add(account);
		}

		return accounts;
	}

	public List<Attribute> getAttributeList() {
		List<Attribute> attributes = new ArrayList<Attribute>();

		for (Element attributeNode : findElements(_attributeList, "Attribute")) {
			Attribute attr = new Attribute();

			attr.code = getAttribute(attributeNode, "code", "");
			// name falls back to the attribute code, so a nameless attribute still has a label.
			attr.name = getAttribute(attributeNode, "name", attr.code);
			attr.checked = getAttributeBoolean(attributeNode, "checked", false);

			attributes.add(attr);
		}

		return attributes;
	}

	/**
	 * null when FavoriteList or its timestamp is absent or not in the constructor's timestamp
	 * format.
	 */
	public Date getFavoriteListDate() {
		return getAttributeDate(_favoriteList, "timestamp", null);
	}

	public List<Favorite> getFavoriteList() {
		List<Favorite> favorites = new ArrayList<Favorite>();

		for (Element favoriteNode : findElements(_favoriteList, "Favorite")) {
			Favorite favorite = new Favorite();

			favorite.id = getAttribute(favoriteNode, "id", "");
			favorite.name = getAttribute(favoriteNode, "name", "");
			favorite.phoneNum = getAttribute(favoriteNode, "phoneNum", "");
			favorite.phoneDisplay = getAttribute(favoriteNode, "phoneDisplay", "");
			favorite.smallImage = getAttribute(favoriteNode, "smallImage", "");
			favorite.layout = getAttribute(favoriteNode, "layout", "");

			favorites.add(favorite);
		}

		return favorites;
	}

	/**
	 * Returns an object even without a Price element, so callers must check amount for null rather
	 * than the result.
	 */
	public FixedPrice getPrice() {
		FixedPrice price = new FixedPrice();

		price.amount = getAttribute(_price, "amount", null);
		price.discount = getAttribute(_price, "discount", null);
		price.action = getAttribute(_price, "action", null);
		price.hash = getAttribute(_price, "hash", null);

		return price;
	}

	/**
	 * Searches only direct children, matches the node name exactly including any namespace prefix,
	 * and returns the first match; a null parent or no match gives null, which lets lookups be
	 * chained over missing elements.
	 */
	private static Element findElement(Element baseNode, String elementName) {
		if (baseNode == null) {
			return null;
		}

		Node node = baseNode.getFirstChild();
		Element element;

		while (node != null) {
			if (node.getNodeName().equals(elementName)) {
				element = (Element)node;
				return element;
			}

			node = node.getNextSibling();
		}

		return null;
	}

	/**
	 * Same matching as findElement but collects every direct-child match in document order; a null
	 * parent gives an immutable empty list.
	 */
	private static List<Element> findElements(Element baseNode, String elementName) {
		if (baseNode == null) {
			return Collections.emptyList();
		}

		List<Element> elements = new ArrayList<Element>();
		Node node = baseNode.getFirstChild();
		Element element;

		while (node != null) {
			if (node.getNodeName().equals(elementName)) {
				element = (Element)node;
				elements.add(element);
			}

			node = node.getNextSibling();
		}

		return elements;
	}

	/**
	 * The default is returned for a null element and for a missing attribute; an attribute present
	 * with an empty value returns "" instead.
	 */
	private static String getAttribute(Element node, String attrName, String defaultValue) {
		if (node == null) {
			return defaultValue;
		}

		Attr attribute = node.getAttributeNode(attrName);
		String attrValue;

		if (attribute != null) {
			attrValue = attribute.getValue();
		}
		else {
			attrValue = defaultValue;
		}

		return attrValue;
	}

	/**
	 * NumberFormat parses the longest valid leading number and longValue truncates, e.g. "174.9"
	 * gives 174 and "12abc" gives 12; only text without a leading number throws and yields the
	 * default.
	 */
	private long getAttributeLong(Element node, String attrName, long defaultValue) {
		String attrValue = getAttribute(node, attrName, null);
		long value;

		if (attrValue != null) {
			try {
				value = _numberFormat.parse(attrValue).longValue();
			}
			catch (final ParseException e) {
				e.printStackTrace();
				value = defaultValue;
			}
		}
		else {
			value = defaultValue;
		}

		return value;
	}

	/**
	 * Boolean.parseBoolean gives true only for "true" in any letter case, so "1" or "yes" give
	 * false; the default applies only when the attribute is absent.
	 */
	private static boolean getAttributeBoolean(Element node, String attrName, boolean defaultValue) {
		String attrValue = getAttribute(node, attrName, null);

		if (attrValue != null) {
			return Boolean.parseBoolean(attrValue);
		}
		else {
			return defaultValue;
		}
	}

	/**
	 * Text must begin with the yyyy-MM-dd'T'HH:mm:ss pattern and is read in the default time zone;
	 * unparseable text prints the exception and returns the default.
	 */
	private Date getAttributeDate(Element node, String attrName, Date defaultValue) {
		String attrValue = getAttribute(node, attrName, null);
		Date value;

		if (attrValue != null) {
			try {
				value = _dateFormat.parse(attrValue);
			}
			catch (final ParseException e) {
				value = defaultValue;
				e.printStackTrace();
			}
		}
		else {
			value = defaultValue;
		}

		return value;
	}
}
