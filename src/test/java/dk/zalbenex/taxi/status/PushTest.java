/*
 * Feeds push messages to the device and checks their effects. Status pushes refresh the Status tab
 * and raise a notification that opens the tab on both a warm and a cold start. The push token is
 * stored with the next order, and a deleted-messages notice becomes a notification. status()
 * builds the payload that StatusTest also uses, and rows() counts stored statuses to show which
 * pushes were kept.
 */
package dk.zalbenex.taxi.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Notification;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dk.zalbenex.taxi.database.DbAdapter;
import dk.zalbenex.taxi.mainmenu.MainMenu;
import launcher.Device;
import launcher.Servers;
import stubs.DispatchServer;

/** Push messages: status updates, their notification, the token and the deleted-messages notice. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Before
	public void servers() throws Exception {
		Servers.start();
		DispatchServer.reset();
	}

	/** A status push for the order, as the dispatch's push service sends it. */
	static Map<String, String> status(String ref, long date, int type, String more) {
		Map<String, String> m = new HashMap<>();
		// The type is sent as a JSON string and the date in Unix seconds. more is raw JSON added
		// inside the object, so it must be empty or begin with a comma.
		m.put("STATUS_MESSAGES", "{\"id\":\"" + ref + "\",\"date\":" + date + ",\"type\":\"" + type + "\"" + more + "}");
		// The alert text becomes the notification text checked below; for example, type 1 gives
		// "State 1".
		m.put("aps", "{\"alert\":\"State " + type + "\",\"sound\":\"default\"}");
		return m;
	}

	static String newestNotification(Device d) {
		// Reads the text of the last posted notification; this fails if none was posted.
		return d.notifications().get(d.notifications().size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void statusPushesRefreshTheListAndTheirNotificationOpensTheStatusTab() {
		Device d = new Device();
		String ref = StatusTest.order(d);
		long now = System.currentTimeMillis() / 1000;
		d.tap("menu_status");
		d.waitForText("Order received");
		d.push(status(ref, now + 5, 1, ",\"driver\":\"101\",\"lat\":\"53.47\",\"lon\":\"9.99\""));
		assertNotNull(d.find("Taxi 101 - on the way to you"));
		assertEquals("State 1", newestNotification(d));
		d.push(status(ref, now + 10, 6, ",\"price\":\"25.50\""));
		// Type 6 with a price ends the trip and shows the amount paid.
		assertNotNull("the end of the trip shows", d.find("Paid = 25.50"));

		// warm start: the running menu switches to the Status tab
		Activity menu = d.activity();
		d.tap("menu_order");
		d.tapNotification();
		// The same activity instance shows that the warm start reused the running menu instead of
		// launching another.
		assertSame(menu, d.activity());
		assertNotNull(d.find("Paid = 25.50"));

		// cold start: the app was closed
		d.tap("menu_order");
		// Backing out closes the app, so the next notification tap has to start it.
		d.back();
		d.push(status(ref, now + 15, 13, ""));
		d.tapNotification();
		assertEquals(MainMenu.class, d.activity().getClass());
		d.waitForText("Please rate your driver");
	}

	@Test
	public void theTokenGoesWithTheNextOrderAndDeletedMessagesAreNoticed() {
		Device d = new Device();
		d.pushToken("token-1");
		StatusTest.order(d);
		DbAdapter db = StatusTest.db();
		// The token given before ordering must be in the configuration once the order is placed.
		assertEquals("token-1", db.getConfigPushid());
		db.close();
		d.pushesDeleted();
		assertEquals(d.activity().getString(dk.pelvovia.Taxi.R.string.gcm_deleted), newestNotification(d));
	}

	/** A status is stored when it is newer than the stored one or of another type; else dropped. */
	@Test
	public void aPushIsTakenWhenNewerOrOfAnotherType() {
		Device d = new Device();
		String ref = StatusTest.order(d);
		long t = System.currentTimeMillis() / 1000 + 100;
		d.push(status(ref, t, 1, ""));
		d.push(status(ref, t, 1, ""));
		// The order already holds one status, so the first push makes two and the identical second
		// is dropped, leaving two.
		assertEquals("same type, same time", 2, rows(ref));
		d.push(status(ref, t + 1, 1, ""));
		assertEquals("same type, newer", 3, rows(ref));
		d.push(status(ref, t - 50, 3, ""));
		assertEquals("another type, older", 4, rows(ref));
		d.push(status("XX9999", t + 2, 5, ""));
		// A push for an unknown ref raises no notification, so the newest one is still from the
		// type 3 push.
		assertEquals("an unknown order is not shown", "State 3", newestNotification(d));
	}

	static int rows(String ref) {
		DbAdapter db = StatusTest.db();
		int n = db.fetchStatusObjectList(ref).size();
		db.close();
		return n;
	}
}
