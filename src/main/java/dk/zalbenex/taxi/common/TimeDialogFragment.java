/*
 * Shows a 24-hour time picker whose value is kept in a full date, moves in five-minute steps and
 * is held between a rounded earliest and latest booking time taken from MainMenuFragment.
 * newInstance puts the start date in the arguments and keeps the listener in a field. onCreate
 * reads that date, rounds the bounds, clamps the date and builds the set listener. onCreateDialog
 * wraps the picker so each spinner move rewrites the shared calendar, and the set callback reaches
 * the listener only after onClick has flagged a click.
 */
package dk.zalbenex.taxi.common;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;
import android.widget.Toast;

import dk.pelvovia.utility.TimePickerDialogFixedNougatSpinner;
import dk.zalbenex.taxi.mainmenu.MainMenuFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimeDialogFragment extends DialogFragment
{
    public final static int intervalMinutes = 5;
    public final static String NAME = "timedialog";
    private final static String CALENDAR_KEY = "calendar";
    /**
     * Five minutes is 300000 ms; both bounds are rounded to multiples of this on epoch
     * milliseconds, not on local clock fields.
     */
    private final static int intervalMillis = intervalMinutes * 60 * 1000;

    private TimePickerDialog.OnTimeSetListener _timeListener;
    private Calendar _calendar;
    private Calendar _now;
    private Calendar _later;
    private CustomTimeSetListener _outsideListener;
    /**
     * Set by onClick and cleared once the listener has been called, so a time set without a click
     * before it is not forwarded.
     */
    private boolean _clicked = false;
    private Toast _toast = null;


    public interface CustomTimeSetListener
    {
        public void onTimeAndDateSet(TimePicker view, int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute);
    }


    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        if (_outsideListener == null)
        {
            dismiss();
        }
        _calendar = (Calendar) getArguments().getSerializable(CALENDAR_KEY);
        _now = MainMenuFragment.validDateBegin();
        _later = MainMenuFragment.validDateEnd(getActivity());
        // Rounds up so the first choice is never before the earliest time: in a zone with a
        // whole-hour offset, 10:02 becomes 10:05, and because of the minus one an exact
        // 10:05:00.000 stays as it is.
        _now.setTimeInMillis((_now.getTimeInMillis() + intervalMillis - 1) / intervalMillis * intervalMillis); // Round up
        // Rounds down so the last choice stays inside the end, so 18:59 becomes 18:55.
        _later.setTimeInMillis(_later.getTimeInMillis() / intervalMillis * intervalMillis); // Round down
        // Must come after both bounds are rounded, because clampCalendar compares against _now and
        // _later.
        clampCalendar();

        _timeListener = new TimePickerDialog.OnTimeSetListener()
        {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute)
            {
                if (_clicked && _outsideListener != null)
                {
                    _clicked = false;
                    // Reports the calendar rather than the picker's own hour and minute, so a day
                    // change made while spinning is included.
                    _outsideListener.onTimeAndDateSet(view, _calendar.get(Calendar.YEAR), _calendar.get(Calendar.MONTH), _calendar.get(Calendar.DAY_OF_MONTH), _calendar.get(Calendar.HOUR_OF_DAY), _calendar.get(Calendar.MINUTE));
                }
            }
        };
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new TimePickerDialogFixedNougatSpinner(getActivity(), _timeListener, _calendar.get(Calendar.HOUR_OF_DAY), _calendar.get(Calendar.MINUTE), true)
        {
            // Blocks re-entry while this method writes the corrected time back into the picker.
            protected boolean _changing = false;


            @Override
            public void onTimeChanged(TimePicker view, int hour, int minute)
            {
                if (_changing)
                {
                    return; // Avoid recursion, which will otherwise occur when calling view.setCurrent***
                }

                // Fix minute
                boolean overflow = minute == 59;
                int truncMinute = minute % intervalMinutes;
                // Turns one-minute spinner steps into five-minute jumps in the direction of
                // travel: 5 to 6 gives remainder 1, so it rounds up to 10, while 10 to 9 gives
                // remainder 4, so it rounds down to 5; a wrap to 59 gives 55.
                minute = (truncMinute < intervalMinutes / 2) ? ((minute + (intervalMinutes - 1)) / intervalMinutes * intervalMinutes) : (minute / intervalMinutes * intervalMinutes);

                // Fix hour. Sigh
                int oldHour = _calendar.get(Calendar.HOUR_OF_DAY);
                // On old spinners a wrap from 00 down to 59 leaves the hour unchanged, so here the
                // hour is stepped back by hand.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && overflow && oldHour == hour)
                {
                    hour--; // The spinner has a bug here
                }
                int oldDay = _calendar.get(Calendar.DAY_OF_MONTH);
                // Reads a wrapped hour as the nearest move in either direction, from -12 to +11
                // hours: old 23 and new 0 give 23 + (13 - 12) = 24, which the calendar rolls into
                // the next day at 00, and old 0 and new 23 give -1, which is 23 on the day before.
                hour = oldHour + ((hour - oldHour + 12 + 24) % 24) - 12; // Time between -12 hours and +12 hours

                _calendar.set(Calendar.MINUTE, minute);
                _calendar.set(Calendar.HOUR_OF_DAY, hour);
                clampCalendar();

                int day = _calendar.get(Calendar.DAY_OF_MONTH);
                // A wrap past midnight or a clamp can change the day; the earlier toast is
                // cancelled so quick spins show only the newest full date.
                if (day != oldDay)
                {
                    if (_toast != null)
                    {
                        _toast.cancel();
                    }
                    _toast = Toast.makeText(getContext(), SimpleDateFormat.getDateInstance(DateFormat.FULL).format(_calendar.getTime()), Toast.LENGTH_SHORT);
                    _toast.show();
                }

                // Writes back only when the view differs, so an in-range value already on a
                // five-minute step causes no more change events.
                if (view.getCurrentHour() != _calendar.get(Calendar.HOUR_OF_DAY) || view.getCurrentMinute() != _calendar.get(Calendar.MINUTE))
                {
                    _changing = true;
                    view.setCurrentHour(_calendar.get(Calendar.HOUR_OF_DAY));
                    view.setCurrentMinute(_calendar.get(Calendar.MINUTE));
                    _changing = false;
                }
            }


            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The flag must be set before super.onClick, so that the set listener sees it if
                // it runs from there.
                _clicked = true;
                super.onClick(dialog, which);
            }
        };
    }


    private void clampCalendar()
    {
        // Both bounds are inclusive: a time equal to _now or _later is left as it is.
        if (_calendar.before(_now)) // Cannot travel in the past
        {
            _calendar.setTimeInMillis(_now.getTimeInMillis());
        }
        else if (_calendar.after(_later)) // Cannot travel in the distant future
        {
            _calendar.setTimeInMillis(_later.getTimeInMillis());
        }
    }

    static public TimeDialogFragment newInstance(int hour, int minute, CustomTimeSetListener callback, int year, int month, int day)
    {
        TimeDialogFragment f = new TimeDialogFragment();
        Bundle args = new Bundle();
        // The month is zero-based, as Calendar expects, and the default time zone is used.
        args.putSerializable(CALENDAR_KEY, new GregorianCalendar(year, month, day, hour, minute));
        f.setArguments(args);
        // The listener lives only in this field, not in the arguments.
        f._outsideListener = callback;
        return f;
    }
}
