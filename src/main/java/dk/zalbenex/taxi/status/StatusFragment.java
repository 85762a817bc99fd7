/*
 * Shows the user's taxi orders with their newest status in a list, asks the order servers for
 * fresh statuses each time the screen resumes, and may prompt the user to rate the app. On resume,
 * orderStatusRequest groups still-active orders by order URL and sends one status request per URL.
 * A successful reply broadcasts UPDATE_STATUS_LIST, which myReceiver turns into a database reload
 * followed by loadList. When getView draws a paid or rate-driver row it sets _rateAppNow and
 * starts a 15-second timer. Each tick runs Timer_Tick on the UI thread, which checks the stored
 * app-rate record to decide whether to show the rating dialog. Every database access in this class
 * is wrapped in openDB and closeDB around mDbHelper.
 */
package dk.zalbenex.taxi.status;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tjeannin.apprate.AppRate;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.protocol.OrderRequest;
import dk.pelvovia.utility.MyBundle;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.common.ChoiceDialogFragment;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.common.CommonUtilities;
import dk.zalbenex.taxi.config.Config;
import dk.zalbenex.taxi.status.StatusDetailedFragment.StatusState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class StatusFragment extends CommonFragment {
	public static final String TITLE_KEY = "title";
	public static final String ORDERTEXT_KEY = "ordertext";
	public static final String STATUS_KEY = "status";
	public static final String RETURN_VALUE_ON_CLICK_KEY = "returnonclick";
	public static final String EDIT_VALUE_ON_CLICK_KEY = "editonclick";
	
	private ListView _listView;
	private TextView _emptyText;
	
	private String _headline;
	/**
	 * Set to false in onCreateView and never changed here; when true, the adapter hides each row's
	 * details image.
	 */
	private boolean _returnOnClick;
	
	/**
	 * Filled from fetchStatusList or from deleteOrder's return value. Its positions match the
	 * adapter's, so row clicks and the delete menu use a position directly as an index into it. It
	 * may be null, in which case loadList shows the empty text.
	 */
	private List<StatusListObject> _list;
	private OrderRequest.Callback _orderStatusCallback;
	private ChoiceDialogFragment.OnSelectionListener _menuSelectionListener;
	
	/**
	 * Set by getView when a row shows payment received or rate driver. Every tick clears it
	 * whatever the outcome, so a later tick only considers the prompt again if getView has set it
	 * anew.
	 */
	private boolean _rateAppNow;
	/**
	 * Null while no timer runs. The adapter creates it lazily, and onResume and onPause cancel it
	 * and set it back to null, so an older timer never keeps ticking alongside a new one.
	 */
	private Timer myTimer;
	
	/**
	 * Reloads the list from the database when the action character matches the one
	 * handleOrderStatusRequestSuccess passes to displayMessage, or the end-of-trip one a push
	 * sends. Any other action is ignored.
	 */
	private CommonUtilities.CommonReceiver myReceiver = new CommonUtilities.CommonReceiver()  {
		@Override
        public void onReceive(char action, final String extraData) {
			if (action == CommonUtilities.UPDATE_STATUS_LIST || action == CommonUtilities.UPDATE_STATUS_LIST_TRIP_FINISHED) {
				Log.d("DEBUG", "CommonReceiver - myReceiver: " + extraData);
				
				openDB();
				_list = mDbHelper.fetchStatusList();
				closeDB();
				
				loadList();
			}
        }
    };	

	/**
	 * Runs on the UI thread for each timer tick. It reads app-rate record 1 and the current config
	 * version, then decides whether to show the rating dialog.
	 */
	private Runnable Timer_Tick = new Runnable() {
	    public void run() {
	    	Log.d("DEBUG", "-- debug -- :: Runnable Timer_Tick --> StatusFragment");

	    	openDB();
	    	AppRateObject appRate = mDbHelper.fetchAppRateObject(1);
	    	int dbVersion = mDbHelper.getConfigVersion();
	    	closeDB();
	    	
	    	boolean askToRateNow = false;
	    	
	    	if (_rateAppNow) {
	    		Log.d("DEBUG", "-- debug -- _rateAppNow = true :: Runnable Timer_Tick --> StatusFragment");

	    		if (appRate != null) {
	    			// A config version newer than the one stored with the last answer asks again
	    			// whatever that answer was. For example, stored version 3 with current version
	    			// 4 prompts even after the user declined (state 2).
	    			if (appRate.getDBversion() < dbVersion) {
	    				Log.d("DEBUG", "-- debug -- App DB has been updated, old version(" + appRate.getDBversion() + "), new version(" + dbVersion + "), so ask user to rate App :: Runnable Timer_Tick --> StatusFragment");
	    				AppRate.reset(getActivity());
	    				askToRateNow = true;
	    			} else {
	    				// The dialog listener below writes state 0 (later), 1 (rated) or 2
	    				// (declined). State -1 is not written by this class but also triggers the
	    				// prompt, and any other value only logs.
	    				if (appRate.getState() == -1) {
	    		    		Log.d("DEBUG", "-- debug -- Ask user to rate App :: Runnable Timer_Tick --> StatusFragment");
	    					AppRate.reset(getActivity());
	    		    		askToRateNow = true;
	    				} else if (appRate.getState() == 0) {
	    					// Both sides are seconds since the epoch, the unit the neutral button
	    					// stores. For example, "later" pressed at 1000 stores 87400, so ticks
	    					// prompt again only once the current time exceeds 87400.
	    					long systemTimeNow = System.currentTimeMillis() / 1000L;
	    					long askAgainTime = appRate.getDate();
	    					if (askAgainTime < systemTimeNow) {
	    						Log.d("DEBUG", "-- debug -- time has passed Ask user again to rate App :: Runnable Timer_Tick --> StatusFragment");
	    						AppRate.reset(getActivity());
	    						askToRateNow = true;
	    					} else {
	    						Log.d("DEBUG", "-- debug -- time left " + Long.toString(askAgainTime - systemTimeNow) + "sec. before Ask user again to rate App :: Runnable Timer_Tick --> StatusFragment");	    						
	    					}
	    				} else if (appRate.getState() == 1) {
	    		    		Log.d("DEBUG", "-- debug -- App has already been rated! :: Runnable Timer_Tick --> StatusFragment");
	    				} else if (appRate.getState() == 2) {
	    		    		Log.d("DEBUG", "-- debug -- User don't whant to rate the app! :: Runnable Timer_Tick --> StatusFragment");
	    				} else {
	    		    		Log.d("DEBUG", "-- debug -- should not get hear :: Runnable Timer_Tick --> StatusFragment");
	    				}
	    			}
	    		}

	    		// The builder's buttons get null listeners. The answer is recorded by the single
	    		// listener handed to AppRate, and zero minimum days and launches leave the timing
	    		// decision to the checks above.
	    		if (askToRateNow) {
	    			AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder
    			            (getActivity())
    			            .setIcon(R.drawable.icon)
    			            .setMessage(getString(R.string.apprate_rate_message_title))
		    		        .setPositiveButton(getString(R.string.apprate_positive_button_title), null)
		    		        .setNegativeButton(getString(R.string.apprate_negative_button_title), null)
		    		        .setNeutralButton(getString(R.string.apprate_neutral_button_title), null);

	    			new AppRate(getActivity())
	    			    .setCustomDialog(mDialogBuilder)
	    			    .setMinDaysUntilPrompt(0)
	    			    .setMinLaunchesUntilPrompt(0)
	    				    .setOnClickListener(new DialogInterface.OnClickListener() {
	    		                @Override
	    		                public void onClick(DialogInterface dialog, int which) {
	    		    	    		Log.d("DEBUG", "-- debug -- AppRate - onClick(" + which + ") :: Runnable Timer_Tick --> StatusFragment");

	    		    	    		// Each answer stores the current config version with it, so a
	    		    	    		// later version bump reopens the prompt through the version
	    		    	    		// check above.
	    		    	    		openDB();
	    		    	    		int dbVersion = mDbHelper.getConfigVersion();
	    					    	long date = System.currentTimeMillis() / 1000L;
	    					    	
	    		                    if(which == Dialog.BUTTON_POSITIVE) {
	    		                    	mDbHelper.updateAppRate(dbVersion, 1, date); // User wants to rate the app
	    		    	        		Log.d("DEBUG", "-- debug -- User pressed Rate App :: Runnable Timer_Tick --> StatusFragment");
	    		                    } else if(which == Dialog.BUTTON_NEGATIVE) {
	    		                    	mDbHelper.updateAppRate(dbVersion, 2, date); // User do not want to rate the app
	    		    	        		Log.d("DEBUG", "-- debug -- User pressed Don't Rate App :: Runnable Timer_Tick --> StatusFragment");
	    		                    } else if(which == Dialog.BUTTON_NEUTRAL) {
	    		                    	// 86400 seconds is added to the current time. State 0 with
	    		                    	// this date makes ticks wait until it has passed.
	    		                    	date += 60 * 60 * 24 * 1; // wait to ask the user again in 1 day
	    		                    	mDbHelper.updateAppRate(dbVersion, 0, date); // User has choose to rate on a later day
	    		    	        		Log.d("DEBUG", "-- debug -- User pressed Rate App Later :: Runnable Timer_Tick --> StatusFragment");
	    		                    }
	    		                    
	    		    	    		closeDB();	    		                    
	    		                }
	    				    })
	    			    .init();
	    		}
	    	} else {
	    		Log.d("DEBUG", "-- debug -- _rateAppNow = false :: Runnable Timer_Tick --> StatusFragment");
	    	}
	
	    	// Cleared on every tick, including when no dialog was shown.
	    	_rateAppNow = false;
	    }
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Log.d("DEBUG", "-- debug -- :: onCreateView() --> StatusFragment");
		
		View view = inflater.inflate(R.layout.favoritelist, container, false);
		
		_returnOnClick = false;
		
		_headline = getString(R.string.status_title);
		
		// Both callbacks go to handleMenuChosen. The datasource variant always passes position 0.
		_menuSelectionListener = new ChoiceDialogFragment.OnSelectionListener() {

			@Override
			public void onOptionSelected(int title_id, int button_id) {
				handleMenuChosen(title_id, button_id);
			}

			@Override
			public void onOptionSelected(int title_id, String datasource) {
				handleMenuChosen(title_id, 0);				
			}
		};
		
		// The reply's contents are not read here. Success only triggers a broadcast so the list
		// reloads from the database through myReceiver, and failure is only logged.
		_orderStatusCallback = new OrderRequest.Callback() {
			@Override
			public void onReply(OrderReply reply, Exception e) {
				if (reply != null) {
					handleOrderStatusRequestSuccess(reply);
				} else {
					handleOrderStatusRequestFailed(e);
				}
			}
		};
		
		// Register Broadcast receiver
		getActivity().registerReceiver(myReceiver, new IntentFilter(Config.GCM_DISPLAY_MESSAGE_ACTION));		

		// Starts false each time the view is built, so the prompt waits until getView draws a paid
		// or rate-driver row.
		_rateAppNow = false;		
		
		getGUIElements(view);

		TextView textView;
		textView = (TextView)view.findViewById(R.id.favorit_header);
		textView.setText(_headline);
		
		makeTopbarNarrowerOnTablet(view);
	    
		return view;
	}
	
	/**
	 * Pairs with the registration in onCreateView. unregisterReceiver throws if the receiver is
	 * not registered, so the two calls must stay in these two callbacks.
	 */
	public void onDestroyView() {
		// Unregister Broadcast Receiver
		getActivity().unregisterReceiver(myReceiver);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		Log.d("DEBUG", "-- debug -- :: onResume() --> StatusFragment");

		super.onResume();

		// Stops any timer left from an earlier showing. The adapter starts a new one when the rows
		// from loadList are drawn.
		if(myTimer != null) {
			myTimer.cancel();
			myTimer.purge();
			myTimer = null;
		}
		
		// Requests are sent before the list is read, but replies arrive later through
		// _orderStatusCallback. The list shown right away is what the database already holds.
		orderStatusRequest();
		
		openDB();
		_list = mDbHelper.fetchStatusList();
		closeDB();
		
		loadList();
	}

	@Override
	public void onPause() {
		Log.d("DEBUG", "-- debug -- :: onPause() --> StatusFragment");
		super.onPause();
		// Stopping the timer here keeps ticks from posting work to the activity while the fragment
		// is not resumed.
		if(myTimer != null) {
			myTimer.cancel();
			myTimer.purge();
			myTimer = null;
		}
	}

	/**
	 * title_id 0 is the delete menu opened by handleItemLongClicked, with the row position as
	 * button_id. deleteOrder returns the refreshed list, which replaces _list before the list is
	 * redrawn. Other title ids do nothing.
	 */
	private void handleMenuChosen(int title_id, int button_id) {
		Log.d("DEBUG", "-- debug -- :: handleMenuChosen() --> StatusFragment");
		
		switch (title_id) {
		case 0: // Delete order menu
			StatusListObject statusListObj;
			OrderObject orderObject;
			
			if(_list != null) {
				statusListObj = _list.get(button_id);
				if(statusListObj != null) {
					orderObject = statusListObj.getOrderObject();
					openDB();
					_list = mDbHelper.deleteOrder(orderObject.getOrderBookref());
					closeDB();
					loadList();
				}
			}
			break;
		}
	}
	
	/**
	 * Nothing is saved; onResume rebuilds the list from the database.
	 */
	@Override
	public void onSaveOrRestoreInstanceState(MyBundle savedState) {
	}

	/**
	 * Sends an analytics event, opens the detail screen for the order's book reference, and then
	 * broadcasts DETAILED_STATUS_SELECTED with that same reference.
	 */
	private void handleDetailsClicked(OrderObject orderObject) {
		Tracker tracker = ((MyApp)getActivity().getApplication()).getTracker();
	    tracker.send(new HitBuilders.EventBuilder()
        	.setCategory("Status")
        	.setAction("Main option")
        	.setLabel("Tap on status")
        	.build());
    		    
		Log.d("DEBUG", "-- debug -- :: handleDetailsClicked() --> StatusFragment");
		
		startFragment(StatusDetailedFragment.newInstance(orderObject.getOrderBookref()));
		CommonUtilities.displayMessage(getActivity(), CommonUtilities.DETAILED_STATUS_SELECTED, orderObject.getOrderBookref());
	}
	
	/**
	 * Only statuses whose type allows deletion, and orders without a status ("?"), offer the
	 * delete menu. The row position goes to the dialog so the order can be found again.
	 */
	private void handleItemLongClicked(int position) {
		Tracker tracker = ((MyApp)getActivity().getApplication()).getTracker();
	    tracker.send(new HitBuilders.EventBuilder()
        	.setCategory("Status")
        	.setAction("Main option")
        	.setLabel("Long press on status")
        	.build());
    		    
		Log.d("DEBUG", "-- debug -- :: handleItemLongClicked() --> StatusFragment");
		
		// canDelete belongs to the status type, so whether a row can be deleted depends only on
		// its newest state.
		StatusListObject sltObj = _list.get(position);
		if(sltObj.getStatusObject() == null || sltObj.getStatusObject().getStatus_type().canDelete == true) {
			startDialogFragment(ChoiceDialogFragment.newInstance(0, R.array.delete_order_menu, position, _menuSelectionListener), "choicedialog");
		} else {
			Log.d("DEBUG", "-- debug -- can't be deleted :: handleItemLongClicked() --> StatusFragment");
		}
	}
	
	/**
	 * Only the broadcast matters here. myReceiver then refetches the whole status list from the
	 * database.
	 */
	private void handleOrderStatusRequestSuccess(OrderReply reply) {
		Log.d("DEBUG", "-- debug -- :: handleOrderStatusRequestSuccess() --> StatusFragment");
		CommonUtilities.displayMessage(getActivity(), CommonUtilities.UPDATE_STATUS_LIST, "");
	}
	
	private void handleOrderStatusRequestFailed(Exception e) {
		Log.d("DEBUG", "-- debug -- :: handleOrderStatusRequestFailed() --> StatusFragment");
	}
	
	private void openDB() {
		Log.d("DEBUG", "-- debug -- :: openDB() --> StatusFragment");
		mDbHelper.open();
	}
	
	private void closeDB() {
		Log.d("DEBUG", "-- debug -- :: closeDB() --> StatusFragment");
		mDbHelper.close();
	}
	
	/**
	 * Builds a standalone rating dialog in code, separate from the timer-driven prompt. Only the
	 * decline button writes anything: a "dontshowagain" flag, committed through the caller's
	 * editor when one is given.
	 */
	public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
		final Dialog dialog = new Dialog(context);
		dialog.setTitle("Rate " + "CityCab");

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);

		TextView tv = new TextView(context);
		tv.setText("If you enjoy using " + "CityCab" + ", please take a moment to rate it. Thanks for your support!");
		tv.setWidth(240);
		tv.setPadding(4, 0, 4, 10);
		ll.addView(tv);

		Button b1 = new Button(context);
		b1.setText("Rate " + "CityCab");
		b1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens a market: URI with an ACTION_VIEW intent, then closes the dialog.
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=4x48")));
				dialog.dismiss();
			}
		});
		ll.addView(b1);

		Button b2 = new Button(context);
		// Remind-later only dismisses the dialog and stores nothing, so the caller decides when to
		// show it again.
		b2.setText("Remind me later");
		b2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		ll.addView(b2);

		Button b3 = new Button(context);
		b3.setText("No, thanks");
		b3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});
		ll.addView(b3);

		dialog.setContentView(ll);        
		dialog.show();        
	}

	/**
	 * checkAndUpdateShouldRequestStatus gates the whole poll. Orders are grouped by URL so each
	 * server gets one request carrying all its book references. For example, refs A and B at URL X
	 * and C at URL Y produce two requests: X with A and B, and Y with C.
	 */
	private void orderStatusRequest() {
		
		Log.d("DEBUG", "-- debug -- :: orderStatusRequest() --> StatusFragment");
		
		openDB();
		
		try {
			if(mDbHelper.checkAndUpdateShouldRequestStatus()) {
				List<OrderObject> list = mDbHelper.fetchOrdersSortedByDate();
				OrderRequest orderRequest;
				Map<String, List<String>> requestedOrdersAtSameUrl = new HashMap<String, List<String>>();
				
				StatusObject statusObject;
				String url;
				List<String> existingOrders;
				for(OrderObject order : list) {
					// Null entries in the fetched list are skipped.
					if (order == null) continue;
					{
						statusObject = mDbHelper.fetchNewestStatusObject(order.getOrderBookref());
					}
					// Cancelled, paid, rate-driver and unknown states are not polled again, nor are orders
					// without a status.
					if(statusObject != null && (statusObject.getStatus_type() == StatusState.STATE_CANCELLED_BY_BOOKING ||
							statusObject.getStatus_type() == StatusState.STATE_CANCELLED_BY_CUSTOMER ||
							statusObject.getStatus_type() == StatusState.STATE_CANCELLED_BY_DRIVER ||
							statusObject.getStatus_type() == StatusState.STATE_PAYMENT_RECEIVED ||
							statusObject.getStatus_type() == StatusState.STATE_RATE_DRIVER ||
							statusObject.getStatus_type() == StatusState.STATE_UNKNOWN) == false) {
						url = order.getOrderUrl();
						// Orders without a URL are grouped under the literal key "url", and that
						// key is then passed to send as the address.
						if (url == null) url = "url";
						existingOrders = requestedOrdersAtSameUrl.get(url);
						if(existingOrders == null) {
							existingOrders = new ArrayList<String>();
							requestedOrdersAtSameUrl.put(url, existingOrders);
						}
						existingOrders.add(order.getOrderBookref());
					}
				}
				
				if(requestedOrdersAtSameUrl.size() != 0) {
					for(String orderUrl : requestedOrdersAtSameUrl.keySet()) {
						existingOrders = requestedOrdersAtSameUrl.get(orderUrl);
						// One request per URL, identified by the phone number from the config,
						// with every grouped reference added before the request body is generated.
						orderRequest = new OrderRequest(getApplicationContext());
						orderRequest.setUserIdentification(mDbHelper.getConfigPhone());
						
						for(String orderRef : existingOrders) {
							orderRequest.addOrderIdentification(orderRef);
						}
						
						orderRequest.generateOrderStatusRequest();
						orderRequest.send(_orderStatusCallback, orderUrl);
					}
				}
			}
		} catch (NullPointerException e) {
			// A NullPointerException anywhere in the poll is logged and the remaining requests are
			// skipped. The finally block closes the database on both paths.
			Log.e("DEBUG", "Order status failed: " + e.getMessage() + "\n" + Log.getStackTraceString(e));
		} finally {
			closeDB();
		}
	}
	
	/**
	 * Builds a new adapter on every call rather than notifying the old one, so each change to
	 * _list must be followed by loadList.
	 */
	private void loadList() {
		Log.d("DEBUG", "-- debug -- start :: loadList() --> StatusFragment");
		_listView.setAdapter(new ItemArrayAdapter(getActivity(), R.layout.status_row, _list));
		_emptyText.setVisibility((_list == null || _list.size() == 0) ? View.VISIBLE : View.GONE);
	}
	
	private void getGUIElements(View view) {
		Log.d("DEBUG", "-- debug -- :: getGUIElements() --> StatusFragment");
		
		_listView = (ListView)view.findViewById(R.id.favorites_listview);
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				handleDetailsClicked(_list.get(position).getOrderObject());
			}
		});
		_listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
				handleItemLongClicked(position);
				return true;
			}
		});
				
		_emptyText = (TextView)view.findViewById(R.id.favorites_empty);
		_emptyText.setText(getString(R.string.status_empty));
		// Stays hidden until loadList finds the list null or empty.
		_emptyText.setVisibility(View.GONE);
	}
	
	/**
	 * Keeps its own reference to the list it was given, which shadows the fragment's _list. A
	 * later reassignment of the fragment field does not reach an existing adapter.
	 */
	private class ItemArrayAdapter extends ArrayAdapter<StatusListObject> {
		private Context _context;
		private List<StatusListObject> _list;
		private int _resourceId;

		public ItemArrayAdapter(Context context, int textViewResourceId, List<StatusListObject> list) {
			super(context, textViewResourceId, list);
			_context = context;
			_list = list;
			_resourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.d("DEBUG", "-- debug -- getView() :: ItemArrayAdapter --> StatusFragment");
			
			// Reuses a recycled row and its cached ElementHolder, so findViewById runs only when a
			// row is first inflated.
			View view = convertView;
			ElementHolder holder = null;
			if (view == null) {
				LayoutInflater inflater =  ((Activity)_context).getLayoutInflater();
				view = inflater.inflate(_resourceId, parent, false);
				
				holder = new ElementHolder();
				holder.title = (TextView)view.findViewById(R.id.title);
				holder.ordertext = (TextView)view.findViewById(R.id.ordertext);
				holder.status = (TextView)view.findViewById(R.id.status);
				holder.image = (ImageView)view.findViewById(R.id.details);
				view.setTag(holder);
			} else {
				holder = (ElementHolder)convertView.getTag();
			}
			
			StatusListObject line = _list.get(position);
			
			final OrderObject orderObj = line.getOrderObject();
			AddressObject address = line.getAddressObject();
			
			final StatusObject statusObject = line.getStatusObject();
			
			// A row without a status shows "?" in all three texts and returns early. It sets no
			// image click handler, leaves the image visibility unchanged, and does not start the
			// timer.
			if (statusObject == null) {
				holder.title.setText("?");
				holder.ordertext.setText("?");
				holder.status.setText("?");
				return view;
			} else {
				String carID = statusObject.getStatus_data1();
				String fareTotal = statusObject.getStatus_data2();
				String taxiPrefix = "";
				String fareSuffix = "";
	
				String currency = _context.getString(R.string.currency);
				
				//Add status symbol to title, for indicating what state the order is in.
				holder.title.setText(statusObject.getStatus_type().symbol + " " + orderObj.getDateFormatted(true));
				
				String ordertext = orderObj.getOrderName() + "\n" + address.getAddress().toFormattedString(_context, ", ");
				holder.ordertext.setText(ordertext);
				
				// States not listed in the switch keep this unknown-state message.
				int resourceID = R.string.status_MessagesTypeUnknown;
				
				switch (statusObject.getStatus_type()) {
				case STATE_ORDER_REGISTERED:
					resourceID = R.string.status_MessagesTypeOrderRegistered;
					break;
				case STATE_DRIVING_TOWARDS_CUSTOMER:
					resourceID = R.string.status_MessagesTypeDrivingTowardsCustomer;
					// Only this state adds a taxi prefix, using the car id from status_data1.
					taxiPrefix = getString(R.string.status_MapViewTaxiTitle) + " " + carID + " - ";
					break;
				case STATE_ARRIVED_AT_PICKUP:
					resourceID = R.string.status_MessagesTypeArrivedAtPickup;
					break;
				case STATE_TAXIMETER_ON:
					resourceID = R.string.status_MessagesTypeTaximeterOn;
					break;
				case STATE_TAXIMETER_OFF:
					resourceID = R.string.status_MessagesTypeTaximeterOff;
					break;
				case STATE_ARRIVED_AT_DESTINATION:
					resourceID = R.string.status_MessagesTypeArrivedAtDestination;
					break;
				case STATE_PAYMENT_RECEIVED:
					resourceID = R.string.status_MessagesTypePaymentReceived;
					// The fare comes from status_data2. For example, a fare of "120" gives " =
					// 120" followed by the currency string.
					fareSuffix = " = " + fareTotal + currency;
					_rateAppNow = true;
					break;
				case STATE_CANCELLED_BY_CUSTOMER:
					resourceID = R.string.status_MessagesTypeCancelledByCustomer;
					break;
				case STATE_CANCELLED_BY_DRIVER:
					resourceID = R.string.status_MessagesTypeCancelledByDriver;
					break;
				case STATE_CANCELLED_BY_BOOKING:
					resourceID = R.string.status_MessagesTypeCancelledByBooking;
					break;
				case STATE_SEARCHING_CAR:
					resourceID = R.string.status_MessagesTypeSearchingCar;
					break;
				case STATE_RATE_DRIVER:
					resourceID = R.string.status_MessagesTypeRateDriver;
					_rateAppNow = true;
					break;
				}
	
				// Status row
				String statusRow  = taxiPrefix + 
				getString(resourceID) + 
				fareSuffix;
				
				// The row reads: status date, " - ", then prefix, message and suffix.
				String restOfStatus = statusObject.getDateFormatted(true) + " - " + statusRow;
				
				holder.status.setText(restOfStatus);
	
				holder.image.setOnClickListener( new View.OnClickListener() {
					public void onClick(final View v) {
						handleDetailsClicked(orderObj);
					}
				});				
			} // First else statement (statusObject == null)

			// Hides the details image when _returnOnClick is set.
			holder.image.setVisibility(_returnOnClick ? View.GONE : View.VISIBLE);

			//schedule a timer to updated using 15 sec. interval 
			if(myTimer == null) {
				Log.d("DEBUG", "-- debug -- new TimerTask() - getView() :: ItemArrayAdapter --> StatusFragment");

				myTimer = new Timer();
				myTimer.scheduleAtFixedRate(new TimerTask() {
					public void run() {
						Log.d("DEBUG", "-- debug -- TimerTask(timeout) - getView() :: ItemArrayAdapter --> StatusFragment");
						getActivity().runOnUiThread(Timer_Tick);	
					}
				}, 0, 15000);
			}			
			
			return view;
		}
	}
	
	/**
	 * View references cached in each row's tag by getView.
	 */
	private static class ElementHolder {
		TextView title;
		TextView ordertext;
		TextView status;
		ImageView image;
	}
}
