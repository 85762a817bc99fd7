/*
 * Lets the user edit a free-text reference value for an order. newInstance stores the starting
 * text, and getGUIElements puts it into a field capped at Config.REFERENCE_NUMBER_MAX_LENGTH and
 * wires the done button to finish. The caller reads the edited text through getReference, which
 * reads the field live, so it works only while the view exists. Edits are not copied back into
 * _reference.
 */
package dk.zalbenex.taxi.mainmenu;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.MyBundle;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.config.Config;

public class ReferenceFragment extends CommonFragment
	{
	private ViewGroup _standardLayout;
	private EditText _referenceField;
	
	/**
	 * The starting text, and the value passed through the bundle.
	 */
	private String _reference;
	
	public ReferenceFragment()
		{
		}

	/**
	 * Creates a fragment for editing the reference.
	 * @param reference The initial reference text.
	 * @return The fragment created.
	 */
	public static ReferenceFragment newInstance(String reference)
		{
		ReferenceFragment f= new ReferenceFragment();
		f._reference= reference;
		return f;
		}

	@Override
	public void onSaveOrRestoreInstanceState(MyBundle b)
		{
		_reference= b.val(_reference);
		}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		// Setup the view.
		View v= inflater.inflate(R.layout.reference, container, false);
		
		getGUIElements(v);
		
		// Hide the keyboard at first.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// Keyboard actions.
		_referenceField.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
				{
				if (hasFocus)
					{
					((MyApp)getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("Personal info").setAction("Main option").setLabel("Edit reference").build());
					}
				}
			});
		
		return v;
		}

	@Override
	public void onResume()
		{
		super.onResume();
		}

	@Override
	public void onHiddenChanged(boolean hidden)
		{
		super.onHiddenChanged(hidden);
		}

	@Override
	public void onPause()
		{
		super.onPause();
		}

	@Override
	public void finish()
		{
		super.finish();
		}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		super.onActivityResult(requestCode, resultCode, data);
		}

	/**
	 * Returns the current reference.
	 * @return The current reference.
	 */
	public String getReference()
		{
		// Throws if called before onCreateView, because _referenceField is assigned there.
		return _referenceField.getText().toString();
		}

	private void getGUIElements(View v)
		{
		_standardLayout= (ViewGroup)v.findViewById(R.id.reference_standard_layout);
		TextView title= (TextView)v.findViewById(R.id.reference_title);
		_referenceField= (EditText)v.findViewById(R.id.reference_reference_edittext);
		_referenceField.setText(_reference);
		// Limit the input to something reasonable.
		InputFilter[] FilterArray= new InputFilter[1];
		// Installed after setText, so the initial text is not trimmed; only later input is capped.
		FilterArray[0]= new InputFilter.LengthFilter(Config.REFERENCE_NUMBER_MAX_LENGTH);
		_referenceField.setFilters(FilterArray);
		
		((Button)v.findViewById(R.id.reference_done_button)).setOnClickListener(new View.OnClickListener()
			{
			@Override
			public void onClick(View v)
				{
				finish();
				}
			});
		}
	}
