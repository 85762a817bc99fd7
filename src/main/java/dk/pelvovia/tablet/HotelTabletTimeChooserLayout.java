/*
 * Lets a guest pick a pre-order pickup time for today or tomorrow, then passes it as a millisecond
 * timestamp to the contact screen. setupToday and setupTomorrow set isOrderForToday, have
 * setupMinMaxDates compute the allowed window, and start pickerTime at its minimum. The hour and
 * minute buttons step pickerTime, checkPickerTime clamps it back into the window, and
 * updateTimePicker redraws it. When today's window is already empty, the today button is disabled
 * and tomorrow is chosen instead.
 */
package dk.pelvovia.tablet;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.MyBundle;
import dk.zalbenex.taxi.common.CommonActivity;
import dk.zalbenex.taxi.config.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class HotelTabletTimeChooserLayout extends CommonActivity {

	// Member variables
	private TextView hourTextView;
	private TextView minuteTextView;

	private Button todayButton;
	private Button tomorrowButton;

	/**
	 * The picker and both limits are kept as separate objects through copyCalendar, so stepping
	 * the picker never moves a limit.
	 */
	private Calendar pickerTime;
	private Calendar minimumPickerTime;
	private Calendar maximumPickerTime;

	/**
	 * setupMinMaxDates reads this to choose which day's window to build, so it must be set before
	 * that call.
	 */
	private boolean isOrderForToday = true;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * dk.zalbenex.taxi.common.CommonActivity#onSaveOrRestoreInstanceState(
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

		setContentView(R.layout.hotel_table_time_chooser_screen);

		ViewGroup myView = (ViewGroup) findViewById(R.id.wrapper_layout);

		this.hourTextView = (TextView) findViewById(R.id.hour_text_view);
		this.minuteTextView = (TextView) findViewById(R.id.minute_text_view);

		this.todayButton = (Button) myView.findViewById(R.id.today_button);
		this.tomorrowButton = (Button) myView.findViewById(R.id.tomorrow_button);
		
		// Both buttons start enabled; setupToday may then disable the today button.
		this.enableTodayButton();
		this.enableTomorrowButton();

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		this.setupToday();

	}

	private void disableTodayButton() {
		this.todayButton.setEnabled(false);
		this.todayButton.setAlpha(0.35f);
	}

	private void disableTomorrowButton() {
		this.tomorrowButton.setEnabled(false);		
		this.tomorrowButton.setAlpha(0.55f);
	}

	private void enableTodayButton() {
		this.todayButton.setEnabled(true);
		this.todayButton.setAlpha(1.0f);
	}

	private void enableTomorrowButton() {
		this.tomorrowButton.setEnabled(true);
		this.tomorrowButton.setAlpha(1.0f);
	}
	
	private void setupToday() {
		this.isOrderForToday = true;

		this.pickerTime = Calendar.getInstance();
		this.setupMinMaxDates();

		// The picker starts at the earliest allowed time of the window.
		this.pickerTime = copyCalendar(this.minimumPickerTime);

		// Today's window is empty once the rounded-down current time reaches the last slot before
		// midnight. For example, at 23:57 with an interval of 5, the minimum of 23:55 equals the
		// maximum, so the screen switches to tomorrow.
		if(this.pickerTime.compareTo(this.maximumPickerTime) >= 0) {
			this.disableTodayButton();
			this.enableTomorrowButton();
			this.setupTomorrow();
		} else {
			this.updateTimePicker();
		}
		
	}

	private void setupTomorrow() {
		this.isOrderForToday = false;

		this.pickerTime = Calendar.getInstance();
		this.pickerTime.set(Calendar.HOUR_OF_DAY, 0);
		this.pickerTime.set(Calendar.MINUTE, 0);
		this.pickerTime.set(Calendar.SECOND, 0);
		this.pickerTime.set(Calendar.MILLISECOND, 0);
		this.pickerTime.add(Calendar.HOUR_OF_DAY, 24);
		this.setupMinMaxDates();		

		// The picker starts at tomorrow 00:00, the minimum just computed.
		this.pickerTime = copyCalendar(this.minimumPickerTime);

		this.updateTimePicker();
	}

	public void didPressNext(View view) {
		Log.d(getClass().getSimpleName(), "didPressNext");

		Intent intent = new Intent(this, HotelTabletContactLayout.class);
		// The timestamp is non-zero, so the contact screen treats the order as a pre-order for
		// this time.
		intent.putExtra("order_timestamp", this.pickerTime.getTimeInMillis());
		this.startActivity(intent);
	}

	public void didPressToday(View view) {
		Log.d(getClass().getSimpleName(), "didPressToday");

		this.setupToday();

	}

	public void didPressTomorrow(View view) {
		Log.d(getClass().getSimpleName(), "didPressTomorrow");
		this.setupTomorrow();
	}


	/*
	 * Time picker methods
	 */

	public void didPressHourPlusButton(View view) {
		Log.d(getClass().getSimpleName(), "didPressHourPlusButton");

		this.addHour();
	}

	public void didPressHourMinusButton(View view) {
		Log.d(getClass().getSimpleName(), "didPressHourMinusButton");

		this.subtractHour();
	}

	public void didPressMinutePlusButton(View view) {
		Log.d(getClass().getSimpleName(), "didPressMinutePlusButton");

		this.addMinutes();
	}

	public void didPressMinuteMinusButton(View view) {
		Log.d(getClass().getSimpleName(), "didPressMinuteMinusButton");

		this.subtractMinutes();
	}

	private void addHour() {
		// Calendar.add carries into the next day. For example, 23:30 plus one hour becomes 00:30
		// the following day, and the clamp below then pulls it back to the maximum.
		this.pickerTime.add(Calendar.HOUR_OF_DAY, 1);
		this.checkPickerTime();
		this.updateTimePicker();
	}

	private void subtractHour() {
		this.pickerTime.add(Calendar.HOUR_OF_DAY, -1);
		this.checkPickerTime();
		this.updateTimePicker();
	}

	private void addMinutes() {
		// The minute buttons move by the configured reservation interval, not by single minutes.
		this.pickerTime.add(Calendar.MINUTE, Config.TIME_PICKER_INTERVAL_FOR_RESERVATION);
		this.checkPickerTime();
		this.updateTimePicker();
	}

	private void subtractMinutes() {
		this.pickerTime.add(Calendar.MINUTE, -Config.TIME_PICKER_INTERVAL_FOR_RESERVATION);
		this.checkPickerTime();
		this.updateTimePicker();
	}

	private void updateTimePicker() {
		int hour = this.pickerTime.get(Calendar.HOUR_OF_DAY);
		int minute = this.pickerTime.get(Calendar.MINUTE);

		this.hourTextView.setText(String.valueOf(hour));

		// Pads single-digit minutes, so 5 shows as "05".
		this.minuteTextView.setText(minute > 9 ? String.valueOf(minute) : "0" + minute);

		this.printDates();
	}

	private boolean checkPickerTime() {
		// A time below the window snaps to the minimum.
		if(this.pickerTime.compareTo(this.minimumPickerTime) < 0) {
			Log.i("-", "Below");
			this.pickerTime = copyCalendar(this.minimumPickerTime);
			return false;
		} else if (this.pickerTime.compareTo(this.maximumPickerTime) >= 0) {
			Log.i("-", "Over");
			this.pickerTime = copyCalendar(this.maximumPickerTime);
			return false;
		} else {
			Log.i("-", "Inside");
			return true;
		}
	}

	private void printDates() {
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		Log.i("-", "---------------------------------------------");
		Log.i("-", "   Min Time: " + formatter.format(this.minimumPickerTime.getTime()));
		Log.i("-", "Picker Time: " + formatter.format(this.pickerTime.getTime()));
		Log.i("-", "   Max Time: " + formatter.format(this.maximumPickerTime.getTime()));
		Log.i("-", "---------------------------------------------");
	}

	/**
	 * Sets the time limits for today or tomorrow.
	 */
	private void setupMinMaxDates() {

		if(this.isOrderForToday) {
			Calendar minimalDate = Calendar.getInstance();
			minimalDate.set(Calendar.SECOND, 0);
			minimalDate.set(Calendar.MILLISECOND, 0);
			minimalDate.add(Calendar.MINUTE, 0);
			// This rounds down: the int division truncates before Math.round is applied. For
			// example, with an interval of 5, minute 23 gives 23 / 5 = 4 and 4 * 5 = 20, so the
			// minimum can lie a few minutes in the past.
			minimalDate.set(Calendar.MINUTE, Config.TIME_PICKER_INTERVAL_FOR_RESERVATION * Math.round(minimalDate.get(Calendar.MINUTE) / Config.TIME_PICKER_INTERVAL_FOR_RESERVATION));
			this.minimumPickerTime = minimalDate;

			Calendar maximumDate = Calendar.getInstance();
			maximumDate.set(Calendar.HOUR_OF_DAY, 0);
			maximumDate.set(Calendar.MINUTE, 0);
			maximumDate.set(Calendar.SECOND, 0);
			maximumDate.set(Calendar.MILLISECOND, 0);
			// The maximum is midnight tonight minus one interval, for example 23:55 today with an
			// interval of 5.
			maximumDate.add(Calendar.HOUR_OF_DAY, 24);
			maximumDate.add(Calendar.MINUTE, -Config.TIME_PICKER_INTERVAL_FOR_RESERVATION);
			this.maximumPickerTime = maximumDate;

		} else {
			Calendar minimalDate = Calendar.getInstance();
			minimalDate.set(Calendar.HOUR_OF_DAY, 0);
			minimalDate.set(Calendar.MINUTE, 0);
			minimalDate.set(Calendar.SECOND, 0);
			minimalDate.set(Calendar.MILLISECOND, 0);
			// The minimum is tomorrow at 00:00.
			minimalDate.add(Calendar.DAY_OF_MONTH, 1);
			this.minimumPickerTime = minimalDate;

			Calendar maximumDate = Calendar.getInstance();
			// The day is added before the time is cleared, giving tomorrow midnight. Adding 24
			// hours and subtracting one interval then ends the window at 23:55 tomorrow for an
			// interval of 5.
			maximumDate.add(Calendar.DAY_OF_MONTH, 1);
			maximumDate.set(Calendar.HOUR_OF_DAY, 0);
			maximumDate.set(Calendar.MINUTE, 0);
			maximumDate.set(Calendar.SECOND, 0);
			maximumDate.set(Calendar.MILLISECOND, 0);
			maximumDate.add(Calendar.HOUR_OF_DAY, 24);
			maximumDate.add(Calendar.MINUTE, -Config.TIME_PICKER_INTERVAL_FOR_RESERVATION);
			this.maximumPickerTime = maximumDate;
		}


	}

	private Calendar copyCalendar(Calendar calendar) {
		// Builds a new Calendar field by field instead of sharing the argument, so later add calls
		// on the copy leave the original unchanged.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
		cal.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
		cal.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
		cal.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
		cal.set(Calendar.SECOND, calendar.get(Calendar.SECOND));
		cal.set(Calendar.MILLISECOND, calendar.get(Calendar.MILLISECOND));
		return cal;
	}


}
