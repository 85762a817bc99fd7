/*
 * A settings row whose value is edited in place. A click shows an EditText over the row with the
 * keyboard, and losing focus or an editor action hides it and copies the text into the label. The
 * listener hears every keystroke as a partial change. It hears one final call if the text differs
 * from the last value shown, or if an editor action forced it. setText updates the label, the edit
 * field and the stored last value together, so a later stop sees no change.
 */
package dk.pelvovia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.MyInput;

public class EditableTextMenuItem extends SettingsMenuItem {
	
	public interface OnTextChangedListener {

		/**
		 * @param text
		 * @param totalChange
		 *            true when user has ended editing and text has changed: always true when forced
		 * @param force
		 *            true when MenuItem decides text has changed: never true when !totalChange
		 *            false when user has changed text: possibly true when totalChange
		 */
		void onTextEdited(String text, boolean totalChange, boolean force);

	};

	/**
	 * Input types for the label: plain text when empty so the hint shows, the password variation
	 * to mask a value, and the visible-password variation to show it unmasked.
	 */
	private final int emptyType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL;
	private final int nonpasswordType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
	private final int passwordType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

	protected EditText _edit;

	private OnTextChangedListener _listener;
	/**
	 * Last value put in the label; stopEditing compares the edited text against it.
	 */
	private String _oldText = "";
	private boolean _isPassword;

	public EditableTextMenuItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context, attrs, defStyle);
	}

	public EditableTextMenuItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context, attrs, 0);
	}

	public EditableTextMenuItem(Context context) {
		super(context);

		init(context, null, 0);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {

		_edit = (EditText) findViewById(R.id.menuitem_edit);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EditableTextMenuItem, defStyle, 0);
		// The same hint shows on the label before any value is set and in the edit field.
		_label.setHint(a.getString(R.styleable.EditableTextMenuItem_initialHint));
		_edit.setHint(a.getString(R.styleable.EditableTextMenuItem_initialHint));
		_isPassword = a.getBoolean(R.styleable.EditableTextMenuItem_isPassword, false);

		a.recycle();

		_label.setTypeface(Typeface.DEFAULT);
		_label.setInputType(InputType.TYPE_CLASS_TEXT);
		_edit.setInputType(_isPassword ? passwordType : nonpasswordType);

		class Listener implements TextView.OnEditorActionListener, View.OnFocusChangeListener, TextWatcher {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus)
					stopEditing(false);
			}

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any action other than none ends editing and is consumed, with force set.
				if (actionId != EditorInfo.IME_ACTION_NONE) {
					stopEditing(true);
					return true;
				}
				return false;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable e) {
				// Fires on every change, including the one caused by setText, always as a partial
				// edit.
				if (_listener != null)
					_listener.onTextEdited(e.toString(), false, false);
			}
		}

		Listener listener = new Listener();
		_edit.setOnEditorActionListener(listener);
		_edit.setOnFocusChangeListener(listener);
		_edit.addTextChangedListener(listener);
	}

	@Override
	protected void onButtonClicked() {
		startEditing();

		super.onButtonClicked();
	}

	/**
	 * Returns whether the text differs from the previous label value, then records the new one.
	 */
	private boolean setLabelText(String s) {
		boolean isEmpty = s.isEmpty();
		boolean changed = !s.equals(_oldText);

		_oldText = s;

		super.setText(s);

		_label.setInputType(isEmpty ? emptyType : (_isPassword ? passwordType : nonpasswordType));

		return changed;
	}

	public void setOnTextChangedListener(OnTextChangedListener listener) {
		_listener = listener;
	}

	@Override
	public void setText(String s) {
		setLabelText(s);
		// Triggers the text watcher, so the listener gets a partial-edit call for the new value.
		_edit.setText(s);
	}

	public void startEditing() {
		_edit.setVisibility(View.VISIBLE);
		MyInput.showKeyboard(_edit);
	}

	public void stopEditing(boolean dropKeyboard) {
		MyInput.hideKeyboard(_edit);
		_edit.setVisibility(View.INVISIBLE);

		String s = _edit.getText().toString();
		boolean totalChange = setLabelText(s);
		// For example, with a last value of "abc", typing "abd" and leaving the field gives
		// onTextEdited("abd", true, false). Pressing Done without a change gives
		// onTextEdited("abc", true, true), while leaving without a change calls nothing.
		if (_listener != null && (totalChange || dropKeyboard))
			_listener.onTextEdited(s, true, dropKeyboard);
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.view_editable_text_menu_item;
	}

}
