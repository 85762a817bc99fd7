/*
 * Shows a date picker that keeps the chosen day between MainMenuFragment.validDateBegin() and
 * validDateEnd(), and hands the picked date to the listener passed to newInstance(). newInstance()
 * puts the starting calendar in the arguments and keeps the listener in a field. onCreate() reads
 * the calendar, computes the range and wraps the outside listener. onCreateDialog() then builds
 * the picker, which clamps each change and forwards the date only after a button click.
 */
package dk.zalbenex.taxi.common;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.widget.DatePicker;

import dk.pelvovia.utility.FixedHoloDatePickerDialog;
import dk.zalbenex.taxi.mainmenu.MainMenuFragment;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateDialogFragment extends DialogFragment 
{
	/**
	 * The default name of the fragment, use this when starting it.
	 */
	public static final String NAME = "datedialog";
	
	private static final String CALENDAR_KEY = "calendar";
	
	/**
	 * Set by the dialog's onClick(). onDateSet() forwards only while it is true and clears it when
	 * it does, so a later onDateSet() without a new click is dropped.
	 */
	private boolean _clicked = false;
	private Calendar _now;
	private Calendar _later;
	private Calendar _calendar;
	private OnDateSetListener _dateListener;
	private OnDateSetListener _outsideListener;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        //Without a listener there is nobody to give the date to
        if (_outsideListener == null)
        	dismiss();
        
        // The calendar stored by newInstance(). onCreateDialog() reads the picker's start date
        // from it, so onCreate() must have run first.
        _calendar = (Calendar)getArguments().getSerializable(CALENDAR_KEY);
		
		_now = MainMenuFragment.validDateBegin();
		_later = MainMenuFragment.validDateEnd(getActivity());
		
		_dateListener = new OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day)
            {
            	if (_clicked)
            	{
	                if (_outsideListener != null)
	                {
	                	_clicked = false;
	                	_outsideListener.onDateSet(datePicker, year, month, day);
	                }
            	}
            }
        };

    }
    

	@Override
	public Dialog onCreateDialog(Bundle sis)
	{
        final int year = _calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, the same as the month DatePickerDialog takes.
        final int month = _calendar.get(Calendar.MONTH);
        final int day = _calendar.get(Calendar.DAY_OF_MONTH);

        final Context cw = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
        DatePickerDialog dialog = new FixedHoloDatePickerDialog(cw, _dateListener, year, month, day)
        {
        	/**
        	 * Keeps the picked date between _now and _later.
             */
        	@Override
        	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
        	{
           		Calendar input = new GregorianCalendar(year, monthOfYear, dayOfMonth, 0, 0, 0);
           		Calendar inputEnd = new GregorianCalendar(year, monthOfYear, dayOfMonth, 23, 59, 59);
           		
           		// Whole days are compared, so a day counts as valid if any part of it lies in the
           		// range. For example, if _now is today at 15:00, today still passes because
           		// inputEnd is today at 23:59:59; yesterday is reset to _now's date.
           		if (inputEnd.before(_now))
           			view.updateDate(_now.get(Calendar.YEAR), _now.get(Calendar.MONTH), _now.get(Calendar.DAY_OF_MONTH));
           		else if (input.after(_later))
           			view.updateDate(_later.get(Calendar.YEAR), _later.get(Calendar.MONTH), _later.get(Calendar.DAY_OF_MONTH));
        	}
        	
         	//Only pass the date on to the outside listener when a dialog button has been clicked
        	@Override
        	public void onClick(DialogInterface dialog, int which)
        	{
        		// The flag is set before super.onClick(), which may call onDateSet(), so that call
        		// is passed on.
        		_clicked = true;
        	    super.onClick(dialog, which);
        	}
        };

        return dialog;
	}

	
	/**
	 * Creates a new DateDialogFragment with the calendar as argument, and the listener that gets
	 * the picked date.
	 */
	public static DateDialogFragment newInstance(Calendar calendar, OnDateSetListener dateSetListener)
	{
		DateDialogFragment f = new DateDialogFragment();
		Bundle b = new Bundle();
		b.putSerializable(CALENDAR_KEY, calendar);
		f.setArguments(b);
		// The listener is kept only in this field, not in the arguments bundle.
		f._outsideListener = dateSetListener;
		return f;
	}
}
