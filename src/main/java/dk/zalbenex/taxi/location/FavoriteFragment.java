/*
 * Edits the favourite data for one stored address. getGUIElements loads the address and, once, the
 * favourite texts from the database. It fills the fields and hides them when there is nothing to
 * edit. onPause and the saved state keep the typed texts across view re-creation. handleDone
 * writes them as a new or updated favourite, and the caller then reads getPosition, which Back
 * sets to -1.
 */
package dk.zalbenex.taxi.location;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.MyAddress;
import dk.pelvovia.utility.Field;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.utility.MyStrings;
import dk.pelvovia.view.BaseMenuItem;
import dk.pelvovia.view.EditableTextMenuItem;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.status.AddressObject;
import dk.zalbenex.taxi.status.FavoritObject;

/**
 * Shows a stored address and edits the favourite kept for it: name, street number and comment.
 * Done saves the favourite, adding it if the address has none yet. Back leaves without saving.
 */
public class FavoriteFragment extends CommonFragment
{
	private EditableTextMenuItem _nameField;
	private EditableTextMenuItem _numberField;
	private EditableTextMenuItem _commentField;
	/** Row id of the address, or null when there is nothing to edit. */
	private String _addressId_str;
	/**
	 * The list position passed in; -1 after Back.
	 */
	private int _position;
	/** The texts of the fields; null until they are loaded from the database. */
	private String _name;
	private String _number;
	private String _comment;

	/**
	 * @param addressId_str row id of the stored address, or null
	 * @param position list position given back by getPosition, or -1
	 */
	public static FavoriteFragment newInstance( String addressId_str, int position )
	{
		FavoriteFragment fragment = new FavoriteFragment();
		fragment._addressId_str = addressId_str;
		fragment._position = position;
		return fragment;
	}

	@Override
	public void onSaveOrRestoreInstanceState( MyBundle savedInstanceState )
	{
		// The same method saves and restores, so the val calls always come in one order, as
		// MyBundle needs.
		_addressId_str = savedInstanceState.val( _addressId_str );
		_position = savedInstanceState.val( _position );
		_name = savedInstanceState.val( _name );
		_number = savedInstanceState.val( _number );
		_comment = savedInstanceState.val( _comment );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// A screen view hit is sent each time the view is made, including after re-creation.
		Tracker tracker = ((MyApp)getActivity().getApplication()).getTracker();
		tracker.setScreenName( "Favourite details" );
		tracker.send( new HitBuilders.AppViewBuilder().build() );

		final View view = inflater.inflate( R.layout.favorite, container, false );
		getGUIElements( view );
		return view;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Keeps the texts so that getGUIElements refills a recreated view with them.
		_name = _nameField.getText();
		_number = _numberField.getText();
		_comment = _commentField.getText();
	}

	/**
	 * A negative position means nothing was chosen: the fragment was left with Back, or it had no
	 * position.
	 */
	public int getPosition()
	{
		return _position;
	}

	@Override
	public boolean onBackPressed()
	{
		// Back marks that nothing was chosen before the usual back handling runs.
		_position = -1;
		return super.onBackPressed();
	}

	/**
	 * An existing favourite is updated and keeps its list index. A new one goes to the end of the
	 * list.
	 */
	private void handleDone()
	{
		// Without an address id there is nothing to save, and Done only closes the page.
		if ( _addressId_str != null )
		{
			// Ends any edit in progress, so that getText returns what was typed.
			_nameField.stopEditing( false );
			_numberField.stopEditing( false );
			_commentField.stopEditing( false );

			mDbHelper.open();
			FavoritObject favorit = mDbHelper.fetchFavoritObject( _addressId_str );
			if ( favorit == null )
			{
				// A new favourite's index is the current number of favourites: with 4 stored it
				// gets index 4.
				mDbHelper.createFavorit( _nameField.getText(), _numberField.getText(), _commentField.getText(),
						mDbHelper.fetchFavoritObjectList().size(), Long.parseLong( _addressId_str ) );
			}
			else
			{
				favorit.setName( _nameField.getText() );
				favorit.setStreetnumber( _numberField.getText() );
				favorit.setComment( _commentField.getText() );
				mDbHelper.updateFavorit( favorit );
			}
			// The database is closed before finish, so it is not left open after the page goes.
			mDbHelper.close();
		}
		finish();
	}

	private void getGUIElements( View view )
	{
		TextView addressView = (TextView)view.findViewById( R.id.favoritedetails_address );
		_nameField = (EditableTextMenuItem)view.findViewById( R.id.favoritedetails_name );
		_numberField = (EditableTextMenuItem)view.findViewById( R.id.favoritedetails_number );
		_commentField = (EditableTextMenuItem)view.findViewById( R.id.favoritedetails_comment );

		AddressObject addressObj = null;
		if ( _addressId_str != null )
		{
			mDbHelper.open();
			// The id is parsed as a long, so it must be the numeric row id.
			addressObj = mDbHelper.fetchOrderAddress( Long.parseLong( _addressId_str ) );
			// The texts are read once; after that they come from the fields.
			if ( addressObj != null && _name == null )
			{
				FavoritObject favorit = mDbHelper.fetchFavoritObject( _addressId_str );
				if ( favorit != null )
				{
					_name = favorit.getName();
					_number = favorit.getStreetnumber();
					_comment = favorit.getComment();
				}
				else
				{
					// The favourite's number replaces only the address's number, its letter stays.
					_name = "";
					_number = addressObj.getAddress().streetNumber;
					_comment = "";
				}
			}
			mDbHelper.close();
		}

		if ( addressObj == null )
		{
			// Nothing to edit: the address is unknown.
			_addressId_str = null;
			_nameField.setVisibility( View.GONE );
			_numberField.setVisibility( View.GONE );
			_commentField.setVisibility( View.GONE );
		}
		else
		{
			MyAddress address = addressObj.getAddress();
			// The address lines are joined with line breaks for the text view.
			addressView.setText( address.toFormattedString( getActivity(), "\n" ) );
			// nullToEmpty covers texts that were never loaded, for example when the favourite had
			// none.
			_nameField.setText( MyStrings.nullToEmpty( _name ) );
			_numberField.setText( MyStrings.nullToEmpty( _number ) );
			_commentField.setText( MyStrings.nullToEmpty( _comment ) );
			// An address that needs no number keeps its marker, which is saved unseen.
			if ( address.testStreetNumber() == Field.Unused )
			{
				_numberField.setVisibility( View.GONE );
			}
		}

		Button done = (Button)view.findViewById( R.id.favoritedetails_done_button );
		done.setOnClickListener
		(
				new View.OnClickListener()
				{
					@Override
					public void onClick( View v )
					{
						handleDone();
					}
				}
				);

		// Runs last, once every row's visibility is settled.
		BaseMenuItem.setListPositions( (LinearLayout)view.findViewById( R.id.favoritedetails_menu ) );
	}
}
