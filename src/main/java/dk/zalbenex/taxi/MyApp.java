/*
 * Sets up the application: onCreate gives the app context to MyApplication early, and getTracker
 * makes one analytics tracker on first use and shares it.
 */
package dk.zalbenex.taxi;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application class. It hands the application context to MyApplication, which the
 * preferences, skins, dialogs and broadcasts read, and keeps the one analytics tracker.
 */
public class MyApp extends Application
{
    private Tracker _tracker;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // This runs before any activity starts, so code that reads the context from MyApplication
        // finds it set.
        MyApplication.INSTANCE.setApplicationContext(getApplicationContext());
    }

    public synchronized Tracker getTracker()
    {
        // The tracker is made once; synchronized keeps two first calls from making two trackers.
        if (_tracker == null)
            _tracker = GoogleAnalytics.getInstance(this).newTracker("UA-0");
        return _tracker;
    }
}
