/*
 * Holds a street address split into street, number, letter, zip and city, plus a Location that
 * should not be null, and can be passed between Android components as a Parcelable. The Address
 * constructor fills these fields from android.location.Address using fallbacks between getters,
 * then runs a one-time self-test and logs each conversion as a ready-made test call. Sentinels in
 * street and streetNumber tell an unknown road or a number that is not needed apart from one that
 * is simply missing. toFormattedString swaps the sentinels out before joining the parts for
 * display.
 */
package dk.pelvovia.common;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.Field;
import dk.pelvovia.utility.MyStrings;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osmdroid.util.GeoPoint;

@SuppressWarnings("unused")
public class MyAddress implements Parcelable {
	
	/**
	 * Sentinel stored in streetNumber when an address has no number by design. It is passed to
	 * Field.test in testStreetNumber and dropped by toFormattedString.
	 */
	public static String STREET_NUMBER_NOT_NEEDED = "#N/A#";

	/**
	 * Sentinel street for fromUnknownStreet; hasUnknownStreet detects it and toFormattedString
	 * shows a localized title in its place.
	 */
	public static String UNKNOWN_STREET = "UNKNOWN_ROAD";

	public String street;
	public String streetNumber;
	public String streetLetter;
	public String zip;
	public String city;
	public Location location;

    public MyAddress(){
    	location = new Location(""); // must always have some location, even if its just (0,0)
    }

    public MyAddress(MyAddress address){
    	this(address.street, address.streetNumber, address.streetLetter, address.zip, address.city, new Location(address.location));
    }

    /**
     * Rebuilds instances through the Parcel constructor, which must read fields in the same order
     * writeToParcel writes them.
     */
    public static Parcelable.Creator<MyAddress> CREATOR = new Parcelable.Creator<MyAddress>() {
        public MyAddress createFromParcel(Parcel in) {
            return new MyAddress(in);
        }

        public MyAddress[] newArray(int size) {
            return new MyAddress[size];
        }
    };

    public static MyAddress fromUnknownStreet(String zip, String city, Location location){
    	return new MyAddress(UNKNOWN_STREET, null, null, zip, city, location);
    }

    public static MyAddress fromBadLocation(Location location){
    	// Address holding nothing but the location, used when the location could not be resolved

		return new MyAddress(null, null, null, null, null, location);
	}

    public MyAddress(String street, String streetNumber, String streetLetter, String zip, String city, Location location){
    	this.street = street;
    	this.streetNumber = streetNumber;
    	this.streetLetter = streetLetter;
    	this.zip = zip;
    	this.city = city;
    	this.location = location;
    }

    /**
     * Read order must stay in step with writeToParcel: five strings, then the Location.
     */
    public MyAddress(Parcel in){
        this.street = in.readString();
        this.streetNumber = in.readString();
        this.streetLetter = in.readString();
        this.zip = in.readString();
        this.city = in.readString();
        this.location = (Location)in.readParcelable(null);
    }
   
