/*
 * Holds a polygon's corners in order as a list of Points, which Gson fills from the data.
 */
package dk.pelvovia.common;

import java.util.List;

/**
 * A polygon read by Gson, for Helpers.checkRegionFromFileWithName.
 */
public class Region {
	private List<Point> coordinates;

	public List<Point> getCoordinates() {
		return coordinates;
	}
}
