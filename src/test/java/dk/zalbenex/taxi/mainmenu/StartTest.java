/*
 * Launches the app cold and checks the handover from the splash screen to the main menu. The test
 * waits until the stub has seen the SystemInfo request, then expects the order button, all four
 * tabs and a single window.
 */
package dk.zalbenex.taxi.mainmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import launcher.Device;
import launcher.Servers;
import stubs.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * The cleared request log means the wait for the SystemInfo request can only be met by this
	 * launch.
	 */
	@Before
	public void servers() throws Exception {
		Servers.start();
		DispatchServer.reset();
	}

	@Test
	public void launcherHandsOverToTheOrderTab() {
		Device d = new Device();
		assertTrue(d.launch() instanceof Splashscreen);
		d.waitFor("the SystemInfo request", 10000, () -> DispatchServer.requests().contains("SystemInfoRequest"));
		assertTrue(d.activity() instanceof MainMenu);
		assertNotNull(d.find("mainmenu_order_button"));
		for (String tab : new String[] { "menu_order", "menu_call", "menu_status", "menu_settings" })
			assertNotNull(tab, d.find(tab));
		// A single window means no dialog is open over the menu after the handover.
		assertEquals(1, d.windows().size());
	}
}
