package dk.zalbenex.taxi.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Collections;

import launcher.Device;
import launcher.Servers;
import stubs.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

	@Before
	public void servers() throws Exception {
		Servers.start();
		DispatchServer.reset();
	}

	private static int count(String request) {
		return Collections.frequency(DispatchServer.requests(), request);
	}

	@Test
	public void companyListShowsLogosAndDialsTheTappedCompany() {
		Device d = new Device();
		d.launch();
		d.waitFor("the tabs", 10000, () -> d.find("menu_call") != null);
		d.tap("menu_call");
		d.waitForText("Funktaxi Süderelbe");
		View row = (View) d.find("Heimfelder Taxen").getParent().getParent();
		d.waitFor("the company logos", 10000, () -> ((ImageView) row.findViewById(dk.pelvovia.Taxi.R.id.icon)).getDrawable() instanceof BitmapDrawable);
		assertNotNull(d.find("040 555 012 30"));
		d.tap("Funktaxi Süderelbe");
		Intent call = d.external.get(d.external.size() - 1);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+494055501120", call.getDataString());
	}

	/**
	 * The list is asked for again only when the system info's list timestamp changed; system info at
	 * most once a minute (the database package is instrumented, so its clock is the one that passes).
	 */
	@Test
	@Config(instrumentedPackages = "dk.zalbenex.taxi.database")
	public void companyListIsFetchedAgainOnlyWhenItsTimestampChanges() {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		Device d = new Device();
		d.launch();
		d.waitFor("the tabs", 10000, () -> d.find("menu_call") != null);
		d.tap("menu_call");
		d.waitFor("the company list", 10000, () -> count("FavoriteListRequest") == 1);
		int info = count("SystemInfoRequest");
		d.tap("menu_settings");
		d.tap("settings_home_company_button");
		d.back();
		assertEquals("within a minute", info, count("SystemInfoRequest"));

		d.pass(61000);
		d.tap("settings_home_company_button");
		d.waitFor("system info", 10000, () -> count("SystemInfoRequest") == info + 1);
		d.pass(1000);
		d.back();
		assertEquals("same timestamp", 1, count("FavoriteListRequest"));

		File list = new File("stubs/data/companies.json");
		long modified = list.lastModified();
		try {
			list.setLastModified(modified + 3600_000);
			d.pass(61000);
			d.tap("settings_home_company_button");
			d.waitFor("the changed company list", 10000, () -> count("FavoriteListRequest") == 2);
		} finally {
			list.setLastModified(modified);
		}
	}
}
