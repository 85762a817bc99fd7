/*
 * Click listener that forwards each click to the held fragment's sendBillButton, which builds and
 * offers an email of the status text.
 */
package dk.zalbenex.taxi.status;

import android.view.View;

class SendBillClickListener implements View.OnClickListener {
	final StatusDetailedFragment fragment;

	SendBillClickListener(StatusDetailedFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		fragment.sendBillButton();
	}
}
