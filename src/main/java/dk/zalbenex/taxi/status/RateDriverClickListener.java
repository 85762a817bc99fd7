package dk.zalbenex.taxi.status;

import android.view.View;

import dk.zalbenex.taxi.mainmenu.CommentFragment;

class RateDriverClickListener implements View.OnClickListener {
	final StatusDetailedFragment fragment;

	RateDriverClickListener(StatusDetailedFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Must match RATE_DRIVER_REQUEST_CODE so the result reaches handleRateDriverResult.
	 */
	@Override
	public void onClick(View view) {
		// 1 is the rate driver request code
		fragment.startFragmentForResult(CommentFragment.newInstance("", true), 1);
	}
}
