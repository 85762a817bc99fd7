/*
 * Shows a list dialog of string options and reports the tapped option's position, resource id and
 * text, plus a caller-supplied int, to a callback before dismissing. Options come either as a
 * string array or as a typed array resource, from which each item's resource id is also read. init
 * copies everything into plain fields rather than arguments, so a dialog recreated by the
 * framework finds _options null and dismisses itself. Two factories adapt the narrower
 * OnSelectionListener to OnSelectedListener.
 */
package dk.zalbenex.taxi.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.ArrayAdapter;

import dk.pelvovia.Taxi.R;
import dk.zalbenex.taxi.MyApplication;

import java.util.Locale;

public class ChoiceDialogFragment extends DialogFragment {

    public static final String NAME = "choicedialog";

    private String _title;
    private int[] _optionIds;
    private String[] _options;
    private OnSelectedListener _callback;
    /**
     * Opaque value handed back unchanged in every onSelected call.
     */
    private int _data;


    public interface OnSelectedListener {
        void onSelected(int position, int optionId, String name, int data);
    }


    public interface OnSelectionListener {
        void onOptionSelected(int position, String name);
        void onOptionSelected(int position, int data);
    }


    public ChoiceDialogFragment()
    {
        super();
    }


    public static ChoiceDialogFragment newInstance(int titleId, String[] options, OnSelectedListener callback, int data)
    {
        ChoiceDialogFragment ret = new ChoiceDialogFragment();
        ret.init(titleId, null, options, callback, data);
        return ret;
    }


    /**
     * Reads each typed-array item twice, once for its resource id (0 when the item is not a
     * reference) and once for its string; the array must be recycled afterwards.
     */
    public static ChoiceDialogFragment newInstance(int titleId, int optionsId, OnSelectedListener callback, int data)
    {
        ChoiceDialogFragment ret = new ChoiceDialogFragment();
        Context c = MyApplication.INSTANCE.getApplicationContext();
        TypedArray array = c.getResources().obtainTypedArray(optionsId);
        int len = array.length();
        int[] optionIds = new int[len];
        String[] options = new String[len];

        for (int i = 0; i < len; ++i)
        {
            optionIds[i] = array.getResourceId(i, 0);
            options[i] = array.getString(i);
        }
        array.recycle();
        ret.init(titleId, optionIds, options, callback, data);
        return ret;
    }


    /**
     * A titleId of 0 means no title. options must be non-null because its length drives the log
     * loop, and optionIds, when present, must be at least as long.
     */
    private void init(int titleId, int[] optionIds, String[] options, OnSelectedListener callback, int data)
    {
        Context c = MyApplication.INSTANCE.getApplicationContext();
        _title = (titleId != 0)?c.getString(titleId):null;
        _optionIds = optionIds;
        _options = options;
        _callback = callback;
        _data = data;

        for (int i = 0; i < options.length; ++i)
        {
            Log.d("DEBUG", String.format(Locale.US, "[%d] % 9d: \"%s\"",
                            i,
                            (optionIds != null)?optionIds[i]:0, options[i])
            );
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("DEBUG", "-- debug -- :: onCreate() --> ChoiceDialogFragment");
        super.onCreate(savedInstanceState);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Log.d("DEBUG", "-- debug -- :: onCreateDialog() --> ChoiceDialogFragment");
        // The fields are not saved, so after recreation _options is null; the dialog dismisses
        // itself and returns an empty Dialog because onCreateDialog must return one.
        if (_options == null)
        {
            Log.w("DEBUG", "Don't know how to restore dialogue, dismissing it!");
            dismiss();
            return new Dialog(getActivity());
        }

        // Rows show the option strings in order, so the tapped row's index, which, indexes both
        // _options and _optionIds.
        final ArrayAdapter adapter = new ArrayAdapter<>(MyApplication.INSTANCE.getApplicationContext(), R.layout.simple_dropdown_item_1line, _options);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (_title != null)
            builder.setTitle(_title);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handleItemSelected(which);
            }
        });

        return builder.create();
    }


    /**
     * Reports 0 as the option id when the options came from a plain string array, and dismisses
     * whether or not a callback is set.
     */
    private void handleItemSelected(int which)
    {
        Log.d("DEBUG", "-- debug -- :: handleItemSelected() --> ChoiceDialogFragment");
        if (_callback != null) {
            Log.d("DEBUG", String.format(Locale.US, "[%d] % 9d: \"%s\", data = %d",
                            which, (_optionIds != null)?_optionIds[which]:0,
                            _options[which], _data)
            );
            _callback.onSelected(
                    which,
                    (_optionIds != null)?_optionIds[which]:0,
                    _options[which],
                    _data
            );
        }
        dismiss();
    }


    /**
     * Adapts OnSelectionListener: only the position and data are passed on, and the option's id
     * and name are dropped.
     */
    public static ChoiceDialogFragment newInstance(int titleId, int optionsId, int data, final OnSelectionListener selectedListener)
    {
        Log.d("DEBUG", "-- debug -- :: newInstance() --> ChoiceDialogFragment");
        return newInstance(titleId, optionsId, new OnSelectedListener() {
            @Override
            public void onSelected(int position, int optionId, String name, int data) {
                selectedListener.onOptionSelected(position, data);
            }
        }, data);
    }


    /**
     * Reports the position and name and drops data. With options {"A", "B", "C"}, tapping "C"
     * gives position 2, which equals length - 1, so the listener is not called.
     */
    public static ChoiceDialogFragment newInstance(int titleId, final String[] options, int data, final OnSelectionListener selectedListener)
    {
        Log.d("DEBUG", "-- debug -- :: newInstance() --> ChoiceDialogFragment");
        return newInstance(titleId, options, new OnSelectedListener() {
            @Override
            public void onSelected(int position, int optionId, String name, int data) {

                // The last option is not reported to the listener
                if (position == options.length - 1)
                    return;

                selectedListener.onOptionSelected(position, name);
            }
        }, data);
    }
}
