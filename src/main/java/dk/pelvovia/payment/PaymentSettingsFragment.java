/*
 * Shows the payment settings layout, whose done button closes the page through finish. It keeps no
 * state, so saving and restoring does nothing.
 */
package dk.pelvovia.payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.MyBundle;
import dk.zalbenex.taxi.common.CommonFragment;

/**
 * The payment settings page. It only has a title and a done button; its menu item in the settings
 * is always hidden.
 */
public class PaymentSettingsFragment extends CommonFragment {
	public static PaymentSettingsFragment newInstance() {
		return new PaymentSettingsFragment();
	}

	@Override
	public void onSaveOrRestoreInstanceState(MyBundle bnb) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.payment_settings, container, false);
		// The click only closes the page; nothing is read or stored.
		v.findViewById(R.id.payment_settings_done_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		return v;
	}
}
