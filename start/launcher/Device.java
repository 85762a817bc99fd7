/*
 * Drives the app under Robolectric as a user and the platform would, through one Device made per
 * run. The device keeps its own list of activity controllers in start order, top last. start()
 * adds to this list and taskFlags() and followActivities() take from it. home(), rotate() and
 * reopen() act on its last entry, so they need a started activity. Every user action finds its
 * view among the shown windows, acts on it, and then calls pass(): this runs the main looper in 50
 * ms steps, and after each step it starts the intents the app sent and destroys activities that
 * are finishing. Intents that no activity of the app takes go into external instead.
 */
package launcher;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device the app runs on under Robolectric: it starts activities as Android would, lets time
 * pass, and passes on what a user does (tap, type, back, a GPS fix). It holds no job logic:
 * what runs is the app's own code.
 */
public class Device {

	/**
	 * All system services and shadows below are reached through this one Robolectric application,
	 * so what is set through it is what the app reads.
	 */
	private final Application _app = RuntimeEnvironment.getApplication();
	/**
	 * Only the app's own activities, oldest first; get() on a controller gives its current
	 * activity, which after rotate() is the new instance.
	 */
	private final List<ActivityController<? extends Activity>> _activities = new ArrayList<>();
	/** Intents that no activity of the app takes (a call, a browser, the home screen). */
	public final List<Intent> external = new ArrayList<>();

