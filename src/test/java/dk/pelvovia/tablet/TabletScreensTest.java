/*
 * Robolectric tests of the landscape tablet layouts. They cover an order placed from the left pane
 * and shown in the status pane, the Menu-key rhythm that opens the admin settings, and the
 * settings screen refusing each password it is given. The static intent helper is shared with
 * HotelScreensTest and starts an activity of this app by class name.
 */
package dk.pelvovia.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import dk.zalbenex.taxi.database.DbAdapter;
import launcher.Device;
import launcher.Servers;
import stubs.DispatchServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TabletScreensTest {

	@Before
	public void servers() throws Exception {
		Servers.start();
		DispatchServer.reset();
	}

	static Intent intent(Class<?> c) {
		// Only the component is set; the intent has no action and no extras.
		return new Intent().setClassName(RuntimeEnvironment.getApplication(), c.getName());
	}

	/** The Menu key pressed 1, 4, 3 and 4 times, quick presses in groups, a second's pause after each group. */
	private static void secretRhythm(Device d) {
		// Each group is pressed in quick succession, and pass(1000) lets a second of device time
		// go by, which ends the group.
		for (int group : new int[] { 1, 4, 3, 4 }) {
			for (int i = 0; i < group; i++)
				d.key(KeyEvent.KEYCODE_MENU);
			d.pass(1000);
		}
	}

	@Test
	public void orderFromTheLeftPaneShowsInTheStatusPane() {
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		db.setConfigName("Anna Berger");
		db.setConfigPhone("017612345678");
		db.close();
		Device d = new Device();
		d.start(intent(TabletLayout.class));
		// Lets the layout settle its panes before they are looked up.
		d.pass(1500);
		assertNotNull(d.find("location_user_mapview"));
		assertNotNull(d.find("favorites_empty"));
		// Two fixes, because the form skips the first one; the second is a little more accurate.
		d.gps(53.4601, 9.9822, 10);
		d.gps(53.4601, 9.9822, 8);
		d.waitForText("Hölertwiete 5");
		d.tap("mainmenu_order_button");
		d.tap("Order");
		d.waitFor("the order in the status pane", 10000, () -> d.find("ordertext") != null);
		// The status pane shows the stored name and the pickup on separate lines.
		assertEquals("Anna Berger\nHölertwiete 5, 21073 Hamburg", ((TextView) d.find("ordertext")).getText().toString());
		assertTrue(DispatchServer.requests().contains("MobileOrderRequest"));
	}

	@Test
	public void menuRhythmOpensTheAdminSettingsAndOnlyThatRhythm() {
		Device d = new Device();
		d.start(intent(TabletLayout.class));
		d.pass(1500);
		// Twelve presses with no pauses, the same count as the rhythm's 1 + 4 + 3 + 4, must not
		// open the settings, so the grouping matters and not the count.
		for (int i = 0; i < 12; i++)
			d.key(KeyEvent.KEYCODE_MENU);
		d.pass(1000);
		assertNull(d.find("settings_password"));
		secretRhythm(d);
		assertNotNull(d.find("settings_password"));

		// The hotel layout answers the same rhythm by starting its own settings activity.
		d = new Device();
		d.start(intent(HotelTabletLayout.class));
		secretRhythm(d);
		assertTrue(d.activity() instanceof HotelTabletSettingsActivity);
	}

	@Test
	public void adminSettingsRefuseEveryPassword() {
		Device d = new Device();
		// Each password is typed into a newly started settings activity.
		for (String pwd : new String[] { "admin", "1234", "PASSWORD_MD5_PLACEHOLDER", "\u5869" }) {
			d.start(intent(HotelTabletSettingsActivity.class));
			d.type("settings_password", pwd);
			// The password is the assertion message, so a failure names the input that was let
			// through.
			assertEquals(pwd, "Access denied.", ((TextView) d.find("tablet_settings_text")).getText().toString());
			assertNull(pwd, d.find("settings_name_button"));
			assertNull(pwd, d.find("settings_password"));
			d.activity().finish();
			// A short pause lets the finish complete before the next start.
			d.pass(100);
		}
	}
}
