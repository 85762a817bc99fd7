/*
 * Works through the Settings tab and checks that what is set there reaches the Order tab and the
 * database. Each test starts from fresh servers and a fresh install. open() launches the app and
 * waits for the tab bar before tapping a tab. details() fills the name and phone screen, including
 * its consent dialogs. recent() writes address rows straight through DbAdapter, which stages
 * history without placing orders. Values are read back from the labels of menu items or from a
 * DbAdapter opened on the application context, which each caller closes.
 */
package dk.zalbenex.taxi.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import dk.pelvovia.common.MyAddress;
import dk.pelvovia.common.Skin;
import dk.pelvovia.view.BaseMenuItem;
import dk.zalbenex.taxi.database.DbAdapter;
import dk.zalbenex.taxi.mainmenu.OrderFormTest;
import launcher.Device;
import launcher.Servers;
import stubs.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * A fresh install per test keeps stored details, accounts and addresses from earlier tests off
	 * the screens checked here.
	 */
	@Before
	public void servers() throws Exception {
		Servers.start();
		DispatchServer.reset();
		OrderFormTest.freshInstall();
	}

	public static Device open(String tab) {
		Device d = new Device();
		d.launch();
		// Waiting for the settings tab proves the tab bar exists, whichever tab is then tapped.
		d.waitFor("the tabs", 10000, () -> d.find("menu_settings") != null);
		d.tap(tab);
		return d;
	}

	/** Name and phone on the details screen, with the consent asked for each field. */
	public static void details(Device d, String name, String phone) {
		d.type("missingdetails_name", name);
		// Typing the name brings up the storage notice, which is checked before the dialogs are
		// answered.
		assertNotNull(d.find("Your name is stored on this phone"));
		// Both OK taps are needed before the phone field can be typed.
		d.tap("OK");
		d.tap("OK");
		d.type("missingdetails_phone", phone);
	}

	/** The value shown on a menu item (found by its id). */
	private static String label(Device d, String item) {
		// The menu item shows its current value in this label child, e.g. "name : phone : ?" on
		// the name button.
		return ((TextView) d.find(item).findViewById(dk.pelvovia.Taxi.R.id.menuitem_label)).getText().toString();
	}

	private static boolean checked(Device d, String text) {
		return ((Checkable) d.find(text)).isChecked();
	}


	private static DbAdapter db() {
		// Opening on the application context works before any activity exists. Callers must close
		// the adapter.
		return new DbAdapter(RuntimeEnvironment.getApplication()).open();
	}

	/** A recent address, as an order made the given seconds ago leaves it. */
	private static void recent(String street, String number, double lat, double lon, long secondsAgo) {
		DbAdapter db = db();
		// The address row gets an empty name, and a last-ordered row then points at it with a time
		// in Unix seconds. For example, secondsAgo 60 gives a row one minute old.
		long id = db.createAddressObject("", new MyAddress(street, number, "", "21073", "Hamburg", MyAddress.locationOf(lat, lon)));
		db.createLastOrdered(System.currentTimeMillis() / 1000 - secondsAgo, 1, id);
		db.close();
	}

	public static void login(Device d, String password) {
		// Login is reached from the details screen, always as the same user, with only the
		// password varying.
		d.tap("account_login");
		AccountLoginTest.logIn(d, "anna.berger", password);
	}

	@Test
	public void myDetailsAreStoredAfterConsentAndReachTheOrderForm() {
		Device d = open("menu_settings");
		d.tap("settings_name_button");
		details(d, "Anna Berger", "040123456");
		d.tap("missingdetails_done_button");
		// The label joins name, phone and account with " : ", and with no business account the
		// third part is "?". The tooltip puts the two fields on separate lines.
		assertEquals("Anna Berger : 040123456 : ?", label(d, "settings_name_button"));
		assertEquals("Name: Anna Berger\nPhone: 040123456", ((BaseMenuItem) d.find("settings_name_button")).getTooltip().toString());
		d.tap("menu_order");
		// The same label on the Order tab shows that the details are shared, not kept per tab.
		assertEquals("Anna Berger : 040123456 : ?", label(d, "mainmenu_name_button"));
	}

	@Test
	public void businessLoginFillsTheAccountsAndLogoutClearsThem() {
		Device d = open("menu_settings");
		d.tap("settings_name_button");
		login(d, "harburg21");
		// The shown email is taken as proof that the login succeeded and the account data arrived.
		d.waitForText("anna.berger@mail.example");
		assertNotNull(d.find("account_logout"));
		d.tap("account_done_button");
		details(d, "Anna Berger", "040123456");
		d.tap("Kanzlei Berger");
		d.tap("missingdetails_done_button");
		assertEquals("Anna Berger : 040123456 : Kanzlei Berger", label(d, "settings_name_button"));
		DbAdapter db = db();
		// The login also writes account configuration to the database, not just to the screen.
		assertEquals(14, db.getConfigAccountMaxDays());
		db.close();
		d.tap("menu_order");
		assertEquals("Anna Berger : 040123456 : Kanzlei Berger", label(d, "mainmenu_name_button"));
		d.tap("mainmenu_options_button");
		// Choosing the business account presets the order options: one off, one on.
		assertTrue(!checked(d, "Haustier"));
		assertTrue(checked(d, "Extra Gepäck"));
		d.back();

		d.tap("menu_settings");
		d.tap("settings_name_button");
		d.tap("account_login");
		d.waitForText("account_logout");
		d.tap("account_logout");
		assertNotNull(d.find("account_username"));
		d.tap("account_done_button");
		// After logout the account is no longer offered, and the stored username and account list
		// are cleared.
		assertNull(d.find("Kanzlei Berger"));
		db = db();
		assertEquals("", db.getConfigUsername());
		assertTrue(db.getAccountList().isEmpty());
		db.close();
	}

	@Test
	public void wrongPasswordShowsTheErrorAndForgetsTheCredentials() {
		Device d = open("menu_settings");
		d.tap("settings_name_button");
		login(d, "harburg22");
		d.waitForText("Login failed");
		assertNotNull(d.find("The account number or password was not accepted."));
		d.tap("OK");
		assertNotNull(d.find("account_username"));
		assertNull(d.find("account_logout"));
		DbAdapter db = db();
		// A failed login must leave no username, no password and no logged-in flag behind.
		assertEquals("", db.getConfigUsername());
		assertEquals("", db.getConfigPassword());
		assertTrue(!db.getConfigIsLoggedIn());
		db.close();
	}

	@Test
	public void defaultOptionsAndCommentGoToTheNextOrderForm() {
		Device d = open("menu_settings");
		d.tap("settings_options_button");
		d.tap("Station wagon");
		d.tap("options_done_button");
		d.tap("settings_comment_button");
		d.type("comment_text", "Ring twice");
		d.tap("comment_done_button");
		// The comment and the option chosen in Settings become the defaults of the next order
		// form.
		assertEquals("Ring twice", label(d, "settings_comment_button"));
		d.tap("menu_order");
		assertEquals("Ring twice", label(d, "mainmenu_comment_button"));
		d.tap("mainmenu_options_button");
		assertTrue(checked(d, "Station wagon"));
	}

	@Test
	public void homeCompanyReskinsTheAppAndPreferredCompaniesAreCounted() {
		Device d = open("menu_call");
		// The company list is downloaded by the call tab. The test waits for that request and one
		// more second so the rows exist before companies are chosen.
		d.waitFor("the downloaded list", 10000, () -> DispatchServer.requests().contains("FavoriteListRequest"));
		d.pass(1000);
		d.tap("menu_settings");
		d.tap("settings_home_company_button");
		d.tap("Heimfelder Taxen");
		d.tap("preferredcompany_done_button");
		assertEquals("Heimfelder Taxen", label(d, "settings_home_company_button"));
		int[] rgb = new int[1];
		// The assertion right after holds only if the callback runs at once on registration with
		// the current skin.
		Skin.addSkinnable(s -> rgb[0] = s.getRgb());
		assertEquals(Color.rgb(0, 140, 70), rgb[0]);

		d.tap("settings_preferred_companies_button");
		d.tap("Taxi Harburg");
		d.tap("Wilstorf Car");
		d.tap("preferredcompany_done_button");
		// The label shows how many companies are preferred: two tapped gives "2".
		assertEquals("2", label(d, "settings_preferred_companies_button"));
	}

	@Test
	public void typedAddressIsSearchedOrderedAndListedAsRecent() {
		Device d = open("menu_order");
		d.tap("mainmenu_address_button");
		d.tap("Enter address");
		// Typing an address starts a search, and the test chooses from its results.
		d.type("input_value", "Lüneburger Straße 20");
		d.waitForText("Choose an address");
		d.tap("Lüneburger Straße 20");
		d.waitForText("Lüneburger Straße 20, 21073 Hamburg");
		OrderFormTest.later(d);
		d.tap("mainmenu_name_button");
		details(d, "Anna Berger", "040123456");
		d.tap("missingdetails_done_button");
		OrderFormTest.later(d);
		d.tap("mainmenu_order_button");
		// Save is asked on the app's first order only, which this fresh install is.
		d.tap("Order");
		d.tap("Save");
		d.waitForText("Order received");
		d.tap("OK");

		d.tap("menu_settings");
		d.tap("settings_recent_button");
		assertNotNull(d.find("Lüneburger Straße 20"));
		// An entry from today is shown by its time of day as HH:mm.
		assertTrue(((TextView) d.find("time")).getText().toString().matches("\\d\\d:\\d\\d"));
		d.tap("recent_clear_button");
		assertNotNull(d.find("No recent addresses."));
	}

	@Test
	public void favouritesAreAddedFromRecentEditedChosenAndDeleted() {
		Device d = open("menu_settings");
		// Seconds in a day, since recent() takes its age in seconds.
		long day = 86400;
		recent("Sand", "35", 53.4612, 9.9826, 3 * day);
		recent("Moorstraße", "2", 53.4618, 9.9877, 60);
		recent("Hölertwiete", "5", 53.4598, 9.9811, 10 * day);
		recent("Kasernenstraße", "12", 53.4593, 9.9871, System.currentTimeMillis() / 1000 % day + day / 2); // yesterday noon (UTC)
		d.tap("settings_recent_button");
		// The date label depends on the entry's age: three days old shows the US short weekday,
		// ten days old shows dd/MM/yy, and yesterday shows "Yesterday".
		assertNotNull(d.find(new SimpleDateFormat("EEE", Locale.US).format(new Date(System.currentTimeMillis() - 3 * day * 1000))));
		assertNotNull(d.find(new SimpleDateFormat("dd/MM/yy").format(new Date(System.currentTimeMillis() - 10 * day * 1000))));
		assertNotNull(d.find("Yesterday"));
		// Each pair makes one recent address into a favourite under the given name.
		for (String[] f : new String[][] { { "Sand 35", "Gym" }, { "Moorstraße 2", "Home" } }) {
			d.tap(f[0]);
			d.tap("recent_favorite_button");
			d.tap("favoritedetails_name");
			d.type("favoritedetails_name", f[1]);
			d.tap("favoritedetails_done_button");
			d.tap("recent_done_button");
		}
		d.back();
		d.tap("settings_favorite_button");
		d.tap("Gym");
		d.tap("favoritedetails_number");
		d.type("favoritedetails_number", "37");
		d.tap("favoritedetails_comment");
		d.type("favoritedetails_comment", "Back door");
		d.tap("favoritedetails_done_button");
		ViewGroup list = (ViewGroup) d.find("favorites_listview");
		// Two favourites are listed, with the renamed one first.
		assertEquals(2, list.getChildCount());
		assertTrue(((TextView) list.getChildAt(0).findViewById(dk.pelvovia.Taxi.R.id.title)).getText().toString().equals("Gym"));
		// Editing the number changes the title to the street with the new number.
		assertNotNull(d.find("Sand 37"));

		d.tap("menu_order");
		d.tap("mainmenu_address_button");
		d.tap("Favourites");
		d.tap("Gym");
		// Choosing the favourite on the order form sets both its address and its comment.
		assertEquals("Sand 37, 21073 Hamburg", label(d, "mainmenu_address_button"));
		assertEquals("Back door", label(d, "mainmenu_comment_button"));

		d.tap("menu_settings");
		// A long tap offers Delete, and deleting one favourite leaves the other.
		d.longTap("Home");
		d.tap("Delete");
		assertNull(d.find("Home"));
		assertNotNull(d.find("Gym"));
	}

	@Test
	public void aFixAtAStoredAddressKeepsItsName() {
		DbAdapter db = db();
		// The stored address carries a name that a later fix at the same spot must keep.
		long id = db.createAddressObject("AIRPORT_PICKUP", new MyAddress("Sand", "35", "", "21073", "Hamburg", MyAddress.locationOf(53.4612, 9.9826)));
		db.close();
		Device d = open("menu_order");
		// Both readings fall exactly on the stored coordinates.
		d.gps(53.4612, 9.9826, 10);
		d.gps(53.4612, 9.9826, 10);
		d.waitForText("Sand 35, 21073 Hamburg");
		db = db();
		// Resolving a fix at a stored location must not overwrite the stored row's name.
		assertEquals("AIRPORT_PICKUP", db.fetchOrderAddress(id).getName());
		db.close();
	}

	@Test
	public void hiddenAirportAddressesCannotBeChosenFromRecent() {
		Device d = open("menu_order");
		recent("Lufthavnsboulevarden", "6", 55.62905, 12.65025, 600);
		recent("Sand", "1", 53.4609, 9.9818, 60);
		d.tap("mainmenu_address_button");
		d.tap("Recent addresses");
		d.tap("Lufthavnsboulevarden 6");
		// Tapping the hidden row chooses nothing: the recent list, with its clear button, stays
		// open, while the other row is taken.
		assertNotNull(d.find("recent_clear_button"));
		d.tap("Sand 1");
		assertEquals("Sand 1, 21073 Hamburg", label(d, "mainmenu_address_button"));
	}
}
