/*
 * Keeps one process-wide application Context in an enum singleton and offers toast-style helpers;
 * each helper goes through genericToast, which writes the text, framed by # marks, to the debug
 * log.
 */
package dk.zalbenex.taxi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import dk.pelvovia.Taxi.R;

public enum MyApplication
{
    INSTANCE;

    private Context _applicationContext;

    private Handler _handler;

    MyApplication()
    {
        _handler = new Handler(Looper.getMainLooper());
    }


    public synchronized void setApplicationContext(Context c)
    {
        _applicationContext = c;
    }


    public synchronized Context getApplicationContext()
    {
        return _applicationContext;
    }


    private void genericToast(String prefix, String text, String suffix, int duration)
    {
        Log.d("DEBUG", prefix + text + suffix);
    }


    public void longToast(String text)
    {
        genericToast("#### ", text, " ####", Toast.LENGTH_LONG);
    }


    public void shortToast(String text)
    {
        genericToast("## ", text, " ##", Toast.LENGTH_SHORT);
    }


    /**
     * Reads the string from the stored Context, so setApplicationContext must have run first;
     * otherwise this throws a NullPointerException.
     */
    public void networkErrorToast()
    {
        longToast(_applicationContext.getString(R.string.network_error));
    }
}
