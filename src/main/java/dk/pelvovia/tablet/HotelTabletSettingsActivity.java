/*
 * Hosts TabletSettingsFragment, under the tag "TabletSettingsFragment", in the activity's content
 * view. onCreate looks the fragment up by that tag first and adds a new one only when none is
 * found. A recreated activity therefore keeps the fragment that the FragmentManager restored,
 * instead of stacking a second copy.
 */
package dk.pelvovia.tablet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import dk.pelvovia.utility.MyBundle;
import dk.zalbenex.taxi.common.CommonActivity;

public class HotelTabletSettingsActivity extends CommonActivity {

	private Fragment fragment;

	@Override
	public void onSaveOrRestoreInstanceState(MyBundle mb,
			FragmentManager fm) {
		fragment = mb.val(fragment, fm);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		FragmentManager fm = getSupportFragmentManager();
		fragment = fm.findFragmentByTag("TabletSettingsFragment");

		if (fragment == null) {
			FragmentTransaction ft = fm.beginTransaction();
			fragment = new TabletSettingsFragment();
			ft.add(android.R.id.content, fragment, "TabletSettingsFragment");
			ft.commit();
		}
	}
	
	
}
