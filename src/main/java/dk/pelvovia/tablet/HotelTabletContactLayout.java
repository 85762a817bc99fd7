/*
 * Collects a hotel guest's name, room number and comments and hands them, with the pickup time, to
 * MainMenuFragment.executeOrderForHotels. onCreate first reads an optional order timestamp from
 * the launching Intent through manageParameters, which sets orderTime and isOrderNow. When that
 * timestamp is present, the order button label shows the chosen hour and minute. didPressOrder
 * then checks the required fields against the name-lock setting read from the database, and either
 * places the order or shows an alert.
 */
package dk.pelvovia.tablet;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.MyBundle;
import dk.zalbenex.taxi.common.CommonActivity;
import dk.zalbenex.taxi.mainmenu.MainMenuFragment;

import java.util.Calendar;

public class HotelTabletContactLayout extends CommonActivity {

	// Member variables, views
	private MainMenuFragment mainMenuFragment;

	private TextView nameTextView;
	private EditText nameEditText;
	private ViewGroup orViewGroup;
	private EditText roomNumberEditText;
	private EditText commentsEditText;
	private Button orderButton;

	/**
	 * manageParameters sets orderTime on every path, so it is non-null once onCreate has run.
	 * isOrderNow stays true unless a non-zero timestamp arrives.
	 */
	private Calendar orderTime = null;
	private boolean isOrderNow = true;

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
		if (mainMenuFragment == null) {
			mainMenuFragment = new MainMenuFragment();
			getSupportFragmentManager().beginTransaction().commit();
		}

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

		setContentView(R.layout.hotel_table_contact_screen);

		// Must run before the button label code below, which reads orderTime and isOrderNow.
		manageParameters();

		ViewGroup myView = (ViewGroup) findViewById(R.id.wrapper_layout);
		this.nameTextView = (TextView) myView.findViewById(R.id.guest_name_label);
		this.nameEditText = (EditText) myView.findViewById(R.id.guest_name);
		this.orViewGroup = (ViewGroup) myView.findViewById(R.id.or_block);
		this.roomNumberEditText = (EditText) myView.findViewById(R.id.room_number);
		this.commentsEditText = (EditText) myView.findViewById(R.id.comments);
		this.orderButton = (Button) myView.findViewById(R.id.order_button);
		
		this.nameEditText.clearFocus();
		this.roomNumberEditText.clearFocus();
		this.commentsEditText.clearFocus();
		
		// The default button text is kept for an immediate order; only a pre-order gets a time in
		// its label.
		if(!this.isOrderNow) {
			Calendar now = Calendar.getInstance();
			
			String hourString = String.valueOf(this.orderTime.get(Calendar.HOUR_OF_DAY));
			String minuteString;
			
			// Pads single-digit minutes, so 9:05 shows as "9", the separator and "05"; the hour is
			// never padded.
			if(this.orderTime.get(Calendar.MINUTE) > 9) {
				minuteString = String.valueOf(this.orderTime.get(Calendar.MINUTE));
			}
			else {
				minuteString = "0" + this.orderTime.get(Calendar.MINUTE);
			}
			
			// Only the day of the month is compared, so a pre-order on any day other than today
			// gets the tomorrow label.
			if(now.get(Calendar.DAY_OF_MONTH) != this.orderTime.get(Calendar.DAY_OF_MONTH)) {
				String preOrderTomorrowText = getString(R.string.contact_info_screen_order_tomorrow_button) + " " + hourString +
						getString(R.string.contact_info_screen_time_separator) + minuteString;
				this.orderButton.setText(preOrderTomorrowText);
			}
			else {
				String preOrderLaterText = getString(R.string.contact_info_screen_order_later_button) + " " + hourString +
						getString(R.string.contact_info_screen_time_separator) + minuteString;
				this.orderButton.setText(preOrderLaterText);
			}
			
		}

		// Keeps the soft keyboard hidden when the screen opens, even though the screen has text
		// fields.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		if (savedInstanceState == null) {
			mainMenuFragment = new MainMenuFragment();
			getSupportFragmentManager().beginTransaction().commit();
		}
	}

	/**
	 * Reads the optional order timestamp from the Intent extras. Without a
	 * timestamp the order is placed for now.
	 */
	private void manageParameters() {

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getLong returns 0 when the key is absent, so a missing extra and an explicit 0 both
			// mean an order for now.
			long timeStamp = extras.getLong("order_timestamp");

			if (timeStamp != 0) {
				this.isOrderNow = false;
				this.orderTime = Calendar.getInstance();
				this.orderTime.setTimeInMillis(timeStamp);
			}
			else {
				this.orderTime = Calendar.getInstance();
			}
		}
		else {
			this.orderTime = Calendar.getInstance();
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	public void didPressOrder(View view) {
		Log.d(getClass().getSimpleName(), "didPressOrder");

		// Read the entered fields
		String userName = this.nameEditText.getText().toString();
		String roomNumber = this.roomNumberEditText.getText().toString();
		String comments = this.commentsEditText.getText().toString();

		// Read the configuration
		mDbHelper.open();
		// The database is opened only for this single read and closed right after.
		boolean isConfigNameLocked = mDbHelper.getConfigNameLocked();
		mDbHelper.close();

		// check if the name field is locked
		if(isConfigNameLocked)
		{
			// Name is locked, so a room number is mandatory
			if (!roomNumber.equals("")) {
				// With the name locked, only the room number is checked. The typed name is still
				// passed along, even when it is empty.
				this.mainMenuFragment.executeOrderForHotels(this.isOrderNow, this.orderTime, userName, roomNumber, 
						comments, this);
			}
			else {
				// Shown when the room number is empty; it uses the single-field message text.
				AlertDialog.Builder info = new AlertDialog.Builder(this)
				.setTitle(R.string.contact_info_screen_mandatory_fields_title)
				.setMessage(R.string.contact_info_screen_mandatory_field_text)
				.setPositiveButton(
						R.string.contact_info_screen_mandatory_fields_ok_button,
						null);
				info.create().show();
			}
		} // END--> if
		else
		{

			// order if at least one of name and room number is filled in
			if (!userName.equals("") || !roomNumber.equals("")) {
				// Either field is enough here. Input made only of spaces counts as filled, because
				// the check is equals("") without trimming.
				this.mainMenuFragment.executeOrderForHotels(this.isOrderNow, this.orderTime, userName, roomNumber, 
						comments, this);	
			}
			else
			{
				// Shown when both name and room number are empty; it uses the plural-fields
				// message text.
				AlertDialog.Builder info = new AlertDialog.Builder(this)
				.setTitle(R.string.contact_info_screen_mandatory_fields_title)
				.setMessage(R.string.contact_info_screen_mandatory_fields_text)
				.setPositiveButton(
						R.string.contact_info_screen_mandatory_fields_ok_button,
						null);
				info.create().show();
			}


		}
		// END--> else check if the name field is locked

	}
}