    public int describeContents() { return 0; }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(street);
        out.writeString(streetNumber);
        out.writeString(streetLetter);
        out.writeString(zip);
        out.writeString(city);
        out.writeParcelable(location, flags);
    }

    // Self-test of the address generation from android.location.Address; results are written to the log

    static private final Pattern ZipCity = Pattern.compile("(\\d++[ \\d]*) (.*)"); // "<zip> <city>"
    /**
     * Matches runs of digits with optional letters or dots around them, e.g. "19B" or "No.5".
     */
    public static final Pattern StreetNumberInAddress = Pattern.compile("([a-zA-Z\\.]*[0-9]+[a-zA-Z\\.]*)+");

    /**
     * Builds a platform Address at (0,0) from the given getter values, converts it and logs every
     * field whose result differs from the expected value.
     */
    private static void testAddress(String addressLine0, String addressLine1, String addressLine2, String featureName, String adminArea, String subAdminArea, String locality, String thoroughfare, String postalCode, String countryCode, String countryName, String subLocality, String subThoroughfare, String testStreet, String testStreetNumber, String testStreetLetter, String testZip, String testCity){
        Address address = new Address(Locale.US);
        address.setAddressLine(0, addressLine0);
        address.setAddressLine(1, addressLine1);
        address.setAddressLine(2, addressLine2);
        address.setFeatureName(featureName);
        address.setAdminArea(adminArea);
        address.setSubAdminArea(subAdminArea);
        address.setLocality(locality);
        address.setThoroughfare(thoroughfare);
        address.setPostalCode(postalCode);
        address.setCountryCode(countryCode);
        address.setCountryName(countryName);
        address.setLatitude(0);
        address.setLongitude(0);
        address.setSubLocality(subLocality);
        address.setSubThoroughfare(subThoroughfare);
        MyAddress myAddress = new MyAddress(address);
        StringBuilder error = new StringBuilder();
        error.append(myAddress.street.equals(testStreet)?"":" street≠"+testStreet);
        error.append(myAddress.streetNumber.equals(testStreetNumber)?"":" streetNumber≠"+testStreetNumber);
        error.append(myAddress.streetLetter.equals(testStreetLetter)?"":" streetLetter≠"+testStreetLetter);
        error.append(myAddress.zip.equals(testZip)?"":" zip≠"+testZip);
        error.append(myAddress.city.equals(testCity)?"":" city≠"+testCity);
        if (error.length() > 0) {
            Log.e("DEBUG", "Test failed:" + error);
            Log.e("DEBUG",address.toString());
            Log.e("DEBUG",myAddress.toString());
        }
    }

    /**
     * Turns a value into Java source text: null becomes the literal null and the sentinel becomes
     * its constant name, so the logged line compiles as written.
     */
    private String quote(String s){ // quotes a value for the logged test case
        if (s==null)
            return "null";
        else if (s.equals(MyAddress.STREET_NUMBER_NOT_NEEDED))
            return "STREET_NUMBER_NOT_NEEDED";
        else
            return "\""+s+"\"";
    }

    /**
     * Stops logTestcase while the self-tests build their own addresses, so they are not logged as
     * new cases.
     */
    private static boolean testDoing; // true while the address tests are running
    private void logTestcase(Address a){
		if (!testDoing) {
			// Logs the address as a testAddress(...) call, which can be copied from the log into testAddresses()
			final String script =
					"testAddress(%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, /**/%s, %s, %s, %s, %s);";
			final String s = String.format(Locale.US, script
					, quote(a.getAddressLine(0))
					, quote(a.getAddressLine(1))
					, quote(a.getAddressLine(2))
					, quote(a.getFeatureName())
					, quote(a.getAdminArea())
					, quote(a.getSubAdminArea())
					, quote(a.getLocality())
					, quote(a.getThoroughfare())
					, quote(a.getPostalCode())
					, quote(a.getCountryCode())
					, quote(a.getCountryName())
					, quote(a.getSubLocality())
					, quote(a.getSubThoroughfare())
					, quote(street)
					, quote(streetNumber)
					, quote(streetLetter)
					, quote(zip)
					, quote(city)
			);
			Log.d("DEBUG",s);
		}
    }

    /**
     * Static, so the self-tests run at most once per process.
     */
    private static boolean testDone;
    private static void testAddresses(){
        // Some of the getters in Address do always return null while some sometimes do!
        if (!testDone) {
            // Set before any test runs because each testAddress builds a MyAddress, whose
            // constructor calls testAddresses again; without this flag the calls would recurse
            // endlessly.
            testDone = true;
            testDoing = true;
            Log.d("DEBUG","Running address tests.");
            // Thoroughfare and feature name are both "Rådhuspladsen", so the number equal to the
            // street becomes STREET_NUMBER_NOT_NEEDED.
            testAddress("Rådhuspladsen", "Köpenhamn", "Danmark",
                    "Rådhuspladsen", "Region Hovedstaden", "København", "Köpenhamn", "Rådhuspladsen", null, "DK", "Danmark", null, null,
                    "Rådhuspladsen", MyAddress.STREET_NUMBER_NOT_NEEDED, "", "", "Köpenhamn");
            // No thoroughfare or sub-thoroughfare, so the feature name becomes the street and the
            // number becomes the sentinel.
            testAddress("Stockholm Arlanda Flygplats (ARN)", "190 45 Stockholm-Arlanda", null,
                    "Stockholm Arlanda Flygplats", null, null, "Stockholm-Arlanda", null, "19045", "SE", "", null, null,
                    "Stockholm Arlanda Flygplats", MyAddress.STREET_NUMBER_NOT_NEEDED, "", "19045", "Stockholm-Arlanda");
            // Sub-thoroughfare "19B" is split into number "19" and letter "B".
            testAddress("Ishøj Søndergade 19B", "2635 Ishøj", "Danmark",
                    "19B", null, null, "Ishøj", "Ishøj Søndergade", "2635", "DK", "Danmark", null, "19B",
                    "Ishøj Søndergade", "19", "B", "2635", "Ishøj");
            testAddress("Salomonsgatan 8", "00100 Helsinki", "Finland",
                    "8", null, "Helsinki", null, "Salomonsgatan", null, "FI", "Finland", null, "8",
                    "Salomonsgatan", "8", "", "00100", "Helsinki");
            // Iceland: the empty feature number leads to a null number, which ends as "".
            testAddress("Kleppsvegur", "104 Reykjavik", "Island",
                    "Kleppsvegur", "Höfuðborgarsvæði", null, "Reykjavik", "Kleppsvegur", null, "IS", "Island", null, null,
                    "Kleppsvegur", "", "", "104", "Reykjavik");
            // Locality is null, so the city falls back to the sub-locality "Odense NØ".
            testAddress("Granparken 50", "5240 Odense NØ", "Danmark",
                    "50", null, null, null, "Granparken", "5240", "DK", "Danmark", "Odense NØ", "50",
                    "Granparken", "50", "", "5240", "Odense NØ");
            testDoing = false;
        }
    }

    /**
     * Number comes from the sub-thoroughfare, falling back to the feature name; the street comes
     * from the thoroughfare, falling back to that number.
     */
    public MyAddress(Address a){
    	// Note: The Address*Line*-getters do not always return a valid result

        street = a.getThoroughfare();
        streetNumber = a.getSubThoroughfare();
        if (streetNumber == null) {
            streetNumber = a.getFeatureName();
        }
        // With no thoroughfare, the feature name stands in as street, and the number slot is
        // marked as not needed.
        if (street == null) {
            street = streetNumber;
            if (street!= null) {
                streetNumber = MyAddress.STREET_NUMBER_NOT_NEEDED; // no thoroughfare, so the feature name is used as street
            }
        }
        else{
            if ((streetNumber!=null && street.equals(streetNumber))) {
                streetNumber = MyAddress.STREET_NUMBER_NOT_NEEDED; // "streetNumber" is a repeat of "street", we do not need both
            }
            else
            if (streetNumber != null) {
                // Guards getAddressLine(0) against an Address with no address lines, where the max
                // index is -1.
                if (a.getMaxAddressLineIndex() >= 0) {
                        if (!a.getAddressLine(0).startsWith(streetNumber))
                            ; // place for a breakpoint when the street number does not lead address line 0
                }
            }
        }
        if ((streetNumber!=null) && streetNumber.equals(MyAddress.STREET_NUMBER_NOT_NEEDED)
                && a.getCountryCode()!=null && a.getCountryCode().equals("IS")) {
            // Iceland does not use street numbers - so for having complete address we set streetnumber to null!!
            // (in other countries we inform then driver by "STREET_NUMBER_NOT_NEEDED" instead then lacking number)
            streetNumber = null;
        }
        streetLetter = ""; // If we need one, it comes below from parsing the street number ("27B", "13 C" etc.)

        // Only a real number is split; null and the sentinel are kept as they are.
        if (testStreetNumber()==Field.Exists)
            setStreetNumberAndLetter(streetNumber);

        zip = a.getPostalCode();
        city = a.getLocality();
        if (city==null) {
            city = a.getSubLocality();
        }
        if ((zip==null||city==null)&&a.getMaxAddressLineIndex()>=1) {
            // Take missing zip and city from the next to last address line

            String addressLine_c1 = a.getAddressLine(a.getMaxAddressLineIndex()-1);
            Matcher m = ZipCity.matcher(addressLine_c1);
            if (m.matches()) {
                if (zip == null)
                    zip = m.group(1);
                if (city == null)
                    city = m.group(2);
            }
        }

        // Takes its coordinates from the Address, with an empty provider name.
        location = locationOf(a.getLatitude(), a.getLongitude());
        // The street is not normalised: it stays null when the thoroughfare, sub-thoroughfare and
        // feature name are all null.
        streetNumber = MyStrings.nullToEmpty(streetNumber);
        zip = MyStrings.nullToEmpty(zip);
        city = MyStrings.nullToEmpty(city);

        // Runs after the fields are final so that logTestcase records this object's converted
        // values.
        testAddresses();
        logTestcase(a);
    }

    /**
     * Ignores location. An address built from android.location.Address is never empty, because
     * streetLetter is always set to a non-null value there.
     */
    public boolean isEmpty(){
    	return street==null && streetNumber==null && streetLetter==null && zip==null && city==null;
    }

	public String toString(){
		final String dbg = "MyAddress["
				+ "street:"			+   street
				+ ","
				+                       "streetNumber:"	+   streetNumber
				+ ","
				+                       "streetLetter:"	+   streetLetter
				+ ","
				+                       "zip:" 			+   zip
				+ ","
				+                       "city:"			+   city
                + ","
                                        + "location:"		+   location
				+ "]";
    	return dbg;
    }

    /**
     * Works on local copies so that the unknown-street title and the removal of the sentinel never
     * change the stored fields.
     */
    public String toFormattedString(Context ctx, String separator){
        String street_ = street;
        if (hasUnknownStreet()){
        	street_ = ctx.getResources().getString(R.string.unknownroad_title);
        }
        String number_ = streetNumber;
        if (number_ != null) {
            if (number_.equals(MyAddress.STREET_NUMBER_NOT_NEEDED))
                number_ = null;
        }
        
        StringBuilder result = new StringBuilder();
        MyStrings.appendNonEmpty(result, street_, separator);
    	MyStrings.appendNonEmpty(result, MyStrings.joinNonEmpty(number_, streetLetter, ""), " ");
    	
    	StringBuilder cityAddress = new StringBuilder();
    	MyStrings.appendNonEmpty(cityAddress, zip, "");
    	MyStrings.appendNonEmpty(cityAddress, city, " ");
        MyStrings.appendNonEmpty(result, cityAddress, separator);

    	return result.toString();
    }

    public String getLatitudeString() {
    	return String.valueOf(location.getLatitude());
    }

    public String getLongitudeString() {
    	return String.valueOf(location.getLongitude());
    }

    public LatLng getLatLng(){
        return latLngOf(location);
    }

    /**
     * Stores a copy, so later changes to the caller's Location do not reach this address.
     */
    public void setLocation(Location location_){
    	this.location = new Location(location_);
    }

    public void setLocation(double latitude, double longitude){
    	this.location = locationOf(latitude, longitude);
    }

    public void setLocation(String latitude, String longitude){
    	this.location = locationOf(latitude, longitude);
    }

    public static Location locationOf(double latitude, double longitude){
        	// Empty provider name: the Location carries only coordinates.
        	Location result = new Location("");
        	result.setLatitude(latitude);
        	result.setLongitude(longitude);
    	return result;
    }

	public static Location locationOf(String latitude, String longitude){
		return locationOf(MyStrings.toDouble(latitude), MyStrings.toDouble(longitude));
	}

    public static LatLng latLngOf(Location location){
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

	public static LatLng latLngOf(GeoPoint point){
		return new LatLng(point.getLatitude(), point.getLongitude());
	}

	public boolean hasUnknownStreet(){
		return street!=null && street.equals(UNKNOWN_STREET);
	}

	public Field testStreetNumber(){
		return Field.test(streetNumber, MyAddress.STREET_NUMBER_NOT_NEEDED);
	}
    /**
     * Example: " 13 C " gives number "13" and letter "C"; "12-14" does not match because '-' is
     * not a word character.
     */
    public static final Pattern StreetNumberAndLetter = Pattern.compile(" *+(\\d++) *+([\\w&&[^\\d]]*+) *+");

    /**
     * The argument must not be null, since Pattern.matcher throws on null. Input that does not
     * match is kept whole as the number, with an empty letter.
     */
    public void setStreetNumberAndLetter(String streetNumberAndLetter){
        Matcher m = StreetNumberAndLetter.matcher(streetNumberAndLetter);
        if (m.matches()) {
            streetNumber = m.group(1);
            streetLetter = m.group(2);
        }
        else{
            streetNumber = streetNumberAndLetter;
            streetLetter = "";
        }
    }

    public String getStreetNumberAndLetter(){
        return MyStrings.joinNonEmpty(streetNumber, streetLetter, "");
    }

	/**
	 * Only applies the given number when testStreetNumber reports Missing, so a real number and
	 * the not-needed sentinel are left unchanged.
	 */
	public void setStreetNumberAndLetterIfNeeded(String streetNumber){
		if (streetNumber!=null && testStreetNumber()==Field.Missing){
			Log.w("DEBUG", "Force-feeding street number " + streetNumber + " to address!");
			setStreetNumberAndLetter(streetNumber);
		}
	}

}
