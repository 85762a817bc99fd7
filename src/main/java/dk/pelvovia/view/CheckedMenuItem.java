/*
 * A menu row whose title is a CheckedTextView that each click toggles, acting as a check box or,
 * when built as radio or placed inside a RadioGroup, as one of a set of exclusive choices. The
 * check-mark drawable comes from the theme's check mark or single-choice indicator. A row found to
 * sit in a RadioGroup only once attached runs init again to swap the drawable.
 */
package dk.pelvovia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.RadioGroup;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.Foreach;

public class CheckedMenuItem extends BaseMenuItem {
	
	/**
	 * Theme attributes read through obtainStyledAttributes; the two index constants below choose
	 * between them.
	 */
	private static final int[] ExtraAttributes = new int[] { android.R.attr.textCheckMark, android.R.attr.listChoiceIndicatorSingle, };
	private static final int ExtraAttributes_checkMark = 0;
	private static final int ExtraAttributes_listChoiceIndicatorSingle = 1;

	public interface OnCheckedChangeListener {
		public void onChecked(CheckedMenuItem item, boolean checked);
	}

	private OnCheckedChangeListener _onCheckedChangeListener;
	private boolean _isRadio;

	public CheckedMenuItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context, attrs, defStyle, false);
	}

	public CheckedMenuItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context, attrs, 0, false);
	}

	public CheckedMenuItem(Context context) {
		super(context);

		init(context, null, 0, false);
	}
	
	public CheckedMenuItem(Context context, boolean isRadio) {
		super(context);

		init(context, null, 0, isRadio);
	}

	/**
	 * Radio when asked for; an item inflated inside a RadioGroup gets its parent only later, and
	 * becomes radio when attached.
	 */
	private void init(Context context, AttributeSet attrs, int defStyle, boolean isRadio) {

		_isRadio = isRadio || (getParent() instanceof RadioGroup);

		final TypedArray a = context.obtainStyledAttributes(attrs, ExtraAttributes, defStyle, 0);

		final int checkMarkIndex = _isRadio ? ExtraAttributes_listChoiceIndicatorSingle : ExtraAttributes_checkMark;
		// For example, a radio row reads index 1, the theme's single-choice indicator.
		Drawable checkedStateDrawable = a.getDrawable(checkMarkIndex);

		a.recycle();

		((CheckedTextView) _title).setCheckMarkDrawable(checkedStateDrawable);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Runs at most once per row, since init then sets the radio flag.
		if (!_isRadio && getParent() instanceof RadioGroup)
			init(getContext(), null, 0, true);
	}

	@Override
	protected void onButtonClicked() {
		// Toggles first, so the checked listener fires before the click listener. A checked radio
		// row that is clicked becomes unchecked.
		setChecked(!isChecked());
		
		super.onButtonClicked();
	}
	
	public void setOnCheckedChangeListener(OnCheckedChangeListener l) {
		_onCheckedChangeListener = l;
	}

	/**
	 * Changes the mark only and never calls the listener; used to clear sibling rows.
	 */
	public void setCheckedNoNotify(boolean checked) {
		((CheckedTextView) _title).setChecked(checked);;
	}

	public void setChecked(boolean checked) {
		if (_isRadio && checked) {
			// Siblings are cleared without their listeners being called; only this row reports the
			// change.
			for (View v : Foreach.siblingsOf(this))
				if (v instanceof CheckedMenuItem)
					((CheckedMenuItem) v).setCheckedNoNotify(false);
		}

		setCheckedNoNotify(checked);
		if (_onCheckedChangeListener != null)
			_onCheckedChangeListener.onChecked(this, checked);
	}
	
	public boolean isChecked() {
		return ((CheckedTextView) _title).isChecked();
	}
	
	@Override
	protected Boolean contentChecked() {
		return isChecked();
	}
	
	@Override
	protected int getLayoutResource() {
		return R.layout.view_checked_menu_item;
	}
}
