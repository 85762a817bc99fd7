/*
 * Checks the map opened from an order's status details. It must show the taxi marker, follow the
 * taxi as the stub dispatcher's clock moves on, fall back to status requests and subscribe again,
 * recentre between pickup and taxi, and give up its GPS listener when closed. StatusTest supplies
 * the order and moves the dispatcher's time. map() walks the view tree to reach the MapView, and
 * taxi() reads the marker's position from its overlays.
 */
package dk.zalbenex.taxi.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dk.zalbenex.taxi.database.DbAdapter;

import launcher.Device;
import launcher.Servers;
import stubs.DispatchServer;

/** "Show taxi on map": the map in driver mode follows the dispatch replacement's answers. */
@RunWith(RobolectricTestRunner.class)
public class FollowTaxiTest {

	@Before
	public void servers() throws Exception {
		Servers.start();
		DispatchServer.reset();
	}

	/**
	 * Searches the view tree depth-first and returns the first MapView, or null when there is
	 * none.
	 */
	static MapView map(View v) {
		if (v instanceof MapView)
			return (MapView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			MapView m = map(((ViewGroup) v).getChildAt(i));
			if (m != null)
				return m;
		}
		return null;
	}

	static GeoPoint taxi(MapView map) {
		for (Overlay o : map.getOverlays())
			if (o instanceof Marker && "Taxi 101".equals(((Marker) o).getTitle()))
				return ((Marker) o).getPosition().clone();
		return null;
	}

	@Test
	public void showTaxiFollowsTheTaxiUntilPushesComeAndRecentres() {
		Device d = new Device();
		String ref = StatusTest.order(d);
		// 2.1 states at 20 s each puts the order just past its second state. offset is how far the
		// stub's clock moved, which the GPS time check needs.
		long offset = StatusTest.states(ref, 2.1);
		d.tap("menu_status");
		d.waitForText("on the way to you");
		d.tap("on the way to you");
		d.tap("Show taxi on map");
		d.waitForText("Taxi 101");
		assertTrue(StatusTest.sent("StartMonitorRequest") == 1 && StatusTest.sent("VehicleLocationRequest") >= 1);
		SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
		long gps = System.currentTimeMillis() + offset;
		// The shown GPS time follows the stub's shifted clock. The minute before is accepted too,
		// in case the minute turns between display and check.
		assertTrue("the GPS time", d.find(hhmm.format(new Date(gps))) != null || d.find(hhmm.format(new Date(gps - 60000))) != null);

		MapView map = map(d.activity().getWindow().getDecorView());
		GeoPoint first = taxi(map);
		assertNotNull(first);
		// Moving the stub clock on by 10 s should make the next poll report a new position.
		DispatchServer.later(10000);
		d.waitFor("the taxi to move", 15000, () -> !first.equals(taxi(map)));

		// With no pushes coming, a second order status request is expected as the fallback, along
		// with a renewed monitor subscription.
		d.waitFor("the fallback status request", 45000, () -> StatusTest.sent("OrderStatusRequest") == 2);
		assertTrue("subscribed again", StatusTest.sent("StartMonitorRequest") >= 2);

		// The map is moved far away first, so the check below can only pass if the tap recentred
		// it.
		map.getController().setCenter(new GeoPoint(53.0, 9.0));
		d.tap("location_user_mapview");
		IGeoPoint centre = map.getMapCenter();
		GeoPoint pickup = new GeoPoint(53.4598, 9.9811), car = taxi(map);
		// The centre must lie within 0.01 degrees of the midpoint between pickup and taxi on both
		// axes.
		assertTrue("centred on pickup and taxi: " + centre, Math.abs(centre.getLatitude() - (pickup.getLatitude() + car.getLatitude()) / 2) < 0.01
				&& Math.abs(centre.getLongitude() - (pickup.getLongitude() + car.getLongitude()) / 2) < 0.01);
	}

	@Test
	public void theMapPollsAgainAfterAPauseFreesItsGpsAndOutlivesItsOrder() {
		Device d = new Device();
		String ref = StatusTest.order(d);
		StatusTest.states(ref, 2.1);
		d.tap("menu_status");
		d.waitForText("on the way to you");
		d.tap("on the way to you");
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The listener count is taken before the map opens, for comparison after it closes.
		int listeners = shadowOf(lm).getLocationUpdateListeners().size();
		d.tap("Show taxi on map");
		d.waitForText("Taxi 101");
		d.away();
		int polls = StatusTest.sent("VehicleLocationRequest");
		// After the pause the map must poll the taxi's position again.
		d.waitFor("the taxi's position polled after the pause", 12000, () -> StatusTest.sent("VehicleLocationRequest") > polls);
		d.back();
		assertEquals("the map's GPS listener is gone", listeners, shadowOf(lm).getLocationUpdateListeners().size());

		d.tap("Show taxi on map");
		d.waitForText("Taxi 101");
		DbAdapter db = StatusTest.db();
		db.deleteOrder(ref); // its order and statuses go while the map shows it
		db.close();
		d.away();
		d.pass(6000);
		// Six seconds after its order is deleted, the map must still be shown.
		assertNotNull("the map goes on", d.find("location_user_mapview"));
	}
}
