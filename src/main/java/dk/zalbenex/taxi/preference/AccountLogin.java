/*
 * Hosts an AccountFragment in startup mode as the whole content view and starts Crashlytics
 * through Fabric. After a successful login the fragment calls proceedToMain, which replaces this
 * screen with MainMenu.
 */
package dk.zalbenex.taxi.preference;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.MyBundle;
import dk.zalbenex.taxi.common.CommonActivity;
import dk.zalbenex.taxi.mainmenu.MainMenu;

import io.fabric.sdk.android.Fabric;

public class AccountLogin extends CommonActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		
		final FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();
		// The fragment's success path casts its activity back to this class to call proceedToMain.
		// A recreated activity has its fragment back already.
		if (savedInstanceState == null)
			ft.add(android.R.id.content, AccountFragment.newInstance(true));
		// On recreation the transaction is empty, and committing it still does nothing harmful.
		ft.commit();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveOrRestoreInstanceState(MyBundle state, FragmentManager fm) {
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {
	}

	/**
	 * Opens MainMenu with CLEAR_TOP and a fade-out. Finishing means Back does not return to the
	 * login screen.
	 */
	public void proceedToMain() {
		final Intent intent = new Intent(this, MainMenu.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(0, R.anim.fadeout);
		finish();
	}
}
