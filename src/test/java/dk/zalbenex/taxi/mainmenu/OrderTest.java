/*
 * Places orders from the Order tab under Robolectric and checks each outcome against the stub
 * dispatch server and the local database. Before every test the servers start, the stub's state
 * and request log are cleared, and OrderFormTest resets the install. ready() then gives a device a
 * SIM, starts the app and sends a GPS fix, and returns only once that fix shows as an address. The
 * shared steps start, fix, later, order and confirm come from OrderFormTest, so a change there
 * changes these tests too.
 */
package dk.zalbenex.taxi.mainmenu;

import static dk.zalbenex.taxi.mainmenu.OrderFormTest.SIM;
import static dk.zalbenex.taxi.mainmenu.OrderFormTest.confirm;
import static dk.zalbenex.taxi.mainmenu.OrderFormTest.fix;
import static dk.zalbenex.taxi.mainmenu.OrderFormTest.later;
import static dk.zalbenex.taxi.mainmenu.OrderFormTest.order;
import static dk.zalbenex.taxi.mainmenu.OrderFormTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

import dk.zalbenex.taxi.database.DbAdapter;
import launcher.Device;
import launcher.Servers;
import stubs.DispatchServer;

/** Placing an order from the Order tab: the Order button's checks, the request and its outcomes. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

	/**
	 * The reset must run first: otherwise requests left from an earlier test would count in the
	 * assertions on DispatchServer.requests().
	 */
	@Before
	public void servers() throws Exception {
		Servers.start();
		DispatchServer.reset();
		OrderFormTest.freshInstall();
	}

	private static Device ready() {
		Device d = new Device();
		d.sim(SIM);
		start(d);
		fix(d, 53.4601, 9.9822);
		// Waiting for the resolved address means callers can order at once, with the pickup
		// already filled in.
		d.waitForText("Hölertwiete 5, 21073 Hamburg");
		return d;
	}

	@Test
	public void anOrderIsConfirmedByTheServerAndStored() {
		Device d = ready();
		order(d, "Anna Berg");
		// The bookref is the first pipe-separated field of the last order the stub received, and
		// the confirmation text must quote that same ref.
		String id = DispatchServer.lastOrder().split("\\|")[0];
		assertNotNull(d.find("Order " + id + " booked: pickup at Hölertwiete 5"));
		DbAdapter db = new DbAdapter(d.activity()).open();
		assertNotNull(db.fetchOrderObject(id));
		assertNotNull(db.fetchNewestStatusObject(id));
		// Exactly one last-ordered row shows the order was stored once, not once per request.
		assertEquals(1, db.fetchLastOrderedObjectList().size());
		db.close();
	}

	@Test
	public void theOrderButtonAsksForTheAddressThenTheNumberThenTheName() {
		Device d = start(new Device());
		d.tap("mainmenu_order_button");
		d.waitForText("Please choose a pickup address.");
		d.tap("OK");
		fix(d, 53.4671, 9.9902); // Kanalplatz: a place without house numbers
		d.waitForText("Kanalplatz, 21079 Hamburg");
		later(d);
		d.tap("mainmenu_order_button");
		d.type("locationnumber_number", "4");
		d.waitForText("Kanalplatz 4, 21079 Hamburg");
		later(d);
		d.tap("mainmenu_order_button");
		// The name is asked last, and the missing name stops the order before anything is sent.
		assertNotNull(d.find("missingdetails_name"));
		assertFalse(DispatchServer.requests().contains("MobileOrderRequest"));
	}

	@Test
	public void aFailedRequestShowsTheGenericError() {
		Device d = ready();
		// With the stub stopped, the request fails and the generic error is expected.
		DispatchServer.stop();
		confirm(d, "Anna Berg");
		d.waitForText("Something went wrong. Please try again.");
	}

	@Test
	public void withoutFreeCarsTheOrderIsRetriedAtTheProviderOnceThenCompaniesAreOfferedToCall() {
		DispatchServer.setCars(0);
		DispatchServer.setProviderCars(1);
		Device d = ready();
		order(d, "Anna Berg");
		// With no free cars at the dispatch but one at the provider, the retried order gets a ref
		// beginning with "PV".
		assertTrue(DispatchServer.lastOrder().startsWith("PV"));
		assertNotNull(d.find("Order PV"));
		d.tap("OK");
		DispatchServer.setProviderCars(0);
		later(d);
		d.tap("mainmenu_order_button");
		d.tap("button1");
		d.waitForText("No free taxi. Call another company?");
		d.tap("Taxi Harburg : 04055501070");
		// The newest intent the device handed outside the app is the one fired by tapping the
		// company.
		Intent call = d.external.get(d.external.size() - 1);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:04055501070", call.getDataString());
		// SystemInfo requests are left out, so their count is not pinned. Two orders, each sent
		// once and then once more at the provider, give the four order requests, followed by the
		// single request for other providers.
		List<String> sent = DispatchServer.requests().stream().filter(r -> !r.equals("SystemInfoRequest")).collect(Collectors.toList());
		assertEquals(List.of("MobileOrderRequest", "MobileOrderRequest", "MobileOrderRequest", "MobileOrderRequest", "AlternativeProvidersRequest"), sent);
	}
}
