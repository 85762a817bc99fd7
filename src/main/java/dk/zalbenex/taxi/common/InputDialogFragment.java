/*
 * Shows a dialog with a title and one text field pre-filled with a default value, and reports the
 * entered text to a listener. The static newInstance overloads chain down to the one taking
 * filters. That overload puts title and text in the arguments bundle and sets filters, listener
 * and input type on the instance. onCreate reads title and text back, and onCreateView inflates
 * the layout while getGUIElements wires the field, the keyboard Done action and the submit button.
 * Both submit paths pass the text to the listener, whose return value decides whether the dialog
 * closes.
 */
package dk.zalbenex.taxi.common;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import dk.pelvovia.Taxi.R;
import dk.zalbenex.taxi.MyApplication;

public class InputDialogFragment extends DialogFragment {
    public static final String NAME = "inputdialog";
    private static final String TITLE_KEY = "title";
    private static final String TEXT_KEY = "text";
    private String _title;
    private EditText _editText;
    private String _text;
    private InputFilter[] _filters;
    private OnInputValueSetListener _listener;
    /**
     * -1 means no input type chosen. The newInstance overloads always set one, so the value only
     * stays -1 for an instance built another way.
     */
    private int _inputType = -1;

    public interface OnInputValueSetListener {
        /**
         * @param value New value that was entered by user
         * @return true to close dialog; false to keep dialog open
         */
        boolean onValueSet(String value);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments bundle set by newInstance. Only title and default text travel in
        // it; filters, listener and input type live in plain fields set by the factory.
        _title = (String) getArguments().getSerializable(TITLE_KEY);
        _text = (String) getArguments().getSerializable(TEXT_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.input_fragment_dialog, container, false);
        getGUIElements(root);

        // add text watchers to monitor inserted text
        EditText inputField = (EditText) root.findViewById(R.id.input_value);
        // The watcher only logs; it neither changes nor checks the text. inputField is the same
        // view as _editText.
        inputField.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                Log.d("","-- Debug :: afterTextChanged");
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                Log.d("","-- Debug :: beforeTextChanged");
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("","-- Debug :: onTextChanged");
            }
        });

        // Set dialog title based on input.
        getDialog().setTitle(_title);

        // Always show keyboard when fragment is displayed
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return root;
    }

    /**
     * The view argument is not used, which lets the Done key call this with null. With no listener
     * set, the dialog always closes.
     */
    private void handleSubmitButtonClick(View view) {
        boolean closeDialog = true;    // default value
        if ( _listener != null) {
            // if valueSet returns false keep dialog open
            closeDialog = _listener.onValueSet(_editText.getText().toString());
        }

        if (closeDialog) {
            getDialog().dismiss();
        }
    }

    // When user presses DONE, emulate click on OK button
    private void handleOnEditorAction(int actionId) {
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            handleSubmitButtonClick(null);

        }
    }

    private void setListener(OnInputValueSetListener listener) {
        this._listener = listener;
    }

    private void setFilters(InputFilter[] filters) {
        this._filters = filters;
    }

    /**
     * Before onCreateView the field is still null, so the value is only stored here and
     * getGUIElements applies it later.
     */
    private void setInputType(int inputType) {
        _inputType = inputType;
        if (_editText != null) {
            _editText.setInputType(inputType);
        }
    }

    private void getGUIElements(View root) {
        _editText = (EditText) root.findViewById(R.id.input_value);
        _editText.setText(_text);
        // Make sure cursor is at end of text when view is created.
        _editText.post(new Runnable() {
            @Override
            public void run() {
                _editText.setSelection(_text.length());
            }
        });
        // Make layout appropriate for address input.
        if (_title.equals(getString(R.string.address_input_title))) {
            // Show hint in address input field only
            _editText.setHint(getString(R.string.address_input_hint));
        }
        // Request focus to input field
        _editText.requestFocus();
        _editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Emulate hitting of OK button
                handleOnEditorAction(actionId);
                // Returning true consumes every editor action, but only Done leads to a submit.
                return true;
            }
        });

        // If _inputType has explicitly been set, set edittext input type accordingly
        if (_inputType != -1) {
            _editText.setInputType(_inputType);
        }

        // Configure input
        if (_filters != null) {
            // If input filters specified, use filters for configuration
            _editText.setFilters(_filters);
        }

        // Manage submission button click
        Button submitButton = (Button) root.findViewById(R.id.input_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleSubmitButtonClick(v);
            }
        });
    }

    public static InputDialogFragment newInstance(int titleResourceId,
                                                  String defaultValue,
                                                  OnInputValueSetListener listener,
                                                  int maxLength,
                                                  int inputType) {
        // Builds through the filter overload, then overrides its input type, so the caller's
        // inputType replaces the sentence-capitalisation default. Example: maxLength 4 with a
        // number input type gives a field limited to 4 characters of that type.
        InputDialogFragment instance = InputDialogFragment.newInstance(
                titleResourceId,
                defaultValue,
                listener,
                new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        instance.setInputType(inputType);
        return instance;
    }

    public static InputDialogFragment newInstance(int titleResourceId,
                                                  String defaultValue,
                                                  OnInputValueSetListener listener) {
        return InputDialogFragment.newInstance(
                titleResourceId,
                defaultValue,
                listener,
                new InputFilter[]{new InputFilter.LengthFilter(80)});
    }

    public static InputDialogFragment newInstance(int titleResourceId, String defaultValue,
                                                  OnInputValueSetListener listener,
                                                  InputFilter[] filters) {
        InputDialogFragment frag = new InputDialogFragment();
        // The new fragment is not attached and has no context yet, so the title is resolved
        // through the application instance; MyApplication.INSTANCE must be set first.
        Context context = MyApplication.INSTANCE.getApplicationContext();
        Bundle args = new Bundle();
        args.putSerializable(TITLE_KEY, context.getString(titleResourceId));
        args.putSerializable(TEXT_KEY, defaultValue);
        frag.setArguments(args);
        frag.setFilters(filters);
        frag.setListener(listener);
        // Every factory call passes through here, so sentence capitalisation is the input type
        // unless the five-argument overload replaces it.
        frag.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        return frag;
    }
}
