/*
 * Opens the account login screen directly and checks it against the stub server. A refused
 * password keeps the screen and shows an error, and an accepted one moves to the main menu,
 * including after a rotation. SettingsTest reuses logIn, so the field ids here hold for both.
 */
package dk.zalbenex.taxi.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dk.zalbenex.taxi.mainmenu.MainMenu;
import launcher.Device;
import launcher.Servers;
import stubs.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {

	@Before
	public void servers() throws Exception {
		Servers.start();
		DispatchServer.reset();
	}

	/**
	 * Taps each field before typing into it, then submits. The same user with two passwords gives
	 * the refused case and the accepted case.
	 */
	static void logIn(Device d, String user, String password) {
		d.tap("account_username");
		d.type("account_username", user);
		d.tap("account_password");
		d.type("account_password", password);
		d.tap("account_login");
	}

	@Test
	public void refusedLoginStaysAndAcceptedLoginGoesToTheMainMenu() {
		Device d = new Device();
		// An explicit intent starts the login screen, so the launcher and the splash screen are
		// skipped.
		d.start(new Intent().setClassName(RuntimeEnvironment.getApplication(), AccountLogin.class.getName()));
		logIn(d, "anna.berger", "harburg12");
		d.waitForText("The account number or password was not accepted.");
		assertTrue(d.activity() instanceof AccountLogin);
		// The error dialog must be dismissed before the second attempt can reach the fields.
		d.tap("OK");
		logIn(d, "anna.berger", "harburg21");
		d.waitFor("the main menu", 10000, () -> d.activity() instanceof MainMenu);
		d.waitForText("Anna Berger");
	}

	@Test
	public void afterTheScreenTurnsOneLoginScreenStaysAndStillGoesToTheMainMenu() {
		Device d = new Device();
		d.start(new Intent().setClassName(RuntimeEnvironment.getApplication(), AccountLogin.class.getName()));
		d.rotate();
		// After the rotation exactly one fragment must be attached; a second one would mean the
		// login fragment was added again when the activity was recreated.
		assertEquals(1, ((FragmentActivity) d.activity()).getSupportFragmentManager().getFragments().size());
		logIn(d, "anna.berger", "harburg21");
		d.waitFor("the main menu", 10000, () -> d.activity() instanceof MainMenu);
	}
}
