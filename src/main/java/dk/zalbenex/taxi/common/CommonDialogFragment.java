package dk.zalbenex.taxi.common;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import dk.pelvovia.utility.MyBundle;
import dk.zalbenex.taxi.database.DbAdapter;

public abstract class CommonDialogFragment extends DialogFragment
{
	public static final float TabletScale = 3f; 
    
	/** Database for local storage of e.g. personal settings */
	protected DbAdapter mDbHelper;
	
	protected Handler _handler;
	
  @Override
  public void onAttach(Context activity)
  {
    super.onAttach(activity);
    
    // Both helpers are recreated on every attach, so they are null until the fragment is attached.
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
    	if (savedInstanceState.getBoolean(CommonFragment.NotVisible))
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
    
    outState.putBoolean(CommonFragment.NotVisible, isHidden());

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
	 * Sets a custom title with very large text on the dialog. The title may be a string resource id
	 * or a CharSequence.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void setHugeCustomTitle(AlertDialog.Builder builder, AlertDialog dlg, Object title)
	{
	    // setTextSize(float) takes scaled pixels (sp).
	    final float hugeTextSize = 66f;

		Context ctx = null;
		// The builder has getContext() from API 11. Older versions take the dialog's context.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			ctx = builder.getContext();
		else
			ctx = dlg.getContext();
		
		TextView tv = new TextView(ctx, null, 0);
		tv.setTextSize(hugeTextSize);

		// An Integer is used as a string resource id. Any other type leaves the title empty.
		if (title instanceof Integer)
			tv.setText((Integer)title);
		else if (title instanceof CharSequence)
			tv.setText((CharSequence)title);
		
		dlg.setCustomTitle(tv);
	}
}
