/*
 * Robolectric tests of the call screen opened from the menu. They cover the company list, the
 * logos loaded from the stub servers, the call intent sent when a company is tapped, and how often
 * SystemInfoRequest and FavoriteListRequest reach the stub dispatch server. minutePasses edits the
 * app's own database so that the one-minute throttle on system info lapses without any waiting.
 */
package dk.zalbenex.taxi.call;

import static dk.zalbenex.taxi.status.StatusTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import dk.zalbenex.taxi.preference.SettingsTest;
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

	@Test
	public void companyListShowsLogosAndDialsTheTappedCompany() {
		Device d = SettingsTest.open("menu_call");
		d.waitForText("Funktaxi Süderelbe");
		// The row is two parents above the name's text view; its icon is polled until the loaded
		// logo is a bitmap.
		View row = (View) d.find("Heimfelder Taxen").getParent().getParent();
		d.waitFor("the company logos", 10000, () -> ((ImageView) row.findViewById(dk.pelvovia.Taxi.R.id.icon)).getDrawable() instanceof BitmapDrawable);
		assertNotNull(d.find("040 555 012 30"));
		d.tap("Funktaxi Süderelbe");
		// The last intent sent out of the app comes from the tap. It must dial directly and carry
		// the number in international form.
		Intent call = d.external.get(d.external.size() - 1);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+494055501120", call.getDataString());
	}

	/** A minute passes for the system info throttle: the time it stored goes back 61 seconds. */
	private static void minutePasses() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("data").getPath(), null, 0);
		// Moves the stored time back 61 seconds, one more than a minute, in the row with id 2.
		db.execSQL("UPDATE statusrequestObj SET date = date - 61 WHERE statusrequest_id = 2");
		db.close();
	}

	/** The list is asked for again only when the system info's list timestamp changed; system info at most once a minute. */
	@Test
	public void companyListIsFetchedAgainOnlyWhenItsTimestampChanges() {
		Device d = SettingsTest.open("menu_call");
		d.waitFor("the company list", 10000, () -> sent("FavoriteListRequest") == 1);
		int info = sent("SystemInfoRequest");
		// Opening the home company setting within the minute must not ask for system info again.
		d.tap("menu_settings");
		d.tap("settings_home_company_button");
		d.back();
		assertEquals("within a minute", info, sent("SystemInfoRequest"));

		minutePasses();
		d.tap("settings_home_company_button");
		d.waitFor("system info", 10000, () -> sent("SystemInfoRequest") == info + 1);
		d.pass(1000);
		d.back();
		assertEquals("same timestamp", 1, sent("FavoriteListRequest"));

		// Moving the file's modification time an hour ahead changes the list timestamp; the
		// finally block restores the time for the other tests.
		File list = new File("stubs/data/companies.json");
		long modified = list.lastModified();
		try {
			list.setLastModified(modified + 3600_000);
			minutePasses();
			d.tap("settings_home_company_button");
			d.waitFor("the changed company list", 10000, () -> sent("FavoriteListRequest") == 2);
		} finally {
			list.setLastModified(modified);
		}
	}
}
