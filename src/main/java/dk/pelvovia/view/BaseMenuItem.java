/*
 * A menu row made of a background button and a title, inflated from a layout that subclasses
 * choose by overriding getLayoutResource during construction. Clicks and long clicks on the inner
 * button are passed to listeners stored on the row. A long click that no listener consumes shows a
 * tooltip toast just above the button. The button's rounded-corner background depends on the row's
 * place in its list, set from an XML attribute or by setListPositions, and accessibility events
 * take their description and checked state from overridable hooks.
 */
package dk.pelvovia.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.Foreach;
import dk.pelvovia.utility.MyStrings;

public class BaseMenuItem extends RelativeLayout {

	/**
	 * Indexed by a two-bit position: bit 1 is set for first and bit 2 for last, so indices 0 to 3
	 * give middle, top, bottom and single.
	 */
	private static final int[] buttonBackgrounds = new int[] { R.drawable.menu_middle_selector, R.drawable.menu_top_selector, R.drawable.menu_bottom_selector, R.drawable.menu_single_selector };

	protected Button _button;
	protected TextView _title;

	private OnClickListener _onClickListener;
	private OnLongClickListener _onLongClickListener;
	private CharSequence _tooltip;

	public BaseMenuItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context, attrs, defStyle);
	}

	public BaseMenuItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context, attrs, 0);
	}

	public BaseMenuItem(Context context) {
		super(context);

		init(context, null, 0);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {

		// Runs from the base constructor before subclass fields are set, so overrides must return
		// a constant.
		inflate(context, getLayoutResource(), this);

		_button = (Button) findViewById(R.id.menuitem_button);
		_title = (TextView) findViewById(R.id.menuitem_title);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BaseMenuItem, defStyle, 0);

		// The listPosition attribute indexes the array directly and defaults to the middle
		// background.
		_button.setBackgroundResource(buttonBackgrounds[a.getInt(R.styleable.BaseMenuItem_listPosition, 0)]);

		_title.setText(a.getString(R.styleable.BaseMenuItem_menuText));
		_title.setCompoundDrawablesWithIntrinsicBounds(a.getResourceId(R.styleable.BaseMenuItem_menuIcon, 0), 0, 0, 0);

		a.recycle();

		_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonClicked();
			}
		});

		_button.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return onButtonLongClicked();
			}
		});

		// Reports the row's description, and a checkable state when contentChecked gives a
		// non-null value, in place of the inner button's own.
		ViewCompat.setAccessibilityDelegate(_button, new AccessibilityDelegateCompat() {
			@Override
			public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
				super.onInitializeAccessibilityEvent(host, event);
				event.setContentDescription(contentDescription());
				Boolean checked = contentChecked();
				if (checked != null)
					event.setChecked(checked);
			}

			@Override
			public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
				super.onInitializeAccessibilityNodeInfo(host, info);
				info.setContentDescription(contentDescription());
				Boolean checked = contentChecked();
				if (checked != null) {
					info.setCheckable(true);
					info.setChecked(checked);
				}
			}
		});
	}
	
	protected void onButtonClicked() {
		if (_onClickListener != null)
			_onClickListener.onClick(this);
	}

	protected boolean onButtonLongClicked() {
		// A long-click listener that returns true consumes the event before the tooltip is shown.
		// With no tooltip text, the long click stays unconsumed.
		if (_onLongClickListener != null && _onLongClickListener.onLongClick(this))
			return true;

		if (MyStrings.emptyOrNull(_tooltip))
			return false;

		Context context = getContext();

		Toast toast = Toast.makeText(context, _tooltip, Toast.LENGTH_LONG);

		int[] locationOnScreen = new int[2];
		_button.getLocationOnScreen(locationOnScreen);
		// The anchor is the horizontal centre of the button's top edge, in screen coordinates.
		int toastAnchorX = locationOnScreen[0] + _button.getWidth() /2;
		int toastAnchorY = locationOnScreen[1];

		View contentView;
		try {
			// The first child of the content frame stands for the visible area; if that lookup
			// throws, the root view is used.
			contentView = ((ViewGroup) getRootView().findViewById(android.R.id.content)).getChildAt(0);
		} catch (Exception e) {
			e.printStackTrace();
			contentView = getRootView();
		}

		contentView.getLocationOnScreen(locationOnScreen);
		int viewCenterX = locationOnScreen[0] + contentView.getWidth() / 2;
		int viewCenterY = locationOnScreen[1] + contentView.getHeight() / 2;

		View toastView = toast.getView();
		// Measured before showing, within the content size, to learn the toast's height.
		toastView.measure(MeasureSpec.makeMeasureSpec(contentView.getWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(contentView.getHeight(), MeasureSpec.AT_MOST));

		int gravity = Gravity.CENTER;
		// Offsets are taken from the content view's centre because gravity is CENTER, and
		// subtracting half the toast height puts the toast's bottom on the button's top. For
		// example, a button top at y=300, content centre at 640 and toast height 80 give a yOffset
		// of -380, so the toast is centred at 260 and its bottom sits at 300.
		int xOffset = toastAnchorX - viewCenterX - 0;
		int yOffset = toastAnchorY - viewCenterY - toastView.getMeasuredHeight() / 2;

		toast.setGravity(gravity, xOffset, yOffset);
		toast.show();

		return true;
	}
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		_onClickListener = l;
	}
	
	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		_onLongClickListener = l;
	}

	public void setListPosition(boolean first, boolean last) {
		// For example, first and last both true give index 3, the single background.
		_button.setBackgroundResource(buttonBackgrounds[(first?1:0) | (last?2:0)]);
	}

	/**
	 * Makes two passes over the visible menu-item children: the first finds the first and last,
	 * the second gives each its background. Hidden rows are skipped when choosing corners.
	 */
	public static void setListPositions(ViewGroup container) {
		View first = null, last = null;

		Iterable<View> children = Foreach.childrenOf(container);
		for (View w : children)
			if ((w instanceof BaseMenuItem) && (w.getVisibility() == View.VISIBLE)) {
				if (first == null)
					first = w;
				last = w;
			}

		for (View w : children)
			if ((w instanceof BaseMenuItem) && (w.getVisibility() == View.VISIBLE))
				((BaseMenuItem) w).setListPosition(w == first, w == last);
	}

	public void setTitleText(CharSequence text) {
		_title.setText(text);
	}

	public void setTitleText(int resId) {
		_title.setText(resId);
	}

	public void setTextSize(int unit, float size) {
		_title.setTextSize(unit, size);
	}
	
	public void setTitleIcon(int resId) {
		_title.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
	}
	
	public void setTitleIcon(Drawable icon) {
		_title.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
	}

	public void setTooltip(CharSequence tooltip) {
		_tooltip = tooltip;
	}

	public CharSequence getTooltip() {
		return _tooltip;
	}
	
	public void setButtonHeight(float dp) {
		// The cast requires the button's layout parent to be a RelativeLayout. The dp value is
		// converted to pixels, for example 48dp gives 96px at density 2.0.
		LayoutParams params = (LayoutParams) _button.getLayoutParams();
		Resources resources = getResources();

		params.height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
		
		_button.setLayoutParams(params);
	}
	
	protected CharSequence contentDescription() {
		return _title.getText();
	}
	
	protected Boolean contentChecked() {
		// Null means not checkable; subclasses return a value to report a checked state.
		return null;
	}
	
	protected int getLayoutResource() {
		return R.layout.view_base_menu_item;
	}

}
