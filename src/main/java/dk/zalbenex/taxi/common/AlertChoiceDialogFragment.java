/*
 * Builds a two-button confirmation dialog whose title, message and button labels come from
 * fragment arguments, and reports the choice to a listener. Every newInstance overload ends in the
 * CharSequence version. That version resolves the button label resource ids to strings, stores all
 * four texts in the arguments bundle and sets the listener. onCreate reads the bundle back, and
 * onCreateDialog builds the AlertDialog from those fields.
 */
package dk.zalbenex.taxi.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import dk.zalbenex.taxi.MyApplication;

public class AlertChoiceDialogFragment extends DialogFragment {

    public interface OnChoiceSelectedListener {
        void onPositiveButton();
        void onNegativeButton();
    }

    private static final String TITLE_KEY = "title";
    private static final String TEXT_KEY = "text";
    private static final String POSITIVE_BUTTON_KEY = "pos";
    private static final String NEGATIVE_BUTTON_KEY = "neg";
    public static final String NAME = "alertchoicedialog";

    private CharSequence _title;
    private CharSequence _text;
    private String _positiveButtonText;
    private String _negativeButtonText;

    /**
     * Kept only in a field, not in the arguments, so a dialog recreated by the framework has no
     * listener; the null checks in the button handlers cover that case.
     */
    private OnChoiceSelectedListener _listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null unless a newInstance factory created this fragment, so constructing
        // the fragment directly fails here.
        _title = getArguments().getCharSequence(TITLE_KEY);
        _text = getArguments().getCharSequence(TEXT_KEY);
        _positiveButtonText = getArguments().getString(POSITIVE_BUTTON_KEY);
        _negativeButtonText = getArguments().getString(NEGATIVE_BUTTON_KEY);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return new AlertDialog.Builder(getActivity())
                .setTitle(_title)
                .setMessage(_text)
                .setPositiveButton(_positiveButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (_listener != null) {
                            _listener.onPositiveButton();
                        }
                    }
                })
                .setNegativeButton(_negativeButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (_listener != null) {
                            _listener.onNegativeButton();
                        }
                    }
                })
                .create();
    }


    private void setListener(OnChoiceSelectedListener listener)
    {
        _listener = listener;
    }


    /**
     * Resolves both the title and the text resource ids through the application Context, which
     * must already be set in MyApplication.
     */
    public static AlertChoiceDialogFragment newInstance(
            int titleResourceId,
            int textResourceId,
            int positiveButtonTextId,
            int negativeButtonTextId,
            OnChoiceSelectedListener listener)
    {
        Context context = MyApplication.INSTANCE.getApplicationContext();
        return newInstance(
            context.getString(titleResourceId),
            context.getString(textResourceId),
            positiveButtonTextId,
            negativeButtonTextId,
            listener
        );
    }


    /**
     * For a message built at runtime; only the title is a resource id.
     */
    public static AlertChoiceDialogFragment newInstance(
            int titleResourceId,
            CharSequence text,
            int positiveButtonTextId,
            int negativeButtonTextId,
            OnChoiceSelectedListener listener)
    {
        return newInstance(
                MyApplication.INSTANCE.getApplicationContext().getString(titleResourceId),
                text,
                positiveButtonTextId,
                negativeButtonTextId,
                listener
        );
    }


    public static AlertChoiceDialogFragment newInstance(
            CharSequence title,
            CharSequence text,
            int positiveButtonTextId,
            int negativeButtonTextId,
            OnChoiceSelectedListener listener)
    {
        Context context = MyApplication.INSTANCE.getApplicationContext();

        // The texts go into the arguments because the framework keeps a fragment's arguments
        // across recreation, unlike its fields.
        AlertChoiceDialogFragment f = new AlertChoiceDialogFragment();

        Bundle args = new Bundle();
        args.putCharSequence(TITLE_KEY, title);
        args.putCharSequence(TEXT_KEY, text);
        // Button labels are stored as resolved strings, so onCreate reads them with getString
        // rather than as ids.
        args.putString(POSITIVE_BUTTON_KEY, context.getString(positiveButtonTextId));
        args.putString(NEGATIVE_BUTTON_KEY, context.getString(negativeButtonTextId));
        f.setArguments(args);

        // The listener goes straight into the field; see _listener.
        f.setListener(listener);

        return f;
    }
}
