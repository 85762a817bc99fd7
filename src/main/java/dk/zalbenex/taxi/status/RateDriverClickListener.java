/*
 * Click listener that opens a CommentFragment for rating the driver and starts it from the held
 * StatusDetailedFragment. The second argument is true, unlike the write-driver path, which passes
 * false.
 */
package dk.zalbenex.taxi.status;

import android.view.View;

import dk.zalbenex.taxi.mainmenu.CommentFragment;

class RateDriverClickListener implements View.OnClickListener {
	final StatusDetailedFragment fragment;

	RateDriverClickListener(StatusDetailedFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * RATE_DRIVER_REQUEST_CODE makes the result reach handleRateDriverResult.
	 */
	@Override
	public void onClick(View view) {
		fragment.startFragmentForResult(CommentFragment.newInstance("", true), StatusDetailedFragment.RATE_DRIVER_REQUEST_CODE);
	}
}