	public Device() {
		// Granted before any activity starts, so the app's first permission checks pass; deny()
		// and Start's deny steps withdraw single ones afterwards.
		shadowOf(_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		location(true);
		// A Wi-Fi connection, named as a device names it.
		_wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// newInstance takes no type name, so the private field is set by reflection; code that
		// asks getTypeName() then sees WIFI.
		ReflectionHelpers.setField(_wifi, "mTypeName", "WIFI");
		// Comes after _wifi is assigned: network(true) hands that object to the shadow, and a null
		// there would mean no connection.
		network(true);
	}

	/**
	 * Made once; network() switches the shadow between this object and null, so on, off, on gives
	 * back the same connection.
	 */
	private final NetworkInfo _wifi;

	/** Switches the Wi-Fi connection on or off. */
	public void network(boolean on) {
		// A null active network is what the app sees when the device has no connection.
		shadowOf((ConnectivityManager) _app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on ? _wifi : null);
	}

	/** Switches location (GPS and network positioning) on or off in the device's settings. */
	public void location(boolean on) {
		LocationManager lm = (LocationManager) _app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
	}

	/** Withdraws permissions from the app, as a user does in the device's settings. */
	public void deny(String... permissions) {
		shadowOf(_app).denyPermissions(permissions);
	}

	/** Answers the system's permission dialog of the top activity: allows or denies all that it asks for. */
	public void answerPermissions(boolean allow) {
		// The shadow records the last request made by the top activity; an activity that never
		// asked gives null and the assertion below.
		org.robolectric.shadows.ShadowActivity.PermissionsRequest r = shadowOf(activity()).getLastRequestedPermission();
		if (r == null)
			throw new AssertionError("no permission was asked for");
		int[] results = new int[r.requestedPermissions.length];
		// One result per permission, all the same, since the answer covers the whole dialog.
		java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (allow)
			shadowOf(_app).grantPermissions(r.requestedPermissions);
		activity().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
		// Lets the app's reaction to the answer run, including any activity it starts.
		pass(300);
	}

	/** Leaves the app with Home and comes back to it from the recent apps. */
	public void away() {
		home();
		reopen();
	}

	/** The phone number the SIM card reports. */
	public void sim(String number) {
		shadowOf((TelephonyManager) _app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(number);
	}

	/** Starts the launcher activity of the manifest, as a tap on the app's icon does. */
	public Activity launch() {
		// The package manager resolves the manifest's MAIN/LAUNCHER activity for the app's
		// package.
		Intent i = _app.getPackageManager().getLaunchIntentForPackage(_app.getPackageName());
		start(i);
		return activity();
	}

	/** Starts the activity of the app that the intent names. */
	@SuppressWarnings("unchecked")
	public Activity start(Intent i) {
		ComponentName c = i.getComponent();
		// An explicit component is taken as it is; only an implicit intent is resolved.
		if (c == null) {
			ResolveInfo ri = _app.getPackageManager().resolveActivity(i, 0);
			// Only a resolution into the app's own package counts; one that points elsewhere is
			// treated like no match.
			if (ri != null && ri.activityInfo.packageName.equals(_app.getPackageName()))
				c = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
		}
		if (c == null) {
			// Recorded rather than started, so a caller can check what would have left the app
			// (for example a dial intent that no app activity takes); start then returns null.
			external.add(i);
			System.out.println("started outside the app: " + i);
			return null;
		}
		// When taskFlags reused a running activity, that one is already on top and nothing new is
		// built.
		if (taskFlags(i, c.getClassName()))
			return activity();
		try {
			// The class named by the component is loaded and assumed to be an Activity.
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(c.getClassName());
			// setup() takes the new activity through create, start, post-create, resume and
			// visible, and it goes on top of the list.
			_activities.add(Robolectric.buildActivity(cls, i).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		return activity();
	}

	/**
	 * CLEAR_TOP and SINGLE_TOP on an activity that runs already, as Android's task does: the ones
	 * above it close, and with SINGLE_TOP it takes the intent in onNewIntent (true); else false,
	 * and a new one starts (after the old one closed, with CLEAR_TOP).
	 */
	private boolean taskFlags(Intent i, String cls) {
		boolean clearTop = (i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0, singleTop = (i.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		int k = _activities.size() - 1;
		// Searches from the top, so the newest instance of the class is the one reused or cleared.
		while (k >= 0 && !_activities.get(k).get().getClass().getName().equals(cls))
			k--;
		// With the list A, B, C and an intent for B: CLEAR_TOP with SINGLE_TOP destroys C and
		// gives B the intent. CLEAR_TOP alone destroys C and B, and start() then builds a new B on
		// A. SINGLE_TOP alone builds a new B on top, since B is not the top. SINGLE_TOP for C
		// hands the intent to C.
		if (k < 0 || !clearTop && (!singleTop || k != _activities.size() - 1))
			return false;
		while (_activities.size() > k + 1)
			_activities.remove(_activities.size() - 1).pause().stop().destroy();
		if (!singleTop) {
			_activities.remove(k).pause().stop().destroy();
			return false;
		}
		_activities.get(k).newIntent(i);
		// An intent that reaches a running activity after home() also brings the app back to the
		// foreground.
		if (_away)
			reopen();
		return true;
	}

	/** The activity on top. */
	public Activity activity() {
		// Null only before the first start or once every activity has finished.
		return _activities.isEmpty() ? null : _activities.get(_activities.size() - 1).get();
	}

	/** Lets the given time pass, on the clock and for the servers' answers. */
	public void pass(long millis) {
		// pass(120) runs the looper for 50, 50 and 20 ms; pass(100) for 50, 50 and 0; pass(0) once
		// for 0 ms with no sleep.
		long step = 50;
		for (long t = 0; t <= millis; t += step) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, millis - t)));
			// Following after every step lets an activity started mid-wait get the rest of the
			// time.
			followActivities();
			if (millis > 0) {
				try {
					// A real 5 ms per step lets other threads, such as the replacement servers and
					// their answers, make progress; pass(1000) sleeps about 105 ms in all.
					Thread.sleep(5);
				} catch (InterruptedException e) {
					// An interrupt ends the wait at once, without the final idle below.
					return;
				}
			}
		}
		// Runs whatever is due now, with no further clock advance.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main thread run until the condition holds, or fails after the given real time. */
	public void waitFor(String what, long millis, java.util.function.BooleanSupplier condition) {
		// The deadline is in real time, since each round advances the looper by only 50 ms and
		// takes a few real milliseconds.
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("waited in vain for " + what + "\n" + screen());
			pass(50);
		}
	}

	/** Waits until the screen shows the text. */
	public void waitForText(String text) {
		// Up to 15 s of real time; the text counts when find() matches it by id name, whole text
		// or part.
		waitFor("'" + text + "'", 15000, () -> find(text) != null);
	}

	private void followActivities() {
		Intent next;
		// The shadow only records the app's startActivity calls; each one is taken here and run
		// through start(), so it ends on the list or in external.
		while ((next = shadowOf(_app).getNextStartedActivity()) != null)
			start(next);
		// Runs from the top down, so removing an entry leaves the indices still to visit
		// unchanged.
		for (int k = _activities.size() - 1; k >= 0; k--) {
			ActivityController<? extends Activity> c = _activities.get(k);
			if (c.get().isFinishing()) {
				_activities.remove(k);
				c.pause().stop().destroy();
			}
		}
	}

	// ------------------------------------------------------------------------------------------
	// What a user does

	/** A GPS fix, as the location service would deliver it. */
	public void gps(double lat, double lon, float accuracy) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(accuracy);
		// Time and elapsed realtime are those of now, so a check of the fix's age sees a fresh
		// one.
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// The shadow hands the fix to the app's location listeners.
		shadowOf((LocationManager) _app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		pass(100);
	}

	/** Taps the view that has this id name or shows this text. */
	public void tap(String what) {
		View v = need(what);
		// A view inside a list row is tapped through the list, as Android does for a row, when the
		// list has an item click listener.
		AdapterView<?> list = adapterViewOf(v);
		if (list != null && list.getOnItemClickListener() != null) {
			View row = rowOf(list, v);
			// The position comes from the row, the list's direct child that holds v, not from v.
			int pos = list.getPositionForView(row);
			list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		} else if (list == null && clickable(v).isClickable())
			clickable(v).performClick();
		else
			touch(v);
		// Lets the click's effects run, such as an activity it starts.
		pass(300);
	}

	/** A finger down and up on the middle of the view: the window hands it to what lies on top there. */
	private void touch(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// The middle of the view in window coordinates: the events go to the root, and the
		// window's hit testing picks the receiver, so a view laid over it in the same window takes
		// them.
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
			v.getRootView().dispatchTouchEvent(e);
			// Recycled after dispatch, since obtained events come from a pool.
			e.recycle();
		}
	}

	/** Taps the view that has this id name or shows this text at a point given as fractions of its width and height (a map). */
	public void tapAt(String what, float fx, float fy) {
		View v = need(what);
		long t = SystemClock.uptimeMillis();
		// Coordinates are relative to the view, since the events go straight to it: a 400 × 300
		// view with 0.5 and 0.25 gets (200, 75).
		float x = v.getWidth() * fx, y = v.getHeight() * fy;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		pass(500);
	}

	/** Presses and holds on the view that has this id name or shows this text. */
	public void longTap(String what) {
		View v = need(what);
		AdapterView<?> list = adapterViewOf(v);
		// As in tap(), a row in a list with a long-click item listener goes through the list.
		if (list != null && list.getOnItemLongClickListener() != null) {
			View row = rowOf(list, v);
			int pos = list.getPositionForView(row);
			// The listener is called directly with the row and its position.
			list.getOnItemLongClickListener().onItemLongClick(list, row, pos, list.getItemIdAtPosition(pos));
		} else
			clickable(v).performLongClick();
		pass(300);
	}

	/** Types the text into the field that has this id name or hint, and presses the keyboard's Done. */
	public void type(String what, String text) {
		View v = need(what);
		// The found view may be a container found by its id; then the first shown text field
		// inside it is used.
		EditText e = v instanceof EditText ? (EditText) v : firstOf(v, EditText.class);
		if (e == null)
			throw new AssertionError("no text field at " + what);
		// Focused first, as a user's tap into the field would focus it.
		e.requestFocus();
		e.setText(text);
		// Done runs the field's editor action, so code that acts when typing ends is reached.
		e.onEditorAction(EditorInfo.IME_ACTION_DONE);
		pass(300);
	}

	/** Turns the shown date picker to the date (month 1-12), as a user scrolls its wheels. */
	public void date(int year, int month, int day) {
		DatePicker p = shownOf(DatePicker.class);
		// DatePicker months run from 0, so month 3 becomes 2.
		p.updateDate(year, month - 1, day);
		pass(300);
	}

	/** Turns the shown time picker to the time, hour first, as a user scrolls its wheels. */
	public void time(int hour, int minute) {
		TimePicker p = shownOf(TimePicker.class);
		p.setHour(hour);
		p.setMinute(minute);
		pass(300);
	}

	private <T> T shownOf(Class<T> type) {
		List<View> w = windows();
		// Top window first, so a picker in a dialog wins over one in the activity behind it.
		for (int k = w.size() - 1; k >= 0; k--) {
			T f = firstOf(w.get(k), type);
			if (f != null)
				return f;
		}
		throw new AssertionError("no " + type.getSimpleName() + " is shown\n" + screen());
	}

	/** Presses a hardware key (KeyEvent.KEYCODE_BACK, KEYCODE_MENU) on the top window, at the uptime clock's time. */
	public void key(int code) {
		// The top window's root gets the key, so an open dialog handles Back before the activity
		// does.
		View root = top();
		long t = SystemClock.uptimeMillis();
		root.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
		root.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0));
		pass(300);
	}

	public void back() {
		key(KeyEvent.KEYCODE_BACK);
	}

	/**
	 * Set by home() and cleared by reopen(); taskFlags() reads it to bring the app back when a
	 * running activity takes a new intent after Home.
	 */
	private boolean _away;

	/** The Home key: the app goes to the background, its top activity pauses and stops. */
	public void home() {
		// Only the top activity is paused and stopped, and it stays in the list.
		_activities.get(_activities.size() - 1).pause().stop();
		_away = true;
		pass(300);
	}

	/** The screen turns: the top activity is destroyed and made again from its saved state. */
	public void rotate() {
		// The controller stays in the list; its get() then gives the new activity.
		_activities.get(_activities.size() - 1).recreate();
		pass(300);
	}

	/** Back to the app from the recent apps: its top activity starts and resumes again. */
	public void reopen() {
		_away = false;
		// restart() and resume() reverse what home() did to the same activity.
		_activities.get(_activities.size() - 1).restart().resume();
		pass(300);
	}

	// ------------------------------------------------------------------------------------------
	// What the platform delivers

	/** The app's messaging service of the manifest, created as the platform creates it. */
	private FirebaseMessagingService messaging() {
		// The service is found by the messaging action within the app's own package, as the
		// manifest declares it.
		Intent i = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(_app.getPackageName());
		try {
			Class<?> cls = Class.forName(_app.getPackageManager().resolveService(i, 0).serviceInfo.name);
			// A new service is built and created on every call, so nothing it holds carries over
			// from one push to the next.
			return (FirebaseMessagingService) Robolectric.buildService(cls.asSubclass(android.app.Service.class), i).create().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A push message with this data map, delivered to the app's messaging service. */
	public void push(Map<String, String> data) {
		messaging().onMessageReceived(new RemoteMessage(data));
		pass(300);
	}

	/** A new push token for the app. */
	public void pushToken(String token) {
		messaging().onNewToken(token);
		pass(300);
	}

	/** The messaging service tells the app that pending messages were deleted. */
	public void pushesDeleted() {
		messaging().onDeletedMessages();
		pass(300);
	}

	/** The shown notifications. */
	public List<Notification> notifications() {
		// Read from the shadow of the notification manager, so only notifications posted through
		// it appear.
		return shadowOf((NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Taps the newest notification: its content intent is sent, as the status bar does. */
	public void tapNotification() {
		List<Notification> all = notifications();
		if (all.isEmpty())
			throw new AssertionError("no notification is shown");
		try {
			// Sends the last one in the list; the activity it starts is picked up by
			// followActivities() during the pass below.
			all.get(all.size() - 1).contentIntent.send();
		} catch (PendingIntent.CanceledException e) {
			throw new IllegalStateException(e);
		}
		pass(300);
	}

	// ------------------------------------------------------------------------------------------
	// What a user sees

	/** The root views of the windows that are shown, the top one last. */
	public List<View> windows() {
		List<View> shown = new ArrayList<>();
		// The window manager's private list of root views, in the order they were added, so a
		// dialog opened over the activity comes after it.
		List<View> all = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
		for (View v : all)
			if (v.getVisibility() == View.VISIBLE && v.getWindowVisibility() == View.VISIBLE && v.isAttachedToWindow())
				shown.add(v);
		return shown;
	}

	private View top() {
		List<View> w = windows();
		if (w.isEmpty())
			throw new AssertionError("no window is shown");
		return w.get(w.size() - 1);
	}

	/** The shown view with this id name, or else with this text (whole, then in part), top window first. */
	public View find(String what) {
		List<View> w = windows();
		// Each pass searches all windows before the next pass begins: an id name "ok" in the
		// activity wins over the text "ok" in a dialog on top.
		for (int pass = 0; pass < 3; pass++)
			for (int k = w.size() - 1; k >= 0; k--) {
				View v = find(w.get(k), what, pass);
				if (v != null)
					return v;
			}
		return null;
	}

	private View find(View v, String what, int pass) {
		// A hidden view hides its whole subtree, so nothing inside it is found.
		if (!v.isShown())
			return null;
		// getId() > 0 leaves out views with no id.
		if (pass == 0 && v.getId() > 0 && what.equals(idName(v)))
			return v;
		if (v instanceof TextView) {
			String t = textOf((TextView) v);
			// A part match on an empty string holds for any text view, so find("") gives the first
			// shown one.
			if (pass == 1 && t.equals(what) || pass == 2 && t.contains(what))
				return v;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), what, pass);
				if (f != null)
					return f;
			}
		return null;
	}

	private View need(String what) {
		View v = find(what);
		if (v == null)
			throw new AssertionError("nothing shows '" + what + "'\n" + screen());
		return v;
	}

	private static String idName(View v) {
		try {
			// An id with no resource entry throws here and gives an empty name, which never equals
			// a non-empty name that is searched for.
			return v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return "";
		}
	}

	private static String textOf(TextView t) {
		String s = t.getText() == null ? "" : t.getText().toString();
		// An empty field falls back to its hint, so a blank text field is found by the hint it
		// shows.
		if (s.isEmpty() && t.getHint() != null)
			s = t.getHint().toString();
		return s;
	}

	/** The view itself when it takes clicks, else its first descendant or nearest ancestor that does. */
	private static View clickable(View v) {
		if (v.isClickable())
			return v;
		// A container is replaced by its first clickable descendant, searched depth first.
		View d = v instanceof ViewGroup ? firstClickable((ViewGroup) v) : null;
		if (d != null)
			return d;
		// What a finger on it reaches: a clickable view laid over the same place, or an ancestor.
		for (View c = v; c.getParent() instanceof ViewGroup; c = (View) c.getParent()) {
			ViewGroup p = (ViewGroup) c.getParent();
			// Both hit rectangles are in the parent's coordinates, so the centre of c can be
			// tested against each sibling.
			Rect r = new Rect(), s = new Rect();
			c.getHitRect(r);
			// From the last child down, since later children are drawn above earlier ones.
			for (int i = p.getChildCount() - 1; i >= 0; i--) {
				p.getChildAt(i).getHitRect(s);
				if (p.getChildAt(i) != c && p.getChildAt(i).isShown() && p.getChildAt(i).isClickable() && s.contains(r.centerX(), r.centerY()))
					return p.getChildAt(i);
			}
			if (p.isClickable())
				return p;
		}
		// Nothing clickable was found: v itself comes back, and tap() then sends a touch.
		return v;
	}

	private static View firstClickable(ViewGroup g) {
		for (int i = 0; i < g.getChildCount(); i++) {
			View c = g.getChildAt(i);
			// A shown clickable child is taken before its own children are searched.
			if (c.isShown() && c.isClickable())
				return c;
			if (c instanceof ViewGroup && (c = firstClickable((ViewGroup) c)) != null)
				return c;
		}
		return null;
	}

	private static <T> T firstOf(View v, Class<T> type) {
		// v itself counts, and the search goes depth first in child order.
		if (type.isInstance(v) && v.isShown())
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T f = firstOf(((ViewGroup) v).getChildAt(i), type);
				if (f != null)
					return f;
			}
		return null;
	}

	private static AdapterView<?> adapterViewOf(View v) {
		// v itself is not considered; the nearest AdapterView ancestor wins.
		for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent())
			if (p instanceof AdapterView)
				return (AdapterView<?>) p;
		return null;
	}

	private static View rowOf(AdapterView<?> list, View v) {
		// Climbs until the parent is the list; tap() and longTap() call it only for a list found
		// among v's ancestors.
		while (v.getParent() != list)
			v = (View) v.getParent();
		return v;
	}

	/** The texts of the shown views, a line each, with their id names; the top window last. */
	public String screen() {
		StringBuilder b = new StringBuilder();
		// The latest toast's text comes first, on one line, with line breaks shown as '|'.
		if (ShadowToast.getTextOfLatestToast() != null)
			b.append("--- latest toast: ").append(ShadowToast.getTextOfLatestToast().trim().replace('\n', '|')).append('\n');
		for (View w : windows()) {
			b.append("--- window ").append(w.getClass().getSimpleName()).append('\n');
			texts(w, b, "");
		}
		Toast toast = ShadowToast.getLatestToast();
		// The view that ShadowTextToast gives text toasts makes their text appear here as well.
		if (toast != null && toast.getView() instanceof TextView)
			b.append("--- last toast: ").append(((TextView) toast.getView()).getText()).append('\n');
		return b.toString();
	}

	private static void texts(View v, StringBuilder b, String indent) {
		if (!v.isShown())
			return;
		String id = v.getId() > 0 ? idName(v) : "";
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String s = t.getText() == null ? "" : t.getText().toString().replace('\n', '|');
			// Text fields print even when empty, so a blank field still shows, with its hint.
			if (!s.isEmpty() || t instanceof EditText) {
				b.append(indent).append(id.isEmpty() ? "" : "[" + id + "] ").append(s);
				if (t instanceof EditText && s.isEmpty() && t.getHint() != null)
					b.append("(hint: ").append(t.getHint()).append(')');
				// A checkable text view, such as a check box, shows whether it is on.
				if (t instanceof Checkable)
					b.append(((Checkable) t).isChecked() ? " (on)" : " (off)");
				if (!t.isEnabled())
					b.append(" (disabled)");
				b.append('\n');
			}
		} else if (!id.isEmpty() && !(v instanceof ViewGroup))
			b.append(indent).append('[').append(id).append("]\n");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), b, indent);
	}

	/** Draws the shown windows, the activity's size, dialogs centred on it, into a PNG. */
	public void shot(File png) throws IOException {
		List<View> w = windows();
		// The first shown window sets the size, which is the activity's when its window was added
		// first; with no window shown this throws.
		View base = w.get(0);
		// At least 1 × 1, since a bitmap cannot have a zero side, as a view not yet laid out has.
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		c.drawColor(Color.WHITE);
		for (View v : w) {
			c.save();
			// The other windows are centred: on a 1080 × 1920 base, an 800 × 600 dialog is drawn
			// at (140, 660).
			c.translate((base.getWidth() - v.getWidth()) / 2f, v == base ? 0 : (base.getHeight() - v.getHeight()) / 2f);
			v.draw(c);
			c.restore();
		}
		// Creates the folders of the path on first use.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
