/*
 * A settings row with two title views: the ordinary title beside the label, and a second title
 * that takes its place when the label has neither text nor hint. Both get the same text and icon
 * attributes, text size and button height. adjustHeightIfNeeded swaps their visibility after
 * construction and after each setText.
 */
package dk.pelvovia.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.MyStrings;

public class MainMenuItem extends SettingsMenuItem {

	private TextView _titleWhenLabelEmpty;
	/**
	 * True while the empty-label title is the one shown, so the swap runs only on transitions.
	 */
	private boolean _isCoveringLabel;

	public MainMenuItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context, attrs, defStyle);
	}

	public MainMenuItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context, attrs, 0);
	}

	public MainMenuItem(Context context) {
		super(context);

		init(context, null, 0);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {

		_titleWhenLabelEmpty = (TextView) findViewById(R.id.menuitem_title_when_label_empty);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BaseMenuItem, defStyle, 0);
		_titleWhenLabelEmpty.setText(a.getString(R.styleable.BaseMenuItem_menuText));
		_titleWhenLabelEmpty.setCompoundDrawablesWithIntrinsicBounds(a.getResourceId(R.styleable.BaseMenuItem_menuIcon, 0), 0, 0, 0);
		a.recycle();

		// Marks the covering state with the ordinary title hidden, so the first adjust call
		// switches back when the label already has a hint or text.
		_title.setVisibility(View.INVISIBLE);
		_isCoveringLabel = true;

		adjustHeightIfNeeded();
	}

	@Override
	public void setText(String s) {
		super.setText(s);
		adjustHeightIfNeeded();
	}

	@Override
	public void setText(int resId) {
		super.setText(resId);
		adjustHeightIfNeeded();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);

		// Kept in step so both titles look the same when they swap.
		_titleWhenLabelEmpty.setTextSize(unit, size);
	}
	
	@Override
	public void setButtonHeight(float dp) {
		super.setButtonHeight(dp);
		
		// The same dp-to-pixel height goes to the covering title so it fills the button's area.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _titleWhenLabelEmpty.getLayoutParams();
		Resources resources = getResources();

		params.height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
		
		_titleWhenLabelEmpty.setLayoutParams(params);
	}

	private void adjustHeightIfNeeded() {
		// A label counts as present if it has text or a hint; for example, an empty value with a
		// hint still shows the ordinary title.
		boolean hasLabel = !(MyStrings.emptyOrNull(_label.getText()) && MyStrings.emptyOrNull(_label.getHint()));
		if (!hasLabel && !_isCoveringLabel) {
			_title.setVisibility(View.INVISIBLE);
			_titleWhenLabelEmpty.setVisibility(View.VISIBLE);
			_isCoveringLabel = true;
		} else if (hasLabel && _isCoveringLabel) {
			_title.setVisibility(View.VISIBLE);
			_titleWhenLabelEmpty.setVisibility(View.INVISIBLE);
			_isCoveringLabel = false;
		}
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.view_main_menu_item;
	}

}
