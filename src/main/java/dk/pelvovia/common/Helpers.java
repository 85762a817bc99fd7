/*
 * Small math helpers, a reflective lookup of raw resource ids by name, and a point-in-polygon test
 * for a region read from a raw JSON resource with Gson.
 */
package dk.pelvovia.common;

import android.content.Context;

import com.google.gson.Gson;

import dk.pelvovia.Taxi.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class Helpers {
	public static double getMin(double A, double B) {
		return A < B ? A : B;
	}

	public static double getMax(double A, double B) {
		return A > B ? A : B;
	}

	/**
	 * Reads the static int field of R.raw named by name; returns 0 for an unknown name or any
	 * reflection error.
	 */
	public static int getIdFromRraw(String name) {
		int id = 0;
		try {
			id = R.raw.class.getField(name).getInt(null);
		} catch (Exception e) {
		}
		return id;
	}

	/**
	 * Ray casting: each edge a to b is visited, with i % size closing the polygon from last to
	 * first point. An edge counts when the point's latitude lies in its half-open span and the
	 * crossing is at or east of the point; an odd count means inside. For the square lat 0..10,
	 * lon 0..10 and point (5, 5), only the lon 10 edge counts, giving 1, so it is inside.
	 */
	public static boolean checkRegionFromFileWithName(int id, Point point, Context context) {

		String jsonConfigArea = jsonToStringFromAssetFolder(id, context);
		Gson gson = new Gson();

		Region region = gson.fromJson(jsonConfigArea, Region.class);

		List<Point> points = region.getCoordinates();
		int size = points.size();
		Point a = points.get(0);

		// Ray casting: count polygon edges crossed by a ray from the point.
		int leftIntersections = 0;

		for (int i = 1; i <= size; i++) {
			Point b = points.get(i % size);

			// The span is open below and closed above, so a vertex shared by two edges is counted
			// once.
			if (point.getLat() > getMin(a.getLat(), b.getLat()) && point.getLat() <= getMax(a.getLat(), b.getLat())
					&& point.getLon() <= getMax(a.getLon(), b.getLon())) {
				// Horizontal edges are skipped; they would divide by zero and cannot cross the
				// ray.
				if (a.getLat() != b.getLat()) {
					double xinters = (point.getLat() - a.getLat()) * (b.getLon() - a.getLon())
							/ (b.getLat() - a.getLat()) + a.getLon();
					if ((a.getLon() == b.getLon()) || point.getLon() <= xinters) {
						leftIntersections++;
					}
				}
			}
			a = b;
		}
		return (leftIntersections % 2 != 0);
	}

	/**
	 * Reads the raw resource named by id into a string in the platform default charset; returns
	 * null on IOException.
	 */
	public static String jsonToStringFromAssetFolder(int id, Context context) {
		String jsonString;
		try {
			context.getAssets();
			InputStream is = context.getResources().openRawResource(id);

			int size = is.available();

			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();

			jsonString = new String(buffer);

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return jsonString;
	}
}
