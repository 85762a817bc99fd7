/*
 * A TimePickerDialog that, after normal construction, uses reflection to read whether the theme's
 * time picker style asks for spinner mode. If it does and the picker holds a delegate of another
 * class, a newly built delegate is swapped in. The hour, minute, 24-hour flag and listener are
 * then restored on the picker. findField resolves private fields by name, falling back to their
 * type.
 */
package dk.pelvovia.utility;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TimePicker;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

public class TimePickerDialogFixedNougatSpinner extends TimePickerDialog {
	public TimePickerDialogFixedNougatSpinner(Context context,
											  OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
		super(context, listener, hourOfDay, minute, is24HourView);
		// Runs after super(...) so the dialog's mTimePicker already exists to be read.
		fixSpinner(context, hourOfDay, minute, is24HourView);
	}

	public TimePickerDialogFixedNougatSpinner(Context context, int theme,
											  OnTimeSetListener listener, int hourOfDay, int minute,
											  boolean is24HourView) {
		super(context, theme, listener, hourOfDay, minute, is24HourView);
		fixSpinner(context, hourOfDay, minute, is24HourView);
	}


	private void fixSpinner(Context context, int hourOfDay, int minute, boolean is24HourView) {
		// If the theme asks for spinner mode, replace the time picker's delegate by the spinner delegate
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				@SuppressWarnings("rawtypes")
				Class<?> systemResourceClass = Class.forName("com.android.internal.R$styleable");
				Field timePickerStyleableField = systemResourceClass.getField("TimePicker");
				int[] timePickerStyleable = (int[]) timePickerStyleableField.get(null);
				// timePickerStyle is the default style attribute, so the context's theme decides
				// the mode that is read.
				final TypedArray a = context.obtainStyledAttributes(null, timePickerStyleable, android.R.attr.timePickerStyle, 0);
				Field timePickerModeStyleableField = systemResourceClass.getField("TimePicker_timePickerMode");
				int timePickerModeStyleable = timePickerModeStyleableField.getInt(null);
				// 1 is the spinner mode
				final int mode = a.getInt(timePickerModeStyleable, 1);
				// Recycled right after its single read; the TypedArray is not used again.
				a.recycle();
				if (mode == 1) {
					TimePicker timePicker = (TimePicker) findField(TimePickerDialog.class, TimePicker.class, "mTimePicker").get(this);
					Class<?> delegateClass = Class.forName("android.widget.TimePicker$TimePickerDelegate");
					Field delegateField = findField(TimePicker.class, delegateClass, "mDelegate");
					Object delegate = delegateField.get(timePicker);
					Class<?> spinnerDelegateClass;
					// On LOLLIPOP itself TimePickerClockDelegate is loaded instead; every later
					// version uses TimePickerSpinnerDelegate.
					if(Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP) {
						spinnerDelegateClass= Class.forName("android.widget.TimePickerSpinnerDelegate");
					} else {
						spinnerDelegateClass= Class.forName("android.widget.TimePickerClockDelegate");
					}
					// If the picker already uses that class, nothing changes.
					if (delegate.getClass() != spinnerDelegateClass) {
						// The old delegate is dropped and its child views removed, so only the new
						// delegate's views remain in the picker.
						delegateField.set(timePicker, null);
						timePicker.removeAllViews();
						// The delegate class must have a public constructor taking (TimePicker,
						// Context, AttributeSet, int, int); a null attribute set and
						// timePickerStyle are passed.
						Constructor spinnerDelegateConstructor = spinnerDelegateClass.getConstructor(TimePicker.class, Context.class, AttributeSet.class, int.class, int.class);
						spinnerDelegateConstructor.setAccessible(true);
						delegate = spinnerDelegateConstructor.newInstance(timePicker, context, null, android.R.attr.timePickerStyle, 0);
						delegateField.set(timePicker, delegate);
						// The new delegate starts without the dialog's values, so the 24-hour
						// flag, hour and minute are set again and the dialog is re-registered as
						// the time-changed listener.
						timePicker.setIs24HourView(is24HourView);
						timePicker.setCurrentHour(hourOfDay);
						timePicker.setCurrentMinute(minute);
						timePicker.setOnTimeChangedListener(this);
					}
				}
			} catch (Exception e) {
				// Any reflection failure is rethrown unchecked, so the dialog's constructor fails.
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * getDeclaredField searches only objectClass itself, not its superclasses. If the name is not
	 * found, the first declared field whose type is exactly fieldClass is used. With no match,
	 * null is returned; the later get in fixSpinner then throws and ends in the RuntimeException.
	 */
	static Field findField(Class objectClass, Class fieldClass, String expectedName) {
		try {
			Field field = objectClass.getDeclaredField(expectedName);
			field.setAccessible(true);
			return field;
		} catch (NoSuchFieldException e) { // ignore
		}
		// search for it if it wasn't found under the expected ivar name
		for (Field searchField : objectClass.getDeclaredFields()) {
			if (searchField.getType() == fieldClass) {
				searchField.setAccessible(true);
				return searchField;
			}
		}
		return null;
	}
}
