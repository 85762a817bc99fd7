package dk.pelvovia.common;

import android.content.Context;

import dk.pelvovia.Taxi.R;
import dk.zalbenex.taxi.MyApplication;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Formats date to display
 *  today hh:mm if today
 *  date time otherwise
 *
 */
public abstract class DisplayDateFormat {
	/**
	 * The calendar must hold the current time on entry. It holds quoteTime on return, and
	 * formatGeneral relies on that.
	 */
	private static boolean setCalendarCheckToday(Calendar calendar, long quoteTime) {
		// Get year, day of year and era for today:
		int dayOfYearToday = calendar.get(Calendar.DAY_OF_YEAR);
		int yearToday = calendar.get(Calendar.YEAR);
		int eraToday = calendar.get(Calendar.ERA);

		// Format quote time:
		calendar.setTimeInMillis(quoteTime * 1000);

		// Get day of year, year and era for date to display:
		int dayOfYearDate = calendar.get(Calendar.DAY_OF_YEAR);
		int yearDate = calendar.get(Calendar.YEAR);
		int eraDate = calendar.get(Calendar.ERA);
		
		// Are we looking at today?
		return dayOfYearToday == dayOfYearDate && yearToday == yearDate && eraToday == eraDate;
	}

	private static String formatGeneral(long quoteTime,
			boolean doTodayCheck, boolean usePrefixAndPostfix) {
		final Context context = MyApplication.INSTANCE.getApplicationContext();
		final Calendar calendar = Calendar.getInstance();
		
		final boolean isToday = setCalendarCheckToday(calendar, quoteTime);

		// Without the today check, even a time from today gets the full date.
		if (!doTodayCheck || !isToday) {
			// Full date and time, in the formats of the device locale:
			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
			DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
			return dateFormat.format(calendar.getTime()) + " " + timeFormat.format(calendar.getTime());
		} else {
			// Today: time only, in the format of the device locale:
			DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);

			if (usePrefixAndPostfix) {
				return context.getString(R.string.time_today) + " - " + timeFormat.format(calendar.getTime());
			}
			
			return timeFormat.format(calendar.getTime());
		}
	}
	
	/**
	 * Date and time, without checking for today.
	 */
	public static String format(long quoteTime) {
		return DisplayDateFormat.formatGeneral(quoteTime, false, true);
	}

	/**
	 * Today label and time if the quote time is today, otherwise date and time.
	 */
	public static String formatWithToday(long quoteTime) {
		return DisplayDateFormat.formatGeneral(quoteTime, true, true);
	}

	/**
	 * Time only if the quote time is today, otherwise date and time.
	 */
	public static String formatWithoutToday(long quoteTime) {
		return DisplayDateFormat.formatGeneral(quoteTime, true, false);
	}
}
