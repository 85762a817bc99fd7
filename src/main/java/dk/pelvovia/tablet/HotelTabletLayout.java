/*
 * Runs the hotel tablet's start screen. It keeps the screen on, switches the UI language through
 * HotelTabletSessionSingleton and then recreates itself. It launches either the contact screen for
 * an immediate order or the time chooser for a pre-order. Menu-key releases are timed by onKeyUp
 * and handleMenuButton, which shift each release time into a rolling buffer; when the gaps fit
 * _secretPressPattern, they schedule secretAction to open HotelTabletSettingsActivity. Finishing
 * the activity sends the device to the home screen and ends the process.
 */
package dk.pelvovia.tablet;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.MyAddress;
import dk.pelvovia.utility.MyBundle;
import dk.zalbenex.taxi.MyApplication;
import dk.zalbenex.taxi.common.CommonActivity;
import dk.zalbenex.taxi.common.CommonFragment;

public class HotelTabletLayout extends CommonActivity {

	// Hidden access to the settings

	private static final boolean[] _secretPressPattern = new boolean[] {
		false, true, true, true, false, true, true, false, true, true, true};
	/**
	 * Kept as one fixed instance so the same object can be both posted to and removed from
	 * _handler.
	 */
	private final Runnable _secretActionRunnable = new Runnable() {
		@Override
		public void run() {
			secretAction();
		}
	};
	/**
	 * A fixed instance, so onUserInteraction can cancel the pending run before posting it again.
	 */
	private final Runnable _userNoninteractionRunnable = new Runnable() {
		@Override
		public void run() {
			userNoninteraction();
		}
	};
	/**
	 * Each pattern entry describes the gap between two consecutive releases, so n entries need n +
	 * 1 timestamps; the newest is kept at the end.
	 */
	private final long[] _secretPressTimes = new long[_secretPressPattern.length + 1];

	private ViewGroup layout;


	/*
	 * (non-Javadoc)
	 * 
	 * @see dk.zalbenex.taxi.common.CommonActivity#onSaveOrRestoreInstanceState(
	 * dk.pelvovia.utility.MyBundle, android.support.v4.app.FragmentManager)
	 */
	@Override
	public void onSaveOrRestoreInstanceState(MyBundle mb,
			FragmentManager fm) {

	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@TargetApi(13)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.hotel_table_main_screen);

		// Gives the session a context. Without it, changeLanguage does nothing, since it checks
		// for a null context.
		HotelTabletSessionSingleton.getInstance().setContext(this.getApplicationContext());
		
		// locate layout
		this.layout = (ViewGroup) findViewById(R.id.wrapper_layout);

		// set windows flags
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


		// Look up the configured fixed address, if any
		mDbHelper.open();
		// A value of 0 means no fixed address is configured, so the address lookup is skipped.
		long configFixedAddressId = this.mDbHelper.getConfigFixedAddressId();

		MyAddress autoAddress = new MyAddress();

		if(configFixedAddressId != 0)
		{
			autoAddress=mDbHelper.fetchOrderAddress(configFixedAddressId).getAddress();		
		}

