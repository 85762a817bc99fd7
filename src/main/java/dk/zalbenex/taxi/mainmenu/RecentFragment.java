/*
 * Shows the details of a recent address and lets the user save it as a favorite. getGUIElements
 * fills in the address text, wires the done and favorite buttons, and hides the number and comment
 * items. onResume refreshes their text from _addressObj. The favorite button starts
 * FavoriteFragment for a result, and onFragmentResult only logs when it returns. _addressObj must
 * be set, through newInstance or the bundle, before the view is built.
 */
package dk.zalbenex.taxi.mainmenu;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.Field;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.view.BaseMenuItem;
import dk.pelvovia.view.MainMenuItem;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.location.FavoriteFragment;
import dk.zalbenex.taxi.status.AddressObject;

public class RecentFragment extends CommonFragment
	{
	private MainMenuItem _numberField;
	private MainMenuItem _commentField;
	private AddressObject _addressObj;

	/**
	 * Passed to startFragmentForResult and not checked when the result arrives.
	 */
	private final static int FAVORITE_REQUEST_CODE= 1;

	public RecentFragment()
		{
		}

	/**
	 * Creates a fragment showing a recent address.
	 * @param addressObj The input information to the fragment.
	 * @return The fragment created.
	 */
	public static RecentFragment newInstance(AddressObject addressObj)
		{
		RecentFragment f= new RecentFragment();
		f._addressObj= addressObj;
		return f;
		}

	@Override
	public void onSaveOrRestoreInstanceState(MyBundle b)
		{
		// Only the address object is kept; the views are rebuilt from it.
		_addressObj= b.val(_addressObj);
		}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		Tracker tracker= ((MyApp)getActivity().getApplication()).getTracker();
		tracker.setScreenName("Recent detail");
		tracker.send(new HitBuilders.AppViewBuilder().build());

		Log.d("DEBUG", "-- debug -- :: onCreateView() --> RecentFragment");
		// Setup the view.
		View v= inflater.inflate(R.layout.recent, container, false);
		getGUIElements(v);
		return v;
		}

	@Override
	public void onResume()
		{
		Log.d("DEBUG", "-- debug -- :: onResume() --> RecentFragment");
		super.onResume();
		// The text is refreshed on every resume, but the items stay hidden as getGUIElements left
		// them.
		updateCurrentComment();
		updateCurrentNumber();
		}

	@Override
	public void onPause()
		{
		Log.d("DEBUG", "-- debug -- :: onPause() --> RecentFragment");
		super.onPause();
		}

	@Override
	public void onFragmentResult(int requestCode, CommonFragment fragment)
		{
		Log.d("DEBUG", "-- debug -- :: onFragmentResult() --> RecentFragment");
		}

	private void handleAddToFavoriteButtonClick(View item)
		{
		Log.d("DEBUG", "-- debug -- :: handleAddToFavoriteButtonClick() --> RecentFragment");
		startFragmentForResult(FavoriteFragment.newInstance(_addressObj.getId_str(), -1), FAVORITE_REQUEST_CODE);
		}

	private void getGUIElements(View v)
		{
		Log.d("DEBUG", "-- debug -- :: getGUIElements() --> RecentFragment");
		_numberField= (MainMenuItem)v.findViewById(R.id.recent_number);
		// Runs before _commentField is looked up, and it touches only the number item.
		updateCurrentNumber();
		_commentField= (MainMenuItem)v.findViewById(R.id.recent_comment);

		((TextView)v.findViewById(R.id.recent_address)).setText(_addressObj.getAddress().toFormattedString(getActivity(), "\n"));

		((Button)v.findViewById(R.id.recent_done_button)).setOnClickListener(new View.OnClickListener()
			{
			@Override
			public void onClick(View v)
				{
				finish();
				}
			});

		((Button)v.findViewById(R.id.recent_favorite_button)).setOnClickListener(new View.OnClickListener()
			{
			@Override
			public void onClick(View v)
				{
				handleAddToFavoriteButtonClick(v);
				}
			});

		// Hide the number and comment fields.
		_numberField.setVisibility(View.GONE);
		_commentField.setVisibility(View.GONE);

		// Calculate the positions of each element.
		BaseMenuItem.setListPositions((LinearLayout)v.findViewById(R.id.recent_menu));
		}

	private void updateCurrentComment()
		{
		Log.d("DEBUG", "-- debug -- :: updateCurrentComment() --> RecentFragment");
		// A null comment leaves the item's existing text unchanged.
		if (_addressObj.getComment() != null)
			_commentField.setText(_addressObj.getComment());
		}

	private void updateCurrentNumber()
		{
		Log.d("DEBUG", "-- debug -- :: updateCurrentNumber() --> RecentFragment");
		// The text is set even when the number is unused, and the item is then hidden. This method
		// never makes the item visible.
		String number= _addressObj.getAddress().getStreetNumberAndLetter();
		_numberField.setText(number);
		if (_addressObj.getAddress().testStreetNumber() == Field.Unused)
			_numberField.setVisibility(View.GONE);
		}
	}
