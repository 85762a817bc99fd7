package dk.zalbenex.taxi.common;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.protocol.AnswerCode;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.utility.Foreach;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.utility.MyInput;
import dk.pelvovia.view.Tabbar;
import dk.zalbenex.taxi.database.DbAdapter;

import java.util.ArrayList;

/**
 * Base class for the activities of the application. It keeps a stack of the fragments started
 * through it, and saves and restores that stack together with the instance state.
 */
public abstract class CommonActivity extends FragmentActivity
{
	protected Handler _handler;
	
	/** Database for local storage of e.g. personal settings */
	protected final DbAdapter mDbHelper = new DbAdapter(this);
    
    
    /**
     * The fragments started by startFragmentForResult() that have not been finished yet. The last
     * one is the top-most, and gets the back key.
     */
    protected ArrayList<CommonFragment> fragment_stack = new ArrayList<CommonFragment>();
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        
		// The handler runs on the main looper, so startDialogFragment() can post to it from any
		// thread.
		_handler = new Handler(Looper.getMainLooper());
		
		if (savedInstanceState != null)
		{
			MyBundle bnb = new MyBundle.In(savedInstanceState);
			FragmentManager fm = getSupportFragmentManager();
			// The same call serves both directions. A MyBundle.In reads the stack and a
			// MyBundle.Out writes it, and the result is assigned back either way.
			fragment_stack = bnb.val(fragment_stack, fm);
			onSaveOrRestoreInstanceState(bnb, fm);
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		// The base state is saved first, then the fragment stack and the subclass state.
		super.onSaveInstanceState(outState);

		MyBundle bnb = new MyBundle.Out(outState);
		FragmentManager fm = getSupportFragmentManager();
		fragment_stack = bnb.val(fragment_stack, fm);
		onSaveOrRestoreInstanceState(bnb, fm);
	}


	/**
	 * Saves to or restores from the given bundle, depending on its direction.
	 */
	public abstract void onSaveOrRestoreInstanceState(MyBundle mybundle, FragmentManager fm);