		mDbHelper.close();

	}

	@Override
	public void finish() {

		Log.d("DEBUG", "-- debug -- :: finish() --> HotelTabletLayout");

		// The home intent is started before finishing, so the device lands on the launcher.
		// killProcess then ends the whole app process.
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addCategory(Intent.CATEGORY_HOME);
		startActivity(i);
		super.finish();
		android.os.Process.killProcess(android.os.Process.myPid());

	}

	@Override
	public void startFragmentForResult(View viewSelected, CommonFragment sender,
			CommonFragment commonFragment, int requestCode) {
		super.startFragmentForResult(viewSelected, sender, commonFragment,
				requestCode);

	}

	@Override
	public void finishFragment(CommonFragment commonFragment) {
		super.finishFragment(commonFragment);
	}

	public void didPressFirstLanguage(View view) {
		Log.d(getClass().getSimpleName(), "didPressFirstLanguage");

		HotelTabletSessionSingleton.getInstance().selectPrimaryLanguage();
		// recreate reloads the layout so its strings come from the locale just set.
		recreate();
	}
	
	public void didPressSecondLanguage(View view) {
		Log.d(getClass().getSimpleName(), "didPressSecondLanguage");

		HotelTabletSessionSingleton.getInstance().selectAlternativeLanguage();
		recreate();
	}

	public void didPressOrderNow(View view) {
		Log.d(getClass().getSimpleName(), "didPressOrderNow");

		// No extras are added, so the contact screen reads a timestamp of 0 and treats this as an
		// order for now.
		Intent intent = new Intent(this, HotelTabletContactLayout.class);
		startActivity(intent);

	}

	public void didPressPreOrder(View view) {
		Log.d(getClass().getSimpleName(), "didPressPreOrder");

		// The time chooser later passes the chosen time on to the contact screen as an extra.
		startActivity(new Intent(this, HotelTabletTimeChooserLayout.class));
	}
	
	
	/*
	 * Hidden settings handling
	 */
	
	/**
	 * Menu key releases are matched against a timing sequence that opens the
	 * settings screen.
	 * 
	 * _secretPressPattern encodes [together: true, pause: false].
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Cancelled and long presses are not counted and fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU &&
				!event.isCanceled() && !event.isLongPress())
		{
			handleMenuButton(event.getEventTime());
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	public void handleMenuButton(long eventTime) {
		// Shifts every time one slot left, dropping the oldest, so the buffer always holds the
		// latest releases in order.
		System.arraycopy(_secretPressTimes, 1, _secretPressTimes, 0, _secretPressTimes.length - 1);
		_secretPressTimes[_secretPressTimes.length - 1] = eventTime;

		long maxLengthOn = 0;
		long minLengthOff = Long.MAX_VALUE;
		long maxLengthOff = 0;

		for (int i = 0; i < _secretPressPattern.length; i++)
		{
			// Gap i is the time between release i and release i + 1, and it is judged by pattern
			// entry i.
			long length = _secretPressTimes[i + 1] - _secretPressTimes[i];

			if (_secretPressPattern[i])
				maxLengthOn = Math.max(maxLengthOn, length);
			else {
				minLengthOff = Math.min(minLengthOff, length);
				// Gap 0 is the pause before the sequence starts. It must still be long like every
				// pause, but it has no upper limit.
				if (i != 0)
					maxLengthOff = Math.max(maxLengthOff, length);
			}
		}

		Log.d("DEBUG", "Sequence: 0 ≤ " + maxLengthOn + " < " + minLengthOff + " ≤ " + maxLengthOff + " ≤ 10000");

		// Every "together" gap must be under five sixths of the shortest pause, and no pause after
		// the first may exceed 10 seconds. Example: "together" gaps of up to 200 ms need every
		// pause to be over 240 ms, since 200 * 6 = 1200 < 241 * 5 = 1205.
		if (maxLengthOn * 6 < minLengthOff * 5 &&
				maxLengthOff <= 10000L) {
			// (totalLength + 4) / 5 rounds the delay up.
			long totalLength = maxLengthOn * 6;
			// Zeroing the newest time means another press within the delay sees a huge "together"
			// gap. That press fails the check and removes the pending action, so the sequence must
			// end with a pause.
			_secretPressTimes[_secretPressTimes.length - 1] = 0;
			// The delay is ceil(6 * maxLengthOn / 5) + 1 ms after the last release; with
			// maxLengthOn at 200, (1200 + 4) / 5 + 1 = 241 ms. KeyEvent times and postAtTime both
			// use the uptime clock.
			_handler.postAtTime(_secretActionRunnable, eventTime + (totalLength + 4) / 5 + 1);
		}
		else {
			// Any press that breaks the pattern cancels an action still waiting to run.
			_handler.removeCallbacks(_secretActionRunnable);
		}
	}

	private void secretAction() {
		MyApplication.INSTANCE.longToast("Secret code entered.");
		startActivity(new Intent(this, HotelTabletSettingsActivity.class));
	}
	
	@Override
	public void onUserInteraction() {
		final long now = SystemClock.uptimeMillis();

		_handler.removeCallbacks(_userNoninteractionRunnable);
		// Each interaction pushes the idle callback to 10 seconds after the latest input, so it
		// runs only after 10 quiet seconds.
		_handler.postAtTime(_userNoninteractionRunnable, now + 10000L);

		super.onUserInteraction();
	}

	private void userNoninteraction() {
		Log.i("DEBUG", "No interaction for X seconds.");
	}


}
