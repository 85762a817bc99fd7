/*
 * Shows an alert with a single OK button whose title and text come from fragment arguments, and
 * can close itself after a delay. The factories put the title, the text and the autoclose flag
 * into the arguments, and onCreate reads them. onCreateDialog builds the dialog and, if the flag
 * is set, posts a delayed dismiss on a main-thread Handler, which onDestroy clears.
 */
package dk.zalbenex.taxi.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import dk.pelvovia.Taxi.R;
import dk.zalbenex.taxi.MyApplication;

public class AlertDialogFragment extends DialogFragment {

    private static final String TITLE_KEY = "title";
    private static final String TEXT_KEY = "text";
    /**
     * Autoclose flag; a missing key reads as false in onCreate.
     */
    private static final String AUTOCLOSING_KEY = "x";
    public static final String NAME = "alertdialog";

    private String _title;
    private String _text;

    private boolean _autoclosing = false;

    AlertDialog _dialog;

    /**
     * Main-looper handler so the delayed dismiss runs on the UI thread; onDestroy empties it.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _title = getArguments().getString(TITLE_KEY);
        _text = getArguments().getString(TEXT_KEY);
        _autoclosing = getArguments().getBoolean(AUTOCLOSING_KEY);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        _dialog = new AlertDialog.Builder(getActivity())
                .setTitle(_title)
                .setMessage(_text)
                .setPositiveButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            // Nothing to do on OK, because an AlertDialog button closes the dialog
                            // by itself.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .create();

        // The delay starts at every onCreateDialog, so a recreated dialog waits a fresh 7500 ms; the
        // destroyed one's is removed in onDestroy. A stopped screen has saved its state, hence the
        // state loss.
        if (_autoclosing) {

            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissAllowingStateLoss();
                }
            }, 7500L);
        }

        return _dialog;
    }


    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        // Passing null removes every pending callback and message, including the auto-close
        // runnable, so it cannot fire on a destroyed fragment.
        _handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /**
     * Needs the application Context already set in MyApplication to resolve both resource ids.
     */
    public static AlertDialogFragment newInstance(int titleResourceId, int textResourceId)
    {
        return newInstance(
                MyApplication.INSTANCE.getApplicationContext().getString(titleResourceId),
                MyApplication.INSTANCE.getApplicationContext().getString(textResourceId)
        );
    }


    public static AlertDialogFragment newInstance(String title, String text)
    {
        // Plain alerts stay open until the user taps OK.
        return newInstance(title, text, false);
    }


    public static AlertDialogFragment newInstance(String title, String text, boolean autoclosing)
    {
        AlertDialogFragment f = new AlertDialogFragment();

        Bundle args = new Bundle();
        args.putString(TITLE_KEY, title);
        args.putString(TEXT_KEY, text);
        args.putBoolean(AUTOCLOSING_KEY, autoclosing);
        f.setArguments(args);


        return f;
    }
}
