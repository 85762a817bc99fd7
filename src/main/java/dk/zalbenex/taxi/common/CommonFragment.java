package dk.zalbenex.taxi.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.Skin;
import dk.pelvovia.protocol.AnswerCode;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.utility.MyBundle;
import dk.zalbenex.taxi.database.DbAdapter;

public abstract class CommonFragment extends Fragment implements Skin.Skinnable
{
	/** Key of the saved hidden state */
	public static final String NotVisible = "\u00ac\ua66c";
	
	protected Handler _handler;
	
	/** Database for local storage of e.g. personal settings */
	protected DbAdapter mDbHelper;
	
	
	/**
	 * Both helpers are recreated on every attach, so they are null until the fragment is attached.
	 */
	public void onAttach(Context activity)
	{
		super.onAttach(activity);
     
		mDbHelper = new DbAdapter(activity);
		_handler = new Handler(Looper.getMainLooper());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
   
		if (savedInstanceState != null)
		{
			//Hide fragment again if it was saved as hidden
			if (savedInstanceState.getBoolean(NotVisible))
			{
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.hide(this);
				ft.commit();
			}
			
			MyBundle bnb = new MyBundle.In(savedInstanceState);
			onSaveOrRestoreInstanceState(bnb);
		}
	}
   
	@Override
	public void onSaveInstanceState(Bundle outState)
	{	
		super.onSaveInstanceState(outState);
   
		// The hidden flag is written before the subclass state, under a key that subclasses must
		// not reuse.
		outState.putBoolean(NotVisible, isHidden());
		
		MyBundle bnb = new MyBundle.Out(outState);
		onSaveOrRestoreInstanceState(bnb);
	}
   
	
	/**
	 * Saves to or restores from the given bundle, depending on its direction. Called from onCreate()
	 * when there is a saved state, and from onSaveInstanceState().
	 *  
	 * @param bnb
	 */
	public abstract void onSaveOrRestoreInstanceState(MyBundle bnb);
	

	
	
	/**
	 * Returns the CommonActivity this fragment is in. If it's not in a CommonActivity then an
	 * exception is thrown.
	 * 
	 * @return The currently set CommonActivity
	 */
	protected final CommonActivity getCommonActivity()
	{
		// This gives null when the fragment is detached, which finish() checks. It throws
		// ClassCastException when the activity is not a CommonActivity.
		return ((CommonActivity)getActivity());
	}

	
	/**
	 * Returns the application context of the activity this fragment is in.
	 * 
	 * @return Application context
	 */
	protected final Context getApplicationContext()
	{
		// This throws NullPointerException when the fragment is detached.
		return getActivity().getApplicationContext();
	}
	
	
	//Delegater functions from the CommonActivity, to simply simplify the coding for the programmer
	protected final void startDialogFragment(DialogFragment df, String tag)
	{
		getCommonActivity().startDialogFragment(df, tag);
	}
	
	protected final void startAnimatedActivity(Intent intent)
	{
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}
	protected final void startAnimatedActivityForResult(Intent intent, int requestCode)
	{
		// Starting from the fragment delivers the result to this fragment's onActivityResult().
		startActivityForResult(intent, requestCode);
		getActivity().overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}
	
	protected final boolean displayErrorIfIsError(AnswerCode code)
	{
		return getCommonActivity().displayErrorIfIsError(code);
	}
	protected final boolean displayErrorIfIsError(OrderReply reply)
	{
		return getCommonActivity().displayErrorIfIsError(reply);
	}
	
	
	    
    /**
     * The new fragment replaces this one in the same container, and this fragment gets
     * onFragmentResult() with requestCode when it finishes.
     */
    public void startFragmentForResult(CommonFragment startedFragment, int requestCode)
    {
		getCommonActivity().startFragmentForResult(this, startedFragment, requestCode);
    }

    public void startFragment(CommonFragment startedFragment)
    {
    	//requestCode=-1 means no particular request
		getCommonActivity().startFragmentForResult(this, startedFragment, -1);
    }

    public void finish()
    {
    	CommonActivity a = getCommonActivity();
    	if (a == null)
    	{
    		Log.w("DEBUG", "Trying to finish detached fragment! "+this);
    		return;
    	}
    	a.finishFragment(this);
    }
    
	
	/**
	 * Called from onKeyUp() from CommonActivity if back button is pressed.
	 */
	public boolean onBackPressed()
	{
		// By default back finishes this fragment and consumes the key. Override and return false
		// to let the activity handle it.
		finish();
		return true;
	}
	
	protected void makeTopbarNarrowerOnTablet(View topBar)
	{
	}
	
	/**
	 * Called when a fragment started from this one is finished.
	 *
	 * @param requestCode the request code given when the fragment was started
	 * @param startedFragment the fragment which has finished
	 */
	public void onFragmentResult(int requestCode, CommonFragment startedFragment)
	{
	}
	

    
    
    /***********************************************************************************************
     * Skinnable Implementation
     **********************************************************************************************/
	
    public void onResume()
    {
    	super.onResume();
    	// The fragment is registered only between onResume() and onPause(), so a paused fragment
    	// misses skin changes until the next onSkinChanged() call.
    	Skin.addSkinnable(this);
    }
    public void onPause()
    {
    	super.onPause();
    	Skin.removeSkinnable(this);
    }
	
    @Override
    public void onSkinChanged(Skin skin)
    {
    	//If there is no view, don't touch the screen now
    	View root = getView();
    	if (root == null)
    		return;
		
    	//Get the TopBar of the page, which contains the company logo
    	View v = root!=null ? root.findViewById(R.id.topbar) : null;
    	// When the topbar is a ViewGroup, its first child gets the background. getChildAt(0) is
    	// null for an empty group, and then nothing is set.
    	if ((v instanceof ViewGroup)) 
    	{
        		v = ((ViewGroup)v).getChildAt(0);
    	}

    	if (v != null)
    	{
    		//Assign the background image resource to the TopBar
	    	Bitmap bmp = skin.getTopbar();
	    	if (bmp != null)
	    	{
	    		//If the Skin has provided a Topbar, assign it to the TopBar
	    		BitmapDrawable bmd = new BitmapDrawable(getResources(), bmp);
	    		v.setBackgroundDrawable(bmd);
	    	}
	    	else
	    	{
	    		//If Skin don't have a top bar, completely fallback to the default one
	    		v.setBackgroundResource(R.drawable.topbar);
	    	}
    	}
    	
    	//Assign the image to the ImageView with the id 'logo'
    	v = root!=null ? root.findViewById(R.id.logo) : null;
		// instanceof is false for null, so a layout without a logo view is skipped.
		if (v instanceof ImageView) 
		{
	    	Bitmap bmp = skin.getLogo();
	    	if (bmp != null)
	    	{
	    		//If the Skin has provided a logo, assign it to the ImageView
	    		ImageView iv = ((ImageView)v);
	    		iv.setImageBitmap(bmp);
	    	}
	    	else
	    	{
	    		//If Skin don't have a logo at all, completely fallback to the default one
	    		ImageView iv = ((ImageView)v);
	    		iv.setImageResource(R.drawable.logo_order_page);
	    	}
		}
    }
}
