/*
 * Drives the Status tab: the order list, polling limits, one order's details and actions, and the
 * rate-the-app prompt. order() places a first order through the Order tab, including the details
 * and consent dialogs, and orderAgain() repeats it and reads the bookref from the confirmation.
 * states() moves the stub's clock to put an order in a given state, sent() counts requests the
 * stub received, and newest() reads the latest stored state. FollowTaxiTest and PushTest reuse
 * these helpers, so their behaviour is shared.
 */
package dk.zalbenex.taxi.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dk.zalbenex.taxi.database.DbAdapter;
import dk.zalbenex.taxi.mainmenu.OrderFormTest;
import dk.zalbenex.taxi.preference.SettingsTest;
import dk.zalbenex.taxi.status.StatusDetailedFragment.StatusState;
import launcher.Device;
import launcher.Servers;
import stubs.DispatchServer;

/** The Status tab: the order list, one order's details and the rate-the-app prompt. */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {

	@Before
	public void servers() throws Exception {
		Servers.start();
		DispatchServer.reset();
	}

	/** Starts the app and places an order through the Order tab, as a user does; returns its bookref. */
	static String order(Device d) {
		OrderFormTest.start(d);
		OrderFormTest.fix(d, 53.4601, 9.9822);
		d.waitForText("Hölertwiete 5");
		d.tap("mainmenu_order_button");
		SettingsTest.details(d, "Anna Test", "40123456");
		d.tap("missingdetails_done_button");
		if (d.find("Save") != null) // asked on the app's first order only
			d.tap("Save");
		return orderAgain(d);
	}

	/** Orders once more with the filled-in form; returns the new bookref. */
	static String orderAgain(Device d) {
		OrderFormTest.later(d);
		d.tap("mainmenu_order_button");
		// button1 is Android's positive dialog button; it confirms the order, and the second tap
		// below dismisses the confirmation.
		d.tap("button1");
		d.waitForText("booked");
		// The confirmation reads "Order <ref> booked: ...", so its second word is the bookref.
		String ref = ((android.widget.TextView) d.find("booked")).getText().toString().split(" ")[1];
		d.tap("button1");
		return ref;
	}

	static DbAdapter db() {
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication());
		db.open();
		return db;
	}

	/** Lets the dispatcher's clock run until the order has passed this many states (20 s each); returns the time let pass. */
	static long states(String ref, double states) {
		DbAdapter db = db();
		// The stored pickup date is in seconds and is turned into milliseconds.
		long pickup = db.fetchOrderObject(ref).getDate() * 1000;
		db.close();
		// later is max(now, pickup - 40 s) + states × 20 s - now. With the pickup far ahead and
		// states 2.1, the clock moves to 2 s after pickup. With the pickup already past and states
		// 1.5, it moves 30000 ms.
		long now = System.currentTimeMillis(), later = Math.max(now, pickup - 40000) + (long) (states * 20000) - now;
		DispatchServer.later(later);
		return later;
	}

	public static int sent(String request) {
		// Only exact matches of the request name count.
		return Collections.frequency(DispatchServer.requests(), request);
	}

	static StatusState newest(String ref) {
		DbAdapter db = db();
		StatusState s = db.fetchNewestStatusObject(ref).getStatus_type();
		db.close();
		return s;
	}

	/**
	 * The same depth-first search as FollowTaxiTest.map, used to reach the picker inside a dialog.
	 */
	static TimePicker timePicker(View v) {
		if (v instanceof TimePicker)
			return (TimePicker) v;
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			TimePicker t = timePicker(((android.view.ViewGroup) v).getChildAt(i));
			if (t != null)
				return t;
		}
		return null;
	}

	@Test
	public void orderListShowsTheReportedStateAndDeletesAFinishedOrder() {
		Device d = new Device();
		String ref = order(d);
		states(ref, 1.5);
		d.tap("menu_status");
		d.waitForText("Looking for a taxi");
		// The first visit to the tab polls once.
		assertEquals(1, sent("OrderStatusRequest"));
		d.home();
		d.reopen();
		// Going home and reopening within a minute must not poll again.
		assertEquals("at most once a minute", 1, sent("OrderStatusRequest"));

		d.longTap("Looking for a taxi");
		// A long tap on an order still under way offers no Delete.
		assertNull("an order under way is kept", d.find("Delete order"));
		d.tap("Looking for a taxi");
		d.tap("Cancel order");
		d.tap("Yes, cancel");
		d.waitForText("Cancelled by you");
		assertEquals(1, sent("CancelOrderRequest"));
		d.longTap("Cancelled by you");
		d.tap("Delete order");
		assertNotNull(d.find("You have no orders."));
	}

	@Test
	public void detailsChangeThePickupTimeAndMessageTheDriver() {
		DbAdapter db = db();
		db.setConfigNumPeople(5); // the user's default: five passengers
		db.close();
		Device d = new Device();
		String ref = order(d);
		d.tap("menu_status");
		d.waitForText("Order received");
		d.tap("Order received");
		d.tap("Change pickup time");
		d.tap("button1");
		TimePicker picker = timePicker(d.windows().get(d.windows().size() - 1));
		// Moves the pickup one hour later, with the hour wrapping from 23 to 0.
		picker.setHour((picker.getHour() + 1) % 24);
		int hour = picker.getHour(), minute = picker.getMinute();
		d.tap("button1");
		// The changed time is sent as a second order request.
		d.waitFor("the changed order", 10000, () -> sent("MobileOrderRequest") == 2);
		db = db();
		Calendar pickup = Calendar.getInstance();
		pickup.setTimeInMillis(db.fetchOrderObject(ref).getDate() * 1000);
		// Compares minutes since midnight in local time; for example, 14:05 gives 845.
		assertEquals(hour * 60 + minute, pickup.get(Calendar.HOUR_OF_DAY) * 60 + pickup.get(Calendar.MINUTE));
		assertEquals("passengers kept for the change", 5, db.fetchOrderObject(ref).getOrderNumPeople());
		db.close();
		d.waitFor("the list", 10000, () -> d.find("favorites_listview") != null);

		d.push(PushTest.status(ref, System.currentTimeMillis() / 1000 + 5, 1, ",\"driver\":\"101\""));
		d.tap("on the way to you");
		d.tap("Message the driver");
		d.type("comment_text", "I wait at the door");
		d.tap("comment_done_button");
		d.waitFor("the message", 10000, () -> sent("SendMessageRequest") == 1);
		DispatchServer.reset(); // the dispatcher no longer knows the order: its reply carries the error
		OrderFormTest.later(d);
		d.tap("Message the driver");
		d.type("comment_text", "Are you near?");
		d.tap("comment_done_button");
		d.waitForText("The order could not be found.");
	}

	@Test
	public void aPaidOrderBringsTheRateTheAppPromptAndTheAnswerIsStored() {
		Device d = new Device();
		String ref = order(d);
		long now = System.currentTimeMillis() / 1000;
		d.push(PushTest.status(ref, now + 5, StatusState.STATE_PAYMENT_RECEIVED.value, ",\"price\":\"12.00\""));
		d.tap("menu_status");
		d.waitForText("Do you like the app?");
		d.tap("Later");
		DbAdapter db = db();
		AppRateObject rate = db.fetchAppRateObject(1);
		db.close();
		assertEquals(0, rate.getState());
		// The next prompt is due 24 hours after now, within 5 s.
		assertEquals("asks again a day later", now + 24 * 3600, rate.getDate(), 5);
	}

	/** An order stored without a status shows "?", can be deleted and keeps the other orders polled. */
	@Test
	public void anOrderWithoutAStatusLeavesTheOthersPolled() {
		Device d = new Device();
		String ref = order(d);
		DbAdapter db = db();
		OrderObject o = db.fetchOrderObject(ref);
		// A second order with a new ref but no status row.
		db.createOrderObject(o.getDate(), o.getDate(), "Anna Test", o.getOrderAddress_id(), 0, 1, "40123456", 0, "",
				"HH0001", o.getOrderAccountInfo(), o.getOrderUrl(), 1, null, "", "");
		db.close();
		d.tap("menu_status");
		// Only one status request is sent: the other order is polled while this one shows "?".
		d.waitFor("the other order's status request", 10000, () -> sent("OrderStatusRequest") == 1);
		d.longTap("?");
		d.tap("Delete order");
		assertNull(d.find("?"));
		assertNotNull(d.find("Order received"));
	}

	/** Paid, cancelled, rated and unknown orders are not asked for again; the rest are. */
	@Test
	public void finishedStatesEndPolling() {
		Device d = new Device();
		// order() places the first order and orderAgain() four more, so there are five refs
		// matching the five states below.
		String[] refs = { order(d), orderAgain(d), orderAgain(d), orderAgain(d), orderAgain(d) };
		StatusState[] states = { StatusState.STATE_PAYMENT_RECEIVED, StatusState.STATE_CANCELLED_BY_DRIVER,
				StatusState.STATE_RATE_DRIVER, StatusState.STATE_UNKNOWN, StatusState.STATE_TAXIMETER_OFF };
		long t = System.currentTimeMillis() / 1000 + 5;
		for (int i = 0; i < refs.length; i++)
			d.push(PushTest.status(refs[i], t, states[i].value, ""));
		d.tap("menu_status");
		// Taximeter off is not final: a poll follows, and the stub answers with order registered.
		d.waitFor("the answer for the trip that ended", 10000, () -> newest(refs[4]) == StatusState.STATE_ORDER_REGISTERED);
		for (int i = 0; i < 4; i++)
			assertEquals(states[i], newest(refs[i]));
	}

	/** Confirming is offered once ten minutes have passed since the pickup time or the last confirmation. */
	@Test
	public void reconfirmTenMinutesAfterThePickupTime() {
		Device d = new Device();
		String ref = order(d);
		d.tap("menu_status");
		d.waitForText("Order received");
		// 599 s is just under ten minutes and 601 s just over.
		for (long ago : new long[] { 599, 601 }) {
			DbAdapter db = db();
			OrderObject o = db.fetchOrderObject(ref);
			o.setConfirmedDate(System.currentTimeMillis() / 1000 - ago);
			db.updateOrder(o.getOrderId(), o);
			db.close();
			d.tap("Order received");
			assertEquals("confirmed " + ago + " s ago", ago > 600, d.find("Confirm order").isEnabled());
			// The details screen is left only in the first round; in the second round the now
			// enabled button is tapped.
			if (ago < 600)
				d.back();
		}
		d.tap("Confirm order");
		d.waitFor("the confirmation", 10000, () -> sent("ConfirmOrderRequest") == 1);
		d.waitForText("Order received");
		d.tap("Order received");
		// Confirming starts the ten minutes again, so the button is disabled once more.
		assertFalse("another ten minutes", d.find("Confirm order").isEnabled());
	}
}
