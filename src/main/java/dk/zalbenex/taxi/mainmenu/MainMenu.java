package dk.zalbenex.taxi.mainmenu;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.Foreach;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.view.Tabbar;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.call.CallFragment;
import dk.zalbenex.taxi.common.CommonActivity;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.preference.SettingsFragment;
import dk.zalbenex.taxi.status.StatusFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Tabbed main screen. Each tab has a root fragment and its own fragment stack, and the order tab
 * uses the stack from CommonActivity.
 */
public class MainMenu extends CommonActivity implements Tabbar.OnTabSelectedListener
{
	/**
	 * Results with any other request code go to the superclass in onRequestPermissionsResult.
	 */
	public static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
	
	// -------------------------------------------------------------------------------------------------------------------
	// Data - not saved on rotation or pause
	//1. menu
	private int selectedTab;
	private Tabbar tabbar;
	private MainMenuFragment order;
	private SettingsFragment settings;
	private StatusFragment status;
	private CallFragment call;
	//2. the fragment backstack
	protected ArrayList<CommonFragment> settings_fragment_stack = new ArrayList<CommonFragment>();
	protected ArrayList<CommonFragment> status_fragment_stack = new ArrayList<CommonFragment>();
	protected ArrayList<CommonFragment> call_fragment_stack = new ArrayList<CommonFragment>();
	// -------------------------------------------------------------------------------------------------------------------
	// Code
	public static final String INITIAL_TAB = "initial-tab";
	@Override
	public void onSaveOrRestoreInstanceState( MyBundle savedInstanceState, FragmentManager fragmentManager )
	{
		order =	savedInstanceState.val( order, fragmentManager );
		settings = savedInstanceState.val( settings, fragmentManager );
		status = savedInstanceState.val( status, fragmentManager );
		call = savedInstanceState.val( call, fragmentManager );
		selectedTab = savedInstanceState.val( selectedTab );
		settings_fragment_stack = savedInstanceState.val( settings_fragment_stack, fragmentManager );
		status_fragment_stack = savedInstanceState.val( status_fragment_stack, fragmentManager );
		call_fragment_stack = savedInstanceState.val( call_fragment_stack, fragmentManager );
	}

	//--------------
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{

		super.onCreate( savedInstanceState );
		// Keeps the current selectedTab value when the intent has no INITIAL_TAB extra.
		selectedTab = getIntent().getIntExtra( INITIAL_TAB, selectedTab );
		setContentView( R.layout.activity_mainmenu );
		if ( selectedTab == 0 || savedInstanceState == null )
		{
			// Zero means no tab was chosen. onTabSelected opens the order tab and sets selectedTab
			// to its id, and the tabbar then shows that id. A tab the intent names (a
			// notification's) is opened the same way when nothing was restored.
			int tab = ( selectedTab == 0 ) ? R.id.menu_order : selectedTab;
			selectedTab = 0;
			onTabSelected( tab );
		}
		tabbar = (Tabbar) findViewById( R.id.activity_mainmenu_tabbar );
		tabbar.setOnTabSelectedListener( this );
		tabbar.setSelectedTab( selectedTab );
	}

	//--------------
	@Override
	protected void onNewIntent( Intent intent )
	{
		super.onNewIntent( intent );
		// A notification opened while the menu runs selects its tab, as onCreate does.
		if ( intent.hasExtra( INITIAL_TAB ) )
		{
			tabbar.setSelectedTab( intent.getIntExtra( INITIAL_TAB, selectedTab ) );
			onTabSelected( intent.getIntExtra( INITIAL_TAB, selectedTab ) );
		}
	}

