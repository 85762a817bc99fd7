/*
 * Shows or hides the soft keyboard for a view through the InputMethodManager taken from the view's
 * context. A missing manager makes either call do nothing.
 */
package dk.pelvovia.utility;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public abstract class MyInput {
	/**
	 * Focuses the view and shows the soft keyboard for it. The keyboard request is posted, since
	 * the view may not have window focus yet.
	 */
	public static void showKeyboard(final View v) {
		v.requestFocus();
		v.post(() -> {
			InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
		});
	}

	/**
	 * Hides the soft keyboard of the view's window. A null view is ignored.
	 */
	public static void hideKeyboard(View v) {
		if (v == null)
			return;
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
}
