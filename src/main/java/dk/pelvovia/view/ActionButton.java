/*
 * A bold, full-width button whose clicks depend on other input fields. Callers report each
 * TextView dependency as met or unmet through setEnabledBecause, which recolours that field and
 * dims the button while any field stays unmet. The click listener installed in init flashes the
 * unmet fields, then either swallows the click or passes it to the listener stored by
 * setOnClickListener. onMeasure can shrink the text to fit an exact height, and while attached the
 * button takes its background from the skin registry.
 */
package dk.pelvovia.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.Skin;
import dk.pelvovia.utility.Foreach;

import java.util.HashSet;

public class ActionButton extends Button implements Foreach.SetEnabledRecursiveSpecialCase, Skin.Skinnable {

	/**
	 * Per-TextView record kept as a view tag, so every button that marks the same field shares one
	 * count. The field's original colours are captured on the first lookup and restored only when
	 * the count falls back to zero. For example, if two buttons mark one field unmet the count is
	 * 2, and the field stays in the invalid colour until both report it met.
	 */
	private static class PreviousTextColour {
		private static final int KEY = R.id.tag_view_ActionButton_previousTextColour;
		public ColorStateList defaultColour;
		public int invalidCount;

		public static PreviousTextColour tagOf(TextView v) {
			PreviousTextColour tag = (PreviousTextColour) v.getTag(KEY);
			if (tag == null) {
				tag = new PreviousTextColour();
				tag.defaultColour = v.getTextColors();
				v.setTag(KEY, tag);
			}
			return tag;
		}
	}

	/**
	 * Fields currently reported unmet; any entry dims the button and makes a click flash them.
	 */
	private HashSet<TextView> _unmetDependencies = new HashSet<TextView>();
	/**
	 * While this set is non-empty, a click never reaches the client listener.
	 */
	private HashSet<TextView> _unmetCriticalDependencies = new HashSet<TextView>();

	/**
	 * Cleared by setEnabledFromFragment to ignore clicks without changing the button's look.
	 */
	private boolean _listenerEnabled;
	private OnClickListener _onClickListener;

	/**
	 * Text-size range used by onMeasure. Both bounds start at 0, so fitting stays off until
	 * setTextSizeRange gives two different values.
	 */
	private int _textSizeUnit;
	private float _textSizeMin, _textSizeMax;
	
	private ColorStateList _normalTextColour;
	private ColorStateList _disabledTextColour;
	private ColorStateList _invalidTextColour;
	private ColorStateList _invalidStrongTextColour;

	public ActionButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	public ActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public ActionButton(Context context) {
		super(context);

		init();
	}

	private void init() {

		// Side margin of 10dp and top margin of 15dp converted to pixels, for example 20px and
		// 30px at density 2.0.
		int hor = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
		int top = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(hor, top, hor, 0);
		setLayoutParams(params);

		setTextColor(getResources().getColor(R.color.actionbutton_text));
		setTextSize(18);
		setTypeface(null, Typeface.BOLD);
		setBackgroundResource(R.drawable.green_button_selector);

		// Captured after the colour is set, so the disabled variant (alpha 50 of 255) derives from
		// the final normal colours.
		_normalTextColour = getTextColors();
		_disabledTextColour = _normalTextColour.withAlpha(50);
		_invalidTextColour = getResources().getColorStateList(R.color.invalid_input);
		_invalidStrongTextColour = getResources().getColorStateList(R.color.invalid_input_strong);

		_listenerEnabled = true;
		// Installed on super so the overriding setOnClickListener below cannot replace this gate;
		// client listeners are only ever called from here.
		super.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!_listenerEnabled)
					return;

				// Unmet fields always flash, and the click still goes through unless the blocking
				// set has an entry.
				if (!_unmetDependencies.isEmpty()) {
					flashUser();
					if (!_unmetCriticalDependencies.isEmpty())
						return;
				}