	//--------------
	@Override
	public void finish()
	{
		// Finishing the main menu also returns to the home screen and ends the process.
		Log.d( "DEBUG" , "-- debug -- :: finish() --> MainMenu" );
		//Use this to force stop of the app (finish() only does the current activity):
		//:: go to the home screen and then kill the process
		Intent intent = new Intent( Intent.ACTION_MAIN );
		intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		intent.addCategory( Intent.CATEGORY_HOME );
		startActivity( intent );
		super.finish();
		android.os.Process.killProcess( android.os.Process.myPid() ); //Kill my self, sometimes works when the system says no
	}

	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event )
	{
		//back on another tab with an empty fragment stack returns to the order tab
		if ( ( keyCode == KeyEvent.KEYCODE_BACK ) && ( event.isCanceled() == false ) && ( event.isLongPress() == false ) && ( getCurrentFragmentStack().isEmpty() ) )
		{
			// Back is intercepted only for a completed short press with an empty stack. On the
			// order tab it goes to the superclass.
			if ( selectedTab != R.id.menu_order )
			{
				tabbar.setSelectedTab( R.id.menu_order );
				onTabSelected( R.id.menu_order );
				return true;
			}
		}
		return super.onKeyUp( keyCode, event );
	}

	
	//--------------
	@SuppressWarnings("deprecation")
	@Override
	public void onTabSelected( int selectedTab ) 
	{
		// Marks a root fragment created in this call, which must be added to the frame rather than
		// shown.
		boolean isNew = false;
		switch ( selectedTab )
		{
		case R.id.menu_order : 
			Tracker t0 = ((MyApp)getApplication()).getTracker();
			// Set screen name.
			// Where path is a String representing the screen name.
			t0.setScreenName( "Order" );
			// Send a screen view.
			t0.send( new HitBuilders.AppViewBuilder().build() );
			
			if ( order == null )
			{
				isNew = true;
				order = new MainMenuFragment();
			}
			break;
		case R.id.menu_call : 
			Tracker t1 = ((MyApp)getApplication()).getTracker();
			// Set screen name.
			// Where path is a String representing the screen name.
			t1.setScreenName( "Companies list" );
			// Send a screen view.
			t1.send( new HitBuilders.AppViewBuilder().build() );

			if ( call == null )
			{
				isNew = true;
				call = new CallFragment();
			}
			break;
		case R.id.menu_status : 
			Tracker t2 = ((MyApp)getApplication()).getTracker();
			// Set screen name.
			// Where path is a String representing the screen name.
			t2.setScreenName( "Status" );
			// Send a screen view.
			t2.send( new HitBuilders.AppViewBuilder().build() );

			if ( status == null )
			{
				isNew = true;
				status = new StatusFragment();
			}
			break;
		case R.id.menu_settings : 
			Tracker t3 = ((MyApp)getApplication()).getTracker();
			// Set screen name.
			// Where path is a String representing the screen name.
			t3.setScreenName( "Settings" );
			// Send a screen view.
			t3.send( new HitBuilders.AppViewBuilder().build() );

			if ( settings == null )
			{
				isNew = true;
				settings = new SettingsFragment();
			}
			break;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN );
		// Read before selectedTab changes, so this is the top fragment of the tab being left.
		CommonFragment previousFragment = getTopFragment();
		if ( previousFragment != null )
		{
			// Hidden fragments have their views disabled so they take no input. They are enabled
			// again when shown.
			Foreach.setEnabledRecursive( previousFragment.getView(), false );
			ft.hide( previousFragment );
		}
		// Must come between the two getTopFragment calls, because each call resolves against
		// selectedTab.
		this.selectedTab = selectedTab;
		CommonFragment nextFragment = getTopFragment();
		if ( nextFragment != null )
		{
			if ( isNew ) 
			{
				ft.add( R.id.activity_mainmenu_frame, nextFragment );
			}
			else
			{
				ft.show( nextFragment );
				Foreach.setEnabledRecursive( nextFragment.getView(), true );
			}
		}
		ft.commit();
	}

	@Override
	protected ArrayList<CommonFragment> getCurrentFragmentStack()
	{
		switch ( selectedTab )
		{
		// The order tab uses the stack owned by CommonActivity.
		case R.id.menu_order : return super.getCurrentFragmentStack();
		case R.id.menu_call : return call_fragment_stack;
		case R.id.menu_status : return status_fragment_stack;
		case R.id.menu_settings : return settings_fragment_stack;
		}
		// Null for any other id, e.g. 0 before a tab was selected.
		return null;
	}

	/**
	 * Returns the top of the current tab's stack. When that stack is empty it returns the tab's
	 * root fragment. Returns null for an unknown tab or a root not yet created.
	 */
	private CommonFragment getTopFragment()
	{
		ArrayList<CommonFragment> stack = getCurrentFragmentStack();
		if ( ( stack != null ) && ( !stack.isEmpty() ) )
		{
			return stack.get( stack.size() - 1 );
		}
		else
		{
			switch ( selectedTab )
			{
			case R.id.menu_order : return order;
			case R.id.menu_call : return call;
			case R.id.menu_status : return status;
			case R.id.menu_settings : return settings;
			}
			return null;
		}
	}
	

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults)
	{
		String message;
		switch ( requestCode )
		{
		case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
		{
			// Prefilled as granted, so a permission absent from the result arrays counts as
			// granted. The actual results overwrite these entries.
			Map<String, Integer> permissionResults = new HashMap<String, Integer>();
			// Initialize the map with all requested permissions as granted
			permissionResults.put( Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED );
			permissionResults.put( Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED );
			permissionResults.put( Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED );
			permissionResults.put( Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED );
			permissionResults.put( Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED );
			// Fill with actual results from user
			for ( int i = 0; i < permissions.length; i++ )
			{
				permissionResults.put( permissions[ i ], grantResults[ i ] );
			}
			// Check whether any permission is not granted
			if (
					( permissionResults.get( Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED )
					||
					( permissionResults.get( Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED )
					||
					( permissionResults.get( Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
					||
					( permissionResults.get( Manifest.permission.READ_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
					||
					( permissionResults.get( Manifest.permission.READ_PHONE_STATE ) != PackageManager.PERMISSION_GRANTED )
					)
			{
				// Get one message
				message = "\n\n"+getResources().getString( R.string.permission_still_denied );
				// Both location permissions share one paragraph, and each group adds at most one.
				if  ( // DENIED
						( permissionResults.get( Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_DENIED )
						||
						( permissionResults.get( Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_DENIED ) 
						)
				{
					message += "\n\n";
					message += getResources().getString( R.string.permissions_location_gps_unavailable );
				}
				if  ( // DENIED
						( permissionResults.get( Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_DENIED ) 
						||
						( permissionResults.get( Manifest.permission.READ_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_DENIED ) 
						)
				{
					message += "\n\n";
					message += getResources().getString( R.string.permissions_accessing_file_system );
				}
				if (  // DENIED 
						( permissionResults.get( Manifest.permission.READ_PHONE_STATE ) == PackageManager.PERMISSION_DENIED ) 
						)
				{
					message += "\n\n";
					message += getResources().getString( R.string.permission_denied_read_phone_state );
				}
				if ( ! message.isEmpty() )
				{
					// Long toast with two trailing line breaks.
					Toast.makeText( this, message+"\n\n", Toast.LENGTH_LONG ).show();
				}
			}
		}
		break;
		default :
		{
			super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		}
		}
	}

}
