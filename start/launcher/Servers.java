/*
 * Starts both replacement servers and sets the properties holding the geocoder and reachability
 * URLs to localhost ports 18081 and 18080; Start calls it before launching.
 */
package launcher;

import stubs.DispatchServer;
import stubs.GeocoderServer;

/** Starts the replacements on this machine and points the app's settings at them. */
public final class Servers {
	public static void start() throws Exception {
		DispatchServer.start();
		GeocoderServer.start();
		System.setProperty("taxi.geocoder.url", "http://localhost:18081/");
		System.setProperty("taxi.reachability.url", "http://localhost:18080/");
	}
}
