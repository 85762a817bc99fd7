/*
 * Shows the splash layout, starts crash reporting through Fabric with Crashlytics and builds a
 * DbAdapter, then posts one delayed task on the main thread. After 200 ms that task opens MainMenu
 * with a fade-out and finishes the splash. The openDB and closeDB helpers wrap open and close of
 * the same adapter with debug logging.
 */
package dk.zalbenex.taxi.mainmenu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import dk.pelvovia.Taxi.R;
import dk.zalbenex.taxi.database.DbAdapter;

import io.fabric.sdk.android.Fabric;

public class Splashscreen extends Activity {
	
	private Handler _handler;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		
		setContentView(R.layout.splashscreen);
		
		// The adapter is only constructed here and is not opened.
		mDbHelper = new DbAdapter(this);

		// Bound to the main looper, so the task runs on the UI thread, where startActivity and
		// finish have to be called.
		_handler = new Handler(Looper.getMainLooper());
		
		_handler.postDelayed(startHomeIntentTask, 200);		
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Left before the delay ended: the main menu is not started.
		_handler.removeCallbacks(startHomeIntentTask);
		super.onDestroy();
	}
	
	/* --------------------------------------------
	 * DATABASE SYNCING METHODS 
	 * --------------------------------------------
	 */
	protected DbAdapter mDbHelper;
	private void openDB() {
		Log.d("DEBUG", "-- debug -- :: openDB() --> MainMenuFragment");
		mDbHelper.open();
	}
		
	private void closeDB() {
		Log.d("DEBUG", "-- debug -- :: closeDB() --> MainMenuFragment");
		mDbHelper.close();
	}
	
	// Start new mainmenu while done
	private Runnable startHomeIntentTask = new Runnable() {
		@Override
    	public void run() {
			final Intent i = new Intent(Splashscreen.this, MainMenu.class);
			// With CLEAR_TOP, an existing MainMenu in the task has the activities above it
			// cleared, so a second copy is not stacked.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			// An enter animation of 0 means none; only the splash plays R.anim.fadeout.
			overridePendingTransition(0, R.anim.fadeout);
			// Finishing removes the splash from the back stack, so Back from the main menu does
			// not return to it.
			finish();
    	}
	};

}
