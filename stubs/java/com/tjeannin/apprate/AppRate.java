// Stand-in for the AppRate library (com.tjeannin.apprate): counts init() calls and the first one's
// time in SharedPreferences, shows the caller's dialog once the minimum launches and days are
// reached, remembers a rate/no answer until reset(), and hands
// every button click on to the caller's listener (not served by any registry here).
package com.tjeannin.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

public class AppRate {
	private static final String PREFS_NAME = "apprate_prefs";
	private static final String KEY_LAUNCH_COUNT = "launch_count";
	private static final String KEY_FIRST_LAUNCH = "date_firstlaunch";
	private static final String KEY_DONT_SHOW_AGAIN = "dont_show_again";

	private final Activity _activity;
	private final SharedPreferences _prefs;
	private AlertDialog.Builder _dialogBuilder;
	private DialogInterface.OnClickListener _clickListener;
	private long _minLaunchesUntilPrompt;
	private long _minDaysUntilPrompt;

	public AppRate(Activity activity) {
		_activity = activity;
		_prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** Forgets the launches, the first launch time and any remembered answer. */
	public static void reset(Context context) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
	}

	public AppRate setCustomDialog(AlertDialog.Builder builder) {
		_dialogBuilder = builder;
		return this;
	}

	public AppRate setMinDaysUntilPrompt(long days) {
		_minDaysUntilPrompt = days;
		return this;
	}

	public AppRate setMinLaunchesUntilPrompt(long launches) {
		_minLaunchesUntilPrompt = launches;
		return this;
	}

	public AppRate setOnClickListener(DialogInterface.OnClickListener listener) {
		_clickListener = listener;
		return this;
	}

	/** Counts this launch and shows the dialog when no answer is remembered and both minimums are met. */
	public void init() {
		if (_prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false))
			return;

		long now = System.currentTimeMillis();
		long launches = _prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
		long firstLaunch = _prefs.getLong(KEY_FIRST_LAUNCH, 0);
		if (firstLaunch == 0)
			firstLaunch = now;
		_prefs.edit().putLong(KEY_LAUNCH_COUNT, launches).putLong(KEY_FIRST_LAUNCH, firstLaunch).commit();

		if (launches >= _minLaunchesUntilPrompt
				&& now - firstLaunch >= _minDaysUntilPrompt * 24L * 60 * 60 * 1000)
			showDialog();
	}

	private void showDialog() {
		final AlertDialog dialog = _dialogBuilder.create();
		dialog.show();
		// The caller's builder gives its buttons no listener; each button is routed through onClick.
		for (final int which : new int[] { DialogInterface.BUTTON_POSITIVE,
				DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL }) {
			Button button = dialog.getButton(which);
			if (button != null)
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppRate.this.onClick(dialog, which);
						dialog.dismiss();
					}
				});
		}
	}

	private void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			_prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).commit();
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			_prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).commit();
		} else if (which == DialogInterface.BUTTON_NEUTRAL) {
			// Later: counting starts over.
			_prefs.edit().remove(KEY_LAUNCH_COUNT).remove(KEY_FIRST_LAUNCH).commit();
		}
		if (_clickListener != null)
			_clickListener.onClick(dialog, which);
	}
}
