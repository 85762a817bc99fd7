/*
 * Holds one stored address record: id, date, use counter, optional name, the street address and a
 * free-text comment. It can travel between Android components as a Parcelable. Street fields and
 * coordinates are not kept here but are read and written through the wrapped MyAddress, so their
 * setters and getters act on that object. The Parcel constructor and writeToParcel must handle
 * fields in the same order, and CREATOR routes unparcelling to that constructor.
 */
package dk.zalbenex.taxi.status;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import dk.pelvovia.common.MyAddress;

import java.util.Locale;

public class AddressObject implements Parcelable{
    long _address_id;
	long _address_date;
	long _address_usedcounter;
    String _address_name;
    /**
     * Backing store for street, number, letter, zip, city and location; every one of those getters
     * and setters delegates here.
     */
    MyAddress _address;
    String _address_comment;

	/**
	 * Builds a new MyAddress from the given one instead of keeping the caller's reference; the
	 * name stays null because this overload takes no name.
	 */
	public AddressObject(long id, long date, long usedcounter, MyAddress address, String comment) {
		_address_id = id;
		_address_date = date;
		_address_usedcounter = usedcounter;
        _address = new MyAddress(address);
		_address_comment = comment;
	}

	public AddressObject(long id, long date, long usedcounter, String name, String streetname, String streetnumber, String streetletter, String zipcode, String city, String comment,
                         double latitude, double longitude) {
		_address_id = id;
		_address_date = date;
		_address_usedcounter = usedcounter;
        _address_name = name;
        // MyAddress.locationOf turns the raw coordinate pair into the location the address
        // carries.
        _address = new MyAddress(streetname,streetnumber,streetletter,zipcode,city, MyAddress.locationOf(latitude, longitude));
		_address_comment = comment;
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes: three longs, name, the nested MyAddress,
	 * then comment; reordering either side misaligns every later field.
	 */
	public AddressObject(Parcel in) {
        _address_id = in.readLong();
        _address_date = in.readLong();
        _address_usedcounter = in.readLong();
        _address_name = in.readString();
        _address = in.readParcelable(MyAddress.class.getClassLoader());
        _address_comment = in.readString();
    }

    public static Creator<AddressObject> CREATOR = new Creator<AddressObject>() {
        public AddressObject createFromParcel(Parcel source) {
            return new AddressObject(source);
        }

        public AddressObject[] newArray(int size) {
            return new AddressObject[size];
        }
    };

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_address_id);
        dest.writeLong(_address_date);
        dest.writeLong(_address_usedcounter);
        dest.writeString(_address_name);
        dest.writeParcelable(_address, flags);
        dest.writeString(_address_comment);
    }

	public void setDate(long date) {
		_address_date = date;
	}

    public void setUsedCounter(long cnt) {
        _address_usedcounter = cnt;
    }

    public void setName(String name) {
        _address_name = name;
    }

    public void setStreetname(String streetname) {
        _address.street = streetname;
    }

	public void setStreetnumber(String streetnumber) {
        _address.streetNumber = streetnumber;
	}

    public void setStreetletter(String streetletter) {
        _address.streetLetter = streetletter;
    }

	public void setZipcode(String zipcode) {
        _address.zip = zipcode;
	}

	public void setCity(String city) {
        _address.city = city;
	}

	public void setComment(String comment) {
		_address_comment = comment;
	}

    /**
     * Mutates the location inside _address directly, so anyone holding the Location returned by
     * getLocation sees the change.
     */
    public void setLatitude(double lat) {
        _address.location.setLatitude(lat);
    }
    public void setLongitude(double lon) {
        _address.location.setLongitude(lon);
    }

	public long getId() {
		return _address_id;
	}

    public String getId_str() {
        return Long.toString(_address_id);
    }

	public long getDate() {
		return _address_date;
	}

    public long getUsedCounter() {
        return _address_usedcounter;
    }

    public String getName() {
        return _address_name;
    }

    public MyAddress getAddress() {
        return _address;
    }

	public String getStreetname() {
		return _address.street;
	}

	public String getStreetnumber() {
        return _address.streetNumber;
	}

    public String getStreetletter() {
        return _address.streetLetter;
    }

	public String getZipcode() {
		return _address.zip;
	}

	public String getCity() {
		return _address.city;
	}

	public String getComment() {
		return _address_comment;
	}

    public double getLatitude() {
        return _address.location.getLatitude();
    }
    /**
     * Locale.US forces a dot decimal separator whatever the device locale, and eight decimals are
     * always printed, e.g. 55.6761 becomes "55.67610000".
     */
    public String getLatitude_str() {
        return String.format(Locale.US, "%.8f", getLatitude());

    }
    public double getLongitude() {
        return _address.location.getLongitude();
    }
    public String getLongitude_str() {
        return String.format(Locale.US, "%.8f", getLongitude());

    }
    /**
     * Returns the live Location, not a copy, so changing it alters this address.
     */
    public Location getLocation() {
        return _address.location;
    }
}