				if (_onClickListener != null)
					_onClickListener.onClick(v);
			}
		});
	}

	public void setTextSizeRange(int unit, float minSize, float maxSize) {
		_textSizeUnit = unit;
		_textSizeMin = minSize;
		_textSizeMax = maxSize;

		// Starts at the largest size; onMeasure shrinks it when the text does not fit.
		setTextSize(_textSizeUnit, _textSizeMax);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Bisection: each pass measures at testSize with unbounded height, keeps a size that fits
		// as the lower bound and one that is too tall as the upper bound, then tests the midpoint
		// (0.5 times the sum). With a range of 12–24 where 24 is too tall, it tries 18; if 18 fits
		// it tries 21. It runs at most 10 passes and ends on the largest size seen to fit, or the
		// minimum.
		if (_textSizeMin != _textSizeMax && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			int height = MeasureSpec.getSize(heightMeasureSpec);

			float minSize = _textSizeMin, maxSize = _textSizeMax;
			float testSize = maxSize;

			final int maxIteration = 10;
			final float precision = 0.5f;

			for (int iter = 0; iter < maxIteration && !(minSize == maxSize); iter++) {
				setTextSize(_textSizeUnit, testSize);
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

				if (getMeasuredHeight() <= height) {
					minSize = testSize;
				} else
					maxSize = testSize;
				testSize = precision * (maxSize + minSize);
			}

			setTextSize(_textSizeUnit, minSize);
		}

		// Final measure with the real spec at the chosen size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Skin.addSkinnable(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Skin.removeSkinnable(this);
	}

	@Override
	public void onSkinChanged(Skin skin) {
		Bitmap background = skin.getButton();
		if (background != null)
			setBackgroundDrawable(new BitmapDrawable(getResources(), background));
		else
			setBackgroundResource(R.drawable.green_button_selector);
		
		// The new background starts opaque, so the dimmed or normal look is applied again.
		showAsEnabled(isEnabled() && _unmetDependencies.isEmpty());
	}

	@Override
	public void setEnabledFromFragment(boolean enabled) {
		_listenerEnabled = enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The button is shown enabled only when enabled and no field is unmet, but the view's own
		// enabled state follows the argument alone.
		showAsEnabled(enabled && _unmetDependencies.isEmpty());
		super.setEnabled(enabled);
	}

	/**
	 * Set operations turn repeated reports of the same state into no-ops, so the shared count
	 * moves only on real transitions. The button's look is recomputed only when the all-met state
	 * flips.
	 */
	public void setEnabledBecause(TextView dependency, boolean enabled, boolean critical) {
		boolean wasAllMet = _unmetDependencies.isEmpty();
		PreviousTextColour tag = PreviousTextColour.tagOf(dependency);
		
		if (enabled) {
			boolean wasUnmet = _unmetDependencies.remove(dependency);
			_unmetCriticalDependencies.remove(dependency);
			
			if (wasUnmet && --tag.invalidCount == 0)
				dependency.setTextColor(tag.defaultColour);
		} else {
			boolean newlyUnmet = _unmetDependencies.add(dependency);
			if (!critical)
				_unmetCriticalDependencies.add(dependency);
			
			if (newlyUnmet && tag.invalidCount++ == 0)
				dependency.setTextColor(_invalidTextColour);
		}

		boolean isAllMet = _unmetDependencies.isEmpty();
		if (isAllMet != wasAllMet)
			showAsEnabled(isAllMet && isEnabled());
	}

	public void setEnabledBecause(BaseMenuItem dependency, boolean enabled) {
		setEnabledBecause(dependency._title, enabled, false);
	}
	
	public void setEnabledBecause(BaseMenuItem dependency, boolean enabled, boolean critical) {
		setEnabledBecause(dependency._title, enabled, critical);
	}

	/**
	 * Dims the background to alpha 70 of 255 and switches to the faded text colours.
	 */
	private void showAsEnabled(boolean enabled) {
		final Drawable background = getBackground();
		if (background != null)
		    background.setAlpha(enabled ? 255 : 70);
		setTextColor(enabled ? _normalTextColour : _disabledTextColour);
	}

	private void notifyUser(int flash) {
		for (TextView tv : _unmetDependencies) {
			if (flash == 0)
				tv.setTextColor(_invalidTextColour);
			else if (flash % 2 != 0)
				tv.setTextColor(_invalidStrongTextColour);
			else
				tv.setTextColor(PreviousTextColour.tagOf(tv).defaultColour);
		}
	}

	/**
	 * Posts four steps 100 ms apart that call notifyUser with 3, 2, 1, 0. These give the strong
	 * invalid colour, the original colour, the strong colour again, and finally the ordinary
	 * invalid colour, which stays in place.
	 */
	private void flashUser() {
		post(new Runnable() {
			private int flashes = 4;

			@Override
			public void run() {
				notifyUser(--flashes);
				if (flashes > 0)
					postDelayed(this, 100);
			}
		});
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		_onClickListener = l;
	}

}
