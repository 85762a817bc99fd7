/*
 * Makes a date picker dialog keep the spinner layout its theme requests on API 24 only. After the
 * normal construction, fixSpinner reads the theme's datePickerMode through internal styleable
 * fields. If the mode is spinner, it swaps the picker's delegate for a spinner delegate by
 * reflection and calls init again so this dialog still gets date changes.
 */
package dk.pelvovia.utility;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.DatePicker;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * A DatePickerDialog that shows the spinner picker when its theme asks for it. Android 7.0 shows
 * the calendar picker instead.
 */
public class FixedHoloDatePickerDialog extends DatePickerDialog {
	public FixedHoloDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
		super(context, listener, year, monthOfYear, dayOfMonth);
		// This must run after super, since the picker and its delegate are made there.
		fixSpinner(context, year, monthOfYear, dayOfMonth);
	}

	private void fixSpinner(Context context, int year, int monthOfYear, int dayOfMonth) {
		// If the theme asks for spinner mode, replace the date picker's delegate by the spinner delegate
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
			try {
				// The attribute tables are internal, so they are read by reflection.
				Class<?> systemResourceClass = Class.forName("com.android.internal.R$styleable");
				int[] datePickerStyleable = (int[]) systemResourceClass.getField("DatePicker").get(null);
				final TypedArray a = context.obtainStyledAttributes(null, datePickerStyleable, android.R.attr.datePickerStyle, 0);
				int datePickerModeStyleable = systemResourceClass.getField("DatePicker_datePickerMode").getInt(null);
				// 1 is the spinner mode
				final int mode = a.getInt(datePickerModeStyleable, 1);
				// The typed array is recycled once the mode is read, since nothing else is taken
				// from it.
				a.recycle();
				if (mode == 1) {
					// The picker and its delegate are private, so both fields are read by
					// reflection.
					DatePicker datePicker = (DatePicker) TimePickerDialogFixedNougatSpinner.findField(DatePickerDialog.class, DatePicker.class, "mDatePicker").get(this);
					Class<?> delegateClass = Class.forName("android.widget.DatePicker$DatePickerDelegate");
					Field delegateField = TimePickerDialogFixedNougatSpinner.findField(DatePicker.class, delegateClass, "mDelegate");
					Object delegate = delegateField.get(datePicker);
					Class<?> spinnerDelegateClass = Class.forName("android.widget.DatePickerSpinnerDelegate");
					// A picker that already uses the spinner delegate is left alone.
					if (delegate.getClass() != spinnerDelegateClass) {
						// The old delegate and its views are cleared first, so the calendar views
						// do not stay beside the new spinner ones.
						delegateField.set(datePicker, null);
						datePicker.removeAllViews();
						Constructor<?> spinnerDelegateConstructor = spinnerDelegateClass.getDeclaredConstructor(DatePicker.class, Context.class, AttributeSet.class, int.class, int.class);
						spinnerDelegateConstructor.setAccessible(true);
						delegate = spinnerDelegateConstructor.newInstance(datePicker, context, null, android.R.attr.datePickerStyle, 0);
						delegateField.set(datePicker, delegate);
						// The new delegate has no listener yet: this dialog listens again, so onDateChanged is still called
						datePicker.init(year, monthOfYear, dayOfMonth, this);
					}
				}
			} catch (Exception e) {
				// Any reflection failure is rethrown unchecked, so building the dialog fails
				// instead of silently keeping the calendar.
				throw new RuntimeException(e);
			}
		}
	}
}