	/**
	 * The menu key toggles the tabbar, if the layout has one. The back key is passed to the top-most
	 * fragment of the current fragment stack.
	 * <p>
	 * Returns true if the key was handled here.
	 */
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent ev)
    {
        // Only a completed short press counts. Canceled or long presses go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_MENU && !ev.isCanceled() && !ev.isLongPress())
        {
            View tabbar = findViewById(R.id.activity_mainmenu_tabbar);
            if (tabbar instanceof Tabbar)
            {
                ((Tabbar)tabbar).toggleVisibility();
        		// The key is consumed only when the layout has a Tabbar. Otherwise it falls
        		// through to super.
        		return true;
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK && !ev.isCanceled() && !ev.isLongPress())
        {
        	// Only the top-most fragment gets the back key. If the stack is empty or that fragment
        	// returns false, the platform's default back handling runs.
        	if (!getCurrentFragmentStack().isEmpty() && (getCurrentFragmentStack().get(getCurrentFragmentStack().size()-1).onBackPressed()))
        	{
        		return true;
        	}
        }
    
        return super.onKeyUp(keyCode, ev);
    }

	
	
	
	
    /**
     * Shows the DialogFragment from the main thread, so this can be called from any thread.
     * An IllegalStateException from showing it is logged with the stack trace of the caller.
     */
    public void startDialogFragment(final DialogFragment df, final String tag)
    {
    	Log.d("DEBUG", "startDialogFragment: "+tag);
    	// This captures the caller's stack here, because run() executes later on the main thread,
    	// where the stack no longer shows who asked for the dialog.
    	final Exception e = new Exception();
    	
        _handler.post(new Runnable()
        {
            @Override
            public void run()
            {
            	Log.d("DEBUG", "startDialogFragment run(): "+tag);
            	
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                try
                {		
					// If show() throws, the dialog is dropped and not retried.
					df.show(ft, tag);
				}
				catch (IllegalStateException ex)
				{
					Log.e("DEBUG", "Caught an IllegalStateException, probably lost a DialogFragment, sorry:");
					// This swaps in the caller's stack trace, so the log points at the request
					// rather than at the handler.
					ex.setStackTrace(e.getStackTrace());
					ex.printStackTrace();
				}
            }
        });
    }
    
    /**
     * Starts the activity with a fade in/fade out transition.
     */
	public void startAnimatedActivity(Intent intent)
	{
		startActivity(intent);
	    // This must follow startActivity() directly to apply to that transition.
	    overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}
	protected void startAnimatedActivityForResult(Intent intent, int requestCode)
	{
		startActivityForResult(intent, requestCode);
	    overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}
	
	public boolean displayErrorIfIsError(AnswerCode code)
	{
		// The return value tells whether the code was an error. The dialog itself appears later,
		// because it is posted to the main thread.
		boolean ret = code.isError();
		if (ret)
		{
			AlertDialogFragment adf = AlertDialogFragment.newInstance(code.getTitle(), code.getMessage());
			startDialogFragment(adf, "alertdialog");
		}
		return ret;
	}
	public boolean displayErrorIfIsError(OrderReply reply)
	{
		return displayErrorIfIsError(reply.getAnswerCode());
	}
	
	
	
    /**
     * Returns the current fragment stack.
     */
    protected ArrayList<CommonFragment> getCurrentFragmentStack()
    {
    	return fragment_stack;
    }
	
	
    /**
     * Starts a fragment in the parent view of the starting fragment, hiding the starting fragment.
     * 
     * @param startingFragment the fragment starting the new one, it gets the result
     * @param startedFragment the fragment to start
     * @param requestCode passed to onFragmentResult() of the starting fragment when the started one is finished
     */
    public void startFragmentForResult(CommonFragment startingFragment, CommonFragment startedFragment, int requestCode)
    {
		// This requires that the starting fragment has a view, and that the view's parent has an
		// id. That parent becomes the container of the new fragment.
		startFragmentForResult(((View)(startingFragment.getView().getParent())), startingFragment, startedFragment, requestCode);
    }
    public void startFragmentForResult(View parent, CommonFragment startingFragment, CommonFragment startedFragment, int requestCode)
    {
    	//Set the new fragment, so it knows who it should give the result to
		startedFragment.setTargetFragment(startingFragment, requestCode);
    	
        //Add the new fragment to the current fragment list
        getCurrentFragmentStack().add(startedFragment);

        //Disable the previous fragment
        Foreach.setEnabledRecursive(startingFragment.getView(), false);
        
        //Start the new fragment
        FragmentManager fm = getSupportFragmentManager();
        // The stack and the disabled state change at once. The add and hide below happen only when
        // the committed transaction runs.
        FragmentTransaction ft = fm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.add(parent.getId(), startedFragment);
		ft.hide(startingFragment);
		ft.commit();

    }
    
    /**
     * Removes the fragment, and triggers onFragmentResult() on the previous fragment.
     * @param fragment
     */
    public void finishFragment(CommonFragment fragment)
    {
    	Fragment targetFragment = fragment.getTargetFragment(); 
    	// A fragment without a CommonFragment target is neither removed nor taken off the stack.
    	if ((targetFragment == null) || !(targetFragment instanceof CommonFragment))
    	{
    		return;
    	}
    	
    	//Close keyboard for the current fragment
    	MyInput.hideKeyboard(fragment.getView());
    	
    	//Show previous fragment, and perform transition
    	FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
		ft.remove(fragment);
		ft.show(targetFragment);
		ft.commit();
		
		//Enable the previous fragment again
		Foreach.setEnabledRecursive(targetFragment.getView(), true);
		
		//Send result to the fragment
		((CommonFragment)targetFragment).onFragmentResult(fragment.getTargetRequestCode(), fragment);
		
        //Remove the fragment from the current fragment list
        getCurrentFragmentStack().remove(fragment);
    }
}
