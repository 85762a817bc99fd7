/*
 * Lets the user edit a free-text project value. newInstance stores the starting text, and
 * getGUIElements puts it into a length-limited field whose done button calls finish. Callers read
 * the result through getProject, which reads the field live, so the view must exist. Typed text is
 * never written back to _project.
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

public class ProjectFragment extends CommonFragment
	{
	private ViewGroup _standardLayout;
	private EditText _projectField;
	
	/**
	 * The initial text, and the value the bundle carries.
	 */
	private String _project;
	
	public ProjectFragment()
		{
		}

	/**
	 * Creates a fragment for editing the project.
	 * @param project The initial project text.
	 * @return The fragment created.
	 */
	public static ProjectFragment newInstance(String project)
		{
		ProjectFragment f= new ProjectFragment();
		f._project= project;
		return f;
		}

	@Override
	public void onSaveOrRestoreInstanceState(MyBundle b)
		{
		_project= b.val(_project);
		}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		// Setup the view.
		View v= inflater.inflate(R.layout.project, container, false);
		
		getGUIElements(v);
		
		// Hide the keyboard at first.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// Keyboard actions.
		_projectField.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
				{
				if (hasFocus)
					{
					((MyApp)getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("Personal info").setAction("Main option").setLabel("Edit project").build());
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
	 * Returns the current project.
	 * @return The current project.
	 */
	public String getProject()
		{
		// Throws if called before onCreateView, because _projectField is assigned there.
		return _projectField.getText().toString();
		}

	private void getGUIElements(View v)
		{
		_standardLayout= (ViewGroup)v.findViewById(R.id.project_standard_layout);
		TextView title= (TextView)v.findViewById(R.id.project_title);
		_projectField= (EditText)v.findViewById(R.id.project_project_edittext);
		_projectField.setText(_project);
		// Limit the input to something reasonable.
		InputFilter[] FilterArray= new InputFilter[1];
		// The filter is installed after setText, so a longer initial text is not cut by it; only
		// later input is capped.
		FilterArray[0]= new InputFilter.LengthFilter(Config.PROJECT_NUMBER_MAX_LENGTH);
		_projectField.setFilters(FilterArray);
		
		((Button)v.findViewById(R.id.project_done_button)).setOnClickListener(new View.OnClickListener()
			{
			@Override
			public void onClick(View v)
				{
				finish();
				}
			});
		}
	}
