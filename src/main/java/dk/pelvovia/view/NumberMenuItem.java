package dk.pelvovia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import dk.pelvovia.Taxi.R;

import java.security.InvalidParameterException;

/**
 * Custom component for selecting a number within a range.
 */
public class NumberMenuItem extends BaseMenuItem {
	/**
	 * The tag key is a resource id because View.setTag(int, Object) only accepts application
	 * resource ids as keys.
	 */
	private static int DeltaTag = R.id.tag_delta;

	private ImageButton _dec;
	private TextView _numText;
	private ImageButton _inc;
	private long _min;
	private long _max;
	private long _cur;
	private OnValueChangeListener _listener;

	public NumberMenuItem(Context context, boolean amigaName) {
		super(context);
		init( context, null, 0 , amigaName );
	}

	public NumberMenuItem(Context context) {
		super(context);
		init( context, null, 0 , false );
	}

	public NumberMenuItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init( context, attrs, 0 , false );
	}

	public NumberMenuItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init( context, attrs, defStyle , false );
	}

	private void init(final Context context, AttributeSet attrs, int defStyle, boolean amigaName) {
		// Now find all the elements
		_dec = (ImageButton) findViewById(R.id.menuitem_number_dec);
		_numText = (TextView) findViewById(R.id.menuitem_number);
		_inc = (ImageButton) findViewById(R.id.menuitem_number_inc);

		// Set up the buttons
		OnClickListener decincListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each arrow carries its own step (-1 or +1) as a tag; setValue clamps, so a step
				// past either end of the range changes nothing.
				setValue(_cur + (Long) v.getTag( DeltaTag ));
			}
		};
		_dec.setTag( DeltaTag, Long.valueOf(-1) );
		_inc.setTag( DeltaTag, Long.valueOf(1) );
		_dec.setOnClickListener( decincListener );
		_inc.setOnClickListener( decincListener );
		_dec.setContentDescription("-");
		_inc.setContentDescription("+");

		// Default invisible/disabled
		_dec.setVisibility(View.INVISIBLE);
		_numText.setText("?");
		_button.setClickable(false);
	}

	public void setOnValueChangeListener( OnValueChangeListener listener ) { _listener = listener; }
	public void setRange( long min, long max ) {
		// min equal to max is allowed. The current value is not re-clamped here; it is only
		// brought into range on the next setValue.
		if( min > max ) throw new InvalidParameterException();

		_min = min;
		_max = max;
	}
	public void setValue( long v ) {
		// Clamps into [_min, _max]; e.g. with range 1..4, setValue(7) gives 4 and setValue(-2)
		// gives 1.
		if( v >= _max ) v = _max;
		else if( v < _min )	v = _min;

		// The first value is shown even when it equals the initial 0, which "?" stands for.
		if( _cur != v || "?".contentEquals(_numText.getText()) ) {
			// The old value is kept so the listener gets both values. It is called on a real change or
			// the first shown value, after the text and arrows are updated.
			long oldValue = _cur;
			_cur = v;
			_numText.setText(String.valueOf(_cur));
			// At a limit the arrow is made INVISIBLE rather than GONE, so the layout keeps its
			// space and the number does not shift.
			_dec.setVisibility(v>_min?View.VISIBLE:View.INVISIBLE);
			_inc.setVisibility(v<_max?View.VISIBLE:View.INVISIBLE);

			if( _listener != null )
				_listener.onValueChange( this, oldValue, v);
		}
	}
	public long getValue() { return _cur; }

	@Override
	protected int getLayoutResource() {
		return R.layout.view_number_menu_item; }

	@Override
	protected CharSequence contentDescription() {
		return _title.getText() + " " + _numText.getText();
	}

	/**
	 * Interface definition for a callback to be invoked when the value changes.
	 */
	public interface OnValueChangeListener	{
		void onValueChange(NumberMenuItem picker, long oldVal, long newVal);
	}
}
