/*
 * Robolectric tests that launch the whole app through Device and fill the Order tab as a user
 * does. They cover pickup from GPS, typed input, points of interest, favourites, recent addresses
 * and the map, the pickup date and time, contact details, options and comment, reports on return,
 * the idle reset, and changes made in the settings. The static helpers start, fix, later, confirm,
 * order and text are shared with other test classes. Each test first starts the stub servers and
 * resets the app singletons.
 */
package dk.zalbenex.taxi.mainmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.text.DateFormat;
import java.util.Calendar;

import dk.pelvovia.common.Skin;
import dk.zalbenex.taxi.database.DbAdapter;
import dk.zalbenex.taxi.preference.MyPreferences;
import dk.zalbenex.taxi.preference.SettingsTest;
import launcher.Device;
import launcher.Servers;
import stubs.DispatchServer;

/** The Order tab's jobs that fill the form, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class OrderFormTest {

	/**
	 * The SIM number given to Device.sim; the form shows it with the country prefix replaced by a
	 * leading 0.
	 */
	static final String SIM = "+4917612345678";

	@Before
	public void servers() throws Exception {
		Servers.start();
		DispatchServer.reset();
		freshInstall();
	}

	/** The app's preferences and skin singletons outlive a test here (not a process on a device): they start anew. */
	public static void freshInstall() {
		Context c = RuntimeEnvironment.getApplication();
		// The singleton still holds the context and preferences of an earlier test's application;
		// both are pointed at the current one.
		ReflectionHelpers.setField(MyPreferences.INSTANCE, "_context", c);
		ReflectionHelpers.setField(MyPreferences.INSTANCE, "_preferences", c.getSharedPreferences("Pelvovia", Context.MODE_PRIVATE));
		// Cleared so that the app no longer holds the skin from a previous test.
		ReflectionHelpers.setStaticField(Skin.class, "skin", null);
	}

	/** Launches the app on the device and waits for the order form. */
	public static Device start(Device d) {
		d.launch();
		// The order button is the sign that the main screen has built the form.
		d.waitFor("the order form", 10000, () -> d.find("mainmenu_order_button") != null);
		return d;
	}

	/** Two fixes: the form uses the fixes after the first. */
	public static void fix(Device d, double lat, double lon) {
		d.gps(lat, lon, 10);
		d.gps(lat, lon, 10);
	}

	/** The form's buttons ignore a tap within a second (real time) of the last one. */
	public static void later(Device d) {
		// Uses System.currentTimeMillis because the throttle counts real time. 1100 ms leaves a
		// 100 ms margin over the second, while pass(50) keeps the device's loop running.
		long end = System.currentTimeMillis() + 1100;
		while (System.currentTimeMillis() < end)
			d.pass(50);
	}

	/** Orders what the form holds and waits for the confirmation. */
	static void order(Device d, String name) {
		confirm(d, name);
		d.waitForText("booked");
	}

	/** Taps Order and confirms; the name is asked for first (the phone comes from the SIM). */
	static void confirm(Device d, String name) {
		// The first order has no name, so the form opens the missing-details screen before
		// anything is sent.
		later(d);
		d.tap("mainmenu_order_button");
		d.type("missingdetails_name", name);
		d.tap("OK"); // agrees to the name being stored
		d.tap("missingdetails_done_button");
		d.tap("Save"); // the name becomes the default
		later(d);
		d.tap("mainmenu_order_button");
		// button1 is the positive button of the confirmation dialog.
		d.tap("button1");
	}

	public static String text(Device d, String id) {
		return ((TextView) d.find(id)).getText().toString();
	}

	@Test
	public void pickupFollowsGpsAndCurrentLocationRearmsIt() {
		Device d = start(new Device());
		fix(d, 53.4601, 9.9822);
		d.waitForText("Hölertwiete 5, 21073 Hamburg");
		DbAdapter db = new DbAdapter(d.activity());
		// Opens and closes the database on each poll so that every poll reads what the app has
		// written in the meantime.
		d.waitFor("the reachability check", 10000, () -> { db.open(); boolean on = db.fetchHasInternet(); db.close(); return on; });
		db.open();
		// The address found from GPS was also stored as an address row.
		assertTrue(db.fetchAddressObjectList(null, 0).stream().anyMatch(a -> a.getStreetname().equals("Hölertwiete")));
		db.close();
		later(d);
		d.tap("mainmenu_address_button");
		// Choosing the current location again makes the pickup follow the next fixes, which move
		// it to another street.
		d.tap("Current location");
		fix(d, 53.4586, 9.9856);
		d.waitForText("Lüneburger Straße 41, 21073 Hamburg");
	}

	@Test
	public void typedAddressIsSearchedAndChosenAndAnUnknownOneLeadsBackToTheInput() {
		Device d = start(new Device());
		d.tap("mainmenu_address_button");
		d.tap("Enter address");
		// An unknown street finds no match; back returns to the input with the typed text kept.
		d.type("input_value", "Xyzzystraße 3");
		d.waitForText("The list is empty.");
		d.back();
		d.waitForText("Xyzzystraße 3");
		d.type("input_value", "Lüneburger Straße 20");
		d.waitForText("Choose an address");
		d.tap("Lüneburger Straße 20");
		d.waitForText("Lüneburger Straße 20, 21073 Hamburg");
	}

	@Test
	public void storedPointsOfInterestWithinTheirRadiusAreOfferedForThePickup() {
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication());
		db.open();
		// Radii of 600 m and 50 m: the chosen address lies inside the first radius and, at about
		// 90 m, outside the second.
		db.createPointOfInterestObject("Harburg station", 600, 53.4565f, 9.9898f);
		db.createPointOfInterestObject("Phoenix hall", 50, 53.4600f, 9.9845f);
		db.close();
		Device d = start(new Device());
		d.tap("mainmenu_address_button");
		d.tap("Enter address");
		d.type("input_value", "Lüneburger Straße 20");
		d.tap("Lüneburger Straße 20");
		d.waitForText("Did you mean?");
		// Phoenix hall lies 90 m away, outside its 50 m.
		assertNull(d.find("Phoenix hall"));
		d.tap("Harburg station");
		d.waitForText("Poi = Harburg station");
	}

	@Test
	public void pickupFromAFavouriteTakesItsNumberAndCommentAndFromRecentAddresses() {
		Device d = new Device();
		d.sim(SIM);
		start(d);
		fix(d, 53.4601, 9.9822);
		d.waitForText("Hölertwiete 5, 21073 Hamburg");
		order(d, "Anna Berg");
		d.tap("OK");
		d.tap("menu_settings");
		d.tap("settings_recent_button");
		d.tap("Hölertwiete");
		d.tap("recent_favorite_button");
		// Name, number and comment of the new favourite; its number 5a replaces the address's 5.
		for (String[] f : new String[][] { { "favoritedetails_name", "Home" }, { "favoritedetails_number", "5a" }, { "favoritedetails_comment", "Ring twice" } }) {
			d.tap(f[0]);
			d.type(f[0], f[1]);
		}
		d.tap("favoritedetails_done_button");
		d.tap("menu_order");
		later(d);
		d.tap("mainmenu_address_button");
		d.tap("Favourites");
		d.tap("Home");
		d.waitForText("Hölertwiete 5a, 21073 Hamburg");
		assertNotNull(d.find("Ring twice"));
		later(d);
		d.tap("mainmenu_address_button");
		d.tap("Recent addresses");
		d.tap("Hölertwiete");
		// The recent address keeps its number 5; the favourite's 5a did not change it.
		d.waitForText("Hölertwiete 5, 21073 Hamburg");
	}

	@Test
	public void pickupChosenOnTheMapReturnsWithItsNumber() {
		Device d = start(new Device());
		fix(d, 53.4598, 9.9834);
		d.waitForText("Lüneburger Straße 5, 21073 Hamburg");
		later(d);
		d.tap("mainmenu_address_button");
		d.tap("Choose on map");
		// Fractions of the map view's width and height, near its lower right corner.
		d.tapAt("map", 0.95f, 0.9f); // some 60 m south-east
		d.waitForText("Lüneburger Straße 20");
		// The bubble opens the number screen, and typing 22 there changes the pickup to number 22.
		d.tap("bubble_title");
		d.type("locationnumber_number", "22");
		d.waitForText("Lüneburger Straße 22, 21073 Hamburg");
	}

	@Test
	public void aPointOnTheMapWithNoAddressShowsItsShortCoordinates() {
		Device d = start(new Device());
		fix(d, 53.5, 10.0); // no address within 200 m
		later(d);
		d.tap("mainmenu_address_button");
		d.tap("Choose on map");
		fix(d, 53.5, 10.0);
		// A point with no address is labelled with its coordinates, with trailing zeros dropped.
		d.waitForText("lat:53.5;lon:10.0");
	}

	@Test
	public void pickupDateIsKeptWithinTheMaximumDaysAndTheTimeInFiveMinuteSteps() {
		Device d = start(new Device());
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 30);
		d.tap("mainmenu_pickuptime_button");
		// Calendar counts months from 0, so the +1 gives the month as the dialog takes it.
		d.date(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
		// Two confirms: first the date dialog, then the time dialog.
		d.tap("button1");
		d.tap("button1");
		// 30 days ahead is clamped to 7, so the label must start with the date one week from
		// today.
		day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 7);
		assertTrue(text(d, "menuitem_label").startsWith(DateFormat.getDateInstance(DateFormat.FULL).format(day.getTime())));

		day.add(Calendar.DAY_OF_MONTH, -4);
		later(d);
		d.tap("mainmenu_pickuptime_button");
		d.date(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
		d.tap("button1");
		d.time(11, 7); // within 12 hours of any first hour, so the spinner's wrap keeps the day
		d.tap("button1");
		// The 11:07 that was entered must show as 11:05, the minute rounded down to a five-minute
		// step.
		day.set(Calendar.HOUR_OF_DAY, 11);
		day.set(Calendar.MINUTE, 5);
		assertEquals(DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT).format(day.getTime()), text(d, "menuitem_label"));
	}

	@Test
	public void aPastPickupTimeBecomesNow() {
		Device d = start(new Device());
		Calendar past = Calendar.getInstance();
		past.add(Calendar.HOUR_OF_DAY, -2);
		d.tap("mainmenu_pickuptime_button");
		d.tap("button1");
		d.time(past.get(Calendar.HOUR_OF_DAY), 0); // the hour clamps to now; a later minute would then stand in the next hour
		d.tap("button1");
		DateFormat f = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT);
		long step = 5 * 60 * 1000, now = (System.currentTimeMillis() + step - 1) / step * step; // now, rounded up to 5 minutes
		String shown = text(d, "menuitem_label");
		// Either the rounded-up now or the step before it is accepted, because the clock may cross
		// a step between the app's reading and this one; at 10:03, for example, both 10:05 and
		// 10:00 pass.
		assertTrue(shown, shown.equals(f.format(now)) || shown.equals(f.format(now - step)));
	}

	@Test
	public void detailsTakeThePhoneFromTheSimAndTheFirstOrderOffersToSaveTheName() {
		Device d = new Device();
		d.sim(SIM);
		start(d);
		d.waitForText("017612345678");
		fix(d, 53.4601, 9.9822);
		d.waitForText("Hölertwiete 5, 21073 Hamburg");
		later(d);
		d.tap("mainmenu_order_button");
		// The phone field is filled from the SIM before anything is typed.
		assertEquals("017612345678", text(d, "missingdetails_phone"));
		d.type("missingdetails_name", "Anna Berg");
		d.tap("OK");
		d.tap("missingdetails_done_button");
		d.tap("Save");
		d.waitForText("Anna Berg");
		DbAdapter db = new DbAdapter(d.activity()).open();
		assertEquals("Anna Berg", db.getConfigName());
		db.close();
	}

	@Test
	public void optionsAndCommentAreShownAndSentWithTheOrder() {
		Device d = new Device();
		d.sim(SIM);
		start(d);
		fix(d, 53.4601, 9.9822);
		d.waitForText("Hölertwiete 5, 21073 Hamburg");
		later(d);
		d.tap("mainmenu_options_button");
		d.tap("Station wagon");
		d.tap("options_done_button");
		later(d);
		d.tap("mainmenu_comment_button");
		d.type("comment_text", "Third floor");
		d.tap("comment_done_button");
		d.waitForText("Third floor");
		order(d, "Anna Berg");
		// The stub records the order as fields separated by "|", and the comment and the chosen
		// option come last.
		assertTrue(DispatchServer.lastOrder(), DispatchServer.lastOrder().endsWith("|Third floor|[extra travel bags]|1"));
	}

	@Test
	public void noNetworkAndLocationOffAreReportedOnReturn() {
		Device d = start(new Device());
		// Both are switched off while the app is away, and the report appears when it returns.
		d.network(false);
		d.location(false);
		d.away();
		d.waitForText("No connection");
		d.tap("OK");
		d.tap("Settings");
		// The Settings button opens the system location settings, which shows as the last outgoing
		// intent.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, d.external.get(d.external.size() - 1).getAction());
	}

	@Test
	public void aDeniedLocationPermissionIsExplainedAndReported() {
		Device d = new Device();
		d.deny(Manifest.permission.ACCESS_FINE_LOCATION);
		start(d);
		d.tap("OK");
		// Refusing the permission after the explanation ends in a toast.
		d.answerPermissions(false);
		assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("Some permissions are still denied."));
	}

	@Test
	public void theFormReturnsToItsDefaultsAfterFiveIdleMinutes() {
		Device d = start(new Device());
		d.tap("mainmenu_comment_button");
		d.type("comment_text", "Third floor");
		d.tap("comment_done_button");
		d.away();
		assertNotNull(d.find("Third floor"));
		Calendar idle = Calendar.getInstance();
		idle.add(Calendar.MINUTE, -6); // stands for five minutes of the real clock
		// The fragment's time of last change is set six minutes back, so the next return finds it
		// idle for more than five minutes.
		for (Object f : ((MainMenu) d.activity()).getSupportFragmentManager().getFragments())
			if (f instanceof MainMenuFragment)
				ReflectionHelpers.setField(f, "_lastChange", idle);
		// The second return checks the idle time and resets the form.
		d.away();
		assertNull(d.find("Third floor"));
	}

	@Test
	public void settingsChangesShowOnTheForm() {
		Device d = start(new Device());
		d.tap("menu_settings");
		d.tap("settings_comment_button");
		d.type("comment_text", "Gate code 1234");
		d.tap("comment_done_button");
		d.tap("settings_name_button");
		d.type("missingdetails_name", "Anna Berger");
		d.tap("OK");
		d.type("missingdetails_phone", "40123456");
		d.tap("OK");
		// Signs in to the account so that a company can be chosen on the next screen.
		SettingsTest.login(d, "harburg21");
		d.waitForText("anna.berger@mail.example");
		d.tap("account_done_button");
		d.tap("Kanzlei Berger");
		d.tap("missingdetails_done_button");
		d.tap("menu_order");
		// The details line joins the name, the phone and the account with " : ".
		assertNotNull(d.find("Anna Berger : 40123456 : Kanzlei Berger"));
		assertNotNull(d.find("Gate code 1234"));
	}
}
