/*
 * Shows an address and an edit field for its street number. Done, from the keyboard's action key
 * or from the button, stores the trimmed text in the fragment's own copy of the address and calls
 * finish(); getAddress() hands that copy to the caller. newInstance copies the address and
 * pre-fills the field text. onPause keeps the typed text in _number, onSaveOrRestoreInstanceState
 * carries it across recreation, and getGUIElements writes it back into the field each time the
 * view is built. onStart needs onCreateView to have set _numberField first.
 */
package dk.zalbenex.taxi.location;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.MyAddress;
import dk.pelvovia.utility.Field;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.utility.MyInput;
import dk.zalbenex.taxi.common.CommonFragment;

/**
 * Asks for the street number of an address that has a street but no number.
 */
public class LocationNumberFragment extends CommonFragment
{
	/**
	 * Set in getGUIElements, so it is null until onCreateView has run; onStart and onPause depend
	 * on that order.
	 */
	private EditText _numberField;
	/** A copy of the given address. It gets the number on Done, and Back returns it unchanged. */
	private MyAddress _address;
	/** Text of the number field, kept while the view is gone. */
	private String _number;

	/**
	 * Use this rather than the constructor, because getGUIElements reads the fields set here. The
	 * argument itself is never changed; only the copy is edited.
	 */
	public static LocationNumberFragment newInstance( MyAddress address )
	{
		LocationNumberFragment fragment = new LocationNumberFragment();
		fragment._address = new MyAddress( address );
		// The marker for "no number needed" is not shown to the user.
		if ( address.testStreetNumber() != Field.Unused )
		{
			// Otherwise _number stays null and the field starts without a number.
			fragment._number = address.getStreetNumberAndLetter();
		}
		return fragment;
	}

	@Override
	public void onSaveOrRestoreInstanceState( MyBundle savedInstanceState )
	{
		// Carries the address copy and the not yet confirmed field text across recreation of the
		// fragment.
		_address = savedInstanceState.val( _address );
		_number = savedInstanceState.val( _number );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		final View view = inflater.inflate( R.layout.location_number, container, false );
		getGUIElements( view );
		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Runs on every start, so the keyboard opens again when the user comes back to this
		// screen.
		MyInput.showKeyboard( _numberField );
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Kept here so that a view destroyed while the fragment lives on gets its text back in
		// getGUIElements.
		_number = _numberField.getText().toString();
	}

	/**
	 * Returns the same object on every call, not a fresh copy, so a caller that edits it changes
	 * this fragment's address.
	 */
	public MyAddress getAddress()
	{
		return _address;
	}

	/**
	 * A typed number such as "19B" is split into number and letter. An empty field leaves the
	 * address as it was.
	 */
	private void handleDone()
	{
		// Trimmed so that a field of only spaces counts as empty: "  " leaves the address alone,
		// while " 19B " is stored as "19B".
		String number = _numberField.getText().toString().trim();
		if ( !number.isEmpty() )
		{
			_address.setStreetNumberAndLetter( number );
		}
		// Reached even for an empty field, so Done with nothing typed still closes the screen.
		finish();
	}

	private void getGUIElements( View view )
	{
		((TextView)view.findViewById( R.id.locationnumber_address )).setText( _address.toFormattedString( getActivity(), "\n" ) );

		_numberField = (EditText)view.findViewById( R.id.locationnumber_number );
		// Restores the text from newInstance or from the last onPause.
		_numberField.setText( _number );
		_numberField.setOnEditorActionListener
		(
				new TextView.OnEditorActionListener()
				{
					@Override
					public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
					{
						// Other actions return false, which leaves them to the default handling.
						if ( actionId != EditorInfo.IME_ACTION_DONE )
						{
							return false;
						}
						handleDone();
						return true;
					}
				}
				);

		// The button and the keyboard's Done both call handleDone, so both store the number and
		// finish in the same way.
		Button done = (Button)view.findViewById( R.id.locationnumber_done_button );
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
	}
}
