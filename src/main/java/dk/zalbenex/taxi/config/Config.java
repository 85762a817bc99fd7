/*
 * Holds the build-time settings for one app variant: length limits, feature switches, map and
 * geocoding choices, default SMS options, the attribute list and messaging identifiers. Most
 * entries are static final literals, so Java inlines them into the classes that read them, and a
 * change takes effect only when those classes are compiled again.
 */
package dk.zalbenex.taxi.config;

abstract public class Config
{
    // Configurable abstract app:
    public final static int PROJECT_NUMBER_MAX_LENGTH = 40;
    public final static int REFERENCE_NUMBER_MAX_LENGTH = 40;
    public final static boolean CONFIGURABLE_SMS_ARRIVAL = false; // Otherwise use default value DEFAULT_SMS_ARRIVAL
    public final static boolean DEFAULT_SMS_ARRIVAL = true;
    public final static boolean CONFIGURABLE_SMS_CONFIRMATION = false; // Otherwise use default value
    public final static boolean DEFAULT_SMS_CONFIRMATION = false;
    public final static boolean TABLET = false;
    public static final boolean TWO_COLUMN_LAYOUT = false;
    public static final boolean USE_GOOGLE_MAPS = false;
    public static final boolean FACEBOOK = false;
    public static final boolean HERE_COM_TEST_SERVER = false;
    /**
     * Null here and in the HERE_COM values below, so any code that reads them must accept null.
     */
    public static final String GEOCODING_LANGUAGE = null;
    public static final boolean MAP_IS = false;
    public static final String TABLET_HASH = "";
    public static final boolean FEATURE_FIXED_PRICE = false;
    public static final boolean FEATURE_EUROBONUS = false;
    public static final boolean FEATURE_SEND_RECEIPT = false;
    public static final boolean FEATURE_WRITE_DRIVER = true;
    public static final boolean FEATURE_RATE_DRIVER = false;
    public static final boolean FEATURE_STATUS = true;
    public static final String OSM_EMAIL_IDENTIFIER = "osm-contact@mail.example";
    public static final String EPAY = "";
    public static final boolean DO_NOT_FETCH_PHONE_LIST = false;
    public static final boolean FORCE_ACCOUNT_LOGIN_AT_START = false;
    public static final boolean FEATURE_ACCOUNT = true;
    public final static boolean MAX_PEOPLE_IN_ORDER_BUTTON = false;
    public final static int TIME_BEFORE_RESERVATION = 0;
    /**
     * Unlike the fields around it, this one is not final, so it is not inlined and can be changed
     * at run time.
     */
    public static int TIME_PICKER_INTERVAL_FOR_RESERVATION = 15;
    public static final boolean USE_OPTIONS = true;
    /**
     * The final modifier fixes only the array reference, so its elements can still be replaced.
     */
    public static final StdAttribute[] ATTRIBUTE_LIST = {StdAttribute.StationWagon};
    public static final boolean HOTEL_APP = false;
    public static final boolean DEBUG = false;
    /**
     * Not final, like the line below, so each holds a value that can be assigned at run time.
     */
    public static String HOTEL_APP_PRIMARY_LANGUAGE = "";
    public static String HOTEL_APP_ALTERNATIVE_LANGUAGE = "";
    public static final String[] APP_COUNTRIES_LIST = {"DE"};
    public final static boolean CUSTOM_ATTRIBUTES_USE_CODE = true;
    public static final int MAX_PHONE_DIGITS = 14;
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String GCM_DISPLAY_MESSAGE_ACTION = "com.zalbenex.FrongeTaxi.TaxiHarburg.DISPLAY_MESSAGE";
    public static final boolean FEATURE_DESTINATION_ADDRESS = false;
    public static final boolean FEATURE_REFERENCE = false;
    public static final boolean FEATURE_PROJECT = false;
    public static final boolean FEATURE_UNKNOWN_ADDRESS = false;
    public static final String HERE_COM_APP_ID = null;
    public static final String HERE_COM_APP_CODE = null;
    public static final String HERE_COM_COUNTRY = null;
}
