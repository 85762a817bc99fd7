/*
 * Robolectric tests that drive the hotel kiosk screens through Device on a landscape tablet
 * configuration. They cover the home screen's language and order buttons, the time chooser's
 * steps, the guest contact form against the stub dispatch server, its required-field rules, and
 * the retry after a failed order. hotelConfig writes the fixed pickup address and the phone into
 * the app database, which the contact screen reads when it starts, so the ordering tests call it
 * before starting that activity. Before each test the servers are started and the stub's recorded
 * requests are cleared.
 */
package dk.pelvovia.tablet;

import static dk.pelvovia.tablet.TabletScreensTest.intent;
import static dk.zalbenex.taxi.mainmenu.OrderFormTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import dk.pelvovia.common.MyAddress;
import dk.zalbenex.taxi.config.Config;
import dk.zalbenex.taxi.database.DbAdapter;
import dk.zalbenex.taxi.mainmenu.MainMenu;
import launcher.Device;
import launcher.Servers;
import stubs.DispatchServer;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w1280dp-h800dp-land")
public class HotelScreensTest {

	@Before
	public void servers() throws Exception {
		Servers.start();
		DispatchServer.reset();
	}

	/** The kiosk as its operator set it up: the hotel's address as the fixed pickup, and its phone. */
	private static DbAdapter hotelConfig() {
		// Coordinates stored with the fixed address; the dialog later shows only its street,
		// postcode and city.
		Location at = new Location("");
		at.setLatitude(53.4603);
		at.setLongitude(9.9838);
		// open() returns the adapter itself, so the caller must close it; every caller does,
		// either directly or after adding settings.
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		// The new address row's id becomes the fixed pickup, which the order dialog shows later.
		db.setConfigFixedAddressId(db.createAddressObject("", new MyAddress("Harburger Rathausplatz", "1", "", "21073", "Hamburg", at)));
		db.setConfigPhone("04055512345");
		return db;
	}

	@Test
	public void homeScreenSwitchesLanguageAndOpensBothOrderScreens() {
		Device d = new Device();
		d.start(intent(HotelTabletLayout.class));
		// The tap changes the locale of the application's configuration, which is read back here.
		d.tap("Language 2");
		assertEquals(Config.HOTEL_APP_ALTERNATIVE_LANGUAGE.toLowerCase(),
				RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getLanguage());
		d.tap("Order a taxi now");
		assertTrue(d.activity() instanceof HotelTabletContactLayout);
		assertEquals("Order a taxi now", text(d, "order_button"));
		// Back returns to the home screen so that its second button can be tapped.
		d.back();
		d.tap("Order a taxi for later");
		assertTrue(d.activity() instanceof HotelTabletTimeChooserLayout);
	}

	@Test
	public void timeChooserStepsWithinTheDayAndPassesTheTimeOn() {
		Device d = new Device();
		d.start(intent(HotelTabletTimeChooserLayout.class));
		d.tap("tomorrow_button");
		// One hour step down is expected to give 0:00. After one hour up, two minute steps up and
		// one down the time reads 1:15, so a minute step is 15 minutes: 0 + 15 + 15 − 15 = 15.
		d.tap("hour_minus_button");
		assertEquals("0:00", text(d, "hour_text_view") + ":" + text(d, "minute_text_view"));
		d.tap("hour_plus_button");
		d.tap("minute_plus_button");
		d.tap("minute_plus_button");
		d.tap("minute_minus_button");
		assertEquals("1:15", text(d, "hour_text_view") + ":" + text(d, "minute_text_view"));
		d.tap("Next");
		assertTrue(d.activity() instanceof HotelTabletContactLayout);
		assertEquals("Order for tomorrow at 1:15", text(d, "order_button"));
	}

	@Test
	public void guestOrderGoesToDispatchAndTheConfirmationRestartsTheApp() {
		// Closed at once so that the activity opens the database on its own.
		hotelConfig().close();
		Device d = new Device();
		d.start(intent(HotelTabletContactLayout.class));
		d.type("guest_name", "Anna Berger");
		d.type("room_number", "214");
		d.tap("order_button");
		// The dialog puts the street line and the postcode line on separate lines.
		assertEquals("Harburger Rathausplatz 1\n21073 Hamburg", text(d, "order_dialog_address"));
		d.tap("Order");
		d.waitForText("Your taxi has been ordered.");
		assertTrue(DispatchServer.requests().contains("MobileOrderRequest"));
		d.tap("OK");
		// After the confirmation the app starts again at MainMenu, which can take several seconds.
		d.waitFor("the app's start", 10000, () -> d.activity() instanceof MainMenu);
	}

	@Test
	public void orderNeedsNameOrRoomAndARoomWhenTheNameIsLocked() {
		hotelConfig().close();
		Device d = new Device();
		d.start(intent(HotelTabletContactLayout.class));
		// With neither a name nor a room typed, the form refuses and shows the general message.
		d.tap("order_button");
		assertNotNull(d.find("Please fill in all required fields."));
		d.tap("OK");
		// Finished so that the next start builds the contact screen anew and reads the locked
		// name.
		d.activity().finish();

		DbAdapter db = hotelConfig();
		// With a locked name, a guest name alone no longer suffices and a room becomes required.
		db.setConfigName("Hotel Lindtner");
		db.setConfigNameLocked(true);
		db.close();
		d.start(intent(HotelTabletContactLayout.class));
		d.type("guest_name", "Anna Berger");
		d.tap("order_button");
		assertNotNull(d.find("Please fill in the required field."));
		d.tap("OK");
		d.type("room_number", "214");
		d.tap("order_button");
		assertNotNull(d.find("order_dialog_address"));
	}

	@Test
	public void failedOrderOffersTryAgain() {
		hotelConfig().close();
		Device d = new Device();
		d.start(intent(HotelTabletContactLayout.class));
		d.type("guest_name", "Anna Berger");
		d.tap("order_button");
		// The stub server is read by reflection and stopped, so the order fails to connect. The
		// field is then cleared before DispatchServer.start() is called again.
		HttpServer server = ReflectionHelpers.getStaticField(DispatchServer.class, "server");
		server.stop(0);
		ReflectionHelpers.setStaticField(DispatchServer.class, "server", null);
		d.tap("Order");
		d.waitForText("Your order could not be accepted.");
		DispatchServer.start();
		// Try again returns to the order dialog, so Order is tapped once more.
		d.tap("Try again");
		d.tap("Order");
		d.waitForText("Your taxi has been ordered.");
	}
}
