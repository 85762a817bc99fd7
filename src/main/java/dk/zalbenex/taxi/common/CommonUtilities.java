package dk.zalbenex.taxi.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dk.zalbenex.taxi.MyApplication;
import dk.zalbenex.taxi.config.Config;

/**
 * Constants and helpers for broadcasting commands with optional data inside the application, and
 * for receiving them.
 */
public final class CommonUtilities 
{
    /**
     * Intent's extra data that holds the char command.
     */
    public static final String EXTRA_COMMAND = "command";
    /**
     * Intent's extra data that holds the String data of the command.
     */
    public static final String EXTRA_DATA = "data";
    
    /**
     * This is the log tag for this class.
     */
    static final String TAG = "GCM";

    //**********************************************************************************************
    // Commands
    //**********************************************************************************************
    
    //! Status list has to be reloaded.
    public static final char UPDATE_STATUS_LIST = '\u221a';

    //! Status list has to be reloaded because a trip has finished.
    public static final char UPDATE_STATUS_LIST_TRIP_FINISHED = '\u20ac';

    //! Detailed status has been selected.
    public static final char DETAILED_STATUS_SELECTED = '\u221e';
    
    
    //! A push message
    public static final char PUSH_MESSAGE = '\u222b';

    //! Some settings have been changed.
    public static final char SETTINGS_CHANGED = '\u00bf';
    
    //Which settings have been changed
    
    //! Login
    public static final String SETTINGS_CHANGED_LOGIN = "\u01fb";

    //! Customer name
    public static final String SETTINGS_CHANGED_NAME = "\u01fd";
    
    //! Company
    public static final String SETTINGS_CHANGED_COMPANY = "\u01ff";
    
    //! Project
    public static final String SETTINGS_CHANGED_PROJECT = "'\u00ef";
    
    //! Reference
    public static final String SETTINGS_CHANGED_REFERENCE = "\u00ed";
    
    //! Comment
    public static final String SETTINGS_CHANGED_COMMENT = "\u00f8";
    
    //! Attributes
    public static final String SETTINGS_CHANGED_ATTRIBUTES = "\u00e6";
    
    //! Fixed address
    public static final String SETTINGS_CHANGED_FIXED_ADDRESS = "\u00e5";
    
    //! Payment subscriptions
    public static final String SETTINGS_CHANGED_PAYMENT_SUBSCRIPTIONS = "\u00a4";
    
    
    /**
     * Broadcasts the command with its data.
     * 
     * @param context Context to send from, the application context is used if null.
     * @param command
     * @param data Optional data, if needed by the command.
     */
    public static void displayMessage(Context context, char command, String data) 
    {
    	// A null context falls back to the application's context, so this may be called without
    	// one.
    	if (context == null)
    		context = MyApplication.INSTANCE.getApplicationContext();
    	
        // Receivers get these broadcasts only when they are registered for exactly this action
        // string.
        Intent intent = new Intent(Config.GCM_DISPLAY_MESSAGE_ACTION);
        // The command is stored as a char extra, so CommonReceiver must read it with getChar().
        // The data may be null.
        intent.putExtra(EXTRA_COMMAND, command);
        intent.putExtra(EXTRA_DATA, data);
        context.sendBroadcast(intent);
    }
    
    
    
    /**
     * Receiver of the broadcasts sent by displayMessage(). The command and data are taken out of
     * the intent and passed to onReceive(char, String).
     */
    public static abstract class CommonReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // getExtras() is null for an intent without extras, and this line then throws. A
            // missing command reads as char 0, and missing data reads as null.
            char command = intent.getExtras().getChar(EXTRA_COMMAND);
            String data = intent.getExtras().getString(EXTRA_DATA);
            onReceive(command, data);
        }
        
        /**
         * @param command Identifies which command has been sent.
         * @param data Optional data, if needed by the command.
         */
        public abstract void onReceive(char command, String data);
    };
}
