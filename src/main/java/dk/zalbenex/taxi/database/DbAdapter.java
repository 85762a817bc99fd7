/*
 * Stores the taxi app's local state in one SQLite database. The inner SQLiteOpenHelper builds the
 * schema and migrates it, and the outer adapter offers insert, query, update and delete methods
 * that map rows to the app's status, order, address, favourite, account, company, location and
 * settings objects. Callers must call open() before any data method and pair each open() with
 * close(); a shared count keeps one writable handle alive across nested opens. Several tables hold
 * singleton rows: config row 1 for user settings, location rows 1 to 3, and one timestamp per
 * request kind in the status-request table. Orders are found by booking reference and linked by
 * order id to their status and car property rows, while addresses are shared by orders,
 * last-ordered entries, favourites and the config's fixed address.
 */
package dk.zalbenex.taxi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import dk.pelvovia.common.Companies;
import dk.pelvovia.common.MyAddress;
import dk.pelvovia.payment.AccountInfo;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.utility.MyStrings;
import dk.zalbenex.taxi.status.AddressObject;
import dk.zalbenex.taxi.status.AppRateObject;
import dk.zalbenex.taxi.status.FacebookObject;
import dk.zalbenex.taxi.status.FavoritObject;
import dk.zalbenex.taxi.status.InternetObject;
import dk.zalbenex.taxi.status.LastOrderedObject;
import dk.zalbenex.taxi.status.OrderObject;
import dk.zalbenex.taxi.status.PointOfInterestObject;
import dk.zalbenex.taxi.status.StatusListObject;
import dk.zalbenex.taxi.status.StatusObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class DbAdapter {
    /**
     * Schema version passed to SQLiteOpenHelper; raising it makes the platform call onUpgrade with
     * the old number on the next open. A new schema step therefore needs both a bump here and a
     * matching "oldVersion < N" branch in onUpgrade or onUpgradeSetConfigVersion. onCreate also
     * writes this value into the config version column and the app-rate row.
     */
    private static final int DATABASE_VERSION = 19;
    /**
     * File name handed to the helper; every adapter instance opens the same database file.
     */
    private static final String DATABASE_NAME = "data";

    /**
     * Status rows for orders; readers find them through order_id, while the order deletions remove
     * them by bookref, so both columns must be filled when a status is stored.
     */
    private static final String DATABASE_TABLE_STATUS_OBJECT = "statusObj";
    private static final String KEY_STATUS_ID         = "status_id";
    private static final String KEY_STATUS_BOOKREF    = "bookref";
    private static final String KEY_STATUS_DATE       = "date";
    private static final String KEY_STATUS_TYPE       = "type";
    private static final String KEY_STATUS_TEXT       = "text";
    private static final String KEY_STATUS_DATA1      = "data1";
    private static final String KEY_STATUS_DATA2      = "data2";
    private static final String KEY_STATUS_DATA3      = "data3";
    private static final String KEY_STATUS_ORDER_ID   = "order_id";

    /**
     * One row per placed order, looked up by its booking reference and linked by order_id to
     * status and car property rows.
     */
    private static final String DATABASE_TABLE_ORDER_OBJECT = "orderObj";
    private static final String KEY_ORDER_ID                           = "order_id";
    private static final String KEY_ORDER_DATE                         = "date";
    private static final String KEY_ORDER_CONFIRMED_DATE               = "confirmedDate";
    private static final String KEY_ORDER_NAME                         = "name";
    private static final String KEY_ORDER_ADDRESS_ID                   = "address_id";
    private static final String KEY_ORDER_DESTINATION_ADDRESS_ID       = "addresstination_id";
    private static final String KEY_ORDER_COMPANY_ID                   = "company_id";
    private static final String KEY_ORDER_PHONE                        = "phone";
    private static final String KEY_ORDER_RECEIVESMS                   = "receiveSMS";
    private static final String KEY_ORDER_COMMENT                      = "comments";
    private static final String KEY_ORDER_BOOKREF                      = "bookref";
    /**
     * Despite its name this column holds the JSON text produced by AccountInfo.toJson(), not a
     * numeric id.
     */
    private static final String KEY_ORDER_ACCOUNT_ID                   = "account_id";
    private static final String KEY_ORDER_URL                          = "url";
    private static final String KEY_ORDER_NUM_PEOPLE                   = "numPeople";
    /**
     * Holds only the fixed price amount as text, or an empty string when the order had none.
     */
    private static final String KEY_ORDER_FIXED_PRICE                  = "fixedPrice";
    private static final String KEY_ORDER_REFERENCE                    = "reference";
    private static final String KEY_ORDER_PROJECT                      = "project";

    /**
     * Ordered car property codes chosen for one order; listOrder runs 1..n and is the sort key
     * when they are read back.
     */
    private static final String DATABASE_TABLE_ORDER_CARPROPERTY = "order_carproperty";
    private static final String KEY_ORDER_CARPROPERTY_ORDER_ID         = "order_id";
    private static final String KEY_ORDER_CARPROPERTY_ORDER            = "listOrder";
    private static final String KEY_ORDER_CARPROPERTY_CARPROPERTY_ID   = "carproperty_id";

    /**
     * Same layout as the order car property table, but the rows belong to config row 1 and hold
     * the default selection.
     */
    private static final String DATABASE_TABLE_CONFIG_CARPROPERTY = "config_carproperty";
    private static final String KEY_CONFIG_CARPROPERTY_CONFIG_ID        = "config_id";
    private static final String KEY_CONFIG_CARPROPERTY_ORDER            = "listOrder";
    private static final String KEY_CONFIG_CARPROPERTY_CARPROPERTY_ID   = "carproperty_id";

    /**
     * Address cache shared by orders, last-ordered entries, favourites and the config's fixed
     * address; the date column holds Unix seconds and is the pruning order.
     */
    private static final String DATABASE_TABLE_ADDRESS_OBJECT = "addressObj";
    private static final String KEY_ADDRESS_ID         = "address_id";
    private static final String KEY_ADDRESS_DATE       = "date";
    private static final String KEY_ADDRESS_USEDCOUNTER = "usedcounter";
    private static final String KEY_ADDRESS_NAME       = "name";
    private static final String KEY_ADDRESS_STREETNAME = "streetname";
    private static final String KEY_ADDRESS_STREETNUMBER = "streetnumber";
    private static final String KEY_ADDRESS_STREETLETTER = "streetletter";
    private static final String KEY_ADDRESS_ZIPCODE    = "zipcode";
    private static final String KEY_ADDRESS_CITY       = "city";
    private static final String KEY_ADDRESS_COMMENT    = "comment";
    private static final String KEY_ADDRESS_LATITUDE   = "latitude";
    private static final String KEY_ADDRESS_LONGITUDE  = "longitude";

    /**
     * Recently ordered addresses; each row points at an address id, which keeps that address out
     * of pruning.
     */
    private static final String DATABASE_TABLE_LASTORDERED_OBJECT = "lastorderedObj";
    private static final String KEY_LASTORDERED_ID       = "lastordered_id";
    private static final String KEY_LASTORDERED_DATE     = "date";
    private static final String KEY_LASTORDERED_LISTINDEX = "listindex";
    private static final String KEY_LASTORDERED_ADDRESS_ID = "address_id";

    /**
     * Saved favourites; createFavorit keeps at most one row per address id by updating an existing
     * one instead of inserting.
     */
    private static final String DATABASE_TABLE_FAVORIT_OBJECT = "favoritObj";
    private static final String KEY_FAVORIT_ID             = "favorit_id";
    private static final String KEY_FAVORIT_NAME           = "name";
    private static final String KEY_FAVORIT_STREETNUMBER   = "streetnumber";
    private static final String KEY_FAVORIT_COMMENT        = "comment";
    private static final String KEY_FAVORIT_LISTINDEX      = "listindex";
    private static final String KEY_FAVORIT_ADDRESS_ID     = "address_id";

    /**
     * Named points of interest with a radius, searched by a latitude/longitude box in
     * fetchPointOfInterestObjectList.
     */
    private static final String DATABASE_TABLE_POI_OBJECT = "poiObj";
    private static final String KEY_POI_ID        = "poi_id";
    private static final String KEY_POI_DATE      = "date";
    private static final String KEY_POI_NAME      = "name";
    private static final String KEY_POI_RADIUS    = "radius";
    private static final String KEY_POI_LATITUDE  = "latitude";
    private static final String KEY_POI_LONGITUDE = "longitude";

    private static final String DATABASE_TABLE_ACCOUNT_OBJECT = "accountObj";
    private static final String KEY_ACCOUNT_UNIQE_DEVICEID    = "uniqeDeviceID";
    private static final String KEY_ACCOUNT_USERNAME          = "username";
    private static final String KEY_ACCOUNT_PASSWORD          = "password";
    private static final String KEY_ACCOUNT_FIRSTNAME         = "firstname";
    private static final String KEY_ACCOUNT_LASTNAME          = "lastname";
    private static final String KEY_ACCOUNT_EMAIL             = "email";

    /**
     * Account list received from the server; the column named account_id stores the list position
     * (1..n), used to sort on read.
     */
    static private final String DATABASE_TABLE_ACCOUNT_LIST = "accountlistObj";
    static private final String KEY_ACCOUNT_LIST_ID = "accountlist_id";
    static private final String KEY_ACCOUNT_LIST_ORDER = "account_id";
    static private final String KEY_ACCOUNT_LIST_NUMBER = "number";
    static private final String KEY_ACCOUNT_LIST_NAME = "name";
    static private final String KEY_ACCOUNT_LIST_CHECKED = "checked";
    static private final String KEY_ACCOUNT_LIST_DEPARTMENT_MIN = "department_min";
    static private final String KEY_ACCOUNT_LIST_DEPARTMENT_MAX = "department_max";

    /**
     * Car property catalogue; listOrder keeps the server's order and checked is stored as 0 or 1.
     */
    static private final String DATABASE_TABLE_CARPROPERTY_LIST = "carpropertyObj";
    static private final String KEY_CARPROPERTY_LIST_ORDER = "listOrder";
    static private final String KEY_CARPROPERTY_LIST_CARPROPERTY_ID = "carproperty_id";
    static private final String KEY_CARPROPERTY_LIST_NAME = "name";
    static private final String KEY_CARPROPERTY_LIST_CHECKED = "checked";

    /**
     * Company list; the primary key is set explicitly to 1..n by setCompanyList so ordering by id
     * restores the received order.
     */
    private static final String DATABASE_TABLE_COMPANY_LIST = "companyList";
    static private final String KEY_COMPANY_LIST_ID = "company_id";
    static private final String KEY_COMPANY_LIST_COMPANY_ID = "idString";
    static private final String KEY_COMPANY_LIST_NAME = "name";
    static private final String KEY_COMPANY_LIST_PHONE = "phoneNum";
    static private final String KEY_COMPANY_LIST_PHONE_DISPLAY = "phoneDisplay";
    static private final String KEY_COMPANY_LIST_IMAGE = "smallImage";
    static private final String KEY_COMPANY_LIST_LAYOUT = "layout";

    /**
     * Company files keyed by URL; a row starts with length -1 and a NULL blob and is filled in
     * later by setCompanyFile.
     */
    private static final String DATABASE_TABLE_COMPANY_FILES = "companyFiles";
    static private final String KEY_COMPANY_FILES_ID = "file_id";
    static private final String KEY_COMPANY_FILES_URL = "fileUrl";
    static private final String KEY_COMPANY_FILES_LENGTH = "fileLength";
    static private final String KEY_COMPANY_FILES_DATA = "fileData";

    /**
     * Settings table with a single row whose id is 1; every config getter and setter selects that
     * row.
     */
    private static final String DATABASE_TABLE_CONFIG_OBJECT = "configObj";
    private static final String KEY_CONFIG_ID                     = "config_id";
    private static final String KEY_CONFIG_VERSION                = "version";
    private static final String KEY_CONFIG_NAME                   = "name";
    /**
     * Used as a bit field: bit 0 is the name-locked flag and bit 1 the phone-hidden flag.
     */
    private static final String KEY_CONFIG_NAME_LOCKED            = "nameLocked";
    private static final String KEY_CONFIG_PHONE                  = "phone";
    private static final String KEY_CONFIG_EUROBONUS              = "eurobonus";
    private static final String KEY_CONFIG_LANGUAGE               = "language";
    private static final String KEY_CONFIG_PUSHID                 = "pushid";
    /**
     * Stores AccountInfo as JSON text; a fresh database seeds it with "{}".
     */
    private static final String KEY_CONFIG_ACCOUNT_ID             = "account_id";
    private static final String KEY_CONFIG_ACCOUNT_NAME           = "accountName";
    /**
     * Seeded with -1, which is also the getter's default when the row is missing.
     */
    private static final String KEY_CONFIG_ACCOUNT_MAXDAYS        = "maxDays";
    private static final String KEY_CONFIG_COMPANY_ID             = "company_id";
    private static final String KEY_CONFIG_COMMENT                = "comments";
    private static final String KEY_CONFIG_REFERENCE              = "reference";
    private static final String KEY_CONFIG_PROJECT                = "project";
    private static final String KEY_CONFIG_USERNAME               = "username";
    private static final String KEY_CONFIG_PASSWORD               = "password";
    /**
     * Bit field whose bit 0 carries the logged-in flag.
     */
    private static final String KEY_CONFIG_IS_LOGGED_IN           = "isLoggedIn";
    private static final String KEY_CONFIG_NUM_PEOPLE             = "numPeople";
    /**
     * Address id of a fixed address; addresses referenced here are excluded from pruning by
     * queryUnusedAddresses.
     */
    private static final String KEY_CONFIG_FIXED_ADDRESS          = "fixedAddress";
    /**
     * JSON array text, seeded as "[]" and parsed by getConfigPaymentSubscriptions.
     */
    private static final String KEY_CONFIG_PAYMENT_SUBSCRIPTION   = "paymentSubscription";

    /**
     * Saved positions in fixed slots 1 to 3; latitude and longitude are kept as integers in
     * millionths of a degree, and each value has a has-flag column telling whether it is valid.
     */
    private static final String DATABASE_TABLE_LOCATION_OBJECT = "locationObj";
    private static final String KEY_LOCATION_ID       = "location_id";
    private static final String KEY_LOCATION_PROVIDER = "mProvider";
    private static final String KEY_LOCATION_TIME     = "mTime";
    private static final String KEY_LOCATION_LATITUDE = "mLatitude";
    private static final String KEY_LOCATION_LONGITUDE = "mLongitude";
    private static final String KEY_LOCATION_HAS_ALTITUDE = "mHasAltitude";
    private static final String KEY_LOCATION_ALTITUDE = "mAltitude";
    private static final String KEY_LOCATION_HAS_SPEED = "mHasSpeed";
    private static final String KEY_LOCATION_SPEED    = "mSpeed";
    private static final String KEY_LOCATION_HAS_BEARING = "mHasBearing";
    private static final String KEY_LOCATION_BEARING  = "mBearing";
    private static final String KEY_LOCATION_HAS_ACCURACY = "mHasAccuracy";
    private static final String KEY_LOCATION_ACCURACY = "mAccuracy";
    /**
     * Only 0 is ever written here, and fetchLocationObject clears the extras on read.
     */
    private static final String KEY_LOCATION_EXTRAS   = "mExtras";

    private static final String DATABASE_TABLE_ACCOUNTATTRIBUTE_OBJECT = "accountattributeObj";
    private static final String KEY_ACCOUNTATTRIBUTE_ACCOUNT_ID = "account_id";
    private static final String KEY_ACCOUNTATTRIBUTE_CODE       = "code";
    private static final String KEY_ACCOUNTATTRIBUTE_NAME       = "name";
    private static final String KEY_ACCOUNTATTRIBUTE_CHECKED    = "checked";

    /**
     * Network status rows; fetchHasInternet reads only the first row the query returns.
     */
    private static final String DATABASE_TABLE_INTERNET_OBJECT = "internetObj";
    private static final String KEY_INTERNET_ID             = "internet_id";
    private static final String KEY_INTERNET_DATE           = "date";
    private static final String KEY_INTERNET_IP             = "ip";
    private static final String KEY_INTERNET_STATUS         = "status";

    /**
     * App-rating state; onCreate seeds one row with state -1 and updateAppRate always rewrites row
     * 1.
     */
    private static final String DATABASE_TABLE_APPRATE_OBJECT = "apprateObj";
    private static final String KEY_APPRATE_ID      = "apprate_id";
    private static final String KEY_APPRATE_VERSION = "version";
    private static final String KEY_APPRATE_STATE   = "state";
    private static final String KEY_APPRATE_DATE    = "date";

    /**
     * Profile fields for the facebook login; onCreate seeds one row with fbid "0" and
     * updateFacebook rewrites row 1.
     */
    private static final String DATABASE_TABLE_FACEBOOK_OBJECT = "facebookObj";
    private static final String KEY_FACEBOOK_ID     = "facebook_id";
    private static final String KEY_FACEBOOK_UNIQEID   = "m_uniqeID";
    private static final String KEY_FACEBOOK_FBID      = "m_fbid";
    private static final String KEY_FACEBOOK_EMAIL     = "m_email";
    private static final String KEY_FACEBOOK_BIRTHDAY  = "m_birthday";
    private static final String KEY_FACEBOOK_GENDER    = "m_gender";

    /**
     * Last request time per request kind: ids 1, 2 and 3 are used for status, system info and
     * favourite list checks.
     */
    private static final String DATABASE_TABLE_STATUSREQUEST_OBJECT = "statusrequestObj";
    private static final String KEY_STATUSREQUEST_ID                 = "statusrequest_id";
    private static final String KEY_STATUSREQUEST_DATE               = "date";

    /**
     * Column types used by the schema arrays and by the ALTER statements; appending " DEFAULT x"
     * to a NOT NULL type is required because SQLite refuses to add a NOT NULL column without a
     * non-null default.
     */
    private static final String COLUMN_PRIMARY          = "INTEGER PRIMARY KEY";
    /**
     * Autoincrement keys never reuse ids, so the first inserted row in a fresh table gets id 1,
     * which the seeded singleton rows rely on.
     */
    private static final String COLUMN_PRIMARY_AUTOINC  = "INTEGER PRIMARY KEY AUTOINCREMENT";
    private static final String COLUMN_INTEGER          = "INTEGER NOT NULL";
    private static final String COLUMN_STRING           = "TEXT NOT NULL";
    /**
     * The only nullable column type, so a company file row can exist before its data has been
     * downloaded.
     */
    private static final String COLUMN_BLOB_OR_NULL     = "BLOB";

    /**
     * order_id is the one nullable column here; readers match statuses to orders through it.
     */
    private static final String CREATE_TABLE_STATUS_OBJECT =
            "create table if not exists " + DATABASE_TABLE_STATUS_OBJECT + " (" +
                    KEY_STATUS_ID         + " integer primary key autoincrement, " +
                    KEY_STATUS_BOOKREF    + " text not null, " +
                    KEY_STATUS_DATE       + " integer not null, " +
                    KEY_STATUS_TYPE       + " text not null, " +
                    KEY_STATUS_TEXT       + " text not null, " +
                    KEY_STATUS_DATA1      + " text not null, " +
                    KEY_STATUS_DATA2      + " text not null, " +
                    KEY_STATUS_DATA3      + " text not null, " +
                    KEY_STATUS_ORDER_ID   + " integer);";

    /**
     * Schema arrays hold the table name at index 0 followed by alternating column-name and
     * column-type entries, which createTable turns into a CREATE TABLE statement.
     */
    private static final String[] SCHEMA_ORDER = {
            DATABASE_TABLE_ORDER_OBJECT,
            KEY_ORDER_ID                    , COLUMN_PRIMARY_AUTOINC,
            KEY_ORDER_DATE                  , COLUMN_INTEGER,
            KEY_ORDER_CONFIRMED_DATE        , COLUMN_INTEGER,
            KEY_ORDER_NAME                  , COLUMN_STRING ,
            KEY_ORDER_ADDRESS_ID            , COLUMN_INTEGER,
            KEY_ORDER_DESTINATION_ADDRESS_ID, COLUMN_INTEGER,
            KEY_ORDER_COMPANY_ID            , COLUMN_INTEGER,
            KEY_ORDER_PHONE                 , COLUMN_STRING,
            KEY_ORDER_RECEIVESMS            , COLUMN_INTEGER,
            KEY_ORDER_COMMENT               , COLUMN_STRING,
            KEY_ORDER_BOOKREF               , COLUMN_STRING,
            KEY_ORDER_ACCOUNT_ID            , COLUMN_STRING,
            KEY_ORDER_URL                   , COLUMN_STRING,
            KEY_ORDER_NUM_PEOPLE            , COLUMN_INTEGER,
            KEY_ORDER_FIXED_PRICE           , COLUMN_STRING,
            KEY_ORDER_REFERENCE             , COLUMN_STRING,
            KEY_ORDER_PROJECT               , COLUMN_STRING,
    };
    /**
     * checked is stored as an integer flag and read back as "value != 0".
     */
    private static final String[] SCHEMA_CARPROPERTY_LIST = {
            DATABASE_TABLE_CARPROPERTY_LIST,
            KEY_CARPROPERTY_LIST_ORDER      , COLUMN_INTEGER,
            KEY_CARPROPERTY_LIST_CARPROPERTY_ID, COLUMN_STRING,
            KEY_CARPROPERTY_LIST_NAME       , COLUMN_STRING,
            KEY_CARPROPERTY_LIST_CHECKED    , COLUMN_INTEGER,
    };
    /**
     * The explicit key set by setCompanyList doubles as list position.
     */
    private static final String[] SCHEMA_COMPANY_LIST = {
            DATABASE_TABLE_COMPANY_LIST,
            KEY_COMPANY_LIST_ID             , COLUMN_PRIMARY_AUTOINC,
            KEY_COMPANY_LIST_COMPANY_ID     , COLUMN_STRING,
            KEY_COMPANY_LIST_NAME           , COLUMN_STRING,
            KEY_COMPANY_LIST_PHONE          , COLUMN_STRING,
            KEY_COMPANY_LIST_PHONE_DISPLAY  , COLUMN_STRING,
            KEY_COMPANY_LIST_IMAGE          , COLUMN_STRING,
            KEY_COMPANY_LIST_LAYOUT         , COLUMN_STRING,
    };
    /**
     * fileLength -1 with a NULL fileData marks a file that has been listed but not stored yet.
     */
    private static final String[] SCHEMA_COMPANY_FILES = {
            DATABASE_TABLE_COMPANY_FILES,
            KEY_COMPANY_FILES_ID            , COLUMN_PRIMARY_AUTOINC,
            KEY_COMPANY_FILES_URL           , COLUMN_STRING,
            KEY_COMPANY_FILES_LENGTH        , COLUMN_INTEGER,
            KEY_COMPANY_FILES_DATA          , COLUMN_BLOB_OR_NULL,
    };
    /**
     * Department bounds were added at schema version 5 and default to 0 on upgraded databases.
     */
    private static final String[] SCHEMA_ACCOUNT_LIST = {
            DATABASE_TABLE_ACCOUNT_LIST,
            KEY_ACCOUNT_LIST_ID             , COLUMN_PRIMARY_AUTOINC,
            KEY_ACCOUNT_LIST_ORDER          , COLUMN_INTEGER,
            KEY_ACCOUNT_LIST_NUMBER         , COLUMN_STRING,
            KEY_ACCOUNT_LIST_NAME           , COLUMN_STRING,
            KEY_ACCOUNT_LIST_CHECKED        , COLUMN_INTEGER,
            KEY_ACCOUNT_LIST_DEPARTMENT_MIN , COLUMN_INTEGER,
            KEY_ACCOUNT_LIST_DEPARTMENT_MAX , COLUMN_INTEGER,
    };
    /**
     * Uses a plain integer primary key without autoincrement so onCreate can insert the single row
     * with id 1 explicitly.
     */
    private static final String[] SCHEMA_CONFIG = {
            DATABASE_TABLE_CONFIG_OBJECT,
            KEY_CONFIG_ID                   , COLUMN_PRIMARY,
            KEY_CONFIG_VERSION              , COLUMN_INTEGER,
            KEY_CONFIG_NAME                 , COLUMN_STRING,
            KEY_CONFIG_NAME_LOCKED          , COLUMN_INTEGER,
            KEY_CONFIG_PHONE                , COLUMN_STRING,
            KEY_CONFIG_EUROBONUS            , COLUMN_STRING,
            KEY_CONFIG_LANGUAGE             , COLUMN_STRING,
            KEY_CONFIG_PUSHID               , COLUMN_STRING,
            KEY_CONFIG_ACCOUNT_ID           , COLUMN_STRING,
            KEY_CONFIG_ACCOUNT_NAME         , COLUMN_STRING,
            KEY_CONFIG_ACCOUNT_MAXDAYS      , COLUMN_INTEGER,
            KEY_CONFIG_COMPANY_ID           , COLUMN_INTEGER,
            KEY_CONFIG_COMMENT              , COLUMN_STRING,
            KEY_CONFIG_USERNAME             , COLUMN_STRING,
            KEY_CONFIG_PASSWORD             , COLUMN_STRING,
            KEY_CONFIG_IS_LOGGED_IN         , COLUMN_INTEGER,
            KEY_CONFIG_NUM_PEOPLE           , COLUMN_INTEGER,
            KEY_CONFIG_FIXED_ADDRESS        , COLUMN_INTEGER,
            KEY_CONFIG_PAYMENT_SUBSCRIPTION , COLUMN_STRING,
            KEY_CONFIG_REFERENCE            , COLUMN_STRING,
            KEY_CONFIG_PROJECT              , COLUMN_STRING,
    };
    private static final String[] SCHEMA_CONFIG_CARPROPERTY = {
            DATABASE_TABLE_CONFIG_CARPROPERTY,
            KEY_CONFIG_CARPROPERTY_CONFIG_ID        , COLUMN_INTEGER,
            KEY_CONFIG_CARPROPERTY_ORDER            , COLUMN_INTEGER,
            KEY_CONFIG_CARPROPERTY_CARPROPERTY_ID   , COLUMN_STRING,
    };
    private static final String[] SCHEMA_ORDER_CARPROPERTY = {
            DATABASE_TABLE_ORDER_CARPROPERTY,
            KEY_ORDER_CARPROPERTY_ORDER_ID          , COLUMN_INTEGER,
            KEY_ORDER_CARPROPERTY_ORDER             , COLUMN_INTEGER,
            KEY_ORDER_CARPROPERTY_CARPROPERTY_ID    , COLUMN_STRING,
    };

    /**
     * Latitude and longitude are REAL so the bounding-box queries compare numbers; all text
     * columns are NOT NULL, which is why callers pass empty strings for missing parts.
     */
    private static final String CREATE_TABLE_ADDRESS_OBJECT =
            "create table if not exists " + DATABASE_TABLE_ADDRESS_OBJECT + " (" +
                    KEY_ADDRESS_ID          + " integer primary key autoincrement, " +
                    KEY_ADDRESS_DATE        + " integer not null, " +
                    KEY_ADDRESS_USEDCOUNTER + " integer not null, " +
                    KEY_ADDRESS_NAME        + " text not null, " +
                    KEY_ADDRESS_STREETNAME  + " text not null, " +
                    KEY_ADDRESS_STREETNUMBER+ " text not null, " +
                    KEY_ADDRESS_STREETLETTER+ " text not null, " +
                    KEY_ADDRESS_ZIPCODE     + " text not null, " +
                    KEY_ADDRESS_CITY        + " text not null, " +
                    KEY_ADDRESS_COMMENT     + " text not null, " +
                    KEY_ADDRESS_LATITUDE    + " real not null, " +
                    KEY_ADDRESS_LONGITUDE   + " real not null);";

    private static final String CREATE_TABLE_LASTORDERED_OBJECT =
            "create table if not exists " + DATABASE_TABLE_LASTORDERED_OBJECT + " (" +
                    KEY_LASTORDERED_ID          + " integer primary key autoincrement, " +
                    KEY_LASTORDERED_DATE        + " integer not null, " +
                    KEY_LASTORDERED_LISTINDEX   + " integer not null, " +
                    KEY_LASTORDERED_ADDRESS_ID  + " integer not null);";

    private static final String CREATE_TABLE_FAVORIT_OBJECT =
            "create table if not exists " + DATABASE_TABLE_FAVORIT_OBJECT + " (" +
                    KEY_FAVORIT_ID          + " integer primary key autoincrement, " +
                    KEY_FAVORIT_NAME        + " text not null, " +
                    KEY_FAVORIT_STREETNUMBER+ " text not null, " +
                    KEY_FAVORIT_COMMENT     + " text not null, " +
                    KEY_FAVORIT_LISTINDEX   + " integer not null, " +
                    KEY_FAVORIT_ADDRESS_ID  + " integer not null);";

    private static final String CREATE_TABLE_POI_OBJECT =
            "create table if not exists " + DATABASE_TABLE_POI_OBJECT + " (" +
                    KEY_POI_ID        + " integer primary key autoincrement, " +
                    KEY_POI_DATE      + " integer not null, " +
                    KEY_POI_NAME      + " text not null, " +
                    KEY_POI_RADIUS    + " integer not null, " +
                    KEY_POI_LATITUDE  + " real not null, " +
                    KEY_POI_LONGITUDE + " real not null);";

    private static final String CREATE_TABLE_ACCOUNT_OBJECT =
            "create table if not exists " + DATABASE_TABLE_ACCOUNT_OBJECT + " (" +
                    "account_id integer primary key autoincrement, " +
                    KEY_ACCOUNT_UNIQE_DEVICEID  + " text not null, " +
                    KEY_ACCOUNT_USERNAME        + " text not null, " +
                    KEY_ACCOUNT_PASSWORD        + " text not null, " +
                    KEY_ACCOUNT_FIRSTNAME       + " text not null, " +
                    KEY_ACCOUNT_LASTNAME        + " text not null, " +
                    KEY_ACCOUNT_EMAIL           + " text not null);";

    /**
     * Primary key without autoincrement, because rows use the fixed ids 1 to 3 written by
     * onCreate.
     */
    private static final String CREATE_TABLE_LOCATION_OBJECT =
            "create table if not exists " + DATABASE_TABLE_LOCATION_OBJECT + " (" +
                    KEY_LOCATION_ID         + " integer primary key, " +
                    KEY_LOCATION_PROVIDER   + " text not null, " +
                    KEY_LOCATION_TIME       + " integer not null, " +
                    KEY_LOCATION_LATITUDE   + " integer not null, " +
                    KEY_LOCATION_LONGITUDE  + " integer not null, " +
                    KEY_LOCATION_HAS_ALTITUDE + " integer not null, " +
                    KEY_LOCATION_ALTITUDE   + " integer not null, " +
                    KEY_LOCATION_HAS_SPEED  + " integer not null, " +
                    KEY_LOCATION_SPEED      + " real not null, " +
                    KEY_LOCATION_HAS_BEARING+ " integer not null, " +
                    KEY_LOCATION_BEARING    + " real not null, " +
                    KEY_LOCATION_HAS_ACCURACY + " integer not null, " +
                    KEY_LOCATION_ACCURACY   + " real not null, " +
                    KEY_LOCATION_EXTRAS     + " integer not null);";

    private static final String CREATE_TABLE_ACCOUNTATTRIBUTE_OBJECT =
            "create table if not exists " + DATABASE_TABLE_ACCOUNTATTRIBUTE_OBJECT + " (" +
                    "accountattribute_id integer primary key autoincrement, " +
                    KEY_ACCOUNTATTRIBUTE_ACCOUNT_ID + " integer not null, " +
                    KEY_ACCOUNTATTRIBUTE_CODE       + " text not null, " +
                    KEY_ACCOUNTATTRIBUTE_NAME       + " text not null, " +
                    KEY_ACCOUNTATTRIBUTE_CHECKED    + " integer not null);";

    private static final String CREATE_TABLE_INTERNET_OBJECT =
            "create table if not exists " + DATABASE_TABLE_INTERNET_OBJECT + " (" +
                    KEY_INTERNET_ID     + " integer primary key autoincrement, " +
                    KEY_INTERNET_DATE   + " integer not null, " +
                    KEY_INTERNET_IP     + " text not null, " +
                    KEY_INTERNET_STATUS + " integer not null);";

    private static final String CREATE_TABLE_APPRATE_OBJECT =
            "create table if not exists " + DATABASE_TABLE_APPRATE_OBJECT + " (" +
                    KEY_APPRATE_ID      + " integer primary key autoincrement, " +
                    KEY_APPRATE_VERSION + " integer not null, " +
                    KEY_APPRATE_STATE   + " integer not null, " +
                    KEY_APPRATE_DATE    + " integer not null);";

    private static final String CREATE_TABLE_FACEBOOK_OBJECT =
            "create table if not exists " + DATABASE_TABLE_FACEBOOK_OBJECT + " (" +
                    KEY_FACEBOOK_ID      + " integer primary key autoincrement, " +
                    KEY_FACEBOOK_UNIQEID + " text not null, " +
                    KEY_FACEBOOK_FBID    + " text not null, " +
                    KEY_FACEBOOK_EMAIL   + " text not null, " +
                    KEY_FACEBOOK_BIRTHDAY + " text not null, " +
                    KEY_FACEBOOK_GENDER  + " text not null);";

    private static final String CREATE_TABLE_STATUSREQUEST_OBJECT =
            "create table if not exists " + DATABASE_TABLE_STATUSREQUEST_OBJECT + " (" +
                    KEY_STATUSREQUEST_ID        + " integer primary key autoincrement, " +
                    KEY_STATUSREQUEST_DATE      + " integer not null);";

    /**
     * Created on the first open() and nulled by the last close().
     */
    private DatabaseHelper mDbHelper;
    /**
     * Number of open() calls not yet matched by close(); only the first open creates the helper
     * and only the last close releases it.
     */
    private int mDbRefCount;
    /**
     * Writable handle used by every data method; it is only valid between the first open() and the
     * last close().
     */
    private SQLiteDatabase mDb;
    private final Context mCtx;
    /**
     * Static, so shared by every adapter in the process; open() clears it the first time any
     * adapter reaches the full open path.
     */
    private static boolean _doOnce = true;

    /* Helper class to the database controlling the creation and updating of the database */

    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * The platform calls onCreate or onUpgrade from getWritableDatabase, based on the file's
         * stored version compared to DATABASE_VERSION.
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /* Create a new database */

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d("DEBUG", "-- debug -- :: onCreate() --> DbAdapter");
            // One ContentValues is reused for every seeded row and cleared after each insert,
            // since an insert writes every key still present.
            ContentValues initialValues = new ContentValues();
            // Create tables if they don't exist
            db.execSQL(CREATE_TABLE_STATUS_OBJECT);
            createTable(db, SCHEMA_ORDER);
            createTable(db, SCHEMA_ORDER_CARPROPERTY);
            createTable(db, SCHEMA_CONFIG_CARPROPERTY);
            db.execSQL(CREATE_TABLE_ADDRESS_OBJECT);
            db.execSQL(CREATE_TABLE_LASTORDERED_OBJECT);
            db.execSQL(CREATE_TABLE_FAVORIT_OBJECT);
            db.execSQL(CREATE_TABLE_ACCOUNT_OBJECT);
            createTable(db, SCHEMA_ACCOUNT_LIST);
            db.execSQL(CREATE_TABLE_ACCOUNTATTRIBUTE_OBJECT);

            db.execSQL(CREATE_TABLE_INTERNET_OBJECT);
            // Seeds a row with date 0 and status 0, so fetchHasInternet reports no connection
            // until that row is updated.
            initialValues.put(KEY_INTERNET_DATE, 0);
            initialValues.put(KEY_INTERNET_IP, "");
            initialValues.put(KEY_INTERNET_STATUS, 0);
            // CONFLICT_IGNORE lets onCreate run again, as onClearConfig does, without failing on
            // rows that keep fixed ids; rows inserted without an id simply get a new autoincrement
            // id.
            db.insertWithOnConflict(DATABASE_TABLE_INTERNET_OBJECT, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
            initialValues.clear();

            db.execSQL(CREATE_TABLE_APPRATE_OBJECT);
            // State -1 is the starting rating state written for a new install.
            initialValues.put(KEY_APPRATE_VERSION, DATABASE_VERSION);
            initialValues.put(KEY_APPRATE_STATE, -1);
            initialValues.put(KEY_APPRATE_DATE, 0);
            db.insertWithOnConflict(DATABASE_TABLE_APPRATE_OBJECT, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
            initialValues.clear();

            db.execSQL(CREATE_TABLE_FACEBOOK_OBJECT);
            // All fields are NOT NULL, so the seed uses empty strings and "0" for the fbid.
            initialValues.put(KEY_FACEBOOK_UNIQEID, "");
            initialValues.put(KEY_FACEBOOK_FBID, "0");
            initialValues.put(KEY_FACEBOOK_EMAIL, "");
            initialValues.put(KEY_FACEBOOK_BIRTHDAY, "");
            initialValues.put(KEY_FACEBOOK_GENDER, "");
            db.insertWithOnConflict(DATABASE_TABLE_FACEBOOK_OBJECT, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
            initialValues.clear();

            db.execSQL(CREATE_TABLE_STATUSREQUEST_OBJECT);
            // On a fresh table this row gets id 1, the slot read by
            // checkAndUpdateShouldRequestStatus; slots 2 and 3 are created later by replace.
            initialValues.put(KEY_STATUSREQUEST_DATE, 0);
            db.insertWithOnConflict(DATABASE_TABLE_STATUSREQUEST_OBJECT, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
            initialValues.clear();

            db.execSQL(CREATE_TABLE_POI_OBJECT);
            createTable(db, SCHEMA_COMPANY_LIST);
            createTable(db, SCHEMA_COMPANY_FILES);

            createTable(db, SCHEMA_CONFIG);
            // The id is set to 1 explicitly because every config accessor selects KEY_CONFIG_ID=1.
            initialValues.put(KEY_CONFIG_ID, 1);
            initialValues.put(KEY_CONFIG_VERSION, DATABASE_VERSION);
            initialValues.put(KEY_CONFIG_NAME, "");
            initialValues.put(KEY_CONFIG_NAME_LOCKED, 0);
            initialValues.put(KEY_CONFIG_PHONE, "");
            initialValues.put(KEY_CONFIG_EUROBONUS, "");
            initialValues.put(KEY_CONFIG_LANGUAGE, "");
            initialValues.put(KEY_CONFIG_PUSHID, "");
            // Seeds text that parses as an empty JSON object, matching the default in
            // getConfigAccountInfo.
            initialValues.put(KEY_CONFIG_ACCOUNT_ID, "{}");
            initialValues.put(KEY_CONFIG_ACCOUNT_NAME, "");
            // -1 is the same value the getter returns when the row is absent.
            initialValues.put(KEY_CONFIG_ACCOUNT_MAXDAYS, -1);
            // Company id starts at 1 on a fresh install.
            initialValues.put(KEY_CONFIG_COMPANY_ID, 1);
            initialValues.put(KEY_CONFIG_COMMENT, "");
            initialValues.put(KEY_CONFIG_REFERENCE, "");
            initialValues.put(KEY_CONFIG_PROJECT, "");
            initialValues.put(KEY_CONFIG_USERNAME, "");
            initialValues.put(KEY_CONFIG_PASSWORD, "");
            initialValues.put(KEY_CONFIG_IS_LOGGED_IN, 0);
            initialValues.put(KEY_CONFIG_NUM_PEOPLE, 0);
            initialValues.put(KEY_CONFIG_FIXED_ADDRESS, 0);
            // Seeds an empty JSON array so getConfigPaymentSubscriptions can parse it.
            initialValues.put(KEY_CONFIG_PAYMENT_SUBSCRIPTION, "[]");
            db.insertWithOnConflict(DATABASE_TABLE_CONFIG_OBJECT, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
            initialValues.clear();

            createTable(db, SCHEMA_CARPROPERTY_LIST);

            db.execSQL(CREATE_TABLE_LOCATION_OBJECT);
            // Seeds slot 1 with provider "dbInit"; updateLocation only updates existing rows, so
            // slots 1 to 3 must exist before positions are saved.
            initialValues.put(KEY_LOCATION_ID, 1);
            initialValues.put(KEY_LOCATION_PROVIDER,   "dbInit");
            initialValues.put(KEY_LOCATION_TIME,       0);
            initialValues.put(KEY_LOCATION_LATITUDE,   0);
            initialValues.put(KEY_LOCATION_LONGITUDE,  0);
            initialValues.put(KEY_LOCATION_HAS_ALTITUDE,  0);
            initialValues.put(KEY_LOCATION_ALTITUDE,   0);
            initialValues.put(KEY_LOCATION_HAS_SPEED,     0);
            initialValues.put(KEY_LOCATION_SPEED,      0);
            initialValues.put(KEY_LOCATION_HAS_BEARING,   0);
            initialValues.put(KEY_LOCATION_BEARING,    0);
            initialValues.put(KEY_LOCATION_HAS_ACCURACY,  0);
            initialValues.put(KEY_LOCATION_ACCURACY,   0);
            initialValues.put(KEY_LOCATION_EXTRAS,     0);
            db.insertWithOnConflict(DATABASE_TABLE_LOCATION_OBJECT, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
            initialValues.clear();

            // Repeating the CREATE is harmless because of "if not exists"; this seeds slot 2 with
            // provider "dbInitLast".
            db.execSQL(CREATE_TABLE_LOCATION_OBJECT);
            initialValues.put(KEY_LOCATION_ID, 2);
            initialValues.put(KEY_LOCATION_PROVIDER,   "dbInitLast");
            initialValues.put(KEY_LOCATION_TIME,       0);
            initialValues.put(KEY_LOCATION_LATITUDE,   0);
            initialValues.put(KEY_LOCATION_LONGITUDE,  0);
            initialValues.put(KEY_LOCATION_HAS_ALTITUDE,  0);
            initialValues.put(KEY_LOCATION_ALTITUDE,   0);
            initialValues.put(KEY_LOCATION_HAS_SPEED,     0);
            initialValues.put(KEY_LOCATION_SPEED,      0);
            initialValues.put(KEY_LOCATION_HAS_BEARING,   0);
            initialValues.put(KEY_LOCATION_BEARING,    0);
            initialValues.put(KEY_LOCATION_HAS_ACCURACY,  0);
            initialValues.put(KEY_LOCATION_ACCURACY,   0);
            initialValues.put(KEY_LOCATION_EXTRAS,     0);
            db.insertWithOnConflict(DATABASE_TABLE_LOCATION_OBJECT, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
            initialValues.clear();

            // Seeds slot 3 with provider "dbInitGpsFirstFix", again with all values and has-flags
            // at 0.
            db.execSQL(CREATE_TABLE_LOCATION_OBJECT);
            initialValues.put(KEY_LOCATION_ID, 3);
            initialValues.put(KEY_LOCATION_PROVIDER,   "dbInitGpsFirstFix");
            initialValues.put(KEY_LOCATION_TIME,       0);
            initialValues.put(KEY_LOCATION_LATITUDE,   0);
            initialValues.put(KEY_LOCATION_LONGITUDE,  0);
            initialValues.put(KEY_LOCATION_HAS_ALTITUDE,  0);
            initialValues.put(KEY_LOCATION_ALTITUDE,   0);
            initialValues.put(KEY_LOCATION_HAS_SPEED,     0);
            initialValues.put(KEY_LOCATION_SPEED,      0);
            initialValues.put(KEY_LOCATION_HAS_BEARING,   0);
            initialValues.put(KEY_LOCATION_BEARING,    0);
            initialValues.put(KEY_LOCATION_HAS_ACCURACY,  0);
            initialValues.put(KEY_LOCATION_ACCURACY,   0);
            initialValues.put(KEY_LOCATION_EXTRAS,     0);
            db.insertWithOnConflict(DATABASE_TABLE_LOCATION_OBJECT, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
            initialValues.clear();
        }

        /**
         * Drops only the config table and reruns onCreate: config row 1 comes back with default
         * values, the other tables survive, location rows keep their fixed ids, and seed rows that
         * have no explicit id are added again as new rows.
         */
        public void onClearConfig(SQLiteDatabase db) {
            Log.d("DEBUG", "-- debug -- :: onUpgradeConfig() --> DbAdapter");
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CONFIG_OBJECT);
            onCreate(db);
        }

        /**
         * Adds the app-rating table and its seed row for databases older than version 2; the table
         * uses "if not exists" so running it on a current schema does not fail.
         */
        public void onUpgradeAppRate(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d("DEBUG", "-- debug -- :: onUpgradeAppRate() --> DbAdapter");
            ContentValues initialValues = new ContentValues();

            if (oldVersion < 2) {
                Log.d("DEBUG", "-- debug -- Upgrading database from version " +
                       oldVersion + " to " +
                       newVersion + " :: onUpgradeAppRate() --> DbAdapter");

                db.execSQL(CREATE_TABLE_APPRATE_OBJECT);
                initialValues.put(KEY_APPRATE_VERSION, DATABASE_VERSION);
                initialValues.put(KEY_APPRATE_STATE, -1);
                initialValues.put(KEY_APPRATE_DATE, 0);
                db.insertWithOnConflict(DATABASE_TABLE_APPRATE_OBJECT, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
                initialValues.clear();
            }
        }

        /**
         * Adds the facebook table and its seed row for databases older than version 3.
         */
        public void onUpgradeFacebook(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Facebook
            Log.d("DEBUG", "-- debug -- :: onUpgradeFacebook() --> DbAdapter");

            ContentValues initialValues = new ContentValues();
            if( oldVersion < 3 ) {
                Log.d("DEBUG", "-- debug -- Upgrading database from version " +
                        oldVersion + " to " +
                        newVersion + " :: onUpgradeFacebook() --> DbAdapter");

                db.execSQL(CREATE_TABLE_FACEBOOK_OBJECT);
                initialValues.put(KEY_FACEBOOK_UNIQEID, "");
                initialValues.put(KEY_FACEBOOK_FBID, "0");
                initialValues.put(KEY_FACEBOOK_EMAIL, "");
                initialValues.put(KEY_FACEBOOK_BIRTHDAY, "");
                initialValues.put(KEY_FACEBOOK_GENDER, "");
                db.insertWithOnConflict(DATABASE_TABLE_FACEBOOK_OBJECT, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
                initialValues.clear();
            }
        }

        /**
         * Applies the column additions for versions 4 and 8 to 13, then writes newVersion into
         * config row 1 and returns the number of rows that update changed.
         */
        public long onUpgradeSetConfigVersion(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Set Version
            Log.d("DEBUG", "-- debug -- :: onUpgradeConfigVersion() --> DbAdapter");
            try {
                // Each ALTER uses a DEFAULT so existing rows get a value for the new NOT NULL
                // column, for example "ALTER TABLE orderObj ADD numPeople INTEGER NOT NULL DEFAULT
                // 0".
                if( oldVersion < 4 ) {
                    db.execSQL("ALTER TABLE " + DATABASE_TABLE_ORDER_OBJECT + " ADD " + KEY_ORDER_NUM_PEOPLE + " " + COLUMN_INTEGER + " DEFAULT 0");
                    db.execSQL("ALTER TABLE " + DATABASE_TABLE_CONFIG_OBJECT + " ADD " + KEY_CONFIG_ACCOUNT_NAME + " " + COLUMN_STRING + " DEFAULT ''");
                    db.execSQL("ALTER TABLE " + DATABASE_TABLE_CONFIG_OBJECT + " ADD " + KEY_CONFIG_ACCOUNT_MAXDAYS + " " + COLUMN_INTEGER + " DEFAULT -1");
                    db.execSQL("ALTER TABLE " + DATABASE_TABLE_CONFIG_OBJECT + " ADD " + KEY_CONFIG_USERNAME + " " + COLUMN_STRING + " DEFAULT ''");
                    db.execSQL("ALTER TABLE " + DATABASE_TABLE_CONFIG_OBJECT + " ADD " + KEY_CONFIG_PASSWORD + " " + COLUMN_STRING + " DEFAULT ''");
                    db.execSQL("ALTER TABLE " + DATABASE_TABLE_CONFIG_OBJECT + " ADD " + KEY_CONFIG_NUM_PEOPLE + " " + COLUMN_INTEGER + " DEFAULT 0");
                }
                if( oldVersion < 8 ) {
                    db.execSQL("ALTER TABLE " + DATABASE_TABLE_CONFIG_OBJECT + " ADD " + KEY_CONFIG_FIXED_ADDRESS + " " + COLUMN_INTEGER + " DEFAULT 0");
                }
                if( oldVersion < 9 ) {
                    db.execSQL("ALTER TABLE " + DATABASE_TABLE_CONFIG_OBJECT + " ADD " + KEY_CONFIG_NAME_LOCKED + " " + COLUMN_INTEGER + " DEFAULT 0");
                }
                if( oldVersion < 10 ) {
                    db.execSQL("ALTER TABLE " + DATABASE_TABLE_ORDER_OBJECT + " ADD " + KEY_ORDER_FIXED_PRICE + " " + COLUMN_STRING + " DEFAULT ''");
                }
                if( oldVersion < 11 ) {
                    db.execSQL("ALTER TABLE " + DATABASE_TABLE_CONFIG_OBJECT + " ADD " + KEY_CONFIG_IS_LOGGED_IN + " " + COLUMN_INTEGER + " DEFAULT 0");
                }
                if( oldVersion < 12 ) {
                    db.execSQL("ALTER TABLE " + DATABASE_TABLE_CONFIG_OBJECT + " ADD " + KEY_CONFIG_PAYMENT_SUBSCRIPTION + " " + COLUMN_STRING + " DEFAULT '[]'");
                }
                if( oldVersion < 13 ) {
                    db.execSQL("ALTER TABLE " + DATABASE_TABLE_CARPROPERTY_LIST + " ADD " + KEY_CARPROPERTY_LIST_CHECKED + " " + COLUMN_INTEGER + " DEFAULT 0");
                }
            }
            catch ( SQLiteException e )
            {
                // An SQLiteException from any statement ends the try block, so the remaining steps
                // in it are skipped; the error is only printed and the version write below still
                // runs.
                e.printStackTrace();
            }

            ContentValues initialValues = new ContentValues();
            // The config version is written even when an ALTER above threw.
            initialValues.put(KEY_CONFIG_VERSION, newVersion);
            return db.update(DATABASE_TABLE_CONFIG_OBJECT, initialValues, KEY_CONFIG_ID + "=1", null);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Runs the three helper steps first and then the remaining version branches; each
            // branch is guarded by "oldVersion < N", so a database several versions behind runs
            // every later step in turn.
            Log.d("DEBUG", "-- debug -- :: onUpgrade() --> DbAdapter");

            onUpgradeAppRate(db, oldVersion, newVersion);
            onUpgradeFacebook(db, oldVersion, newVersion);
            onUpgradeSetConfigVersion(db, oldVersion, newVersion);

            try {
                // For databases before version 4 the three car property tables are dropped and
                // rebuilt from the current schema, so stored car property selections are lost on
                // that path.
                if ( oldVersion < 4 ) {
                    // CarProperty
                    db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CARPROPERTY_LIST);
                    db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_ORDER_CARPROPERTY);
                    db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CONFIG_CARPROPERTY);
                    createTable(db, SCHEMA_CARPROPERTY_LIST );
                    createTable(db, SCHEMA_ORDER_CARPROPERTY);
                    createTable(db, SCHEMA_CONFIG_CARPROPERTY);
                }
                // Adds the department bounds to the account list for versions before 5, defaulting
                // both to 0.
                if ( oldVersion < 5 ) {
                    // Upgrade Account
                    db.execSQL("ALTER TABLE " + DATABASE_TABLE_ACCOUNT_LIST + " ADD " + KEY_ACCOUNT_LIST_DEPARTMENT_MIN + " " + COLUMN_INTEGER  + " DEFAULT 0");
                    db.execSQL("ALTER TABLE " + DATABASE_TABLE_ACCOUNT_LIST + " ADD " + KEY_ACCOUNT_LIST_DEPARTMENT_MAX + " " + COLUMN_INTEGER  + " DEFAULT 0");
                }
                // Replaces the pre-version-6 companyObj table with the company list and company
                // file tables.
                if ( oldVersion < 6 ) {
                    // Company list
                    db.execSQL("DROP TABLE IF EXISTS companyObj");
                    createTable(db, SCHEMA_COMPANY_LIST );
                    createTable(db, SCHEMA_COMPANY_FILES );
                }
                // Adds the destination address column for versions before 7; existing orders get
                // 0, meaning no destination address row.
                if ( oldVersion < 7 ) {
                    // Order addresstination
                    db.execSQL("ALTER TABLE " + DATABASE_TABLE_ORDER_OBJECT + " ADD " + KEY_ORDER_DESTINATION_ADDRESS_ID + " " + COLUMN_INTEGER + " DEFAULT 0");
                }
                // Versions 8 to 16 are handled in onUpgradeSetConfigVersion; this step adds the
                // reference column to both orders and config.
                if ( oldVersion < 17 ) {
                    // Order reference
                    db.execSQL("ALTER TABLE " + DATABASE_TABLE_ORDER_OBJECT + " ADD " + KEY_ORDER_REFERENCE    + " " + COLUMN_STRING + " DEFAULT ''");
                    db.execSQL("ALTER TABLE " + DATABASE_TABLE_CONFIG_OBJECT + " ADD " + KEY_CONFIG_REFERENCE    + " " + COLUMN_STRING + " DEFAULT ''");
                }
                if ( oldVersion < 18 ) {
                    // Config eurobonus
                    db.execSQL("ALTER TABLE " + DATABASE_TABLE_CONFIG_OBJECT + " ADD " + KEY_CONFIG_EUROBONUS    + " " + COLUMN_STRING + " DEFAULT ''");
                }
                // Matches DATABASE_VERSION 19, so it runs for any database created at version 18
                // or earlier.
                if ( oldVersion < 19 ) {
                    // Order project
                    db.execSQL("ALTER TABLE " + DATABASE_TABLE_ORDER_OBJECT  + " ADD " + KEY_ORDER_PROJECT    + " " + COLUMN_STRING + " DEFAULT ''");
                    db.execSQL("ALTER TABLE " + DATABASE_TABLE_CONFIG_OBJECT + " ADD " + KEY_CONFIG_PROJECT    + " " + COLUMN_STRING + " DEFAULT ''");
                }
            } catch ( SQLiteException e ) {
                // As in onUpgradeSetConfigVersion, a failing statement skips the rest of this
                // block and is only printed.
                e.printStackTrace();
            }
        }

        /**
         * Builds "CREATE TABLE IF NOT EXISTS name (col type, col type, ...);" from a schema array;
         * for SCHEMA_CONFIG_CARPROPERTY it yields "CREATE TABLE IF NOT EXISTS config_carproperty
         * (config_id INTEGER NOT NULL, listOrder INTEGER NOT NULL, carproperty_id TEXT NOT
         * NULL);".
         */
        private void createTable(SQLiteDatabase db, String[] schema) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("CREATE TABLE IF NOT EXISTS ");
            builder.append(schema[0]);
            // Steps by two from index 1, reading a name and its type each time, so the array must
            // have an odd length.
            for( int i = 1; i < schema.length; i += 2 ) {
                // The first column opens the parenthesis and later columns are separated by
                // commas.
                builder.append(i == 1 ? " (" : ", ");
                builder.append(schema[i]);
                builder.append(" ");
                builder.append(schema[i+1]);
            }
            builder.append(");");
            db.execSQL(builder.toString());
        }
    }

    /* Constructor - takes the context to allow the database to be opened/created */

    public DbAdapter(Context ctx) {
        // Only stores the context; no database is touched until open().
        this.mCtx = ctx;
    }

    public Context getContext() {
        return mCtx;
    }

    /**
     * Reference-counted open: synchronized with close() on this instance, so concurrent callers
     * share one helper and one writable handle.
     */
    public synchronized DbAdapter open() throws SQLException {
        Log.d("DEBUG", "-- debug -- :: open() --> DbAdapter");
        mDbRefCount++;
        // Later opens only count, reusing the handle made by the first open.
        if (mDbRefCount > 1) return this;

        mDbHelper = new DatabaseHelper(mCtx);
        // getWritableDatabase creates the file or runs onCreate/onUpgrade as needed, so schema
        // work happens here.
        mDb = mDbHelper.getWritableDatabase();
        if (_doOnce) {
            _doOnce = false;
        }
        return this;
    }

    public void clear() {
        Log.d("DEBUG", "-- debug -- :: clear() --> DbAdapter");
        // Replays the upgrade path from version 1 to 2 on the open handle: the car property tables
        // are rebuilt empty, seed rows without ids are added again to the rating and facebook
        // tables, and 2 is written into the config version column.
        mDbHelper.onUpgrade(mDb, 1, 2);
    }

    public void clearConfig() {
        Log.d("DEBUG", "-- debug -- :: clearConfig() --> DbAdapter");
        // Resets the settings row to its defaults through onClearConfig; requires an open adapter.
        mDbHelper.onClearConfig(mDb);
    }

    /**
     * Must balance every open(); the helper is released only when the count reaches zero.
     */
    public synchronized void close() {
        Log.d("DEBUG", "-- debug -- :: close() --> DbAdapter");
        // The count is decremented before the test, so with two opens the first close returns here
        // and the second releases the helper.
        if (--mDbRefCount > 0) return;

        // Closing the helper also closes the handle held in mDb.
        mDbHelper.close();
        mDbHelper = null;
    }

    /* Create a status */
    public long createStatusObject(
            String status_bookref,
            long status_date,
            String status_type,
            String status_text,
            String status_data1,
            String status_data2,
            String status_data3,
            long status_orderid) {
        // Inserts one status row and returns its new id, or -1 when SQLiteDatabase.insert fails;
        // every text column is NOT NULL, so null strings make the insert fail.
        Log.d("DEBUG", "-- debug -- :: createStatusObject() --> DbAdapter");
        ContentValues initialValues = new ContentValues();

        initialValues.put(KEY_STATUS_BOOKREF, status_bookref);
        initialValues.put(KEY_STATUS_DATE, status_date);
        initialValues.put(KEY_STATUS_TYPE, status_type);
        initialValues.put(KEY_STATUS_TEXT, status_text);
        initialValues.put(KEY_STATUS_DATA1, status_data1);
        initialValues.put(KEY_STATUS_DATA2, status_data2);
        initialValues.put(KEY_STATUS_DATA3, status_data3);
        initialValues.put(KEY_STATUS_ORDER_ID, status_orderid);
        return mDb.insert(DATABASE_TABLE_STATUS_OBJECT, null, initialValues);
    }

    /* Create an order */
    public long createOrderObject(
            long horder_date,
            long horder_confirmed_date,
            String horder_name,
            long horder_address_id,
            long horder_destination_address_id,
            long horder_company_id,
            String horder_phone,
            int horder_receiversms,
            String horder_comments,
            String horder_bookref,
            AccountInfo horder_accountInfo,
            String horder_url,
            long horder_numpeople,
            OrderReply.FixedPrice horder_fixed_price,
            String horder_reference,
            String horder_project) {
        // Inserts the order and returns its row id, which callers need as the key for
        // createOrderCarproperty and for status rows.
        Log.d("DEBUG", "-- debug -- :: createOrderObject() --> DbAdapter");
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ORDER_DATE, horder_date);
        initialValues.put(KEY_ORDER_CONFIRMED_DATE, horder_confirmed_date);
        initialValues.put(KEY_ORDER_NAME, horder_name);
        initialValues.put(KEY_ORDER_ADDRESS_ID, horder_address_id);
        initialValues.put(KEY_ORDER_DESTINATION_ADDRESS_ID, horder_destination_address_id);
        initialValues.put(KEY_ORDER_COMPANY_ID, horder_company_id);
        initialValues.put(KEY_ORDER_PHONE, horder_phone);
        initialValues.put(KEY_ORDER_RECEIVESMS, horder_receiversms);
        initialValues.put(KEY_ORDER_COMMENT, horder_comments);
        initialValues.put(KEY_ORDER_REFERENCE, horder_reference);
        initialValues.put(KEY_ORDER_PROJECT, horder_project);
        initialValues.put(KEY_ORDER_BOOKREF, horder_bookref);
        // The account details are stored as JSON and rebuilt with new AccountInfo(json) in
        // queryOrderReadRow.
        initialValues.put(KEY_ORDER_ACCOUNT_ID, horder_accountInfo.toJson());
        initialValues.put(KEY_ORDER_URL, horder_url);
        initialValues.put(KEY_ORDER_NUM_PEOPLE, horder_numpeople);
        // Stores the amount only; a missing fixed price or a null amount becomes "" because the
        // column is NOT NULL.
        initialValues.put(KEY_ORDER_FIXED_PRICE, horder_fixed_price != null ? MyStrings.nullToEmpty(horder_fixed_price.amount) : "");
        return mDb.insert(DATABASE_TABLE_ORDER_OBJECT, null, initialValues);
    }

    /**
     * Stores the order's car property codes with listOrder 1, 2, 3... so fetchOrderCarproperty
     * returns them in the same order; an empty list writes nothing.
     */
    public void createOrderCarproperty(long horderId, List<String> carpropertyList) {
        Log.d("DEBUG", "-- debug -- :: createOrderCarproperty() --> DbAdapter");
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ORDER_CARPROPERTY_ORDER_ID, horderId);
        // The order id key stays in initialValues for every row while the position and code are
        // overwritten each pass.
        int listOrder = 0;
        for (String carproperty_id : carpropertyList) {
            ++listOrder;
            initialValues.put(KEY_ORDER_CARPROPERTY_ORDER, listOrder);
            initialValues.put(KEY_ORDER_CARPROPERTY_CARPROPERTY_ID, carproperty_id);
            mDb.insert(DATABASE_TABLE_ORDER_CARPROPERTY, null, initialValues);
        }
    }

    /**
     * Replaces the default car property selection: old rows for config 1 are deleted first, then
     * the new list is written in order.
     */
    public void createConfigCarproperty(List<String> carpropertyList) {
        // Delete old
        deleteConfigCarproperty();

        Log.d("DEBUG", "-- debug -- :: createConfigCarproperty() --> DbAdapter");
        ContentValues initialValues = new ContentValues();
        // Config car property rows always belong to config id 1, matching fetchConfigCarproperty
        // and deleteConfigCarproperty.
        initialValues.put(KEY_CONFIG_CARPROPERTY_CONFIG_ID, 1L);
        int listOrder = 0;
        for (String carproperty_id : carpropertyList) {
            ++listOrder;
            initialValues.put(KEY_CONFIG_CARPROPERTY_ORDER, listOrder);
            initialValues.put(KEY_CONFIG_CARPROPERTY_CARPROPERTY_ID, carproperty_id);
            mDb.insert(DATABASE_TABLE_CONFIG_CARPROPERTY, null, initialValues);
        }
    }

    /**
     * Inserts a location row with an explicit id; ids 1 to 3 already exist after onCreate, so for
     * those slots insert returns -1 and updateLocation is the path that changes them.
     */
    public long createLocationObject(
            long location_id,
            String location_provider,
            long location_time,
            int location_latitude,
            int location_longitude,
            int location_has_altitude,
            float location_altitude,
            int location_has_speed,
            float location_speed,
            int location_has_bearing,
            float location_bearing,
            int location_has_accuracy,
            float location_accuracy,
            int location_extras_size) {
        Log.d("DEBUG", "-- debug -- :: createLocationObject() --> DbAdapter");
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_LOCATION_ID, location_id);
        initialValues.put(KEY_LOCATION_PROVIDER, location_provider);
        initialValues.put(KEY_LOCATION_TIME, location_time);
        initialValues.put(KEY_LOCATION_LATITUDE, location_latitude);
        initialValues.put(KEY_LOCATION_LONGITUDE, location_longitude);
        initialValues.put(KEY_LOCATION_HAS_ALTITUDE, location_has_altitude);
        initialValues.put(KEY_LOCATION_ALTITUDE, location_altitude);
        initialValues.put(KEY_LOCATION_HAS_SPEED, location_has_speed);
        initialValues.put(KEY_LOCATION_SPEED, location_speed);
        initialValues.put(KEY_LOCATION_HAS_BEARING, location_has_bearing);
        initialValues.put(KEY_LOCATION_BEARING, location_bearing);
        initialValues.put(KEY_LOCATION_HAS_ACCURACY, location_has_accuracy);
        initialValues.put(KEY_LOCATION_ACCURACY, location_accuracy);
        initialValues.put(KEY_LOCATION_EXTRAS, location_extras_size);
        return mDb.insert(DATABASE_TABLE_LOCATION_OBJECT, null, initialValues);
    }

    public long createInternetObject(
            long internet_date,
            String internet_ip,
            int internet_status) {
        // Adds another internet row; fetchHasInternet only looks at the first row the query
        // returns.
        Log.d("DEBUG", "-- debug -- :: createInternetObject() --> DbAdapter");
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_INTERNET_DATE, internet_date);
        initialValues.put(KEY_INTERNET_IP, internet_ip);
        initialValues.put(KEY_INTERNET_STATUS, internet_status);
        return mDb.insert(DATABASE_TABLE_INTERNET_OBJECT, null, initialValues);
    }

    public long createAppRateObject(
            int apprate_version,
            int apprate_state,
            long apprate_date) {
        // Adds a rating row; updateAppRate and the usual reads work on row 1.
        Log.d("DEBUG", "-- debug -- :: createAppRateObject() --> DbAdapter");
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_APPRATE_VERSION, apprate_version);
        initialValues.put(KEY_APPRATE_STATE, apprate_state);
        initialValues.put(KEY_APPRATE_DATE, apprate_date);
        return mDb.insert(DATABASE_TABLE_APPRATE_OBJECT, null, initialValues);
    }

    public long createFacebookObject(
            String facebook_uniqeID,
            String facebook_fbid,
            String facebook_email,
            String facebook_birthday,
            String facebook_gender) {
        // Adds a facebook row; updateFacebook always writes row 1.
        Log.d("DEBUG", "-- debug -- :: createFacebookObject() --> DbAdapter");
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_FACEBOOK_UNIQEID, facebook_uniqeID);
        initialValues.put(KEY_FACEBOOK_FBID, facebook_fbid);
        initialValues.put(KEY_FACEBOOK_EMAIL, facebook_email);
        initialValues.put(KEY_FACEBOOK_BIRTHDAY, facebook_birthday);
        initialValues.put(KEY_FACEBOOK_GENDER, facebook_gender);
        return mDb.insert(DATABASE_TABLE_FACEBOOK_OBJECT, null, initialValues);
    }

    /**
     * Replaces the whole company list with the given favourites, numbering ids 1..n so
     * getCompanyList returns them in this order.
     */
    public void setCompanyList(List<OrderReply.Favorite> favorites) {
        Log.d("DEBUG", "-- debug -- :: setCompanyList() --> DbAdapter");
        // Delete old
        mDb.delete(DATABASE_TABLE_COMPANY_LIST, null, null);

        // Create new
        ContentValues initialValues = new ContentValues();
        int counter = 0;
        for( OrderReply.Favorite favorit : favorites ) {
            ++counter;
            // Every key is overwritten on each pass, so reusing one ContentValues does not carry
            // values between companies.
            initialValues.put(KEY_COMPANY_LIST_ID, counter);
            initialValues.put(KEY_COMPANY_LIST_COMPANY_ID, favorit.id);
            initialValues.put(KEY_COMPANY_LIST_NAME, favorit.name);
            initialValues.put(KEY_COMPANY_LIST_PHONE, favorit.phoneNum);
            initialValues.put(KEY_COMPANY_LIST_PHONE_DISPLAY, favorit.phoneDisplay);
            initialValues.put(KEY_COMPANY_LIST_IMAGE, favorit.smallImage);
            initialValues.put(KEY_COMPANY_LIST_LAYOUT, favorit.layout);
            mDb.insert(DATABASE_TABLE_COMPANY_LIST, null, initialValues);
        }
    }

    /**
     * Returns the stored company list ordered by id, which is the order it was saved in; an empty
     * table gives an empty list.
     */
    public List<OrderReply.Favorite> getCompanyList() {
        Log.d("DEBUG", "-- debug -- :: getCompanyList() --> DbAdapter");

        String[] columns = {
                KEY_COMPANY_LIST_COMPANY_ID,
                KEY_COMPANY_LIST_NAME,
                KEY_COMPANY_LIST_PHONE,
                KEY_COMPANY_LIST_PHONE_DISPLAY,
                KEY_COMPANY_LIST_IMAGE,
                KEY_COMPANY_LIST_LAYOUT,
        };
        Cursor cursor = mDb.query(
                DATABASE_TABLE_COMPANY_LIST, columns,
                null, null,
                null, null,
                KEY_COMPANY_LIST_ID + " ASC");

        // getCount runs the query, so the list is sized to the row count up front.
        List<OrderReply.Favorite> favoritesList = new ArrayList<>(cursor.getCount());
        OrderReply.Favorite favorit;
        while (cursor.moveToNext()) {
            favorit = new OrderReply.Favorite();
            favorit.id = cursor.getString(cursor.getColumnIndexOrThrow(KEY_COMPANY_LIST_COMPANY_ID));
            favorit.name = cursor.getString(cursor.getColumnIndexOrThrow(KEY_COMPANY_LIST_NAME));
            favorit.phoneNum = cursor.getString(cursor.getColumnIndexOrThrow(KEY_COMPANY_LIST_PHONE));
            favorit.phoneDisplay = cursor.getString(cursor.getColumnIndexOrThrow(KEY_COMPANY_LIST_PHONE_DISPLAY));
            favorit.smallImage = cursor.getString(cursor.getColumnIndexOrThrow(KEY_COMPANY_LIST_IMAGE));
            favorit.layout = cursor.getString(cursor.getColumnIndexOrThrow(KEY_COMPANY_LIST_LAYOUT));
            favoritesList.add(favorit);
        }
        cursor.close();
        return favoritesList;
    }

    /**
     * Replaces the file table with one placeholder row per non-empty URL; a duplicate URL gives
     * two rows.
     */
    public void setCompanyFileList(Iterable<String> fileList) {
        Log.d("DEBUG", "-- debug -- :: setCompanyFileList() --> DbAdapter");
        // Delete old
        mDb.delete(DATABASE_TABLE_COMPANY_FILES, null, null);

        // Create new
        ContentValues initialValues = new ContentValues();
        for( String url : fileList ) {
            // Null or empty URLs are skipped rather than stored as empty keys.
            if (MyStrings.emptyOrNull(url))
                continue;
            initialValues.put(KEY_COMPANY_FILES_URL, url);
            // Length -1 and a NULL blob mark the file as not yet stored.
            initialValues.put(KEY_COMPANY_FILES_LENGTH, -1);
            initialValues.putNull(KEY_COMPANY_FILES_DATA);
            mDb.insert(DATABASE_TABLE_COMPANY_FILES, null, initialValues);
        }
    }

    /**
     * Returns each listed file with its URL and stored length, sorted by URL; the data blob is not
     * loaded here.
     */
    public List<Companies.File> getCompanyFileList() {
        Log.d("DEBUG", "-- debug -- :: getCompanyFileList() --> DbAdapter");

        String[] columns = {
                KEY_COMPANY_FILES_URL,
                KEY_COMPANY_FILES_LENGTH,
        };
        Cursor cursor = mDb.query(
                DATABASE_TABLE_COMPANY_FILES, columns,
                null, null,
                null, null,
                KEY_COMPANY_FILES_URL + " ASC");

        List<Companies.File> fileList = new ArrayList<>(cursor.getCount());
        Companies.File file;
        while (cursor.moveToNext()) {
            // Only url and length are filled from the row; the rest of the File object keeps what
            // its constructor set.
            file = new Companies.File(null);
            file.url = cursor.getString(cursor.getColumnIndexOrThrow(KEY_COMPANY_FILES_URL));
            file.length = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_COMPANY_FILES_LENGTH));
            fileList.add(file);
        }
        cursor.close();
        return fileList;
    }

    /**
     * Stores the data for an already listed URL and records its length; if the URL is not in the
     * table, the update changes no rows and nothing is stored.
     */
    public void setCompanyFile(Companies.File file, byte[] imageData) {
        Log.d("DEBUG", "-- debug -- :: setCompanyFile() --> DbAdapter");
        // Also updates the caller's File object, so its length matches what was saved.
        file.length = imageData.length;
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_COMPANY_FILES_URL, file.url);
        initialValues.put(KEY_COMPANY_FILES_LENGTH, file.length);
        initialValues.put(KEY_COMPANY_FILES_DATA, imageData);
        // Update
        mDb.update(DATABASE_TABLE_COMPANY_FILES, initialValues, KEY_COMPANY_FILES_URL + "=?", new String[]{file.url});
        Log.d("DEBUG", "Save file »" + file.url + "«, length " + file.length);
    }

    /**
     * Loads the blob for the file's URL and refreshes file.length from the row; returns null when
     * the URL is not listed or its data has not been stored yet.
     */
    public byte[] getCompanyFile(Companies.File file) {
        Log.d("DEBUG", "-- debug -- :: getCompanyFile() --> DbAdapter");

        byte[] imageData = null;
        String[] columns = {
                KEY_COMPANY_FILES_LENGTH,
                KEY_COMPANY_FILES_DATA,
        };

        // Query
        Cursor cursor = mDb.query(
                DATABASE_TABLE_COMPANY_FILES,
                columns,
                KEY_COMPANY_FILES_URL + "=?", new String[]{file.url},
                null, null,
                null);

        // Only the first matching row is used if a URL appears more than once.
        if (cursor.moveToFirst()) {
            file.length = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_COMPANY_FILES_LENGTH));
            imageData = cursor.getBlob(cursor.getColumnIndexOrThrow(KEY_COMPANY_FILES_DATA));
        }

        cursor.close();
        Log.d("DEBUG", "Load file »" + file.url + "«, length " + file.length);
        return imageData;
    }

    /**
     * Inserts a point of interest stamped with the current time in Unix seconds and returns its
     * row id.
     */
    public long createPointOfInterestObject(
            String poi_name,
            int poi_radius,
            float poi_latitude,
            float poi_longitude) {
        Log.d("DEBUG", "-- debug -- :: createPointOfInterestObject() --> DbAdapter");
        // Divides milliseconds by 1000 so the date matches the second-based dates used elsewhere.
        long currentTime = System.currentTimeMillis() / 1000L;
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_POI_DATE, currentTime);
        initialValues.put(KEY_POI_NAME,  poi_name);
        initialValues.put(KEY_POI_RADIUS, poi_radius);
        initialValues.put(KEY_POI_LATITUDE, poi_latitude);
        initialValues.put(KEY_POI_LONGITUDE, poi_longitude);
        return mDb.insert(DATABASE_TABLE_POI_OBJECT, null, initialValues);
    }

    public long createAddressObject(
            String address_name,
            MyAddress address) {
        // Saves an address for reuse: prunes the cache, looks for a stored address at the same
        // position after truncating both to five decimals, then updates that row or inserts a new
        // one, returning the address id.
        Log.d("DEBUG", "-- debug -- :: createAddressObject() --> DbAdapter");
        long ret_address_id = 0;
        // Pruning uses the total row count; shrinkAddressObjects does nothing until the table
        // holds more than 150 rows.
        int fetch_count = fetchAddressObjectList(null,0).size();
        shrinkAddressObjects(fetch_count);

        // Reloads after pruning so the duplicate search never matches a row that was just deleted.
        List<AddressObject> addressList = fetchAddressObjectList(null,0);
        for(AddressObject storedAddress : addressList) {
            // Each coordinate is cast to float, truncated toward zero to five decimals and turned
            // back into float; ignoring float rounding, 55.676091 and 55.676099 both become
            // 55.67609 and match, while 55.676101 becomes 55.6761 and does not.
            float _address_latitude_float = (float) storedAddress.getLatitude();
            BigDecimal storedLatitude = new BigDecimal(_address_latitude_float);
            storedLatitude = storedLatitude.setScale(5, RoundingMode.DOWN);
            _address_latitude_float = storedLatitude.floatValue();

            float _address_longitude_float = (float) storedAddress.getLongitude();
            BigDecimal storedLongitude = new BigDecimal(_address_longitude_float);
            storedLongitude = storedLongitude.setScale(5, RoundingMode.DOWN);
            _address_longitude_float = storedLongitude.floatValue();

            float _latitude_float = (float) address.location.getLatitude();
            BigDecimal latitude = new BigDecimal(_latitude_float);
            latitude = latitude.setScale(5, RoundingMode.DOWN);
            _latitude_float = latitude.floatValue();

            float _longitude_float = (float) address.location.getLongitude();
            BigDecimal longitude = new BigDecimal(_longitude_float);
            longitude = longitude.setScale(5, RoundingMode.DOWN);
            _longitude_float = longitude.floatValue();

            // Only an exact match of both truncated values counts as the same address; the first
            // match wins.
            if( _address_latitude_float == _latitude_float && _address_longitude_float == _longitude_float ) {
                ret_address_id = storedAddress.getId();
                Log.d("DEBUG", "-- debug -- address already exist :: createAddressObject --> DbAdapter");
                break;
            }
        }
        // Update the existing address or create a new one
        long currentTime = System.currentTimeMillis() / 1000L;

        ContentValues initialValues = new ContentValues();
        // Putting the id only for a match lets the same values serve both the update and the
        // insert below.
        if( ret_address_id != 0 ) {
            initialValues.put(KEY_ADDRESS_ID, ret_address_id);
        }
        initialValues.put(KEY_ADDRESS_DATE, currentTime);
        // The used counter is written as 1 on both paths.
        initialValues.put(KEY_ADDRESS_USEDCOUNTER, 1);
        initialValues.put(KEY_ADDRESS_NAME,  address_name);
        initialValues.put(KEY_ADDRESS_STREETNAME, MyStrings.nullToEmpty(address.street));
        initialValues.put(KEY_ADDRESS_STREETNUMBER, MyStrings.nullToEmpty(address.streetNumber));
        initialValues.put(KEY_ADDRESS_STREETLETTER, MyStrings.nullToEmpty(address.streetLetter));
        initialValues.put(KEY_ADDRESS_ZIPCODE, MyStrings.nullToEmpty(address.zip));
        initialValues.put(KEY_ADDRESS_CITY, MyStrings.nullToEmpty(address.city));
        // The comment column is always cleared to "" when an address is saved here.
        initialValues.put(KEY_ADDRESS_COMMENT, "");
        // The full-precision coordinates are stored; truncation is used only for matching.
        initialValues.put(KEY_ADDRESS_LATITUDE, address.location.getLatitude());
        initialValues.put(KEY_ADDRESS_LONGITUDE, address.location.getLongitude());

        // Returns the existing id on update, so callers get the same id for repeated saves of one
        // place.
        if( ret_address_id != 0 ) {
            mDb.update(DATABASE_TABLE_ADDRESS_OBJECT, initialValues, KEY_ADDRESS_ID + "=" + ret_address_id, null);
            return ret_address_id;
        }
        // Insert and return
        return mDb.insert(DATABASE_TABLE_ADDRESS_OBJECT, null, initialValues);
    }

    /**
     * Inserts a last-ordered entry pointing at an address; returns the new row id, or -1 without
     * writing when the address id is below 1.
     */
    public long createLastOrdered(
            long lastordered_date,
            long lastordered_listindex,
            long lastordered_address_id) {
        Log.d("DEBUG", "-- debug -- :: createLastOrdered() --> DbAdapter");
        // Address ids come from autoincrement keys that start at 1, so 0 or a negative value
        // cannot name a stored address.
        if( lastordered_address_id < 1 ) {
            Log.d("DEBUG", "-- debug -- return invalid address_id :: createLastOrdered() --> DbAdapter");
            return -1;
        }

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_LASTORDERED_DATE, lastordered_date);
        initialValues.put(KEY_LASTORDERED_LISTINDEX, lastordered_listindex);
        initialValues.put(KEY_LASTORDERED_ADDRESS_ID, lastordered_address_id);

        return mDb.insert(DATABASE_TABLE_LASTORDERED_OBJECT, null, initialValues);
    }

    /**
     * Upserts the favourite for one address id. Returns -1 for an address id below 1, the number
     * of updated rows (normally 1) when a favourite already exists, or the new row id after an
     * insert, so callers cannot tell an update from the insert of row 1.
     */
    public long createFavorit(
            String favorit_name,
            String favorit_streetnumber,
            String favorit_comment,
            long favorit_listindex,
            long favorit_address_id) {
        Log.d("DEBUG", "-- debug -- :: createFavorit() --> DbAdapter");
        if( favorit_address_id < 1 ) {
            Log.d("DEBUG", "-- debug -- return invalid address_id :: createFavorit() --> DbAdapter");
            return -1;
        }

        String[] columns = {
                KEY_FAVORIT_ID,
                KEY_FAVORIT_NAME,
                KEY_FAVORIT_STREETNUMBER,
                KEY_FAVORIT_COMMENT,
                KEY_FAVORIT_LISTINDEX,
                KEY_FAVORIT_ADDRESS_ID,
        };
        // Finds any existing favourite for this address; the id is a long, so it is concatenated
        // into the WHERE clause.
        Cursor cursor = mDb.query(
                true,
                DATABASE_TABLE_FAVORIT_OBJECT,
                columns,
                KEY_FAVORIT_ADDRESS_ID + "=" + favorit_address_id,
                null, null, null, null, null);

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_FAVORIT_NAME, favorit_name);
        initialValues.put(KEY_FAVORIT_STREETNUMBER, favorit_streetnumber);
        initialValues.put(KEY_FAVORIT_COMMENT, favorit_comment);
        initialValues.put(KEY_FAVORIT_LISTINDEX, favorit_listindex);
        initialValues.put(KEY_FAVORIT_ADDRESS_ID, favorit_address_id);

        long retval = -1;
        // Only the first existing favourite is updated; the new values overwrite all of its
        // columns.
        if (cursor.moveToFirst()) {
            Log.d("DEBUG", "-- debug -- already exist so updated instead :: createFavorit() --> DbAdapter");

            long _favorit_id = (long) cursor.getInt(cursor.getColumnIndexOrThrow(KEY_FAVORIT_ID));
            Log.d("DEBUG", "-- debug -- :: updateFavorit() --> DbAdapter");
            retval = mDb.update(DATABASE_TABLE_FAVORIT_OBJECT, initialValues, KEY_FAVORIT_ID + "=" + _favorit_id, null);
        } else {
            retval = mDb.insert(DATABASE_TABLE_FAVORIT_OBJECT, null, initialValues);
        }
        cursor.close();
        return retval;
    }

    /**
     * Replaces the account list, storing positions 1..n in the column named by
     * KEY_ACCOUNT_LIST_ORDER so getAccountList restores the order.
     */
    public void setAccountList(List<OrderReply.Account> accountList) {
        Log.d("DEBUG", "-- debug -- :: setAccountList() --> DbAdapter");
        // Delete old
        mDb.delete(DATABASE_TABLE_ACCOUNT_LIST, null, null);

        // Create new
        ContentValues initialValues = new ContentValues();
        int counter = 0;
        for( OrderReply.Account account : accountList ) {
            ++counter;
            initialValues.put(KEY_ACCOUNT_LIST_ORDER, counter);
            initialValues.put(KEY_ACCOUNT_LIST_NUMBER, account.num);
            initialValues.put(KEY_ACCOUNT_LIST_NAME, account.name);
            // The checked value is stored as an integer flag and read back as "!= 0".
            initialValues.put(KEY_ACCOUNT_LIST_CHECKED, account.checked);
            initialValues.put(KEY_ACCOUNT_LIST_DEPARTMENT_MIN, account.departmentMin);
            initialValues.put(KEY_ACCOUNT_LIST_DEPARTMENT_MAX, account.departmentMax);
            mDb.insert(DATABASE_TABLE_ACCOUNT_LIST, null, initialValues);
        }
    }

    /**
     * Returns every stored account in saved order with number, name, checked flag and department
     * bounds.
     */
    public List<OrderReply.Account> getAccountList() {
        Log.d("DEBUG", "-- debug -- :: getAccountList() --> DbAdapter");

        String[] columns = {
                KEY_ACCOUNT_LIST_NUMBER,
                KEY_ACCOUNT_LIST_NAME,
                KEY_ACCOUNT_LIST_CHECKED,
                KEY_ACCOUNT_LIST_DEPARTMENT_MIN,
                KEY_ACCOUNT_LIST_DEPARTMENT_MAX,
        };
        Cursor cursor = mDb.query(
                DATABASE_TABLE_ACCOUNT_LIST, columns,
                null, null,
                null, null,
                KEY_ACCOUNT_LIST_ORDER + " ASC");

        List<OrderReply.Account> accountList = new ArrayList<>(cursor.getCount());
        OrderReply.Account account;
        while (cursor.moveToNext()) {
            account = new OrderReply.Account();
            account.num = cursor.getString(cursor.getColumnIndexOrThrow(KEY_ACCOUNT_LIST_NUMBER));
            account.name = cursor.getString(cursor.getColumnIndexOrThrow(KEY_ACCOUNT_LIST_NAME));
            // Any non-zero value counts as checked.
            account.checked =  cursor.getInt(cursor.getColumnIndexOrThrow(KEY_ACCOUNT_LIST_CHECKED)) != 0;
            account.departmentMin = cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ACCOUNT_LIST_DEPARTMENT_MIN));
            account.departmentMax = cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ACCOUNT_LIST_DEPARTMENT_MAX));
            accountList.add(account);
        }
        cursor.close();
        return accountList;
    }

    /**
     * Looks up one account by number and returns only number, name and checked; department bounds
     * are not read. Returns null when no row matches.
     */
    public OrderReply.Account getAccount(String accountNumber) {
        Log.d("DEBUG", "-- debug -- :: getAccountList() --> DbAdapter");
        OrderReply.Account ret = null;
        String[] columns = {
                KEY_ACCOUNT_LIST_NUMBER,
                KEY_ACCOUNT_LIST_NAME,
                KEY_ACCOUNT_LIST_CHECKED,
        };
        // A null account number is bound as "", which matches only an account stored with an empty
        // number.
        Cursor cursor = mDb.query(
                DATABASE_TABLE_ACCOUNT_LIST, columns,
                KEY_ACCOUNT_LIST_NUMBER + "=?", new String[]{MyStrings.nullToEmpty(accountNumber)},
                null, null,
                null);

        if (cursor.moveToFirst()) {
            ret = new OrderReply.Account();
            ret.num = cursor.getString(cursor.getColumnIndexOrThrow(KEY_ACCOUNT_LIST_NUMBER));
            ret.name = cursor.getString(cursor.getColumnIndexOrThrow(KEY_ACCOUNT_LIST_NAME));
            ret.checked =  cursor.getInt(cursor.getColumnIndexOrThrow(KEY_ACCOUNT_LIST_CHECKED)) != 0;
        }
        cursor.close();
        return ret;
    }

    /**
     * Name of the matching account, or null when no account has that number.
     */
    public String getAccountName(String accountNumber) {
        OrderReply.Account account = getAccount(accountNumber);
        return (account != null) ? account.name : null;
    }

    public long createAccountattributeObject(
            long accountattribute_account_id,
            String accountattribute_code,
            String accountattribute_name,
            int accountattribute_checked) {
        // Inserts an account attribute row and returns its id, or -1 on failure.
        Log.d("DEBUG", "-- debug -- :: createAccountattributeObject() --> DbAdapter");
        ContentValues initialValues = new ContentValues();

        initialValues.put(KEY_ACCOUNTATTRIBUTE_ACCOUNT_ID, accountattribute_account_id);
        initialValues.put(KEY_ACCOUNTATTRIBUTE_CODE, accountattribute_code);
        initialValues.put(KEY_ACCOUNTATTRIBUTE_NAME, accountattribute_name);
        initialValues.put(KEY_ACCOUNTATTRIBUTE_CHECKED, accountattribute_checked);
        return mDb.insert(DATABASE_TABLE_ACCOUNTATTRIBUTE_OBJECT, null, initialValues);
    }

    public long createAccountObject(
            String account_uniqedeviceid,
            String account_username,
            String account_password,
            String account_firstname,
            String account_lastname,
            String account_email) {
        // Inserts an account row and returns its id; all columns are NOT NULL, so null arguments
        // make the insert fail with -1.
        Log.d("DEBUG", "-- debug -- :: createAccountObject() --> DbAdapter");
        ContentValues initialValues = new ContentValues();

        initialValues.put(KEY_ACCOUNT_UNIQE_DEVICEID, account_uniqedeviceid);
        initialValues.put(KEY_ACCOUNT_USERNAME, account_username);
        initialValues.put(KEY_ACCOUNT_PASSWORD, account_password);
        initialValues.put(KEY_ACCOUNT_FIRSTNAME, account_firstname);
        initialValues.put(KEY_ACCOUNT_LASTNAME, account_lastname);
        initialValues.put(KEY_ACCOUNT_EMAIL, account_email);
        return mDb.insert(DATABASE_TABLE_ACCOUNT_OBJECT, null, initialValues);
    }

    /**
     * Finds the newest driver position for an order: resolves the booking reference to an order
     * id, walks its statuses from highest id down, and stops at the first status of type "12" or
     * "1". Returns null when there is no order, no such status, or when that status has a zero or
     * unparsable data2 or data3.
     */
    public StatusObject fetchNewestDriverLocation(String orderBookref) throws SQLException {
        Log.d("DEBUG", "-- debug -- :: fetchNewestDriverLocation() --> DbAdapter");
        // A null booking reference is bound as "" instead of null.
        Cursor order_cursor = mDb.query(true, DATABASE_TABLE_ORDER_OBJECT, new String[]{
                KEY_ORDER_ID
        }, KEY_ORDER_BOOKREF + "=?", new String[]{MyStrings.nullToEmpty(orderBookref)}, null, null, null, null);

        StatusObject retStatus = null;
        if (order_cursor.moveToFirst()) {
            String inOrder_id = order_cursor.getString(order_cursor.getColumnIndexOrThrow(KEY_ORDER_ID));
            // Ordering by status id descending puts the most recently inserted status first.
            Cursor status_cursor = mDb.query(true, DATABASE_TABLE_STATUS_OBJECT, new String[]{
                    KEY_STATUS_ID,
                    KEY_STATUS_BOOKREF,
                    KEY_STATUS_DATE,
                    KEY_STATUS_TYPE,
                    KEY_STATUS_TEXT,
                    KEY_STATUS_DATA1,
                    KEY_STATUS_DATA2,
                    KEY_STATUS_DATA3,
                    KEY_STATUS_ORDER_ID
            }, KEY_STATUS_ORDER_ID + "=?", new String[]{inOrder_id}, null, null, KEY_STATUS_ID + " DESC", null);

            while (status_cursor.moveToNext()) {
                String _inStatus_bookref = status_cursor.getString(status_cursor.getColumnIndexOrThrow(KEY_STATUS_BOOKREF));
                String _inStatus_date = Long.toString(status_cursor.getLong(status_cursor.getColumnIndexOrThrow(KEY_STATUS_DATE)));
                String _inStatus_type = status_cursor.getString(status_cursor.getColumnIndexOrThrow(KEY_STATUS_TYPE));
                // The stored status text is not read; every status built here carries an empty
                // text.
                String _inStatus_text = "";
                String _inStatus_data1 = status_cursor.getString(status_cursor.getColumnIndexOrThrow(KEY_STATUS_DATA1));
                String _inStatus_data2 = status_cursor.getString(status_cursor.getColumnIndexOrThrow(KEY_STATUS_DATA2));
                String _inStatus_data3 = status_cursor.getString(status_cursor.getColumnIndexOrThrow(KEY_STATUS_DATA3));
                // Only these two type codes are considered; all other statuses are skipped.
                if( _inStatus_type.equals("12") || _inStatus_type.equals("1"))
                {
                    retStatus = new StatusObject(
                            _inStatus_date,
                            orderBookref,
                            _inStatus_type,
                            _inStatus_text,
                            _inStatus_data1,
                            _inStatus_data2,
                            _inStatus_data3,
                            inOrder_id);

                    // An unparsable value leaves 0, which the check below rejects.
                    float _status_data2_float = 0;
                    try {
                        _status_data2_float = Float.parseFloat(retStatus.getStatus_data2());
                    } catch( NumberFormatException e ) {
                        System.out.println("NumberFormatException: " + e.getMessage());
                    }

                    float _status_data3_float = 0;
                    try {
                        _status_data3_float = Float.parseFloat(retStatus.getStatus_data3());
                    } catch( NumberFormatException e ) {
                        System.out.println("NumberFormatException: " + e.getMessage());
                    }
                    // A zero in either coordinate field, for example data2 "0" or "abc", drops the
                    // result and returns null.
                    if( _status_data2_float == 0.0f || _status_data3_float == 0.0f ) {
                        retStatus = null;
                        Log.d("DEBUG",
                         "Newest DriverLocation FAILED : " + _inStatus_bookref + ", " + _inStatus_date + ", " +
                                _inStatus_type + ", " + _inStatus_data1 + ", " + _inStatus_data2 + ", " + _inStatus_data3 );
                    } else {
                        Log.d("DEBUG",
                                "Newest DriverLocation : " + _inStatus_bookref + ", " + _inStatus_date + ", " +
                                        _inStatus_type + ", " + _inStatus_data1 + ", " + _inStatus_data2 + ", " + _inStatus_data3 );
                    }
                    // The loop ends at the first status of type "12" or "1" even when it was
                    // rejected, so older positions are never tried.
                    break;
                }
            }
            status_cursor.close();
        }
        order_cursor.close();
        return retStatus;
    }

    /**
     * Returns the newest status of the order whose type is not "12", or null when the order has
     * none; the booking reference is bound as given.
     */
    public StatusObject fetchNewestStatusObject(String orderBookref) throws SQLException {
        Log.d("DEBUG", "-- debug -- :: fetchNewestStatusObject() --> DbAdapter");

        Cursor order_cursor = mDb.query(true, DATABASE_TABLE_ORDER_OBJECT, new String[] {
                KEY_ORDER_ID
        }, KEY_ORDER_BOOKREF + "=?", new String[]{orderBookref}, null, null, null, null);

        StatusObject retStatus = null;
        if (order_cursor.moveToFirst()) {
            String inOrder_id = order_cursor.getString(order_cursor.getColumnIndexOrThrow(KEY_ORDER_ID));

            Cursor status_cursor = mDb.query( true, DATABASE_TABLE_STATUS_OBJECT, new String[] {
                    KEY_STATUS_ID,
                    KEY_STATUS_BOOKREF,
                    KEY_STATUS_DATE,
                    KEY_STATUS_TYPE,
                    KEY_STATUS_TEXT,
                    KEY_STATUS_DATA1,
                    KEY_STATUS_DATA2,
                    KEY_STATUS_DATA3,
                    KEY_STATUS_ORDER_ID
                },
                KEY_STATUS_ORDER_ID + "=?", new String[]{inOrder_id},
                null, null,
                KEY_STATUS_ID + " DESC", null);

            // The loop stops as soon as a status is built, so at most one object is created.
            while (retStatus == null && status_cursor.moveToNext()) {
                String _inStatus_date = Long.toString(status_cursor.getLong(status_cursor.getColumnIndexOrThrow(KEY_STATUS_DATE)));
                String _inStatus_type = status_cursor.getString(status_cursor.getColumnIndexOrThrow(KEY_STATUS_TYPE));
                String _inStatus_text = "";
                String _inStatus_data1 = status_cursor.getString(status_cursor.getColumnIndexOrThrow(KEY_STATUS_DATA1));
                String _inStatus_data2 = status_cursor.getString(status_cursor.getColumnIndexOrThrow(KEY_STATUS_DATA2));
                String _inStatus_data3 = status_cursor.getString(status_cursor.getColumnIndexOrThrow(KEY_STATUS_DATA3));

                // Type "12" rows are skipped, so the driver-position statuses read by
                // fetchNewestDriverLocation are never returned here.
                if( !_inStatus_type.equals("12") ) {
                    retStatus = new StatusObject(
                            _inStatus_date,
                            orderBookref,
                            _inStatus_type,
                            _inStatus_text,
                            _inStatus_data1,
                            _inStatus_data2,
                            _inStatus_data3,
                            inOrder_id);
                }
            }
            status_cursor.close();
        }
        order_cursor.close();
        return retStatus;
    }

    /**
     * Returns every status of the order, newest first by status id, each with an empty text; an
     * unknown booking reference gives an empty list.
     */
    public List<StatusObject> fetchStatusObjectList(String orderBookref) throws SQLException {
        Log.d("DEBUG", "-- debug -- :: fetchStatusObjectList() --> DbAdapter");
        List<StatusObject> statusList = new ArrayList<>();

        Cursor order_cursor = mDb.query(true, DATABASE_TABLE_ORDER_OBJECT, new String[]{
                KEY_ORDER_ID
        }, KEY_ORDER_BOOKREF + "=?", new String[]{orderBookref}, null, null, null, null);

        if (order_cursor.moveToFirst()) {
            String inOrder_id = order_cursor.getString(order_cursor.getColumnIndexOrThrow(KEY_ORDER_ID));

            Cursor status_cursor = mDb.query(true, DATABASE_TABLE_STATUS_OBJECT, new String[] {
                    KEY_STATUS_ID,
                    KEY_STATUS_BOOKREF,
                    KEY_STATUS_DATE,
                    KEY_STATUS_TYPE,
                    KEY_STATUS_TEXT,
                    KEY_STATUS_DATA1,
                    KEY_STATUS_DATA2,
                    KEY_STATUS_DATA3,
                    KEY_STATUS_ORDER_ID
            }, KEY_STATUS_ORDER_ID +"=?", new String[]{inOrder_id}, null, null, KEY_STATUS_ID + " DESC", null);

            while (status_cursor.moveToNext()) {
                String _inStatus_date = Long.toString(status_cursor.getLong(status_cursor.getColumnIndexOrThrow(KEY_STATUS_DATE)));
                String _inStatus_type = status_cursor.getString(status_cursor.getColumnIndexOrThrow(KEY_STATUS_TYPE));
                String _inStatus_text = "";
                String _inStatus_data1 = status_cursor.getString(status_cursor.getColumnIndexOrThrow(KEY_STATUS_DATA1));
                String _inStatus_data2 = status_cursor.getString(status_cursor.getColumnIndexOrThrow(KEY_STATUS_DATA2));
                String _inStatus_data3 = status_cursor.getString(status_cursor.getColumnIndexOrThrow(KEY_STATUS_DATA3));

                statusList.add(new StatusObject(
                        _inStatus_date,
                        orderBookref,
                        _inStatus_type,
                        _inStatus_text,
                        _inStatus_data1,
                        _inStatus_data2,
                        _inStatus_data3,
                        inOrder_id));
            }
            status_cursor.close();
        }
        order_cursor.close();
        return statusList;
    }

    /**
     * Selects addresses not referenced by any last-ordered entry, any favourite or the config's
     * fixed address, oldest date first, so pruning removes the least recently saved addresses.
     */
    private Cursor queryUnusedAddresses(){
        return mDb.query(true, DATABASE_TABLE_ADDRESS_OBJECT, new String[] {
                        KEY_ADDRESS_ID,
                        KEY_ADDRESS_DATE,
                        KEY_ADDRESS_USEDCOUNTER,
                        KEY_ADDRESS_NAME,
                        KEY_ADDRESS_STREETNAME,
                        KEY_ADDRESS_STREETNUMBER,
                        KEY_ADDRESS_STREETLETTER,
                        KEY_ADDRESS_ZIPCODE,
                        KEY_ADDRESS_CITY,
                        KEY_ADDRESS_COMMENT,
                        KEY_ADDRESS_LATITUDE,
                        KEY_ADDRESS_LONGITUDE},
                KEY_ADDRESS_ID + " NOT IN (SELECT " + KEY_LASTORDERED_ADDRESS_ID + " FROM " + DATABASE_TABLE_LASTORDERED_OBJECT + ") AND " +
                        KEY_ADDRESS_ID + " NOT IN (SELECT " + KEY_FAVORIT_ADDRESS_ID + " FROM " + DATABASE_TABLE_FAVORIT_OBJECT + ") AND " +
                        KEY_ADDRESS_ID + " NOT IN (SELECT " + KEY_CONFIG_FIXED_ADDRESS + " FROM " + DATABASE_TABLE_CONFIG_OBJECT + ")",
                null, null, null, KEY_ADDRESS_DATE + " ASC", null);
    }

    /**
     * Prunes when the whole address table has more than 150 rows, deleting the oldest unreferenced
     * addresses until at most 100 unreferenced ones remain. With 160 rows of which 130 are
     * unreferenced, the 30 oldest are deleted; with 160 rows of which only 90 are unreferenced,
     * nothing is deleted.
     */
    public void shrinkAddressObjects(int fetch_count) {
        Log.d("DEBUG", "-- debug -- :: shrinkAddressObjects() --> DbAdapter");
        if( fetch_count > 150 ) {
            Log.d("DEBUG", "-- debug -- SHRINK LIST");
            Cursor address_cursor = queryUnusedAddresses();
            // Counts unreferenced rows only, so referenced addresses never count toward the 100
            // kept.
            int currentCount = address_cursor.getCount();
            // Rows come oldest first, so each pass removes the oldest remaining unreferenced
            // address.
            while (currentCount>100 && address_cursor.moveToNext()) {
                long inAddress_id = address_cursor.getInt( address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_ID));
                int inAddress_date = address_cursor.getInt( address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_DATE));
                String inAddressStreetname =   address_cursor.getString(address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_STREETNAME));
                String inAddressStreetnumber =  address_cursor.getString(address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_STREETNUMBER));
                String inAddressStreetletter =  address_cursor.getString(address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_STREETLETTER));
                String inAddressZipcode   =   address_cursor.getString(address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_ZIPCODE));
                String inAddressCity   =   address_cursor.getString(address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_CITY));
                String inAddress_string = inAddressStreetname + " " + inAddressStreetnumber + " " + inAddressStreetletter + " " + inAddressZipcode + " " + inAddressCity;
                Log.d("DEBUG",
                        "-- debug -- id = " + Long.toString(inAddress_id) +
                                " : date = " + inAddress_date +
                                " : " + inAddress_string);
                // Deletes by id while iterating the cursor opened before the deletions.
                mDb.delete(DATABASE_TABLE_ADDRESS_OBJECT, KEY_ADDRESS_ID + "="+inAddress_id, null);
                --currentCount;
            }
            address_cursor.close();
        }
    }

    /**
     * Deletes every unreferenced address whose street number is empty and only logs the other
     * unreferenced ones; referenced addresses are never touched.
     */
    public void cleanUpAddressObjects() {
        Log.d("DEBUG", "-- debug -- :: cleanUpAddressObjects() --> DbAdapter");
        Cursor address_cursor = queryUnusedAddresses();
        while (address_cursor.moveToNext()) {
            long inAddress_id = address_cursor.getInt( address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_ID));
            int inAddress_date = address_cursor.getInt( address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_DATE));
            String inAddressStreetname =   address_cursor.getString(address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_STREETNAME));
            String inAddressStreetnumber =  address_cursor.getString(address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_STREETNUMBER));
            String inAddressStreetletter =  address_cursor.getString(address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_STREETLETTER));
            String inAddressZipcode   =   address_cursor.getString(address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_ZIPCODE));
            String inAddressCity   =   address_cursor.getString(address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_CITY));
            String inAddress_string = inAddressStreetname + " " + inAddressStreetnumber + " " + inAddressStreetletter + " " + inAddressZipcode + " " + inAddressCity;

            // Street number is NOT NULL, so an empty string is the only way a missing number is
            // stored.
            if( inAddressStreetnumber.isEmpty() ) {
                Log.d("DEBUG",
                        "-- debug -- DELETE id = " + Long.toString(inAddress_id) +
                                " : date = " + inAddress_date +
                                " : " + inAddress_string);
                mDb.delete(DATABASE_TABLE_ADDRESS_OBJECT, KEY_ADDRESS_ID + "=" + inAddress_id, null);
            } else {
                Log.d("DEBUG",
                        "-- debug -- id = " + Long.toString(inAddress_id) +
                                " : date = " + inAddress_date +
                                " : " + inAddress_string);
            }
        }
        address_cursor.close();
    }

    /**
     * Returns points of interest inside a latitude/longitude box of radiusMeter around the given
     * position, using the same degree conversion as fetchAddressObjectList; the box corners are
     * not checked against the true distance.
     */
    public List<PointOfInterestObject> fetchPointOfInterestObjectList(LatLng latitude_longitude, float radiusMeter) throws SQLException {
        Log.d("DEBUG", "-- debug -- :: fetchPointOfInterestObjectList() --> DbAdapter");
        List<PointOfInterestObject> poiList = new ArrayList<>();
        // The same latitude/longitude box around the position as fetchAddressObjectList.
        double latAccuracy = (360.0 / 4.00414385E07) * radiusMeter;
        // The longitude half-width grows by 1/cos(latitude) because meridians converge toward the
        // poles.
        double lonAccuracy = radiusMeter * (1.0 / Math.cos(latitude_longitude.latitude * (Math.PI / 180.0)) * 360.0 / 4.00414385E07);
        Cursor poi_cursor = mDb.query(DATABASE_TABLE_POI_OBJECT,
                new String[]{KEY_POI_ID, KEY_POI_DATE, KEY_POI_NAME, KEY_POI_RADIUS, KEY_POI_LATITUDE, KEY_POI_LONGITUDE},
                KEY_POI_LATITUDE + " < ? AND " + KEY_POI_LATITUDE + " > ? AND " + KEY_POI_LONGITUDE + " < ? AND " + KEY_POI_LONGITUDE + " > ?",
                new String[]{String.valueOf(latitude_longitude.latitude + latAccuracy), String.valueOf(latitude_longitude.latitude - latAccuracy),
                        String.valueOf(latitude_longitude.longitude + lonAccuracy), String.valueOf(latitude_longitude.longitude - lonAccuracy)},
                null, null, null);
        // Uses column positions, so the order of the projection above must match the
        // PointOfInterestObject constructor arguments.
        while (poi_cursor.moveToNext())
            poiList.add(new PointOfInterestObject(poi_cursor.getLong(0), poi_cursor.getLong(1), poi_cursor.getString(2),
                    poi_cursor.getInt(3), poi_cursor.getFloat(4), poi_cursor.getFloat(5)));
        poi_cursor.close();
        return poiList;
    }

    /**
     * Returns every address when the position is null, otherwise the addresses whose coordinates
     * lie strictly inside a box of radiusMeter around it.
     */
    public List<AddressObject> fetchAddressObjectList(LatLng latitude_longitude, float radiusMeter) throws SQLException {
        Log.d("DEBUG", "-- debug -- :: fetchAddressObjectList() --> DbAdapter");
        List<AddressObject> addressList = new ArrayList<>();

        Cursor address_cursor;
        // A null position means no filter; createAddressObject relies on this to read the whole
        // table.
        if( latitude_longitude == null ) {
            address_cursor = mDb.query(true, DATABASE_TABLE_ADDRESS_OBJECT,
                    new String[]{
                            KEY_ADDRESS_ID,
                            KEY_ADDRESS_DATE,
                            KEY_ADDRESS_USEDCOUNTER,
                            KEY_ADDRESS_NAME,
                            KEY_ADDRESS_STREETNAME,
                            KEY_ADDRESS_STREETNUMBER,
                            KEY_ADDRESS_STREETLETTER,
                            KEY_ADDRESS_ZIPCODE,
                            KEY_ADDRESS_CITY,
                            KEY_ADDRESS_COMMENT,
                            KEY_ADDRESS_LATITUDE,
                            KEY_ADDRESS_LONGITUDE
                    },
                    null, null, null, null, null, null);
        } else {
            // Calculate Latitude and Longitude max and min
            double p1_latitude = latitude_longitude.latitude;
            double p1_longitude = latitude_longitude.longitude;
            double radius = radiusMeter;
            // Degrees per meter, from an Earth circumference of 40041438.5 m
            double latAccuracy = (360.0 / 4.00414385E07) * radius;
            // For radius 500 m at latitude 60, latAccuracy is 500 × 360 / 40041438.5 ≈ 0.0044954
            // degrees and lonAccuracy is that divided by cos 60° = 0.5, about 0.0089907 degrees.
            double lonAccuracy = radius * (1.0 / Math.cos(p1_latitude * (Math.PI / 180.0)) * 360.0 / 4.00414385E07);

            // Bounds are bound as strings; the REAL affinity of the latitude and longitude columns
            // makes SQLite compare them numerically.
            String p1_max_latitude = String.valueOf(p1_latitude + latAccuracy);
            String p1_min_latitude = String.valueOf(p1_latitude - latAccuracy);
            String p1_max_longitude = String.valueOf(p1_longitude + lonAccuracy);
            String p1_min_longitude = String.valueOf(p1_longitude - lonAccuracy);

            Log.d("DEBUG", "-- debug -- p1[max,max] = [" + p1_max_latitude + "," + p1_max_longitude + "]");
            Log.d("DEBUG", "-- debug -- p2[min,min] = [" + p1_min_latitude + "," + p1_min_longitude + "]");
            Log.d("DEBUG", "-- debug -- p3[max,min] = [" + p1_max_latitude + "," + p1_min_longitude + "]");
            Log.d("DEBUG", "-- debug -- p4[min,max] = [" + p1_min_latitude + "," + p1_max_longitude + "]");
            // Find all addresses within a bounding box around the origin
            address_cursor = mDb.query(true, DATABASE_TABLE_ADDRESS_OBJECT,
                    new String[]{
                            KEY_ADDRESS_ID,
                            KEY_ADDRESS_DATE,
                            KEY_ADDRESS_USEDCOUNTER,
                            KEY_ADDRESS_NAME,
                            KEY_ADDRESS_STREETNAME,
                            KEY_ADDRESS_STREETNUMBER,
                            KEY_ADDRESS_STREETLETTER,
                            KEY_ADDRESS_ZIPCODE,
                            KEY_ADDRESS_CITY,
                            KEY_ADDRESS_COMMENT,
                            KEY_ADDRESS_LATITUDE,
                            KEY_ADDRESS_LONGITUDE
                    },
                    KEY_ADDRESS_LATITUDE + " < ? AND "
                            + KEY_ADDRESS_LATITUDE + " > ? AND "
                            + KEY_ADDRESS_LONGITUDE + " < ? AND "
                            + KEY_ADDRESS_LONGITUDE + " > ?",
                    new String[]{p1_max_latitude, p1_min_latitude, p1_max_longitude, p1_min_longitude},
                    null, null, null, null);
        }

        // Builds one AddressObject per row in the order SQLite returns them, since this query has
        // no ORDER BY.
        while (address_cursor.moveToNext()) {
            String outAddressName = address_cursor.getString(address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_NAME));
            String outStreetname = address_cursor.getString(address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_STREETNAME));
            String outStreetnumber = address_cursor.getString(address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_STREETNUMBER));
            String outStreetletter = address_cursor.getString(address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_STREETLETTER));
            String outZipcode = address_cursor.getString(address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_ZIPCODE));
            String outCity = address_cursor.getString(address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_CITY));
            String outComment = address_cursor.getString(address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_COMMENT));
            // Numeric columns are read with getInt and widened to long.
            long outAddress_id = (long) address_cursor.getInt(address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_ID));
            long outAddress_date = (long) address_cursor.getInt(address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_DATE));
            long outAddress_usedcounter = (long) address_cursor.getInt(address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_USEDCOUNTER));
            float fetchLatitude = address_cursor.getFloat(address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_LATITUDE));
            float fetchLongitude = address_cursor.getFloat(address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_LONGITUDE));

            AddressObject addressObject = new AddressObject(
                    outAddress_id, outAddress_date, outAddress_usedcounter,
                    outAddressName, outStreetname, outStreetnumber, outStreetletter, outZipcode, outCity, outComment,
                    fetchLatitude, fetchLongitude);
            addressList.add(addressObject);
        }
        address_cursor.close();
        return addressList;
    }

    /**
     * Loads one address by id and returns it, or null when no row has that id.
     */
    public AddressObject fetchOrderAddress(long in_address_id) throws SQLException {
        Log.d("DEBUG", "-- debug -- :: fetchOrderAddress() --> DbAdapter");
        Cursor address_cursor = mDb.query(true, DATABASE_TABLE_ADDRESS_OBJECT, new String[]{
                KEY_ADDRESS_ID,
                KEY_ADDRESS_DATE,
                KEY_ADDRESS_USEDCOUNTER,
                KEY_ADDRESS_NAME,
                KEY_ADDRESS_STREETNAME,
                KEY_ADDRESS_STREETNUMBER,
                KEY_ADDRESS_STREETLETTER,
                KEY_ADDRESS_ZIPCODE,
                KEY_ADDRESS_CITY,
                KEY_ADDRESS_COMMENT,
                KEY_ADDRESS_LATITUDE,
                KEY_ADDRESS_LONGITUDE}, KEY_ADDRESS_ID + "=" + in_address_id, null, null, null, null, null);

        AddressObject addressObject = null;
        while (address_cursor.moveToNext()) {
            String outStreet_name = address_cursor.getString(address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_NAME));
            String outStreetname = address_cursor.getString(address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_STREETNAME));
            String outStreetnumber = address_cursor.getString(address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_STREETNUMBER));
            String outStreetletter = address_cursor.getString(address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_STREETLETTER));
            String outZipcode = address_cursor.getString(address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_ZIPCODE));
            String outCity = address_cursor.getString(address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_CITY));
            String outComment = address_cursor.getString(address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_COMMENT));
            String out_address_string = outStreetname + " " + outStreetnumber + " " + outStreetletter + " " + outZipcode + " " + outCity;
            long out_address_id = (long) address_cursor.getInt(address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_ID));
            long out_address_date = (long) address_cursor.getInt(address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_DATE));
            long out_address_usedcounter = (long) address_cursor.getInt(address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_USEDCOUNTER));
            float fetchLatitude = address_cursor.getFloat(address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_LATITUDE));
            float fetchLongitude = address_cursor.getFloat(address_cursor.getColumnIndexOrThrow(KEY_ADDRESS_LONGITUDE));

            Log.d("DEBUG",
                    "-- debug -- " + Long.toString(out_address_id) +
                            " : " + out_address_string +
                            " : " + outComment + " : lat,lon = " + Float.toString(fetchLatitude) + "," + Float.toString(fetchLongitude));
            // The WHERE clause already matches the id; this check makes only a matching row become
            // the result.
            if (in_address_id == out_address_id) {
                addressObject = new AddressObject(
                        out_address_id, out_address_date, out_address_usedcounter,
                        outStreet_name, outStreetname, outStreetnumber, outStreetletter, outZipcode, outCity, outComment,
                        fetchLatitude, fetchLongitude);
            }
        }
        address_cursor.close();
        return addressObject;
    }

    /**
     * Returns all last-ordered entries, newest date first.
     */
    public List<LastOrderedObject> fetchLastOrderedObjectList() throws SQLException {
        Log.d("DEBUG", "-- debug -- :: fetchLastOrderedObjectList() --> DbAdapter");

        List<LastOrderedObject> lastOrderedList = new ArrayList<>();
        Cursor lastordered_cursor = mDb.query(true, DATABASE_TABLE_LASTORDERED_OBJECT, new String[] {
                KEY_LASTORDERED_ID,
                KEY_LASTORDERED_DATE,
                KEY_LASTORDERED_LISTINDEX,
                KEY_LASTORDERED_ADDRESS_ID}, null, null, null, null, KEY_LASTORDERED_DATE + " DESC", null);

        while (lastordered_cursor.moveToNext()) {
            long outLastordered_id = (long) lastordered_cursor.getInt(lastordered_cursor.getColumnIndexOrThrow(KEY_LASTORDERED_ID));
            long out_lastordered_date = (long) lastordered_cursor.getInt(lastordered_cursor.getColumnIndexOrThrow(KEY_LASTORDERED_DATE));
            long out_lastordered_listindex = (long) lastordered_cursor.getInt(lastordered_cursor.getColumnIndexOrThrow(KEY_LASTORDERED_LISTINDEX));
            long outAddress_id = (long) lastordered_cursor.getInt(lastordered_cursor.getColumnIndexOrThrow(KEY_LASTORDERED_ADDRESS_ID));

            LastOrderedObject lastOrderedObject = new LastOrderedObject(
                    outLastordered_id,
                    out_lastordered_date,
                    out_lastordered_listindex,
                    outAddress_id);
            lastOrderedList.add(lastOrderedObject);
        }
        lastordered_cursor.close();
        return lastOrderedList;
    }

    /**
     * Returns the favourite stored for an address id, or null when there is none; the id is passed
     * as text and bound as a parameter.
     */
    public FavoritObject fetchFavoritObject(String in_address_id) throws SQLException {
        Log.d("DEBUG", "-- debug -- :: fetchFavoritObject() --> DbAdapter");
        Cursor favorit_cursor = mDb.query(true, DATABASE_TABLE_FAVORIT_OBJECT, new String[] {
                KEY_FAVORIT_ID,
                KEY_FAVORIT_NAME,
                KEY_FAVORIT_STREETNUMBER,
                KEY_FAVORIT_COMMENT,
                KEY_FAVORIT_LISTINDEX,
                KEY_FAVORIT_ADDRESS_ID},
                KEY_FAVORIT_ADDRESS_ID + "=?", new String[]{in_address_id}, null, null, null, null);

        FavoritObject retFavorit = null;
        if (favorit_cursor.moveToFirst()) {
            long outFavorit_id = (long) favorit_cursor.getInt(favorit_cursor.getColumnIndexOrThrow(KEY_FAVORIT_ID));
            String outFavoritName = favorit_cursor.getString(favorit_cursor.getColumnIndexOrThrow(KEY_FAVORIT_NAME));
            String outFavoritStreetnumber = favorit_cursor.getString(favorit_cursor.getColumnIndexOrThrow(KEY_FAVORIT_STREETNUMBER));
            String outFavoritComment = favorit_cursor.getString(favorit_cursor.getColumnIndexOrThrow(KEY_FAVORIT_COMMENT));
            long outFavorit_listindex = (long) favorit_cursor.getInt(favorit_cursor.getColumnIndexOrThrow(KEY_FAVORIT_LISTINDEX));
            long outAddress_id = (long) favorit_cursor.getInt(favorit_cursor.getColumnIndexOrThrow(KEY_FAVORIT_ADDRESS_ID));

            retFavorit = new FavoritObject(
                    outFavorit_id, outFavoritName, outFavoritStreetnumber, outFavoritComment,
                    outFavorit_listindex, outAddress_id);

            Log.d("DEBUG",
                    "-- debug -- " +
                            "id = " + retFavorit.getId() +
                            " : name = " + retFavorit.getName() +
                            " : streetnumber = " + retFavorit.getStreetnumber() +
                            " : comment = " + retFavorit.getComment() +
                            " : listindex = " + retFavorit.getListIndex() +
                            " : address_id = " + retFavorit.getAddress_id());
        }
        favorit_cursor.close();
        return retFavorit;
    }

    /**
     * Returns every favourite in the order SQLite returns them, since the query has no ORDER BY,
     * logging each one.
     */
    public List<FavoritObject> fetchFavoritObjectList() throws SQLException {
        Log.d("DEBUG", "-- debug -- :: fetchFavoritObjectList() --> DbAdapter");

        List<FavoritObject> favoritList = new ArrayList<>();
        Cursor favorit_cursor = mDb.query(true, DATABASE_TABLE_FAVORIT_OBJECT, new String[] {
                KEY_FAVORIT_ID,
                KEY_FAVORIT_NAME,
                KEY_FAVORIT_STREETNUMBER,
                KEY_FAVORIT_COMMENT,
                KEY_FAVORIT_LISTINDEX,
                KEY_FAVORIT_ADDRESS_ID}, null, null, null, null, null, null);
        while (favorit_cursor.moveToNext()) {
            long outFavorit_id = (long) favorit_cursor.getInt(favorit_cursor.getColumnIndexOrThrow(KEY_FAVORIT_ID));
            String outFavoritName = favorit_cursor.getString(favorit_cursor.getColumnIndexOrThrow(KEY_FAVORIT_NAME));
            String outFavoritStreetnumber = favorit_cursor.getString(favorit_cursor.getColumnIndexOrThrow(KEY_FAVORIT_STREETNUMBER));
            String outFavoritComment = favorit_cursor.getString(favorit_cursor.getColumnIndexOrThrow(KEY_FAVORIT_COMMENT));
            long outFavorit_listindex = (long) favorit_cursor.getInt(favorit_cursor.getColumnIndexOrThrow(KEY_FAVORIT_LISTINDEX));
            long outAddress_id = (long) favorit_cursor.getInt(favorit_cursor.getColumnIndexOrThrow(KEY_FAVORIT_ADDRESS_ID));
            FavoritObject favoritObject = new FavoritObject(
                    outFavorit_id, outFavoritName, outFavoritStreetnumber, outFavoritComment,
                    outFavorit_listindex, outAddress_id);
            Log.d("DEBUG",
                    "-- debug -- " +
                            "id = " + favoritObject.getId() +
                            " : name = " + favoritObject.getName() +
                            " : streetnumber = " + favoritObject.getStreetnumber() +
                            " : comment = " + favoritObject.getComment() +
                            " : listindex = " + favoritObject.getListIndex() +
                            " : address_id = " + favoritObject.getAddress_id());
            favoritList.add(favoritObject);
        }
        favorit_cursor.close();
        return favoritList;
    }

    /* Delete a favorit */
    public void deleteFavorit(String inAddress_id) {
        Log.d("DEBUG", "-- debug -- :: deleteFavorit() --> DbAdapter");
        // Deletes by address id, so every favourite for that address is removed; the result is
        // only logged.
        boolean succes = (mDb.delete(DATABASE_TABLE_FAVORIT_OBJECT, KEY_FAVORIT_ADDRESS_ID + "=?", new String[]{inAddress_id}) > 0);
        if (succes) {
            Log.d("DEBUG", "-- debug -- Success :: deleteFavorit() --> DbAdapter");
        } else {
            Log.d("DEBUG", "-- debug -- Failed :: deleteFavorit() --> DbAdapter");
        }
    }

    /* Delete a last ordered entry */
    public void deleteLastOrdered(String lastordered_id) {
        Log.d("DEBUG", "-- debug -- :: deleteLastOrdered() --> DbAdapter");
        // Deletes one last-ordered entry by its own id, not by address id.
        boolean succes = (mDb.delete(DATABASE_TABLE_LASTORDERED_OBJECT, KEY_LASTORDERED_ID + "=?", new String[]{lastordered_id}) > 0);
        if (succes) {
            Log.d("DEBUG", "-- debug -- Success :: deleteLastOrdered() --> DbAdapter");
        } else {
            Log.d("DEBUG", "-- debug -- Failed :: deleteLastOrdered() --> DbAdapter");
        }
    }

    public void clearPointOfInterest() {
        Log.d("DEBUG", "-- debug -- :: clearPointOfInterest() --> DbAdapter");
        // Deletes every point of interest row.
        mDb.delete(DATABASE_TABLE_POI_OBJECT, null, null);
    }

    public void clearLastOrdered() {
        Log.d("DEBUG", "-- debug -- :: clearLastOrdered() --> DbAdapter");
        // Removing all last-ordered entries also makes their addresses eligible for pruning and
        // cleanup.
        mDb.delete(DATABASE_TABLE_LASTORDERED_OBJECT, null, null);
    }

    /**
     * Loads one app-rating row by id, or null when absent; the date column is read with getInt.
     */
    public AppRateObject fetchAppRateObject(long in_apprate_id) throws SQLException {
        Log.d("DEBUG", "-- debug -- :: fetchAppRateObject() --> DbAdapter");
        Cursor apprate_cursor = mDb.query(true, DATABASE_TABLE_APPRATE_OBJECT, new String[] {
                KEY_APPRATE_ID,
                KEY_APPRATE_VERSION,
                KEY_APPRATE_STATE,
                KEY_APPRATE_DATE},
                KEY_APPRATE_ID + "=" + in_apprate_id, null, null, null, null, null);

        AppRateObject apprateObject = null;
        if (apprate_cursor.moveToFirst()) {
            long outApprate_id = (long) apprate_cursor.getInt(apprate_cursor.getColumnIndexOrThrow(KEY_APPRATE_ID));
            int outApprate_version = apprate_cursor.getInt(apprate_cursor.getColumnIndexOrThrow(KEY_APPRATE_VERSION));
            int outApprate_state = apprate_cursor.getInt(apprate_cursor.getColumnIndexOrThrow(KEY_APPRATE_STATE));
            long outApprate_date = (long) apprate_cursor.getInt(apprate_cursor.getColumnIndexOrThrow(KEY_APPRATE_DATE));

            apprateObject = new AppRateObject(
                    outApprate_id, outApprate_version, outApprate_state, outApprate_date);
        }
        apprate_cursor.close();
        return apprateObject;
    }

    /**
     * Loads one facebook row by id, or null when absent.
     */
    public FacebookObject fetchFacebookObject(long in_facebook_id) throws SQLException {
        Log.d("DEBUG", "-- debug -- :: fetchFacebookObject() --> DbAdapter");
        Cursor facebook_cursor = mDb.query(true, DATABASE_TABLE_FACEBOOK_OBJECT, new String[] {
                KEY_FACEBOOK_ID,
                KEY_FACEBOOK_UNIQEID,
                KEY_FACEBOOK_FBID,
                KEY_FACEBOOK_EMAIL,
                KEY_FACEBOOK_BIRTHDAY,
                KEY_FACEBOOK_GENDER},
                KEY_FACEBOOK_ID + "=" + in_facebook_id, null, null, null, null, null);

        FacebookObject facebookObject = null;
        if (facebook_cursor.moveToFirst()) {
            long outFacebook_id = (long) facebook_cursor.getInt(facebook_cursor.getColumnIndexOrThrow(KEY_FACEBOOK_ID));
            String outFacebookUniqeID = facebook_cursor.getString(facebook_cursor.getColumnIndexOrThrow(KEY_FACEBOOK_UNIQEID));
            String outFacebookFbid = facebook_cursor.getString(facebook_cursor.getColumnIndexOrThrow(KEY_FACEBOOK_FBID));
            String outFacebookEmail = facebook_cursor.getString(facebook_cursor.getColumnIndexOrThrow(KEY_FACEBOOK_EMAIL));
            String outFacebookBirthday = facebook_cursor.getString(facebook_cursor.getColumnIndexOrThrow(KEY_FACEBOOK_BIRTHDAY));
            String outFacebookGender = facebook_cursor.getString(facebook_cursor.getColumnIndexOrThrow(KEY_FACEBOOK_GENDER));

            facebookObject = new FacebookObject(
                    outFacebook_id, outFacebookUniqeID, outFacebookFbid, outFacebookEmail,
                    outFacebookBirthday, outFacebookGender);
        }
        facebook_cursor.close();
        return facebookObject;
    }

    /**
     * Returns every internet row in the order SQLite returns them.
     */
    public List<InternetObject> fetchInternetObjectList() throws SQLException {
        Log.d("DEBUG", "-- debug -- :: fetchInternetObjectList() --> DbAdapter");
        List<InternetObject> internetList = new ArrayList<>();

        Cursor internet_cursor = mDb.query(true, DATABASE_TABLE_INTERNET_OBJECT, new String[] {
                KEY_INTERNET_ID,
                KEY_INTERNET_DATE,
                KEY_INTERNET_IP,
                KEY_INTERNET_STATUS}, null, null, null, null, null, null);

        while (internet_cursor.moveToNext()) {
            long outInternet_id = (long) internet_cursor.getInt(internet_cursor.getColumnIndexOrThrow(KEY_INTERNET_ID));
            long out_internet_date = (long) internet_cursor.getInt(internet_cursor.getColumnIndexOrThrow(KEY_INTERNET_DATE));
            String outInternetIP = internet_cursor.getString(internet_cursor.getColumnIndexOrThrow(KEY_INTERNET_IP));
            int outInternetStatus = internet_cursor.getInt(internet_cursor.getColumnIndexOrThrow(KEY_INTERNET_STATUS));

            InternetObject internetObject = new InternetObject(
                    outInternet_id, out_internet_date, outInternetIP, outInternetStatus);
            internetList.add(internetObject);
        }
        internet_cursor.close();
        return internetList;
    }

    /**
     * Reports a connection only when the first internet row has a non-zero status and was written
     * at most 180 seconds ago; an empty table or the seeded row gives false.
     */
    public boolean fetchHasInternet() throws SQLException {
        Log.d("DEBUG", "-- debug -- :: fetchHasInternet() --> DbAdapter");
        boolean hasInternet = false;

        Cursor internet_cursor = mDb.query(true, DATABASE_TABLE_INTERNET_OBJECT, new String[] {
                KEY_INTERNET_ID,
                KEY_INTERNET_DATE,
                KEY_INTERNET_IP,
                KEY_INTERNET_STATUS}, null, null, null, null, null, null);

        if (internet_cursor.moveToFirst()) {
            long out_internet_date = (long) internet_cursor.getInt(internet_cursor.getColumnIndexOrThrow(KEY_INTERNET_DATE));
            int outInternetStatus = internet_cursor.getInt(internet_cursor.getColumnIndexOrThrow(KEY_INTERNET_STATUS));

            long currentTime = System.currentTimeMillis() / 1000L;
            // With a stored date of 1000, now = 1150 gives checkTime 1180 ≥ 1150 and true; now =
            // 1200 gives false.
            long checkTime = out_internet_date + 180;

            if( outInternetStatus != 0 && checkTime >= currentTime ) {
                Log.d("DEBUG", "-- debug -- internetObject_status = " + outInternetStatus + " : checking in = " + Long.toString(checkTime - currentTime) + " Sec :: fetchHasInternet() --> DbAdapter");
                hasInternet = true;
            }
        }
        internet_cursor.close();
        Log.d("DEBUG", "-- debug -- fetchHasInternet() = " + hasInternet + " - fetchHasInternet : DbAdapter");
        return hasInternet;
    }

    /**
     * Decides whether a request of one kind is due, using the time stored in the status-request
     * row with that id; when bUpdate is set and a request is due, it stores currentTime as the new
     * last-request time.
     */
    private boolean checkAndMaybeUpdateShouldRequest(long statusId, long currentTime, long deltaTime, boolean bUpdate) {
        Log.d("DEBUG", "-- debug -- :: checkAndMaybeUpdateShouldRequest(" + statusId + " " + bUpdate + ") --> DbAdapter");
        long dateValue = 0;
        boolean shouldRequest = true;
        Cursor cursor = mDb.query(
                true,
                DATABASE_TABLE_STATUSREQUEST_OBJECT,
                new String[] {KEY_STATUSREQUEST_DATE},
                KEY_STATUSREQUEST_ID + "=" + statusId,
                null, null, null, null, null);
        // With no stored row the last time counts as 0.
        if (cursor.moveToFirst())
        {
            dateValue = cursor.getLong(cursor.getColumnIndexOrThrow(KEY_STATUSREQUEST_DATE));
        }
        cursor.close();
        long updateTime = dateValue + deltaTime;
        long timeToUpdate = updateTime - currentTime;
        // Skips only when the stored time is not later than now and now is still inside the delta
        // window. With stored 1000 and delta 60: now 1030 skips, now 1060 requests, and now 900
        // also requests because the stored time lies in the future.
        if( timeToUpdate > 0 && (dateValue - currentTime) <= 0 ) {
            shouldRequest = false;
        }
        Log.d("DEBUG", "-- debug -- Return " + shouldRequest + ", time to next update was " + timeToUpdate + " seconds." );

        if( shouldRequest && bUpdate ) {
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_STATUSREQUEST_ID, statusId);
            initialValues.put(KEY_STATUSREQUEST_DATE, currentTime);
            // replace inserts or overwrites the row with this id, so kinds 2 and 3 get their rows
            // on first use.
            mDb.replace(DATABASE_TABLE_STATUSREQUEST_OBJECT, null, initialValues);
        }
        return shouldRequest;
    }

    public boolean checkAndUpdateShouldRequestStatus()
    {
        // Status requests use slot 1 and are spaced at least 60 seconds apart by the wall clock.
        return checkAndMaybeUpdateShouldRequest(1, System.currentTimeMillis() / 1000L, 60, true);
    }

    public boolean checkAndUpdateShouldRequestSystemInfo()
    {
        // System info requests use slot 2 with the same 60-second spacing.
        return checkAndMaybeUpdateShouldRequest(2, System.currentTimeMillis() / 1000L, 60, true);
    }

    public boolean checkAndUpdateShouldRequestFavoriteList(Date date)
    {
        // Compares a given date instead of the clock: with delta 1 a request is due for any date
        // other than the stored one. Stored 5000: date 5000 skips, 5001 or 4990 requests. A null
        // date becomes 0, which skips when no date has been stored yet.
        return checkAndMaybeUpdateShouldRequest(3, date != null ? (date.getTime() / 1000L) : 0, 1, true);
    }

    public boolean checkShouldRequestFavoriteList(Date date)
    {
        // Same test as checkAndUpdateShouldRequestFavoriteList but never writes, so callers can
        // ask without consuming the date.
        return checkAndMaybeUpdateShouldRequest(3, date != null ? (date.getTime() / 1000L) : 0, 1, false);
    }

    /**
     * Builds an OrderObject from the current cursor row; the cursor must include every column in
     * QueryOrder, since a missing column makes getColumnIndexOrThrow throw. Reference and project
     * are not read.
     */
    OrderObject queryOrderReadRow(Cursor order_cursor)
    {
        long outOrderId = order_cursor.getLong(order_cursor.getColumnIndexOrThrow(KEY_ORDER_ID));
        long outDate = order_cursor.getInt(order_cursor.getColumnIndexOrThrow(KEY_ORDER_DATE));
        long outConfirmedDate = order_cursor.getInt(order_cursor.getColumnIndexOrThrow(KEY_ORDER_CONFIRMED_DATE));
        String outName = order_cursor.getString(order_cursor.getColumnIndexOrThrow(KEY_ORDER_NAME));
        long outOrderAddressId = order_cursor.getInt(order_cursor.getColumnIndexOrThrow(KEY_ORDER_ADDRESS_ID));
        long outOrderDestinationAddressId = order_cursor.getInt(order_cursor.getColumnIndexOrThrow(KEY_ORDER_DESTINATION_ADDRESS_ID));
        long outOrderCompanyId = order_cursor.getInt(order_cursor.getColumnIndexOrThrow(KEY_ORDER_COMPANY_ID));
        String outOrderPhone = order_cursor.getString(order_cursor.getColumnIndexOrThrow(KEY_ORDER_PHONE));
        int outOrderReceiveSms = order_cursor.getInt(order_cursor.getColumnIndexOrThrow(KEY_ORDER_RECEIVESMS));
        String outOrderComment = order_cursor.getString(order_cursor.getColumnIndexOrThrow(KEY_ORDER_COMMENT));
        String outOrderBookref = order_cursor.getString(order_cursor.getColumnIndexOrThrow(KEY_ORDER_BOOKREF));
        // Rebuilds the account details from the JSON text stored by createOrderObject or
        // updateOrder.
        AccountInfo outOrderAccountInfo = new AccountInfo(order_cursor.getString(order_cursor.getColumnIndexOrThrow(KEY_ORDER_ACCOUNT_ID)));
        String outOrderUrl = order_cursor.getString(order_cursor.getColumnIndexOrThrow(KEY_ORDER_URL));
        long outOrderNumPeople = order_cursor.getInt(order_cursor.getColumnIndexOrThrow(KEY_ORDER_NUM_PEOPLE));
        String outOrderFixedPrice = order_cursor.getString(order_cursor.getColumnIndexOrThrow(KEY_ORDER_FIXED_PRICE));

        return new OrderObject(outOrderId, outDate, outConfirmedDate, outName, outOrderAddressId,
                outOrderDestinationAddressId, outOrderCompanyId,
                outOrderPhone, outOrderReceiveSms, outOrderComment,
                outOrderBookref, outOrderAccountInfo, outOrderUrl, outOrderNumPeople,
                outOrderFixedPrice);
    }

    /**
     * Projection shared by the order queries and matched by queryOrderReadRow; it does not include
     * the reference and project columns.
     */
    private static final String[] QueryOrder = new String[]{
            KEY_ORDER_ID,
            KEY_ORDER_DATE,
            KEY_ORDER_CONFIRMED_DATE,
            KEY_ORDER_NAME,
            KEY_ORDER_ADDRESS_ID,
            KEY_ORDER_DESTINATION_ADDRESS_ID,
            KEY_ORDER_COMPANY_ID,
            KEY_ORDER_PHONE,
            KEY_ORDER_RECEIVESMS,
            KEY_ORDER_COMMENT,
            KEY_ORDER_BOOKREF,
            KEY_ORDER_ACCOUNT_ID,
            KEY_ORDER_URL,
            KEY_ORDER_NUM_PEOPLE,
            KEY_ORDER_FIXED_PRICE,
    };

    /**
     * Returns the order id for a booking reference, or 0 when none matches; 0 is never an
     * autoincrement id.
     */
    public long fetchOrder_id(String in_order_bookref) throws SQLException {
        Log.d("DEBUG", "-- debug -- :: fetchOrder_id() --> DbAdapter");
        Cursor order_cursor = mDb.query(true, DATABASE_TABLE_ORDER_OBJECT, QueryOrder,
                KEY_ORDER_BOOKREF + "=?", new String[]{in_order_bookref}, null, null, null, null);

        long outOrderId = 0;
        if (order_cursor.moveToFirst()) {
            outOrderId = Long.parseLong(order_cursor.getString(order_cursor.getColumnIndexOrThrow(KEY_ORDER_ID)));
        }
        order_cursor.close();
        return outOrderId;
    }

    /**
     * Returns the order with this booking reference, or null when none exists; with duplicates
     * only the first row is used.
     */
    public OrderObject fetchOrderObject(String in_order_bookref) throws SQLException {
        Log.d("DEBUG", "-- debug -- :: fetchOrderObject() --> DbAdapter");
        Cursor order_cursor = mDb.query(true, DATABASE_TABLE_ORDER_OBJECT, QueryOrder,
                KEY_ORDER_BOOKREF + "=?", new String[]{in_order_bookref}, null, null, null, null);

        OrderObject orderObject = null;
        if (order_cursor.moveToFirst()) {
            orderObject = queryOrderReadRow(order_cursor);
        }
        order_cursor.close();
        return orderObject;
    }

    /**
     * Returns all orders, newest order date first.
     */
    public List<OrderObject> fetchOrdersSortedByDate() throws SQLException {
        Log.d("DEBUG", "-- debug -- :: fetchOrdersSortedByDate() --> DbAdapter");
        List<OrderObject> orderList = new ArrayList<>();
        Cursor order_cursor_sorted = mDb.query(
                true, DATABASE_TABLE_ORDER_OBJECT,
                QueryOrder,
                null, null, null, null, KEY_ORDER_DATE + " DESC", null);

        while (order_cursor_sorted.moveToNext())
        {
            OrderObject orderObject = queryOrderReadRow(order_cursor_sorted);
            orderList.add(orderObject);
        }
        order_cursor_sorted.close();
        return orderList;
    }

    /**
     * Builds the order overview: for each order, newest date first, it also loads the pickup
     * address and the newest non-"12" status, so each order costs two extra queries. Either may be
     * null when missing.
     */
    public List<StatusListObject> fetchStatusList() throws SQLException {
        Log.d("DEBUG", "-- debug -- :: fetchOrdersSortedByDate() --> DbAdapter");
        List<StatusListObject> orderList = new ArrayList<>();
        Cursor order_cursor_sorted = mDb.query(
                true, DATABASE_TABLE_ORDER_OBJECT,
                QueryOrder,
                null, null, null, null, KEY_ORDER_DATE + " DESC", null);

        while (order_cursor_sorted.moveToNext())
        {
            OrderObject order = queryOrderReadRow(order_cursor_sorted);
            AddressObject address = fetchOrderAddress(order.getOrderAddress_id());
            StatusObject status = fetchNewestStatusObject(order.getOrderBookref());
            StatusListObject statusListObject = new StatusListObject(order, address, status, "", "", "", null);
            statusListObject.setImage(null);
            orderList.add(statusListObject);
        }
        order_cursor_sorted.close();
        return orderList;
    }

    /* Delete all Taxi orders which are older than 14 days OR 1209600 seconds*/
    public void deleteOrderOlderThan14Days() {
        Log.d("DEBUG", "-- debug -- :: deleteOrderOlderThan14Days() --> DbAdapter");
        Cursor order_cursor_sorted = mDb.query(
                true, DATABASE_TABLE_ORDER_OBJECT,
                QueryOrder,
                null, null, null, null, KEY_ORDER_DATE + " DESC", null);

        long currentTime = System.currentTimeMillis() / 1000;
        // Cut-off in Unix seconds: with now = 2,000,000 the cut-off is 790,400, so an order dated
        // 790,399 is removed and one dated 790,400 is kept.
        long oldest = currentTime - 604800*2;
        while (order_cursor_sorted.moveToNext()) {
            long outOrderId = order_cursor_sorted.getInt(order_cursor_sorted.getColumnIndexOrThrow(KEY_ORDER_ID));
            long outDate = order_cursor_sorted.getInt(order_cursor_sorted.getColumnIndexOrThrow(KEY_ORDER_DATE));
            String outOrderBookref = order_cursor_sorted.getString(order_cursor_sorted.getColumnIndexOrThrow(KEY_ORDER_BOOKREF));
            // Every row is checked because the cursor is sorted newest first and does not stop at
            // the cut-off.
            if( outDate < oldest ) {
                // Orders and statuses are removed by booking reference, car property rows by order
                // id.
                mDb.delete(DATABASE_TABLE_ORDER_OBJECT,  KEY_ORDER_BOOKREF + "=?", new String[]{outOrderBookref});
                mDb.delete(DATABASE_TABLE_STATUS_OBJECT, KEY_STATUS_BOOKREF + "=?", new String[]{outOrderBookref});
                mDb.delete(DATABASE_TABLE_ORDER_CARPROPERTY, KEY_ORDER_CARPROPERTY_ORDER_ID + "=" + outOrderId, null);
            }
        }
        order_cursor_sorted.close();
    }

    /* Delete an order */
    public List<StatusListObject> deleteOrder(String in_order_bookref) {
        Log.d("DEBUG", "-- debug -- :: deleteOrder() --> DbAdapter");
        // Deletes one order by booking reference together with its statuses and car property rows,
        // then returns the rebuilt overview from fetchStatusList; an unknown reference deletes
        // nothing but still returns the list.
        Cursor order_cursor_sorted = mDb.query(
                true, DATABASE_TABLE_ORDER_OBJECT,
                QueryOrder,
                KEY_ORDER_BOOKREF + "=?", new String[]{in_order_bookref}, null, null, null, null);

        if (order_cursor_sorted.moveToNext())
        {
            // The order id is read before the delete because the car property rows are keyed by
            // it.
            long outOrderId = order_cursor_sorted.getInt(order_cursor_sorted.getColumnIndexOrThrow(KEY_ORDER_ID));
            // Statuses and car properties are only removed when the order row itself was deleted.
            boolean order_succes = (mDb.delete(DATABASE_TABLE_ORDER_OBJECT, KEY_ORDER_BOOKREF + "=?", new String[]{in_order_bookref}) > 0);
            if (order_succes) {
                Log.d("DEBUG", "-- debug -- :: deleteOrder DATABASE_TABLE_ORDER_OBJECT :: updateAddress --> DbAdapter");
                boolean status_succes = (mDb.delete(DATABASE_TABLE_STATUS_OBJECT, KEY_STATUS_BOOKREF + "=?", new String[]{in_order_bookref}) > 0);
                if (status_succes) {
                    Log.d("DEBUG", "-- debug -- :: deleteOrder DATABASE_TABLE_STATUS_OBJECT :: updateAddress --> DbAdapter");
                }
                boolean carproperty_succes = (mDb.delete(DATABASE_TABLE_ORDER_CARPROPERTY, KEY_ORDER_CARPROPERTY_ORDER_ID + "=" + outOrderId, null) > 0);
                if (carproperty_succes) {
                    Log.d("DEBUG", "-- debug -- :: deleteOrder DATABASE_TABLE_ORDER_CARPROPERTY :: updateAddress --> DbAdapter");
                }
            }
        }
        order_cursor_sorted.close();
        // Runs a fresh fetchStatusList, so the caller gets the overview as it stands after the
        // delete.
        return fetchStatusList();
    }

    /* Update an order */
    public long updateOrder(long rowId, OrderObject orderObject) {
        Log.d("DEBUG", "-- debug -- :: updateOrder() --> DbAdapter");

        // Rewrites the order row with this id from orderObject and returns the number of rows
        // changed; receive-SMS, number of people, reference and project are not in these values,
        // so those columns keep their stored values.
        ContentValues args = new ContentValues();
        args.put(KEY_ORDER_ID, rowId);
        args.put(KEY_ORDER_DATE, orderObject.getDate());
        args.put(KEY_ORDER_CONFIRMED_DATE, orderObject.getConfirmedDate());
        args.put(KEY_ORDER_NAME, orderObject.getOrderName());
        args.put(KEY_ORDER_ADDRESS_ID, orderObject.getOrderAddress_id());
        args.put(KEY_ORDER_DESTINATION_ADDRESS_ID, orderObject.getOrderDestinationAddress_id());
        args.put(KEY_ORDER_COMPANY_ID, orderObject.getOrderCompany_id());
        args.put(KEY_ORDER_PHONE, orderObject.getOrderPhone());
        args.put(KEY_ORDER_COMMENT, orderObject.getOrderComments());
        args.put(KEY_ORDER_BOOKREF, orderObject.getOrderBookref());
        args.put(KEY_ORDER_ACCOUNT_ID, orderObject.getOrderAccountInfo().toJson());
        args.put(KEY_ORDER_URL, orderObject.getOrderUrl());
        // A null fixed price becomes "" because the column is NOT NULL.
        args.put(KEY_ORDER_FIXED_PRICE, MyStrings.nullToEmpty(orderObject.getOrderFixedPrice()));

        return mDb.update(DATABASE_TABLE_ORDER_OBJECT, args, KEY_ORDER_ID + "=" + rowId, null);
    }

    public void deleteConfigCarproperty() {
        Log.d("DEBUG", "-- debug -- :: deleteConfigCarproperty() --> DbAdapter");
        // Removes the default car property selection, which is stored under config id 1.
        mDb.delete(DATABASE_TABLE_CONFIG_CARPROPERTY, KEY_CONFIG_CARPROPERTY_CONFIG_ID + "=1", null);
    }

    /* Update an address */
    public long updateAddress(long rowId, AddressObject addressObject, float distance) {
        Log.d("DEBUG", "-- debug -- :: updateAddress() --> DbAdapter");

        // Rewrites every stored field of the address row and returns the number of rows changed;
        // distance is only used in the log line.
        ContentValues args = new ContentValues();
        args.put(KEY_ADDRESS_DATE, addressObject.getDate());
        args.put(KEY_ADDRESS_USEDCOUNTER, addressObject.getUsedCounter());
        args.put(KEY_ADDRESS_NAME, addressObject.getName());
        args.put(KEY_ADDRESS_STREETNAME, addressObject.getStreetname());
        args.put(KEY_ADDRESS_STREETNUMBER, addressObject.getStreetnumber());
        args.put(KEY_ADDRESS_STREETLETTER, addressObject.getStreetletter());
        args.put(KEY_ADDRESS_ZIPCODE, addressObject.getZipcode());
        args.put(KEY_ADDRESS_CITY, addressObject.getCity());
        args.put(KEY_ADDRESS_COMMENT, addressObject.getComment());
        args.put(KEY_ADDRESS_LATITUDE, addressObject.getLatitude());
        args.put(KEY_ADDRESS_LONGITUDE, addressObject.getLongitude());

        Log.d("DEBUG",
                "-- debug -- " +
                        "address_id = " + rowId +
                        " ; _address_usedcounter = " + addressObject.getUsedCounter() +
                        " ; dist = " + String.format(Locale.US, "%.2f", distance) + "m :: updateAddress --> DbAdapter");

        return mDb.update(DATABASE_TABLE_ADDRESS_OBJECT, args, KEY_ADDRESS_ID + "=" + rowId, null);
    }

    /* Update a lastordered */
    public long updateLastOrdered(long rowId, LastOrderedObject lastOrderedObject) {
        Log.d("DEBUG", "-- debug -- :: updateLastOrdered() --> DbAdapter");

        // Rewrites one last-ordered entry selected by its own id and returns the number of rows
        // changed.
        ContentValues args = new ContentValues();
        args.put(KEY_LASTORDERED_DATE, lastOrderedObject.getDate());
        args.put(KEY_LASTORDERED_LISTINDEX, lastOrderedObject.getListIndex());
        args.put(KEY_LASTORDERED_ADDRESS_ID, lastOrderedObject.getAddress_id());

        return mDb.update(DATABASE_TABLE_LASTORDERED_OBJECT, args, KEY_LASTORDERED_ID + "=" + rowId, null);
    }

    /* Update a favorit */
    public long updateFavorit(FavoritObject favoritObject) {
        Log.d("DEBUG", "-- debug -- :: updateFavorit() --> DbAdapter");

        // Updates the favourite selected by its own id, not by address id, so the object's id must
        // come from a stored favourite.
        ContentValues args = new ContentValues();
        args.put(KEY_FAVORIT_NAME, favoritObject.getName());
        args.put(KEY_FAVORIT_STREETNUMBER, favoritObject.getStreetnumber());
        args.put(KEY_FAVORIT_COMMENT, favoritObject.getComment());
        args.put(KEY_FAVORIT_LISTINDEX, favoritObject.getListIndex());
        args.put(KEY_FAVORIT_ADDRESS_ID, favoritObject.getAddress_id());

        return mDb.update(DATABASE_TABLE_FAVORIT_OBJECT, args, KEY_FAVORIT_ID + "=" + favoritObject.getId(), null);
    }

    /* Update an internet status */
    public long updateInternet(InternetObject internetObject) {
        Log.d("DEBUG", "-- debug -- :: updateInternet() --> DbAdapter");

        // Updates the internet row named by the object's id; returns the number of rows changed.
        ContentValues args = new ContentValues();
        args.put(KEY_INTERNET_DATE, internetObject.getDate());
        args.put(KEY_INTERNET_IP, internetObject.getIP());
        args.put(KEY_INTERNET_STATUS, internetObject.getStatus());

        return mDb.update(DATABASE_TABLE_INTERNET_OBJECT, args, KEY_INTERNET_ID + "=" + internetObject.getId(), null);
    }

    /* Update the app rating */
    public long updateAppRate(int version, int state, long date) {
        Log.d("DEBUG", "-- debug -- :: updateAppRate() --> DbAdapter");

        // Always updates rating row 1, the row seeded by onCreate or onUpgradeAppRate.
        ContentValues args = new ContentValues();
        args.put(KEY_APPRATE_VERSION, version);
        args.put(KEY_APPRATE_STATE, state);
        args.put(KEY_APPRATE_DATE, date);

        return mDb.update(DATABASE_TABLE_APPRATE_OBJECT, args, KEY_APPRATE_ID + "=" + 1, null);
    }

    /* Update a facebook */
    public long updateFacebook(String uniqeID, String fbid, String email, String birthday, String gender) {
        Log.d("DEBUG", "-- debug -- :: updateFacebook() --> DbAdapter");

        ContentValues args = new ContentValues();
        // Nulls become "" because every facebook column is NOT NULL.
        args.put(KEY_FACEBOOK_UNIQEID, MyStrings.nullToEmpty(uniqeID));
        args.put(KEY_FACEBOOK_FBID, MyStrings.nullToEmpty(fbid));
        args.put(KEY_FACEBOOK_EMAIL, MyStrings.nullToEmpty(email));
        args.put(KEY_FACEBOOK_BIRTHDAY, MyStrings.nullToEmpty(birthday));
        args.put(KEY_FACEBOOK_GENDER, MyStrings.nullToEmpty(gender));

        // Always updates facebook row 1.
        return mDb.update(DATABASE_TABLE_FACEBOOK_OBJECT, args, KEY_FACEBOOK_ID + "=" + 1, null);
    }

    public long updateLocation(long rowId, Location loc) {
        Log.d("DEBUG", "-- debug -- :: updateLocation() --> DbAdapter");

        // Overwrites one location slot with a full snapshot of loc; the slot must already exist,
        // since update changes no rows otherwise. Returns the number of rows changed.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_LOCATION_ID, rowId);
        initialValues.put(KEY_LOCATION_PROVIDER,   loc.getProvider());
        initialValues.put(KEY_LOCATION_TIME,       loc.getTime());
        // Stored as whole millionths of a degree, truncated toward zero: 55.6760983 becomes
        // 55676098 and is read back as 55.676098; the int range covers ±2147 degrees, more than
        // ±180.
        int lat1E6 = (int) (loc.getLatitude() * 1E6);
        initialValues.put(KEY_LOCATION_LATITUDE,   lat1E6);
        int lon1E6 = (int) (loc.getLongitude() * 1E6);
        initialValues.put(KEY_LOCATION_LONGITUDE,  lon1E6);
        // The has-flags are stored as 1 or 0 so fetchLocationObject can restore only values that
        // were present.
        initialValues.put(KEY_LOCATION_HAS_ALTITUDE,  loc.hasAltitude() ? 1 : 0);
        initialValues.put(KEY_LOCATION_ALTITUDE,   loc.getAltitude());
        initialValues.put(KEY_LOCATION_HAS_SPEED,     loc.hasSpeed() ? 1 : 0);
        initialValues.put(KEY_LOCATION_SPEED,      loc.getSpeed());
        initialValues.put(KEY_LOCATION_HAS_BEARING,   loc.hasBearing() ? 1 : 0);
        initialValues.put(KEY_LOCATION_BEARING,    loc.getBearing());
        initialValues.put(KEY_LOCATION_HAS_ACCURACY,  loc.hasAccuracy() ? 1 : 0);
        initialValues.put(KEY_LOCATION_ACCURACY,   loc.getAccuracy());
        // Extras are not stored; the column always holds 0.
        initialValues.put(KEY_LOCATION_EXTRAS,     0);

        Log.d("DEBUG", "-- debug -- " + "updateLocation [lat , lng]    = [" +
                String.format(Locale.US, "%.7f", loc.getLatitude()) + " , " +
                String.format(Locale.US, "%.7f", loc.getLongitude()) + "] : DbAdapter");

        return mDb.update(DATABASE_TABLE_LOCATION_OBJECT, initialValues, KEY_LOCATION_ID + "=" + rowId, null);
    }

    /**
     * Rebuilds a Location from one slot, or returns null when the slot is missing; the seeded
     * slots return provider names such as "dbInit" with time and coordinates at 0.
     */
    public Location fetchLocationObject(long location_id) throws SQLException {
        Log.d("DEBUG", "-- debug -- :: fetchLocationObject() --> DbAdapter");

        Cursor location_cursor = mDb.query(true, DATABASE_TABLE_LOCATION_OBJECT,
                new String[]{
                        KEY_LOCATION_ID,
                        KEY_LOCATION_PROVIDER,
                        KEY_LOCATION_TIME,
                        KEY_LOCATION_LATITUDE,
                        KEY_LOCATION_LONGITUDE,
                        KEY_LOCATION_HAS_ALTITUDE,
                        KEY_LOCATION_ALTITUDE,
                        KEY_LOCATION_HAS_SPEED,
                        KEY_LOCATION_SPEED,
                        KEY_LOCATION_HAS_BEARING,
                        KEY_LOCATION_BEARING,
                        KEY_LOCATION_HAS_ACCURACY,
                        KEY_LOCATION_ACCURACY,
                        KEY_LOCATION_EXTRAS}, KEY_LOCATION_ID + "=" + location_id, null, null, null, null, null);
        Location loc = null;
        if (location_cursor.moveToFirst()) {
            String mProvider = location_cursor.getString(location_cursor.getColumnIndexOrThrow(KEY_LOCATION_PROVIDER));
            long mTime = location_cursor.getLong(location_cursor.getColumnIndexOrThrow(KEY_LOCATION_TIME));

            // Divided by 1E6 below to undo the scaling done in updateLocation.
            double lat1E6 = (double) location_cursor.getInt(location_cursor.getColumnIndexOrThrow(KEY_LOCATION_LATITUDE));
            double lon1E6 = (double) location_cursor.getInt(location_cursor.getColumnIndexOrThrow(KEY_LOCATION_LONGITUDE));
            int mHasAltitude = location_cursor.getInt(location_cursor.getColumnIndexOrThrow(KEY_LOCATION_HAS_ALTITUDE));
            float mAltitude = location_cursor.getFloat(location_cursor.getColumnIndexOrThrow(KEY_LOCATION_ALTITUDE));
            int mHasSpeed = location_cursor.getInt(location_cursor.getColumnIndexOrThrow(KEY_LOCATION_HAS_SPEED));
            float mSpeed = location_cursor.getFloat(location_cursor.getColumnIndexOrThrow(KEY_LOCATION_SPEED));
            int mHasBearing = location_cursor.getInt(location_cursor.getColumnIndexOrThrow(KEY_LOCATION_HAS_BEARING));
            float mBearing = location_cursor.getFloat(location_cursor.getColumnIndexOrThrow(KEY_LOCATION_BEARING));
            int mHasAccuracy = location_cursor.getInt(location_cursor.getColumnIndexOrThrow(KEY_LOCATION_HAS_ACCURACY));
            float mAccuracy = location_cursor.getFloat(location_cursor.getColumnIndexOrThrow(KEY_LOCATION_ACCURACY));

            loc = new Location(mProvider);
            loc.setTime(mTime);
            loc.setLatitude(lat1E6 / 1E6);
            loc.setLongitude(lon1E6 / 1E6);
            // Optional values are set only when their flag was stored as non-zero, so a Location
            // without altitude, speed, bearing or accuracy stays without them.
            if (mHasAltitude > 0) {
                loc.setAltitude(mAltitude);
            }
            if (mHasSpeed > 0) {
                loc.setSpeed(mSpeed);
            }
            if (mHasBearing > 0) {
                loc.setBearing(mBearing);
            }
            if (mHasAccuracy > 0) {
                loc.setAccuracy(mAccuracy);
            }
            // Extras are always cleared, since they are not stored.
            loc.setExtras(null);
        }
        location_cursor.close();
        return loc;
    }

    /**
     * Returns the car property codes of one order sorted by their stored position; an order
     * without properties gives an empty list.
     */
    public ArrayList<String> fetchOrderCarproperty(long orderId) throws SQLException {
        Log.d("DEBUG", "-- debug -- :: fetchOrderCarproperty() --> DbAdapter");
        ArrayList<String> carpropertyList = new ArrayList<>();

        Cursor cursor = mDb.query(true, DATABASE_TABLE_ORDER_CARPROPERTY,
                new String[]{
                        KEY_ORDER_CARPROPERTY_CARPROPERTY_ID,
                },
                KEY_ORDER_CARPROPERTY_ORDER_ID + "=" + orderId,
                null, null, null, KEY_ORDER_CARPROPERTY_ORDER, null);

        while (cursor.moveToNext())
        {
            carpropertyList.add(cursor.getString(cursor.getColumnIndexOrThrow(KEY_ORDER_CARPROPERTY_CARPROPERTY_ID)));
        }
        cursor.close();
        return carpropertyList;
    }

    /**
     * Returns the default car property codes of config 1 in stored order.
     */
    public ArrayList<String> fetchConfigCarproperty() throws SQLException {
        Log.d("DEBUG", "-- debug -- :: fetchConfigCarproperty() --> DbAdapter");
        ArrayList<String> carpropertyList = new ArrayList<>();

        Cursor cursor = mDb.query(true, DATABASE_TABLE_CONFIG_CARPROPERTY,
                new String[]{
                        KEY_CONFIG_CARPROPERTY_CARPROPERTY_ID,
                },
                KEY_CONFIG_CARPROPERTY_CONFIG_ID + "=1",
                null, null, null, KEY_CONFIG_CARPROPERTY_ORDER, null);

        while (cursor.moveToNext())
        {
            carpropertyList.add(cursor.getString(cursor.getColumnIndexOrThrow(KEY_CONFIG_CARPROPERTY_CARPROPERTY_ID)));
        }
        cursor.close();
        return carpropertyList;
    }

    /**
     * Writes one numeric setting into config row 1 and returns the number of rows changed, 0 when
     * the row is missing.
     */
    private long setConfigValue(String key, long value)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(key, value);
        return mDb.update(DATABASE_TABLE_CONFIG_OBJECT, initialValues, KEY_CONFIG_ID + "=1", null);
    }

    /**
     * Text variant of the setter above; the column must exist in the config table or the update
     * throws.
     */
    private long setConfigValue(String key, String value)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(key, value);
        return mDb.update(DATABASE_TABLE_CONFIG_OBJECT, initialValues, KEY_CONFIG_ID + "=1", null);
    }

    /**
     * Sets or clears one bit of an integer setting and keeps the others. With a stored value of 1
     * (name locked), setting bit 1 gives (1 & ~2) | 2 = 3; clearing bit 0 of 3 gives 2.
     */
    private long setConfigBit(String key, int bit, boolean value) {
        long original = getConfigValue(key, 0);
        int flag = 1 << bit;
        long update = (original & ~flag) | (value ? (1<<bit) : 0);
        return setConfigValue(key, update);
    }

    /**
     * Reads one numeric setting from config row 1; the default is used only when that row is
     * missing.
     */
    private long getConfigValue(String key, long defaultValue)
    {
        long retValue = defaultValue;
        Cursor nameCur = mDb.query(
                true,
                DATABASE_TABLE_CONFIG_OBJECT,
                new String[]{key},
                KEY_CONFIG_ID + "=1",
                null, null, null, null, null);

        if (nameCur.moveToFirst()) {
            retValue = nameCur.getLong(nameCur.getColumnIndexOrThrow(key));
        }
        nameCur.close();
        return retValue;
    }

    /**
     * Text variant of the getter above; a missing row returns the default.
     */
    private String getConfigValue(String key, String defaultValue)
    {
        String retValue = defaultValue;
        Cursor nameCur = mDb.query(
                true,
                DATABASE_TABLE_CONFIG_OBJECT,
                new String[]{key},
                KEY_CONFIG_ID + "=1",
                null, null, null, null, null);

        if (nameCur.moveToFirst()) {
            retValue = nameCur.getString(nameCur.getColumnIndexOrThrow(key));
        }
        nameCur.close();
        return retValue;
    }

    /**
     * Tests one bit of an integer setting; a stored value of 3 reports both bit 0 and bit 1 as
     * set.
     */
    private boolean getConfigBit(String key, int bit) {
        long original = getConfigValue(key, 0);
        int flag = 1 << bit;
        return (original & flag) != 0;
    }

    public void setConfigVersion(int config_version)
    {
        Log.d("DEBUG", "-- debug -- :: setConfigVersion() --> DbAdapter");
        // The int is widened to long to pick the numeric overload of setConfigValue.
        setConfigValue(KEY_CONFIG_VERSION, (long) config_version);
    }

    public void setConfigName(String config_name)
    {
        Log.d("DEBUG", "-- debug -- :: setConfigName() --> DbAdapter");
        setConfigValue(KEY_CONFIG_NAME, config_name);
    }

    public void setConfigEurobonus(String config_eurobonus)
    {
        Log.d("DEBUG", "-- debug -- :: setConfigEurobonus() --> DbAdapter");
        setConfigValue(KEY_CONFIG_EUROBONUS, config_eurobonus);
    }

    public void setConfigNameLocked(boolean config_name_locked)
    {
        Log.d("DEBUG", "-- debug -- :: setConfigNameLocked() --> DbAdapter");
        // Uses bit 0 of the nameLocked column, which it shares with the phone-hidden flag in bit
        // 1.
        setConfigBit(KEY_CONFIG_NAME_LOCKED, 0, config_name_locked);
    }

    public void setConfigPhoneHidden(boolean config_phone_hidden)
    {
        Log.d("DEBUG", "-- debug -- :: setConfigPhoneHidden() --> DbAdapter");
        // Stored in bit 1 of the nameLocked column, so toggling it leaves the name-locked flag
        // untouched.
        setConfigBit(KEY_CONFIG_NAME_LOCKED, 1, config_phone_hidden);
    }

    public void setConfigPhone(String config_phone)
    {
        Log.d("DEBUG", "-- debug -- :: setConfigPhone() --> DbAdapter");
        setConfigValue(KEY_CONFIG_PHONE, config_phone);
    }

    public void setConfigLanguage(String config_language)
    {
        Log.d("DEBUG", "-- debug -- :: setConfigLanguage() --> DbAdapter");
        setConfigValue(KEY_CONFIG_LANGUAGE, config_language);
    }

    public void setConfigPushid(String config_PUSHID)
    {
        Log.d("DEBUG", "-- debug -- :: setConfigPushid() --> DbAdapter");
        setConfigValue(KEY_CONFIG_PUSHID, config_PUSHID);
    }

    public void setConfigAccountInfo(AccountInfo config_account)
    {
        Log.d("DEBUG", "-- debug -- :: setConfigAccountInfo() --> DbAdapter");
        // Stores the account details as JSON in the config's account_id column;
        // getConfigAccountInfo parses it back.
        setConfigValue(KEY_CONFIG_ACCOUNT_ID, config_account.toJson());
    }

    public void setConfigAccountName(String config_account_name)
    {
        Log.d("DEBUG", "-- debug -- :: setConfigAccountName() --> DbAdapter");
        setConfigValue(KEY_CONFIG_ACCOUNT_NAME, config_account_name);
    }

    public void setConfigAccountMaxDays(long config_account_maxdays)
    {
        Log.d("DEBUG", "-- debug -- :: setConfigAccountMaxDays() --> DbAdapter");
        setConfigValue(KEY_CONFIG_ACCOUNT_MAXDAYS, config_account_maxdays);
    }

    public void setConfigCompany_id(int config_company_id)
    {
        Log.d("DEBUG", "-- debug -- :: setConfigCompany_id() --> DbAdapter");
        setConfigValue(KEY_CONFIG_COMPANY_ID, (long) config_company_id);
    }

    public void setConfigComments(String config_comments)
    {
        Log.d("DEBUG", "-- debug -- :: setConfigComments() --> DbAdapter");
        setConfigValue(KEY_CONFIG_COMMENT, config_comments);
    }

    public void setConfigReference(String config_reference)
    {
        Log.d("DEBUG", "-- debug -- :: setConfigReference() --> DbAdapter");
        setConfigValue(KEY_CONFIG_REFERENCE, config_reference);
    }

    public void setConfigProject(String config_project)
    {
        Log.d("DEBUG", "-- debug -- :: setConfigProject() --> DbAdapter");
        setConfigValue(KEY_CONFIG_PROJECT, config_project);
    }

    public void setConfigUsername(String config_username) {
        setConfigValue(KEY_CONFIG_USERNAME, config_username);
    }

    public void setConfigPassword(String config_password) {
        setConfigValue(KEY_CONFIG_PASSWORD, config_password);
    }

    public void setConfigIsLoggedIn(boolean config_isLoggedIn) {
        // Only bit 0 of the isLoggedIn column is changed.
        setConfigBit(KEY_CONFIG_IS_LOGGED_IN, 0, config_isLoggedIn);
    }

    public void setConfigNumPeople(long config_numPeople) {
        setConfigValue(KEY_CONFIG_NUM_PEOPLE, config_numPeople);
    }

    public void setConfigFixedAddressId(long config_id) {
        // Stores an address id; an address named here is excluded from pruning and cleanup.
        setConfigValue(KEY_CONFIG_FIXED_ADDRESS, config_id);
    }

    public void setConfigPaymentSubscriptions(JSONArray array) {
        // Stores the array as JSON text, replacing the previous subscriptions.
        setConfigValue(KEY_CONFIG_PAYMENT_SUBSCRIPTION, array.toString());
    }

    public int getConfigVersion()
    {
        Log.d("DEBUG", "-- debug -- :: getConfigVersion() --> DbAdapter");
        // The stored version is narrowed to int; 0 means config row 1 is missing.
        return (int) getConfigValue(KEY_CONFIG_VERSION, 0);
    }

    public String getConfigName()
    {
        Log.d("DEBUG", "-- debug -- :: getConfigName() --> DbAdapter");
        return getConfigValue(KEY_CONFIG_NAME, "");
    }

    public boolean getConfigNameLocked()
    {
        Log.d("DEBUG", "-- debug -- :: getConfigNameLocked() --> DbAdapter");
        return getConfigBit(KEY_CONFIG_NAME_LOCKED, 0);
    }

    public boolean getConfigPhoneHidden()
    {
        Log.d("DEBUG", "-- debug -- :: getConfigPhoneHidden() --> DbAdapter");
        return getConfigBit(KEY_CONFIG_NAME_LOCKED, 1);
    }

    public String getConfigPhone()
    {
        Log.d("DEBUG", "-- debug -- :: getConfigPhone() --> DbAdapter");
        return getConfigValue(KEY_CONFIG_PHONE, "");
    }

    public String getConfigEurobonus()
    {
        Log.d("DEBUG", "-- debug -- :: getConfigEurobonus() --> DbAdapter");
        return getConfigValue(KEY_CONFIG_EUROBONUS, "");
    }

    public String getConfigLanguage()
    {
        Log.d("DEBUG", "-- debug -- :: getConfigLanguage() --> DbAdapter");
        return getConfigValue(KEY_CONFIG_LANGUAGE, "");
    }

    public String getConfigPushid()
    {
        Log.d("DEBUG", "-- debug -- :: getConfigPushid() --> DbAdapter");
        return getConfigValue(KEY_CONFIG_PUSHID, "");
    }

    public AccountInfo getConfigAccountInfo()
    {
        Log.d("DEBUG", "-- debug -- :: getConfigAccountInfo() --> DbAdapter");
        // Parses the stored JSON; when config row 1 is missing, AccountInfo is built from "{}".
        return new AccountInfo(getConfigValue(KEY_CONFIG_ACCOUNT_ID, "{}"));
    }

    public String getConfigAccountName()
    {
        Log.d("DEBUG", "-- debug -- :: getConfigAccountName() --> DbAdapter");
        return getConfigValue(KEY_CONFIG_ACCOUNT_NAME, "");
    }

    public long getConfigAccountMaxDays()
    {
        Log.d("DEBUG", "-- debug -- :: getConfigAccountMaxDays() --> DbAdapter");
        // Returns -1 when config row 1 is missing, the same value onCreate seeds.
        return getConfigValue(KEY_CONFIG_ACCOUNT_MAXDAYS, -1);
    }

    public int getConfigCompany_id()
    {
        Log.d("DEBUG", "-- debug -- :: getConfigCompany_id() --> DbAdapter");
        // Narrowed to int; 0 means config row 1 is missing.
        return (int) getConfigValue(KEY_CONFIG_COMPANY_ID, 0);
    }

    public String getConfigComments()
    {
        Log.d("DEBUG", "-- debug -- :: getConfigComments() --> DbAdapter");
        return getConfigValue(KEY_CONFIG_COMMENT, "");
    }

    public String getConfigReference()
    {
        Log.d("DEBUG", "-- debug -- :: getConfigReference() --> DbAdapter");
        return getConfigValue(KEY_CONFIG_REFERENCE, "");
    }

    public String getConfigProject()
    {
        Log.d("DEBUG", "-- debug -- :: getConfigProject() --> DbAdapter");
        return getConfigValue(KEY_CONFIG_PROJECT, "");
    }

    public String getConfigUsername() {
        return getConfigValue(KEY_CONFIG_USERNAME, "");
    }

    public String getConfigPassword() {
        return getConfigValue(KEY_CONFIG_PASSWORD, "");
    }

    public boolean getConfigIsLoggedIn() {
        return getConfigBit(KEY_CONFIG_IS_LOGGED_IN, 0);
    }

    public long getConfigNumPeople() {
        return getConfigValue(KEY_CONFIG_NUM_PEOPLE, 0);
    }

    public long getConfigFixedAddressId() {
        return getConfigValue(KEY_CONFIG_FIXED_ADDRESS, 0);
    }

    public JSONArray getConfigPaymentSubscriptions() {
        try {
            // Parses the stored JSON text, "[]" when config row 1 is missing.
            return new JSONArray(getConfigValue(KEY_CONFIG_PAYMENT_SUBSCRIPTION, "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Text that is not a valid JSON array gives an empty array instead of an exception.
        return new JSONArray();
    }

    /**
     * Replaces the car property catalogue with the given attributes, numbering their positions
     * 1..n.
     */
    public void setCarpropertyList(List<OrderReply.Attribute> attributeList) {
        // Delete old
        mDb.delete(DATABASE_TABLE_CARPROPERTY_LIST, null, null);

        // Create new
        ContentValues initialValues = new ContentValues();
        long counter = 0;
        for (OrderReply.Attribute attribute : attributeList) {
            ++counter;
            initialValues.put(KEY_CARPROPERTY_LIST_ORDER, counter);
            initialValues.put(KEY_CARPROPERTY_LIST_CARPROPERTY_ID, attribute.code);
            initialValues.put(KEY_CARPROPERTY_LIST_NAME, attribute.name);
            initialValues.put(KEY_CARPROPERTY_LIST_CHECKED, attribute.checked);
            // CONFLICT_IGNORE skips a row that breaks a constraint instead of stopping the loop;
            // the table has no unique column, so every attribute is normally stored.
            mDb.insertWithOnConflict(DATABASE_TABLE_CARPROPERTY_LIST, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
            // Cleared after each row, so every insert carries exactly the four values set above.
            initialValues.clear();
        }
    }

    /**
     * Returns the catalogue in stored position order, with checked read as non-zero.
     */
    public ArrayList<OrderReply.Attribute> getCarpropertyList() {
        ArrayList<OrderReply.Attribute> attributeList = new ArrayList<>();

        Cursor carproperty_cursor = mDb.query(true, DATABASE_TABLE_CARPROPERTY_LIST, new String[]{
                KEY_CARPROPERTY_LIST_CARPROPERTY_ID,
                KEY_CARPROPERTY_LIST_NAME,
                KEY_CARPROPERTY_LIST_CHECKED},
                null, null, null, null, KEY_CARPROPERTY_LIST_ORDER, null);

        while (carproperty_cursor.moveToNext()) {
            OrderReply.Attribute attribute = new OrderReply.Attribute();
            attribute.code = carproperty_cursor.getString(carproperty_cursor.getColumnIndexOrThrow(KEY_CARPROPERTY_LIST_CARPROPERTY_ID));
            attribute.name = carproperty_cursor.getString(carproperty_cursor.getColumnIndexOrThrow(KEY_CARPROPERTY_LIST_NAME));
            attribute.checked = carproperty_cursor.getLong(carproperty_cursor.getColumnIndexOrThrow(KEY_CARPROPERTY_LIST_CHECKED)) != 0;
            attributeList.add(attribute);
        }
        carproperty_cursor.close();
        return attributeList;
    }
}
