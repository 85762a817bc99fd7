/*
 * Shows the status history stored for one booking reference and offers action buttons chosen by
 * its newest status. updateStatus reads the status rows from the local database, renders them as
 * coloured text and rebuilds the buttons. It runs again whenever the registered receiver gets a
 * status-list broadcast. Buttons open dialogs or comment fragments, and their results build an
 * OrderRequest sent to the order's URL. Each reply callback updates the order or adds a status
 * row, then broadcasts, which brings the view back through updateStatus. Change order runs date
 * dialog, then time dialog, then handleTimeSet, sharing the _selected fields and _pickupTime,
 * while sendBillButton emails a colour-converted copy of the rendered text.
 */
package dk.zalbenex.taxi.status;

import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.protocol.OrderRequest;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.utility.MyStrings;
import dk.pelvovia.view.ActionButton;
import dk.pelvovia.view.PropertiesMenuItem;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.MyApplication;
import dk.zalbenex.taxi.common.AlertChoiceDialogFragment;
import dk.zalbenex.taxi.common.AlertDialogFragment;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.common.CommonUtilities;
import dk.zalbenex.taxi.common.DateDialogFragment;
import dk.zalbenex.taxi.common.TimeDialogFragment;
import dk.zalbenex.taxi.config.Config;
import dk.zalbenex.taxi.location.SelectLocationOpenStreetFragment;
import dk.zalbenex.taxi.mainmenu.CommentFragment;
import dk.zalbenex.taxi.preference.MyPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * mDbHelper is not declared here and comes from CommonFragment. Every method that reads it opens
 * it first and closes it when done, so readers here never leave it open between calls.
 */
public class StatusDetailedFragment extends CommonFragment {
	
	/**
	 * Request codes passed to startFragmentForResult and matched in onFragmentResult.
	 */
	final static int RATE_DRIVER_REQUEST_CODE = 1;
	private final static int WRITE_DRIVER_REQUEST_CODE = 2;
	/**
	 * Its result is received but ignored in onFragmentResult.
	 */
	private final static int SHOW_DRIVER_REQUEST_CODE = 3;

	/**
	 * Epoch milliseconds of the last click that isButtonReady accepted. All buttons share it, and
	 * its start value of 0 lets the first click through.
	 */
	private long lastClickTime = 0;

	/**
	 * The reply callbacks are built in onCreateView and stay null before it runs. Each one sends a
	 * non-null reply to a success handler and otherwise passes the exception to a failure handler.
	 */
	private OrderRequest.Callback _rateDriverCallback;
	private OrderRequest.Callback _writeDriverCallback;

	private OrderRequest.Callback _cancelOrderCallback;
	private final static String MAP_FRAGMENT_TAG = "org.osmdroid.MAP_FRAGMENT_TAG";
	private OrderRequest.Callback _changeOrderCallback;
	private OrderRequest.Callback _confirmOrderCallback;

	/**
	 * Date chosen in the change-order dialogs, with a zero-based month as DatePicker and
	 * GregorianCalendar use. handleDateSet writes these fields, the time listener overwrites them,
	 * and handleTimeSet reads them.
	 */
	private int _selectedDay;
	private int _selectedMonth;
	private int _selectedYear;
    private TextView _statusText;
    private LinearLayout _statusButtonList;
	private DatePickerDialog.OnDateSetListener _dateSetListener;
	private TimeDialogFragment.CustomTimeSetListener _timeSetListener;
	/**
	 * Text of the last message to the driver. It is reset to empty before the comment screen opens
	 * and filled from its result.
	 */
	private String _writeDriver;
	/**
	 * Booking reference whose status rows and order this fragment shows and acts on. While it is
	 * null, updateStatus only clears the buttons.
	 */
	private String _bookref;
	/**
	 * Tracks the buttons this fragment added so that clearButtons removes exactly those from the
	 * container and leaves the container's other children in place.
	 */
	private List<ActionButton> _statusButtons = new ArrayList<ActionButton>();
	private ProgressBar _progress;
	/**
	 * New pickup time for a change-order request. It is created on the first change-order click
	 * and seeded from the stored order date. handleTimeSet then replaces it, and the change-order
	 * request and its success handler both read it.
	 */
	private Calendar _pickupTime;

	// Choice listener
	private AlertChoiceDialogFragment.OnChoiceSelectedListener _confirmListener;

	// Receiver for status notifications -> re-read status and update
	private CommonUtilities.CommonReceiver myReceiver = new CommonUtilities.CommonReceiver() {
		// SETTINGS_CHANGED is accepted but ignored, and any other character falls through the
		// switch without effect.
		@Override
		public void onReceive(char commobj, String message) {
			switch (commobj) {
				case CommonUtilities.SETTINGS_CHANGED:
					break;
				// notifyStatusFragmentThatStatusListChanged broadcasts this same character, so
				// this fragment's own status writes also trigger a redraw; a push sends the
				// second one for the end-of-trip states.
				case CommonUtilities.UPDATE_STATUS_LIST_TRIP_FINISHED:
				case CommonUtilities.UPDATE_STATUS_LIST:
					updateStatus();
					break;
			}
		}
	};

	/**
	 * The booking reference goes straight into a field rather than into arguments.
	 * onSaveOrRestoreInstanceState carries it through the saved-state bundle.
	 */
	public static StatusDetailedFragment newInstance(String bookref) {
		StatusDetailedFragment fragment = new StatusDetailedFragment();
		fragment._bookref = bookref;
		return fragment;
	}

	@Override
	public void onSaveOrRestoreInstanceState(MyBundle bundle) {
		_bookref = bundle.val(_bookref);
	}

