/*
 * Mutable record for a point of interest: id, date, name, an int radius and a float coordinate
 * pair. Coordinates are kept as float, unlike the double-based address coordinates, and the string
 * getters format them with Locale.US to eight decimals.
 */
package dk.zalbenex.taxi.status;

import java.util.Locale;

public class PointOfInterestObject {
	long _poi_id;
	long _poi_date;
	String _poi_name;
	int _poi_radius;
	float _poi_latitude;
	float _poi_longitude;

	public PointOfInterestObject(long id, long date, String name, int radius, float latitude, float longitude) {
		_poi_id = id;
		_poi_date = date;
		_poi_name = name;
		_poi_radius = radius;
		_poi_latitude = latitude;	// doub < 8bytes   ;float < 4bytes
		_poi_longitude = longitude;	// doub < 8bytes   ;float < 4bytes
	}
	
	public void setDate(long date) {
		_poi_date = date;
	}

	public void setName(String name) {
		_poi_name = name;
	}

	public void setRadius(int radius) {
		_poi_radius = radius;
	}

	public void setLatitude(float latitude) {
		_poi_latitude = latitude;
	}

	public void setLongitude(float longitude) {
		_poi_longitude = longitude;
	}

	public long getId() {
		return _poi_id;
	}

    public String getId_str() {
        return Long.toString(_poi_id);
    }

	public long getDate() {
		return _poi_date;
	}

	public String getName() {
		return _poi_name;
	}

	public int getRadius() {
		return _poi_radius;
	}

	public float getLatitude() {
		return _poi_latitude;
	}

    /**
     * A float holds only about seven significant digits, so with eight decimals the trailing
     * digits come from binary rounding rather than real precision; the US locale keeps a dot
     * separator.
     */
    public String getLatitude_str() {
        return String.format(Locale.US, "%.8f", _poi_latitude);
    }

	public float getLongitude() {
		return _poi_longitude;
	}

    public String getLongitude_str() {
        return String.format(Locale.US, "%.8f", _poi_longitude);
    }
}
