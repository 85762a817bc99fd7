/*
 * Robolectric tests of the custom menu item views, built inside a plain activity. A checked
 * CheckedMenuItem must report its state to accessibility through its inner button. Items in a
 * RadioGroup must act as one exclusive choice. NumberMenuItem must display zero when it is the
 * first value set.
 */
package dk.pelvovia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dk.pelvovia.Taxi.R;

@RunWith(RobolectricTestRunner.class)
public class MenuItemTest {

	private final Activity _activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void aCheckedItemTellsAccessibilityItIsChecked() {
		CheckedMenuItem item = new CheckedMenuItem(_activity);
		item.setChecked(true);
		AccessibilityEvent event = AccessibilityEvent.obtain();
		item.findViewById(R.id.menuitem_button).onInitializeAccessibilityEvent(event);
		assertTrue(event.isChecked());
	}

	@Test
	public void itemsAddedToARadioGroupUncheckEachOther() {
		RadioGroup group = new RadioGroup(_activity);
		CheckedMenuItem first = new CheckedMenuItem(_activity);
		CheckedMenuItem second = new CheckedMenuItem(_activity);
		group.addView(first);
		group.addView(second);
		_activity.setContentView(group);

		// Checking the second item must uncheck the first, as RadioGroup does for its own buttons.
		first.setChecked(true);
		second.setChecked(true);
		assertFalse(first.isChecked());
		assertTrue(second.isChecked());
	}

	@Test
	public void aFirstValueOfZeroIsShown() {
		NumberMenuItem number = new NumberMenuItem(_activity);
		number.setRange(0, 4);
		// Zero is both the range's lower bound and the first value set.
		number.setValue(0);
		assertEquals("0", ((TextView) number.findViewById(R.id.menuitem_number)).getText().toString());
	}
}
