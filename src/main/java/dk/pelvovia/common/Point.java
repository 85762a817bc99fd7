/*
 * Holds one latitude and longitude pair, which Gson fills by reflection.
 */
package dk.pelvovia.common;

/**
 * A coordinate of a Region, as read by Gson.
 */
public class Point {
	private double lat;
	private double lon;

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}
}