	/**
	 * Builds the view, then creates every listener and callback before registering the receiver
	 * and rendering. A broadcast or reply can only arrive once the handlers it calls exist.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Google Analytics
		MyApp application = ((MyApp)(getActivity().getApplication()));
		Tracker tracker = application.getTracker();
		tracker.setScreenName("Status details");
		tracker.send(new HitBuilders.AppViewBuilder().build());

		View view = inflater.inflate(R.layout.statusdetailed, container, false);
		_statusText = (TextView) view.findViewById(R.id.status_text);
		_statusButtonList = (LinearLayout) view.findViewById(R.id.status_button_list);
		_progress = (ProgressBar) view.findViewById(R.id.status_progress);

        // Forwards the chosen date to handleDateSet, which stores it and opens the time dialog.
        _dateSetListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				handleDateSet(year, month, day);
			}
        };  // new OnDateSetListener
        // The time dialog reports the full date again, and those values replace what the date
        // dialog stored before handleTimeSet builds the calendar from them.
        _timeSetListener = new TimeDialogFragment.CustomTimeSetListener() {
			@Override
			public void onTimeAndDateSet(TimePicker view, int year, int month, int day, int hour, int min) {
                _selectedYear = year;
                _selectedMonth = month;
                _selectedDay = day;

                handleTimeSet(hour, min);
            }
        };	// new CustomTimeSetListener

        _cancelOrderCallback = new OrderRequest.Callback() {
            @Override
            public void onReply(OrderReply reply, Exception e) {
                if( reply != null )
                    handleCancelOrderSuccess(reply);
                else
                    handleCancelOrderFailed(e);
            }
        };
		// Answers the cancel confirmation dialog. Only the positive choice sends the cancel
		// request.
		_confirmListener = new AlertChoiceDialogFragment.OnChoiceSelectedListener() {
			@Override
			public void onPositiveButton() {
				cancelOrderButton();
			}

			@Override
			public void onNegativeButton() {
				cancelOrderOnNegativeButton();
			}
		};
        _changeOrderCallback = new OrderRequest.Callback() {
            @Override
            public void onReply(OrderReply reply, Exception e) {
                if( reply != null )
                    handleChangeOrderSuccess(reply);
                else
                    handleChangeOrderFailed(e);
            }
        };
        _confirmOrderCallback = new OrderRequest.Callback() {
            @Override
            public void onReply(OrderReply reply, Exception e) {
                if( reply != null )
                    handleConfirmOrderSuccess(reply);
                else
                    handleConfirmOrderFailed(e);
            }
        };
        _rateDriverCallback = new OrderRequest.Callback() {
            @Override
            public void onReply(OrderReply reply, Exception e) {
                if( reply != null )
                    handleRateDriverSuccess(reply);
                else
                    handleRateDriverFailed(e);
            }
        };
        _writeDriverCallback = new OrderRequest.Callback() {
            @Override
            public void onReply(OrderReply reply, Exception e) {
                if( reply != null )
                    handleWriteDriverSuccess(reply);
                else
                    handleWriteDriverFailed(e);
            }
        };

		// Listens for the app's display-message broadcast so status changes redraw this view. The
		// matching unregister is in onDestroyView, and every registration must be paired with it.
		getActivity().registerReceiver(myReceiver, new IntentFilter(Config.GCM_DISPLAY_MESSAGE_ACTION));

		// Runs after the findViewById calls because updateStatus writes to _statusText and
		// _statusButtonList.
		updateStatus();
		makeTopbarNarrowerOnTablet(view);

		return view;
	}

	@Override
	public void onDestroyView() {
		// Unregisters before the view goes away, so no broadcast reaches updateStatus after its
		// views are released.
		getActivity().unregisterReceiver(myReceiver);
		super.onDestroyView();
	}

	/**
	 * Removes only the buttons recorded in _statusButtons, then empties the list so each render
	 * starts without buttons.
	 */
	private void clearButtons() {
		for( ActionButton button : _statusButtons )
			_statusButtonList.removeView(button);
		_statusButtons.clear();
	}

