// Replacement for the Nominatim geocoder that MyGeocoder_OSM calls: GET /search?q=... matches the
// text against the addresses of stubs/data/addresses.json (Hamburg-Harburg), GET /reverse?lat=..&lon=..
// gives the nearest of them; both answer as Nominatim's format=jsonv2 does (lat/lon as strings,
// display_name, type, address{...}). Port 18081.
package stubs;

import static stubs.DispatchServer.json;
import static stubs.DispatchServer.send;
import static stubs.DispatchServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GeocoderServer {
	public static final int PORT = 18081;

	private static HttpServer server;

	/** Starts on port 18081 unless already started here; a port taken by another process counts as running. */
	public static synchronized void start() {
		if (server == null)
			server = DispatchServer.listen(PORT, GeocoderServer::serve);
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("Geocoder on http://localhost:" + PORT + "/");
		Thread.currentThread().join();
	}

	private static void serve(HttpExchange ex) throws IOException {
		int status = 200;
		String body;
		try {
			// The format parameter is ignored, so every answer has the jsonv2 shape, unlike
			// Nominatim, which also honours format values such as json and xml.
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String path = ex.getRequestURI().getPath();
			if (path.equals("/search")) {
				body = search(q).toString();
			} else if (path.equals("/reverse")) {
				body = reverse(q).toString();
			} else {
				status = 404;
				body = "{\"error\":\"not found\"}";
			}
		} catch (NumberFormatException e) {
			status = 400;
			body = "{\"error\":{\"code\":400,\"message\":\"Need coordinates: lat, lon\"}}";
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			body = "{\"error\":\"" + e.getClass().getSimpleName() + "\"}";
		}
		send(ex, status, "application/json; charset=utf-8", body);
	}

	/** Addresses in file order whose words hold every word of q: a number must be the house number or start the postcode. */
	private static JsonArray search(Map<String, String> q) throws IOException {
		JsonArray result = new JsonArray();
		// When countrycodes is absent this stub still searches only as if it were de, and it
		// answers an empty list for any set without de, unlike Nominatim, which searches all
		// countries when countrycodes is absent.
		String countries = q.getOrDefault("countrycodes", "de").toLowerCase(Locale.ROOT);
		List<String> wanted = words(q.getOrDefault("q", ""));
		int limit = Integer.parseInt(q.getOrDefault("limit", "10"));
		if (wanted.isEmpty() || !Arrays.asList(countries.split(",")).contains("de"))
			return result;
		JsonArray addresses = json("addresses.json");
		for (int i = 0; i < addresses.size() && result.size() < limit; i++) {
			JsonObject a = addresses.get(i).getAsJsonObject();
			List<String> have = words(str(a, "road") + " " + str(a, "suburb") + " Harburg Hamburg Deutschland Germany");
			have.add(String.join("", words(str(a, "road"))));
			boolean all = true;
			for (String w : wanted)
				all &= w.matches("[0-9]+") ? w.equals(str(a, "house_number")) || (w.length() >= 3 && str(a, "postcode").startsWith(w))
						: have.stream().anyMatch(h -> h.startsWith(w)) || w.equals(str(a, "house_number").toLowerCase(Locale.ROOT));
			if (all)
				result.add(place(a, i, q));
		}
		return result;
	}

	private static JsonObject reverse(Map<String, String> q) throws IOException {
		// The zoom parameter is ignored and the nearest listed house is always returned, unlike
		// Nominatim, which uses zoom to choose the level of detail, such as street or city.
		double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
		JsonArray addresses = json("addresses.json");
		int nearest = 0;
		double best = Double.MAX_VALUE;
		for (int i = 0; i < addresses.size(); i++) {
			JsonObject a = addresses.get(i).getAsJsonObject();
			double dLat = a.get("lat").getAsDouble() - lat;
			double dLon = (a.get("lon").getAsDouble() - lon) * Math.cos(Math.toRadians(lat));
			if (dLat * dLat + dLon * dLon < best) {
				best = dLat * dLat + dLon * dLon;
				nearest = i;
			}
		}
		return place(addresses.get(nearest).getAsJsonObject(), nearest, q);
	}

	private static JsonObject place(JsonObject a, int index, Map<String, String> q) {
		String country = q.getOrDefault("accept-language", "de").startsWith("de") ? "Deutschland" : "Germany";
		JsonObject address = new JsonObject();
		address.addProperty("house_number", str(a, "house_number"));
		address.addProperty("road", str(a, "road"));
		address.addProperty("suburb", str(a, "suburb"));
		address.addProperty("borough", "Harburg");
		address.addProperty("city", "Hamburg");
		address.addProperty("ISO3166-2-lvl4", "DE-HH");
		address.addProperty("postcode", str(a, "postcode"));
		address.addProperty("country", country);
		address.addProperty("country_code", "de");
		JsonObject place = new JsonObject();
		place.addProperty("place_id", 100000 + index);
		place.addProperty("lat", str(a, "lat"));
		place.addProperty("lon", str(a, "lon"));
		place.addProperty("category", "place");
		place.addProperty("type", "house");
		place.addProperty("place_rank", 30);
		place.addProperty("addresstype", "place");
		place.addProperty("name", "");
		place.addProperty("display_name", String.join(", ", new LinkedHashSet<>(List.of(str(a, "house_number"), str(a, "road"),
				str(a, "suburb"), "Harburg", "Hamburg", str(a, "postcode"), country))));
		place.add("address", address);
		return place;
	}

	private static List<String> words(String text) {
		List<String> words = new ArrayList<>();
		for (String w : text.toLowerCase(Locale.GERMAN).replace("ß", "ss").split("[^\\p{L}\\p{N}]+"))
			if (!w.isEmpty())
				words.add(w);
		return words;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}
}
