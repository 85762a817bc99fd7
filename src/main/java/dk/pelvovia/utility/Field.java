/*
 * Classifies an optional text value as missing, present, or set to a marker that means unused.
 */
package dk.pelvovia.utility;

/**
 * The state of an optional text field.
 */
public enum Field {
	Missing, Exists, Unused;

	/**
	 * Missing when null or blank, Unused when it equals the marker, Exists otherwise.
	 */
	public static Field test(String value, String unusedMarker) {
		// Blankness is checked first, so a blank marker can never give Unused.
		if (value == null || value.trim().length() <= 0)
			return Missing;
		if (value.equals(unusedMarker))
			return Unused;
		return Exists;
	}
}