	/**
	 * Creates a button, adds it to the list container and records it. ready=false disables it. The
	 * supplied listener is wrapped behind the isButtonReady one-second click guard, and a null
	 * listener gives a button that does nothing.
	 */
	private ActionButton addButton(final int textID, boolean ready, final View.OnClickListener listener) {
		ActionButton button = new ActionButton(getActivity());

		button.setText(textID);
		button.setEnabled(ready);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// isButtonReady runs first, so a click records its time even when the listener is
				// null.
				if( isButtonReady() && listener != null ) {
					Log.d("DEBUG", "-- debug -- :: onClick() --> StatusDetailedFragment");
					listener.onClick(view);
				}
			}
		});

		_statusButtonList.addView(button);
		_statusButtons.add(button);

		return button;
	}

	/**
	 * The colour span covers the whole string, from 0 to its length.
	 */
	private SpannableString colouredText(String text, int colour) {
		SpannableString string = new SpannableString(text);
		string.setSpan(new ForegroundColorSpan(colour), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return string;
	}

	/**
	 * Appends one line shaped as date, dash, state name. The state is cyan for the current entry
	 * and light blue otherwise. The current entry also gets bold italic over the whole line,
	 * including the newline.
	 */
	private void appendStatusTextState(SpannableStringBuilder target, boolean current, StatusObject status, String state) {
		int start = target.length();

		target.append(colouredText(status.getDateFormatted(false), Color.WHITE));
		target.append(colouredText(" — ", Color.GRAY));
		target.append(colouredText(state, current ? Color.rgb(128, 255, 255) : Color.rgb(176, 192, 255)));
		target.append('\n');

		int end = target.length();

		if( current )
			target.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * Appends a light-grey attribute name, a grey colon and the value in yellow on a line of its
	 * own.
	 */
	private void appendStatusTextAttribute(SpannableStringBuilder target, String attribute, String value) {
		target.append(colouredText(attribute, Color.LTGRAY));
		target.append(colouredText(": ", Color.GRAY));
		target.append(colouredText(value, Color.YELLOW));
		target.append('\n');
	}

	/**
	 * Same layout as appendStatusTextAttribute, but the value keeps its own spans, such as the
	 * icon images, and gets no yellow colour.
	 */
	private void appendStatusTextFormattedAttribute(SpannableStringBuilder target, String attribute, SpannableStringBuilder value) {
		target.append(colouredText(attribute, Color.LTGRAY));
		target.append(colouredText(": ", Color.GRAY));
		target.append(value);
		target.append('\n');
	}

	/**
	 * Addresses are drawn in orange. The text may hold its own newlines, because callers format
	 * addresses with "\n" as the separator.
	 */
	private void appendStatusTextAddress(SpannableStringBuilder target, String address) {
		target.append(colouredText(address, Color.rgb(255, 192, 0)));
		target.append('\n');
	}

	/**
	 * Works in two passes over the rows fetched for _bookref. The first pass finds the first row,
	 * in list order, of several states. The second pass renders the text and adds buttons for the
	 * first rendered row only. It ends by trimming trailing newlines and setting the text.
	 */
	private void updateStatus() {
		clearButtons();

		if( _bookref == null )
			return;

		// The database stays open through both passes, because rendering fetches the order, its
		// attributes and addresses. closeDB near the end is the matching call.
		openDB();

		List<StatusObject> statusObjList = mDbHelper.fetchStatusObjectList(_bookref);

		StatusObject firstOrderRegistered = null;
		StatusObject firstDriving = null;
		StatusObject firstPaymentReceived = null;
		StatusObject firstCancelledByCustomer = null;
		StatusObject firstRateDriver = null;
		StatusObject firstSendBill = null;

		// Keeps only the first row of each tracked type in list order. These pick which row shows
		// the order details or driving line, and whether the rate and send-bill buttons are
		// offered and enabled.
		for( StatusObject statusObj : statusObjList ) {
			StatusState status_type = statusObj.getStatus_type();

			switch( status_type ) {
				case STATE_ORDER_REGISTERED:
					if( firstOrderRegistered == null )
						firstOrderRegistered = statusObj;
					break;
				case STATE_DRIVING_TOWARDS_CUSTOMER:
					if( firstDriving == null )
						firstDriving = statusObj;
					break;
				case STATE_PAYMENT_RECEIVED:
					if( firstPaymentReceived == null )
						firstPaymentReceived = statusObj;
					break;
				case STATE_CANCELLED_BY_CUSTOMER:
					if( firstCancelledByCustomer == null )
						firstCancelledByCustomer = statusObj;
					break;
				case STATE_RATE_DRIVER:
					if( firstRateDriver == null )
						firstRateDriver = statusObj;
					break;
				case STATE_SEND_BILL:
					if( firstSendBill == null )
						firstSendBill = statusObj;
					break;
				default:
					break;
			}
		}

		// An empty list closes the fragment, and the rest of the method still runs and sets empty
		// text.
		if( statusObjList.size() == 0 ) {
			// Close when the order has no status elements
			finish();
		}

		// -- Build up status text

		SpannableStringBuilder allText = new SpannableStringBuilder();

		// prevStatus only collapses neighbouring rows of the same type. For example, the types A,
		// A, B, A render as A, B, A.
		StatusState prevStatus = StatusState.STATE_UNKNOWN;
		// True until the first rendered row has been handled. Only that row, the first in list
		// order, is drawn as current and gets buttons.
		boolean latest = true;
		for( StatusObject statusObj : statusObjList ) {
			StatusState status_type = statusObj.getStatus_type();

			// GPS position updates are not shown
			if( status_type == StatusState.STATE_NEW_GPS_POSITION )
				continue;

			// Filter out repeated status of the same type
			if( status_type == prevStatus )
				continue;

			// -- Status data

			String carID     = statusObj.getStatus_data1(); // For DRIVING_TOWARDS_CUSTOMER: CarID
			String fareTotal = statusObj.getStatus_data2(); // For PAYMENT_RECEIVED: Fare total

			// -- Format status text

			switch( status_type ) {
				case STATE_ORDER_REGISTERED: {
					appendStatusTextState(allText, latest, statusObj, getString(R.string.status_MessagesTypeOrderRegistered));

					// Only the first ORDER_REGISTERED row in list order carries the order details.
					// A successful change order adds another such row, and each later one shows
					// just its state line.
					if( firstOrderRegistered == statusObj ) {
						OrderObject orderObj = mDbHelper.fetchOrderObject(_bookref);

						appendStatusTextAttribute(allText, getString(R.string.status_detailed_OrderPickupTime_title), orderObj.getDateFormatted(true));
						appendStatusTextAttribute(allText, getString(R.string.status_detailed_OrderPersonInfoName_title), orderObj.getOrderName());
						appendStatusTextAttribute(allText, getString(R.string.status_detailed_OrderPersonInfoPhone_title), orderObj.getOrderPhone());
						if( ! MyStrings.emptyOrNull(orderObj.getOrderFixedPrice()) )
							appendStatusTextAttribute(allText, getString(R.string.status_detailed_OrderFixedPrice_title), orderObj.getOrderFixedPrice() + " " + getString(R.string.currency));

						List<String> attributeList = orderObj.fetchOrderAttributes(mDbHelper);
						ArrayList<OrderReply.Attribute> carProperties = mDbHelper.getCarpropertyList();

						SpannableStringBuilder propsText = new SpannableStringBuilder();

						for( String attribute : attributeList ) {
							// Attribute codes that lookupAttribute cannot resolve give null and
							// get no icon.
							OrderReply.Attribute itemAttribute = PropertiesMenuItem.lookupAttribute(getActivity(), carProperties, attribute, false);

							if( itemAttribute != null ) {
								// Draws the attribute's icon view off screen into a bitmap.
								// Measuring with UNSPECIFIED gives its natural size, and layout
								// fixes that size. The view is then drawn over a half-transparent
								// white background so it can be used as an inline image.
								View iconView = PropertiesMenuItem.getIconViewForAttribute(getActivity(), itemAttribute);
								iconView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
								Bitmap bitmap = Bitmap.createBitmap(iconView.getMeasuredWidth(), iconView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
								iconView.layout(0, 0, bitmap.getWidth(), bitmap.getHeight());
								Canvas canvas = new Canvas(bitmap);
								canvas.drawARGB(128, 255, 255, 255);
								iconView.draw(canvas);

								ImageSpan imageSpan = new ImageSpan(getActivity(), bitmap, ImageSpan.ALIGN_BASELINE);

								// Two spaces are appended and the image span covers only the
								// second one. The first stays a plain gap before each icon.
								propsText.append("  ");
								propsText.setSpan(imageSpan, propsText.length() - 1, propsText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
							}
						}

						// With no resolved attributes the options line is left out entirely.
						if( propsText.length() > 0 )
							appendStatusTextFormattedAttribute(allText, getString(R.string.mainmenu_options_title), propsText);

						AddressObject pickupAddress = mDbHelper.fetchOrderAddress(orderObj.getOrderAddress_id());

						appendStatusTextAddress(allText, pickupAddress.getAddress().toFormattedString(getActivity(), "\n"));

						// The order comment is shown only for pickup addresses named
						// AIRPORT_PICKUP. For those orders, a change order appends the new arrival
						// time to the comments.
						if( pickupAddress.getName() != null &&
							pickupAddress.getName().equals("AIRPORT_PICKUP") )
							appendStatusTextAttribute(allText, getString(R.string.comment_title), orderObj.getOrderComments());

						AddressObject destinationAddress = mDbHelper.fetchOrderAddress(orderObj.getOrderDestinationAddress_id());

						// A destination is optional. Without one, both the heading and the address
						// are left out.
						if( destinationAddress != null ) {
							appendStatusTextAttribute(allText, getString(R.string.status_detailed_OrderDestination_title), "");
							appendStatusTextAddress(allText, destinationAddress.getAddress().toFormattedString(getActivity(), "\n"));
						}
					}
					break;
				}
				case STATE_DRIVING_TOWARDS_CUSTOMER: {
					// Only the first driving row in list order prints anything. A later driving
					// row prints nothing, but it still counts as the latest row and can add
					// buttons.
					if( firstDriving == statusObj ) {
						String taxiID = getString(R.string.status_MapViewTaxiTitle) + " " + carID + " - ";
						appendStatusTextState(allText, latest, statusObj, taxiID + getString(R.string.status_MessagesTypeDrivingTowardsCustomer));
					}
					break;
				}
				case STATE_PAYMENT_RECEIVED: {
					// For example, fareTotal "250" gives " = 250" followed directly by the
					// currency string, with no space in between.
					String total = " = " + fareTotal + getString(R.string.currency);
					appendStatusTextState(allText, latest, statusObj, getString(R.string.status_MessagesTypePaymentReceived) + total);
					break;
				}
				case STATE_CANCELLED_BY_CUSTOMER: {
					appendStatusTextState(allText, latest, statusObj, getString(R.string.status_MessagesTypeCancelledByCustomer));
					break;
				}
				case STATE_RATE_DRIVER: {
					appendStatusTextState(allText, latest, statusObj, getString(R.string.status_MessagesTypeRateDriver));
					break;
				}
				case STATE_ARRIVED_AT_PICKUP: {
					appendStatusTextState(allText, latest, statusObj, getString(R.string.status_MessagesTypeArrivedAtPickup));
					break;
				}
				case STATE_TAXIMETER_ON: {
					appendStatusTextState(allText, latest, statusObj, getString(R.string.status_MessagesTypeTaximeterOn));
					break;
				}
				case STATE_TAXIMETER_OFF: {
					appendStatusTextState(allText, latest, statusObj, getString(R.string.status_MessagesTypeTaximeterOff));
					break;
				}
				case STATE_ARRIVED_AT_DESTINATION: {
					appendStatusTextState(allText, latest, statusObj, getString(R.string.status_MessagesTypeArrivedAtDestination));
					break;
				}
				case STATE_CANCELLED_BY_DRIVER: {
					// Once any customer cancellation exists, cancellations by the driver or the
					// booking side are hidden.
					if( firstCancelledByCustomer == null )
						appendStatusTextState(allText, latest, statusObj, getString(R.string.status_MessagesTypeCancelledByDriver));
					break;
				}
				case STATE_CANCELLED_BY_BOOKING: {
					if( firstCancelledByCustomer == null )
						appendStatusTextState(allText, latest, statusObj, getString(R.string.status_MessagesTypeCancelledByBooking) + " " + getString(R.string.company_name));
					break;
				}
				case STATE_SEARCHING_CAR: {
					appendStatusTextState(allText, latest, statusObj, getString(R.string.status_MessagesTypeSearchingCar));
					break;
				}
				case STATE_NEW_GPS_POSITION: {
					break;
				}
				case STATE_UNKNOWN: {
					appendStatusTextState(allText, latest, statusObj, getString(R.string.status_MessagesTypeUnknown));
					break;
				}
				default: {
					appendStatusTextState(allText, latest, statusObj, getString(R.string.status_MessagesTypeUnknown));
					break;
				}
			}

			// Older rows only update the duplicate filter, so buttons depend on the newest status
			// alone.
			if( ! latest ) {
				prevStatus = status_type;
				continue;		// Only the latest status element may generate buttons
			}

			// -- Add relevant buttons

			switch( status_type ) {
				case STATE_ORDER_REGISTERED:
				case STATE_SEARCHING_CAR: {
					OrderObject orderObj = mDbHelper.fetchOrderObject(_bookref);

					// Confirming opens ten minutes after the order's stored confirmed date, in
					// epoch seconds. For example, a confirmed date of 1000 enables the button once
					// now is above 1600. Without an order row it stays disabled.
					final long tenMinutesSinceConfirm = 10 * 60;
					final long nowSeconds = System.currentTimeMillis() / 1000L;

					boolean canConfirmOrder = false;

					if( orderObj != null ) {
						long confirmedDateSec = orderObj.getConfirmedDate();
						canConfirmOrder = (nowSeconds > confirmedDateSec + tenMinutesSinceConfirm);
					}

					// Change order is offered only for orders with no fixed price. Cancel and
					// confirm are added in every case, and confirm is enabled only by the
					// ten-minute rule.
					if( orderObj != null && MyStrings.emptyOrNull(orderObj.getOrderFixedPrice()) )
						addButtonChangeOrder(true);
					addButtonCancelOrder(true);
					addButtonConfirmOrder(canConfirmOrder);
					break;
				}
				case STATE_DRIVING_TOWARDS_CUSTOMER:
				case STATE_TAXIMETER_ON:
					addButtonShowDriver(true);
					addButtonWriteDriver(true);
					break;
				case STATE_TAXIMETER_OFF:
				case STATE_PAYMENT_RECEIVED:
				case STATE_RATE_DRIVER:
				case STATE_SEND_BILL:
					// Rating is enabled only while no RATE_DRIVER row exists. The bill button
					// appears only after a payment row and is enabled only while no SEND_BILL row
					// exists.
					addButtonRateDriver(firstRateDriver == null);
					if( firstPaymentReceived != null) {
						addButtonSendBill(firstSendBill == null);
					}
					break;
				case STATE_CANCELLED_BY_CUSTOMER:
				case STATE_CANCELLED_BY_DRIVER:
				case STATE_CANCELLED_BY_BOOKING:
				case STATE_NEW_GPS_POSITION:
					break;
				// ARRIVED_AT_PICKUP, ARRIVED_AT_DESTINATION and UNKNOWN reach this branch and get
				// no buttons.
				default:
					Log.e("DEBUG", "Unhandled status!");
					break;
			}

			prevStatus = status_type;
			latest = false;
		}

		closeDB();

		// Removes every trailing newline, including the extra ones that multi-line addresses leave
		// at the end.
		while( allText.length() > 0 &&
			   allText.charAt(allText.length() - 1) == '\n' )
			allText.delete(allText.length() - 1, allText.length());

		_statusText.setText(allText);
	}

	@Override
	public void onResume() {
		Log.d("DEBUG", "-- debug -- :: onResume() --> StatusDetailedFragment");
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.d("DEBUG", "-- debug -- :: onPause() --> StatusDetailedFragment");
		super.onPause();
	}

	@Override
	public void onFragmentResult(int resultID, CommonFragment frag) {
		Log.d("DEBUG", "-- debug -- :: onFragmentResult(" + resultID + ", " + frag.getClass().getSimpleName() + ") --> StatusDetailedFragment");

		switch( resultID ) {
			case RATE_DRIVER_REQUEST_CODE:
				handleRateDriverResult((CommentFragment)frag);
				break;
			case WRITE_DRIVER_REQUEST_CODE:
				handleCommentsResult((CommentFragment)frag);
				break;
			case SHOW_DRIVER_REQUEST_CODE:
				break;
			default:
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		Log.d("DEBUG", "-- debug -- :: onActivityResult() --> StatusDetailedFragment");
	}

	private void addButtonRateDriver(boolean ready) {
	}
	
	/**
	 * Opens an empty CommentFragment with false as its second argument. The result comes back
	 * under WRITE_DRIVER_REQUEST_CODE to handleCommentsResult.
	 */
	private void addButtonWriteDriver(boolean ready) {
		addButton(R.string.status_detailed_button_title_writeDriver, ready, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_writeDriver = "";
                startFragmentForResult(CommentFragment.newInstance(_writeDriver, false), WRITE_DRIVER_REQUEST_CODE);
			}
		});
	}

	/**
	 * Hides the progress bar and closes the fragment before checking the reply, so it closes
	 * whether or not the reply carries an error. On success it writes a CANCELLED_BY_CUSTOMER row
	 * stamped with the current epoch seconds and broadcasts.
	 */
	private void handleCancelOrderSuccess(OrderReply reply) {
        Log.d("DEBUG", "-- debug -- :: handleCancelOrderSuccess() --> StatusDetailedFragment");
		_progress.setVisibility(View.GONE);

		finish();

		if( displayErrorIfIsError(reply) )
			return;

		openDB();

		OrderObject orderObj = mDbHelper.fetchOrderObject(_bookref);

		if( orderObj != null ) {
			long timestamp = System.currentTimeMillis() / 1000L;
			long order_id = orderObj.getOrderId();//table id for the order table

			// The four "0" strings fill the status data fields, which this state does not use. The
			// state is stored as its integer code in text form.
			mDbHelper.createStatusObject(_bookref, timestamp,
					String.valueOf(StatusState.STATE_CANCELLED_BY_CUSTOMER.value), "0", "0", "0", "0", order_id);
		}

		closeDB();

		notifyStatusFragmentThatStatusListChanged();
	}

    /**
     * The exception is not shown. The user sees only the generic order-error dialog, and the other
     * failure handlers do the same.
     */
    private void handleCancelOrderFailed(Exception e) {
        Log.d("DEBUG", "-- debug -- :: handleCancelOrderFailed() --> StatusDetailedFragment");
        _progress.setVisibility(View.GONE);

		AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(R.string.order_error_generic_title, R.string.order_error_generic);

		startDialogFragment(alertDialog, "alertdialog");
	}

	/**
	 * Stores the new pickup time and writes a fresh ORDER_REGISTERED row. After the broadcast that
	 * row is the latest, so change, cancel and confirm are offered again.
	 */
	private void handleChangeOrderSuccess(OrderReply reply) {
        Log.d("DEBUG", "-- debug -- :: handleChangeOrderSuccess() --> StatusDetailedFragment");
		_progress.setVisibility(View.GONE);

		finish();

		if( displayErrorIfIsError(reply) )
			return;

		openDB();

		OrderObject orderObj = mDbHelper.fetchOrderObject(_bookref);
		// _pickupTime was set by handleTimeSet before the request went out, and the stored date is
		// in seconds, so milliseconds are divided by 1000.
		orderObj.setDate(_pickupTime.getTimeInMillis() / 1000);

		long orderId = orderObj.getOrderId();//table id for the order table

		AddressObject pickupAddress = mDbHelper.fetchOrderAddress(orderObj.getOrderAddress_id());
		if( pickupAddress.getName() != null &&
			pickupAddress.getName().equals("AIRPORT_PICKUP") ) {
			// For airport pickups, the new arrival time is added to the comments
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.US);

			// Uses the same day/month/two-digit-year and 24-hour pattern as the comment sent in
			// the change request, so the stored and sent comments match.
			String dateStr = dateFormat.format(_pickupTime.getTime());
			String prevComments = orderObj.getOrderComments();

			orderObj.setOrderComments(prevComments + "; new Arrival: " + dateStr);
		}

		mDbHelper.updateOrder(orderId, orderObj);

		long timestamp = System.currentTimeMillis() / 1000L;

		mDbHelper.createStatusObject(_bookref, timestamp,
				String.valueOf(StatusState.STATE_ORDER_REGISTERED.value), "0", "0", "0", "0", orderId);

		closeDB();

		notifyStatusFragmentThatStatusListChanged();
	}

    private void handleChangeOrderFailed(Exception e) {
        Log.d("DEBUG", "-- debug -- :: handleChangeOrderFailed() --> StatusDetailedFragment");
        _progress.setVisibility(View.GONE);

		AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(R.string.order_error_generic_title, R.string.order_error_generic);

		startDialogFragment(alertDialog, "alertdialog");
	}

	/**
	 * Sets the confirmed date to now in epoch seconds. In updateStatus that keeps the confirm
	 * button disabled for another ten minutes.
	 */
	private void handleConfirmOrderSuccess(OrderReply reply) {
        Log.d("DEBUG", "-- debug -- :: handleConfirmOrderSuccess() --> StatusDetailedFragment");
		_progress.setVisibility(View.GONE);
		
		finish();
		
		if( displayErrorIfIsError(reply) )
			return;

		openDB();

		OrderObject orderObj = mDbHelper.fetchOrderObject(_bookref);
		orderObj.setConfirmedDate(System.currentTimeMillis() / 1000);

		long orderId = orderObj.getOrderId();

		mDbHelper.updateOrder(orderId, orderObj);

		closeDB();

		notifyStatusFragmentThatStatusListChanged();
	}

    private void handleConfirmOrderFailed(Exception e) {
        Log.d("DEBUG", "-- debug -- :: handleConfirmOrderFailed() --> StatusDetailedFragment");
        _progress.setVisibility(View.GONE);

		AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(R.string.order_error_generic_title, R.string.order_error_generic);

		startDialogFragment(alertDialog, "alertdialog");
	}

	/**
	 * The RATE_DRIVER row makes firstRateDriver non-null, so the next render passes false as the
	 * rate button's ready flag. Only the order's id is fetched here, not the whole order.
	 */
	private void handleRateDriverSuccess(OrderReply reply) {
        Log.d("DEBUG", "-- debug -- :: handleRateDriverSuccess() --> StatusDetailedFragment");
		_progress.setVisibility(View.GONE);

		finish();
		
		if( displayErrorIfIsError(reply) )
			return;

		openDB();
		
		long timestamp = System.currentTimeMillis() / 1000L;
		long order_id = mDbHelper.fetchOrder_id(_bookref);
		
		mDbHelper.createStatusObject(_bookref, timestamp,
				String.valueOf(StatusState.STATE_RATE_DRIVER.value), "0", "0", "0", "0", order_id);
		
		closeDB();

		notifyStatusFragmentThatStatusListChanged();
	}

    private void handleRateDriverFailed(Exception e) {
        Log.d("DEBUG", "-- debug -- :: handleRateDriverFailed() --> StatusDetailedFragment");
        _progress.setVisibility(View.GONE);

		AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(R.string.order_error_generic_title, R.string.order_error_generic);

		startDialogFragment(alertDialog, "alertdialog");
	}
		
	/**
	 * Sending a message changes nothing locally. Only an error in the reply is shown.
	 */
	private void handleWriteDriverSuccess(OrderReply reply) {
        Log.d("DEBUG", "-- debug -- :: handleWriteDriverSuccess() --> StatusDetailedFragment");
		_progress.setVisibility(View.GONE);

		displayErrorIfIsError(reply);
	}

    private void handleWriteDriverFailed(Exception e) {
        Log.d("DEBUG", "-- debug -- :: handleWriteDriverFailed() --> StatusDetailedFragment");
        _progress.setVisibility(View.GONE);

		AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(R.string.order_error_generic_title, R.string.order_error_generic);

		startDialogFragment(alertDialog, "alertdialog");
	}

	/**
	 * GregorianCalendar with these five fields leaves seconds at zero. The change request is sent
	 * as soon as the time is chosen.
	 */
	private void handleTimeSet(int hour, int minute) {
		Log.d("DEBUG", "-- debug -- :: handleTimeSet() --> StatusDetailedFragment");

		_pickupTime = new GregorianCalendar(_selectedYear, _selectedMonth, _selectedDay, hour, minute);
		
		handleChangeOrderButton();		
	}

	/**
	 * On click it loads the order and seeds _pickupTime from its stored date, converting seconds
	 * to milliseconds. It then opens the date dialog, and the dialog chain continues from there.
	 */
	private void addButtonChangeOrder(boolean ready) {
		addButton(R.string.status_detailed_button_title_changeOrder, ready, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Tracker tracker = ((MyApp)(getActivity().getApplication())).getTracker();
				tracker.send(new HitBuilders.EventBuilder().setCategory("Status detail").setAction("Main option").setLabel("Change order").build());

				mDbHelper.open();
				OrderObject orderObj = mDbHelper.fetchOrderObject(_bookref);
				mDbHelper.close();

				if( orderObj != null ) {
					if( _pickupTime == null )
						_pickupTime = new GregorianCalendar(0, 0, 0, 0, 0);
					_pickupTime.setTimeInMillis(orderObj.getDate() * 1000L);

					startDialogFragment(DateDialogFragment.newInstance(_pickupTime, _dateSetListener),
							"datedialog");
				}
			}
		});
	}

	/**
	 * Stores the chosen date and opens the time dialog preset to the current pickup hour and
	 * minute. It passes the date along so the time listener gets it back.
	 */
	private void handleDateSet(int year, int month, int day) {
		Log.d("DEBUG", "-- debug -- :: handleDateSet() --> StatusDetailedFragment");
		_selectedYear = year;
		_selectedMonth = month;
		_selectedDay = day;

		startDialogFragment(TimeDialogFragment.newInstance(_pickupTime.get(Calendar.HOUR_OF_DAY), _pickupTime.get(Calendar.MINUTE), _timeSetListener, _selectedYear, _selectedMonth, _selectedDay),
							"timedialog");
	}

	/**
	 * An empty message stops here, and nothing is sent and no progress is shown.
	 */
	private void handleCommentsResult(CommentFragment frag) {
        Log.d("DEBUG", "-- debug -- :: handleCommentsResult() --> StatusDetailedFragment");
		_writeDriver = frag.getComment();
		
		if( _writeDriver.isEmpty() )
			return;
		
		_progress.setVisibility(View.VISIBLE);		
		handleWriteDriverButton(_writeDriver);
	}
	
	/**
	 * Skips only when there is no rating (negative) and the comment is empty. A rating of 0 with
	 * an empty comment is still sent.
	 */
	private void handleRateDriverResult(CommentFragment frag) {
        Log.d("DEBUG", "-- debug -- :: handleRateDriverResult() --> StatusDetailedFragment");
		String comment = frag.getComment();
		int rating = frag.getStars();

		if( rating < 0 && comment.isEmpty() )
			return;

		_progress.setVisibility(View.VISIBLE);		
		handleRateDriverButton(comment, rating);
	}
	
	private void openDB() {
		Log.d("DEBUG", "-- debug -- :: openDB() --> StatusDetailedFragment");
		mDbHelper.open();
	}

	private void closeDB() {
		Log.d("DEBUG", "-- debug -- :: closeDB() --> StatusDetailedFragment");
		mDbHelper.close();
	}
	
	/**
	 * Accepts a click only if the last accepted one was more than 1000 ms ago. For example, with
	 * lastClickTime 10000, a click at 10800 is refused and a click at 11200 passes. Refused clicks
	 * leave the stored time unchanged.
	 */
	private boolean isButtonReady() {
		Log.d("DEBUG", "-- debug -- :: isButtonReady() --> StatusDetailedFragment");
		long minimumMsBetweenClicks = 1000;
        long now = System.currentTimeMillis();

		if( lastClickTime < (now - minimumMsBetweenClicks) ) {
			lastClickTime = now;
			return true;
		}
		return false;
	}
	
	/**
	 * Cancelling needs confirmation first, and the dialog's positive choice leads to
	 * cancelOrderButton.
	 */
	private void addButtonCancelOrder(boolean ready) {
		addButton(R.string.status_detailed_button_title_cancelOrder, ready, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startDialogFragment(AlertChoiceDialogFragment.newInstance(getString(R.string.status_detailed_button_title_cancelOrder), "", R.string.status_detailed_button_cancelOrder_yes, R.string.status_detailed_button_cancelOrder_no, _confirmListener), "alertchoicedialog");
			}
		});
	}

	/**
	 * Sends a cancel request identified by the order's phone and booking reference to the order's
	 * URL. Progress stays visible until the callback hides it. The database is closed in finally
	 * right after send returns, and the callback opens it again.
	 */
	private void cancelOrderButton() {
		Tracker tracker = ((MyApp)(getActivity().getApplication())).getTracker();
		tracker.send(new HitBuilders.EventBuilder().setCategory("Status detail").setAction("Main option").setLabel("Cancel order").build());

		Log.d("DEBUG", "-- debug -- :: cancelOrderButton() --> StatusDetailedFragment");
		openDB();
		
		// A missing order is turned into a NullPointerException, so it takes the same log-only
		// path as any null met while building the request.
		try {
			OrderObject orderObj = mDbHelper.fetchOrderObject(_bookref);
			if( orderObj == null )
				throw new NullPointerException("orderObj");
	
			OrderRequest orderReq = new OrderRequest(getApplicationContext());
			orderReq.setUserIdentification(orderObj.getOrderPhone());
			orderReq.setOrderIdentification(orderObj.getOrderBookref());
			orderReq.generateCancelOrderRequest();
	
			_progress.setVisibility(View.VISIBLE);
			orderReq.send(_cancelOrderCallback, orderObj.getOrderUrl());
		} catch( NullPointerException e ) {
			Log.e("DEBUG", "Cancelling order failed: " + e.getMessage() + "\n" + Log.getStackTraceString(e));
		} finally {
			closeDB();
		}
	}

    private void cancelOrderOnNegativeButton() {

    }

	/**
	 * Rebuilds the whole mobile order request with the new _pickupTime under the same booking
	 * reference. It uses the stored address, attributes, account, fleets and SMS preferences. A
	 * missing order or pickup address is logged and nothing is sent.
	 */
	private void handleChangeOrderButton() {
		Log.d("DEBUG", "-- debug -- :: handleChangeOrderButton() --> StatusDetailedFragment");
		openDB();
		
		try {
			OrderObject orderObj = mDbHelper.fetchOrderObject(_bookref);
			if( orderObj == null )
				throw new NullPointerException("orderObj");
		
			Location locationObj = mDbHelper.fetchLocationObject(1L);
			String configPushID = mDbHelper.getConfigPushid();
			AddressObject addressObj = mDbHelper.fetchOrderAddress(orderObj.getOrderAddress_id());
			if( addressObj == null )
				throw new NullPointerException("addressObj");
			AddressObject addressDestinationObj = mDbHelper.fetchOrderAddress(orderObj.getOrderDestinationAddress_id());
			String config_username = mDbHelper.getConfigUsername();
			String config_password = mDbHelper.getConfigPassword();
			boolean config_is_logged_in = mDbHelper.getConfigIsLoggedIn();
			String home_company = MyPreferences.INSTANCE.getHomeCompany();
			Iterable<String> preferred_companies = MyPreferences.INSTANCE.getPreferredCompanies();
			// Stays null unless the pickup is named AIRPORT_PICKUP, in which case false is passed
			// with the new time.
			Boolean process_changed = null;
			boolean is_airport_pickup = addressObj.getName().equals("AIRPORT_PICKUP");

			if( is_airport_pickup )
				process_changed = false;

			boolean subscribe_on_arrival = MyPreferences.INSTANCE.getSMSAtArrival();
			boolean subscribe_on_confirmation = MyPreferences.INSTANCE.getSMSAtConfirmation();

			String comments = orderObj.getOrderComments();
			// Airport pickups get "; new Arrival:" and the new time appended to the sent comments.
			// The success handler stores the same text.
			if( is_airport_pickup ) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.US);
				comments += "; new Arrival: " + dateFormat.format(_pickupTime.getTime());
			}
			List<String> attributeList = orderObj.fetchOrderAttributes(mDbHelper);
	
			OrderRequest orderReq = new OrderRequest(getApplicationContext());
			orderReq.setUserIdentification(orderObj.getOrderPhone());
			orderReq.setUserLocation(locationObj);
			orderReq.setOrderIdentification(orderObj.getOrderBookref());
			orderReq.setPushToken(configPushID);
			orderReq.setTime(_pickupTime.getTime(), process_changed);
			orderReq.setName(orderObj.getOrderName());
			orderReq.setProcess(is_airport_pickup ? Boolean.TRUE : null, null);
			orderReq.setComment(comments);
			// A stored passenger count of zero or less is sent as 1.
			orderReq.setCapacity(orderObj.getOrderNumPeople() > 0 ? orderObj.getOrderNumPeople() : 1L);
			orderReq.addAddress(null, addressObj.getAddress(), "pickup");
			if( addressDestinationObj != null )
				orderReq.addAddress(null, addressDestinationObj.getAddress(), "destination");
			orderReq.addAttributes(attributeList);
			// The LR and CL attributes are added only for airport pickups, and only when the
			// app_provider string equals one of the two named values.
			orderReq.addAttributeIf(is_airport_pickup && getString(R.string.app_provider).equals("taxinord"), "LR");
			orderReq.addAttributeIf(is_airport_pickup && getString(R.string.app_provider).equals("taxinord"), "CL");
			orderReq.addAttributeIf(is_airport_pickup && getString(R.string.app_provider).equals("dantaxi"), "LR");
			orderReq.addAttributeIf(is_airport_pickup && getString(R.string.app_provider).equals("dantaxi"), "CL");
			// The home company is added with true and each preferred company with false.
			orderReq.addFleet(home_company, true);
			for( String company : preferred_companies )
				orderReq.addFleet(company, false);
			orderReq.setAccount(config_username, config_password, config_is_logged_in, orderObj.getOrderAccountInfo());
			// Null is passed in place of a callback type when the matching SMS preference is off.
			orderReq.addCallback(subscribe_on_arrival ? OrderRequest.CallbackType.OnArrival : null);
			orderReq.addCallback(subscribe_on_confirmation ? OrderRequest.CallbackType.OnConfirmation : null);
			orderReq.generateMobileOrderRequest();
		
			_progress.setVisibility(View.VISIBLE);
			orderReq.send(_changeOrderCallback, orderObj.getOrderUrl());
		} catch( NullPointerException e ) {
			Log.e("DEBUG", "Changing order failed: " + e.getMessage() + "\n" + Log.getStackTraceString(e));
		} finally {
			closeDB();
		}
	}

	private void addButtonConfirmOrder(boolean ready) {
		addButton(R.string.status_detailed_button_title_confirmOrder, ready, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Tracker tracker = ((MyApp)(getActivity().getApplication())).getTracker();
				tracker.send(new HitBuilders.EventBuilder().setCategory("Status detail").setAction("Main option").setLabel("Confirm order").build());

				confirmOrderButton();
			}
		});
	}

	/**
	 * Sends a confirm request with the order's phone and booking reference. A successful reply
	 * restarts the ten-minute wait through the confirmed date.
	 */
	private void confirmOrderButton() {
		Log.d("DEBUG", "-- debug -- :: confirmOrderButton() --> StatusDetailedFragment");
		openDB();

		try {
			OrderObject orderObj = mDbHelper.fetchOrderObject(_bookref);
			if( orderObj == null )
				throw new NullPointerException("orderObj");

			OrderRequest orderReq = new OrderRequest(getApplicationContext());
			orderReq.setUserIdentification(orderObj.getOrderPhone());
			orderReq.setOrderIdentification(orderObj.getOrderBookref());
			orderReq.generateConfirmOrderRequest();

			_progress.setVisibility(View.VISIBLE);
			orderReq.send(_confirmOrderCallback, orderObj.getOrderUrl());
		} catch( NullPointerException e ) {
			Log.e("DEBUG", "Confirming order failed: " + e.getMessage() + "\n" + Log.getStackTraceString(e));
		} finally {
			closeDB();
		}
	}

	private void addButtonShowDriver(boolean ready) {
		addButton(R.string.status_detailed_button_title_showDriver, ready, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDriverButton();
			}
		});
	}
	
	/**
	 * The rating is sent as its decimal string, for example 4 as "4", together with the comment.
	 * The progress bar was already shown by handleRateDriverResult.
	 */
	private void handleRateDriverButton(String comments, int rating) {
		Log.d("DEBUG", "-- debug -- :: handleRateDriverButton() --> StatusDetailedFragment");
		openDB();
		
		try {
			OrderObject orderObj = mDbHelper.fetchOrderObject(_bookref);
			if( orderObj == null )
				throw new NullPointerException("orderObj");

			Location locationObj = mDbHelper.fetchLocationObject(1L);
			OrderRequest ratingRequest = new OrderRequest(getApplicationContext());
			ratingRequest.setUserIdentification(orderObj.getOrderPhone());
			ratingRequest.setUserLocation(locationObj);
			ratingRequest.setOrderIdentification(orderObj.getOrderBookref());
			ratingRequest.setRating(String.valueOf(rating));
			ratingRequest.setComment(comments);
			ratingRequest.generateSubmitRatingRequest();
			
			ratingRequest.send(_rateDriverCallback, orderObj.getOrderUrl());
		} catch( NullPointerException e ) {
			Log.e("DEBUG", "Rating driver failed: " + e.getMessage() + "\n" + Log.getStackTraceString(e));
		} finally {
			closeDB();
		}
	}
	
	/**
	 * Sends the message text for this booking to the order's URL, and the reply goes to
	 * _writeDriverCallback.
	 */
	private void handleWriteDriverButton(String comments) {
		Log.d("DEBUG", "-- debug -- :: handleWriteDriverButton() --> StatusDetailedFragment");
		
		_writeDriver = comments;

		openDB();
		
		try {
			OrderObject orderObj = mDbHelper.fetchOrderObject(_bookref);
			if( orderObj == null )
				throw new NullPointerException("orderObj");

			Location locationObj = mDbHelper.fetchLocationObject(1L);
			OrderRequest commentRequest = new OrderRequest(getApplicationContext());		
			commentRequest.setUserIdentification(orderObj.getOrderPhone());
			commentRequest.setUserLocation(locationObj);
			commentRequest.setOrderIdentification(orderObj.getOrderBookref());
			commentRequest.setMessage(comments);
			commentRequest.generateSendMessageRequest();
			
			commentRequest.send(_writeDriverCallback, orderObj.getOrderUrl());
		} catch( NullPointerException e ) {
			Log.e("DEBUG", "Writing to driver failed: " + e.getMessage() + "\n" + Log.getStackTraceString(e));
		} finally {
			closeDB();
		}
	}

	/**
	 * Opens the map fragment with the pickup address and the booking reference. Its result code is
	 * ignored in onFragmentResult.
	 */
	private void showDriverButton() {
		Log.d("DEBUG", "-- debug -- :: showDriverButton() --> StatusDetailedFragment");
		_progress.setVisibility(View.GONE);

		openDB();
		OrderObject orderObj = mDbHelper.fetchOrderObject(_bookref);
		AddressObject addressObj = mDbHelper.fetchOrderAddress(orderObj.getOrderAddress_id());
		closeDB();

        startFragmentForResult(SelectLocationOpenStreetFragment.newInstance(false, "", addressObj.getAddress(), null, true, _bookref), SHOW_DRIVER_REQUEST_CODE);
	}

	/**
	 * Converts every foreground colour in the email text. Each channel is linearised with gamma
	 * 2.2 and turned into luma and chroma. Luma is inverted, chroma is scaled by inverted luma
	 * over original luma, and the result is clamped and re-gamma'd. White gives luma 1, inverted
	 * to 0, and becomes black. Yellow (255,255,0) becomes about (100,100,0).
	 */
	private void fixColours(SpannableStringBuilder target) {
		int end = target.length();

		for( ForegroundColorSpan span : target.getSpans(0, end, ForegroundColorSpan.class) ) {
			int c = span.getForegroundColor();

			int r = Color.red(c);
			int g = Color.green(c);
			int b = Color.blue(c);

			// The epsilon keeps the ratio finite when the inverted luma is 1, as for a black
			// source. Black then maps to white, because its chroma is zero.
			final double epsilon = 1.0e-8;
			final double gamma = 2.2;
			final double invgamma = 1.0 / gamma;

			double du1 = -0.14713;
			double du2 = -0.28886;
			double du3 =  0.436;
			double dv1 =  0.615;
			double dv2 = -0.51499;
			double dv3 = -0.10001;

			double sr = r / 255.0;
			double sg = g / 255.0;
			double sb = b / 255.0;
			sr = Math.pow(sr, gamma);
			sg = Math.pow(sg, gamma);
			sb = Math.pow(sb, gamma);

			// Y'UV

			double Y = 0.299 * sr + 0.587 * sg + 0.114 * sb;
			double U = du1 * sr + du2 * sg + du3 * sb;
			double V = dv1 * sr + dv2 * sg + dv3 * sb;

			// Invert colours

			Y = 1 - Y;

			// Inverted saturation

			double ratio = (Y + epsilon) / (1 - Y + epsilon);
			U *= ratio;
			V *= ratio;

			// YUV to RGB

			double r2 = Y + 1.13983 * V;
			double g2 = Y - 0.39465 * U - 0.58060 * V;
			double b2 = Y + 2.03211 * U;

			r2 = Math.min(Math.max(r2, 0.0), 1.0);
			g2 = Math.min(Math.max(g2, 0.0), 1.0);
			b2 = Math.min(Math.max(b2, 0.0), 1.0);

			r2 = Math.pow(r2, invgamma);
			g2 = Math.pow(g2, invgamma);
			b2 = Math.pow(b2, invgamma);

			r = (int) (r2 * 255.0 + 0.5);
			g = (int) (g2 * 255.0 + 0.5);
			b = (int) (b2 * 255.0 + 0.5);

			// Each replacement span keeps the old span's range and flags. getSpans returned its
			// array before the loop, so the new spans are not visited again.
			target.setSpan(new ForegroundColorSpan(Color.rgb(r, g, b)), target.getSpanStart(span), target.getSpanEnd(span), target.getSpanFlags(span));
			target.removeSpan(span);
		}
	}

	/**
	 * Package-visible so SendBillClickListener can call it. The email body is a bold heading
	 * between rules, followed by a copy of the rendered status text and a closing rule, with
	 * colours converted by fixColours. Without a mail app, a toast is shown instead.
	 */
	final void sendBillButton() {
        Log.d("DEBUG", "-- debug -- :: sendBillButton() --> StatusDetailedFragment");
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("message/rfc822");
		email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.status_detailed_email_subject));

		SpannableStringBuilder emailText = new SpannableStringBuilder();

		emailText.append("\n\n"
						 + "————\n");

		int start = emailText.length();
		emailText.append(getString(R.string.status_detailed_email_body));
		int end = emailText.length();
		emailText.setSpan(new StyleSpan(Typeface.BOLD), start, end,
							   Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		emailText.append("\n"
				+ "————\n");
		// The spans carried in with this text are the ForegroundColorSpans that fixColours
		// rewrites.
		emailText.append(_statusText.getText());
		emailText.append("\n"
				+ "————\n");

		fixColours(emailText);

		email.putExtra(Intent.EXTRA_TEXT, emailText);

		try {
			startActivity(Intent.createChooser(email, getString(R.string.status_detailed_email_title)));
		} catch( ActivityNotFoundException ex ) {
			MyApplication.INSTANCE.longToast(getString(R.string.status_detailed_email_no_clients));
		}
	}

	private void notifyStatusFragmentThatStatusListChanged() {
		// Broadcasts UPDATE_STATUS_LIST with an empty message, which this fragment's own receiver
		// also answers by calling updateStatus.
		CommonUtilities.displayMessage(getActivity(), CommonUtilities.UPDATE_STATUS_LIST, "");
	}

	private void addButtonSendBill(boolean ready) {
	}

	/**
	 * Status types stored in status rows. value is the integer code written with String.valueOf
	 * and read back through fromValue, and the codes run from 0 to 14 without gaps.
	 */
	public enum StatusState {
		STATE_ORDER_REGISTERED(0, false, false, '○'),
		STATE_DRIVING_TOWARDS_CUSTOMER(1, false, true, '◎'),
		STATE_ARRIVED_AT_PICKUP(2, false, true, '◎'),
		STATE_TAXIMETER_ON(3, false, false, '◎'),
		STATE_TAXIMETER_OFF(4, true, false, '●'),
		STATE_ARRIVED_AT_DESTINATION(5, false, false, '◎'),
		STATE_PAYMENT_RECEIVED(6, true, false, '●'),
		STATE_CANCELLED_BY_CUSTOMER(7, true, false, '×'),
		STATE_CANCELLED_BY_DRIVER(8, true, false, '×'),
		STATE_CANCELLED_BY_BOOKING(9, true, false, '×'),
		STATE_SEARCHING_CAR(10, false, false, '○'),
		STATE_UNKNOWN(11, true, false, '?'),
		STATE_NEW_GPS_POSITION(12, false, true, '◎'),
		STATE_RATE_DRIVER(13, true, false, '●'),
		STATE_SEND_BILL(14, true, false, '●');

		public final int value;
		public final boolean canDelete;
		public final boolean canShowOnMap;
		public final char symbol;

		StatusState(int value, boolean canDelete, boolean canShowOnMap, char symbol) {
			this.value = value;
			this.canDelete = canDelete;
			this.canShowOnMap = canShowOnMap;
			this.symbol = symbol;
		}

		/**
		 * Searches the constants in a loop. An unknown code, such as 15, logs the error, prints a
		 * stack trace and returns STATE_UNKNOWN rather than throwing.
		 */
		public static StatusState fromValue(int value) {
			for( StatusState status : values() ) {
				if( status.value == value )
					return status;
			}
			Log.e("DEBUG", "Invalid StatusState " + value);
			(new IndexOutOfBoundsException()).printStackTrace();
			return STATE_UNKNOWN;
		}

		public static StatusState fromValue(String value) {
			// Integer.parseInt throws NumberFormatException for null or non-numeric text, so only
			// numeric strings reach the lookup.
			return fromValue(Integer.parseInt(value));
		}
	}
}
