/*
 * Gives a preference screen a Facebook login hook that may do nothing. create always returns one
 * shared base instance, whose onActivityResult reports every result as not handled. FacebookReal
 * inflates a login button into the parent view, asks only for email and birthday read permissions,
 * and registers itself for errors, session changes and user info. It passes authorize results on
 * to the button and, once user info arrives, writes the profile fields into the database through
 * mDbHelper, opening it before and closing it after.
 */
package dk.zalbenex.taxi.preference;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.facebook.widget.ProfilePictureView;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.Compatibility;
import dk.pelvovia.utility.MyStrings;
import dk.zalbenex.taxi.MyApplication;
import dk.zalbenex.taxi.database.DbAdapter;

public class Facebook
{
	/**
	 * One shared instance; the base class keeps no state, so reuse across screens is fine.
	 */
	private static final Facebook Harmless = new Facebook();
	/**
	 * Whatever arguments are given, the same shared base instance is returned.
	 */
	public static Facebook create(Context context, LayoutInflater inflater, DbAdapter dbHelper, ViewGroup parent)
	{
		return Harmless;
	}


	/**
	 * Default: the result is not handled.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// false tells the caller to handle the activity result itself.
		return false;
	}


	/**
	 * Real Facebook.
	 */
    private static class FacebookReal extends Facebook
		implements LoginButton.OnErrorListener, Session.StatusCallback, LoginButton.UserInfoChangedCallback
	{
        private final Context context;
    	private final DbAdapter mDbHelper;
    	private final LoginButton _facebookLoginButton;
        private final ProfilePictureView _facebookLoginProfile;


        /**
         * The layout is inflated with attach set to true, so the button and profile views become
         * children of parent and can be found through parent.findViewById; the lookups must come
         * after the inflate.
         */
        public FacebookReal(Context context, LayoutInflater inflater, DbAdapter dbHelper, ViewGroup parent)
        {
            this.context = context;

    		mDbHelper = dbHelper;

    	    inflater.inflate(R.layout.facebook_login_button, parent, true);
    	    _facebookLoginButton = (LoginButton) parent.findViewById(R.id.facebook_login_button);
            _facebookLoginProfile = (ProfilePictureView) parent.findViewById(R.id.facebook_login_profile);

            // Clearing first leaves exactly the two read permissions set on the next line.
            _facebookLoginButton.clearPermissions();
		    _facebookLoginButton.setReadPermissions("email", "user_birthday");
            _facebookLoginButton.setOnErrorListener(this);
            _facebookLoginButton.setSessionStatusCallback(this);
            _facebookLoginButton.setUserInfoChangedCallback(this);
        }


		@Override
		public boolean onActivityResult(int requestCode, int resultCode, Intent data)
		{
    	    // Only Facebook's authorize request code is handled; any other code returns false so
    	    // the caller can handle it.
    	    if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {

            	Log.i("DEBUG", "#Facebook Forwarding onActivityResult("+requestCode+", "+resultCode+", "+data+") to login button…");
            	_facebookLoginButton.onActivityResult(requestCode, resultCode, data);
            	return true;

    	    }
    	    else {
    	    	return false;
    	    }
		}


	    // Login button.
	    @Override
		public void onError(FacebookException error)
	    {
	    	Log.i("DEBUG", "#Facebook onError = " + error);
        	// Errors are shown to the user as a long toast as well as logged.
        	MyApplication.INSTANCE.longToast("Facebook error = " + error);
	    }


	    @Override
		public void call(Session session, SessionState state, Exception exception)
	    {
	        Log.i("DEBUG", "#Facebook call from LoginButton = "+session+", "+state+", "+exception);
	    }


	    @Override
		public void onUserInfoFetched(GraphUser user)
	    {
	    	Log.i("DEBUG", "#Facebook onUserInfoFetched = "+user);

	    	// A null user clears the profile picture by passing a null id.
	    	_facebookLoginProfile.setProfileId((user != null) ? user.getId() : null);


            String deviceId = Compatibility.getDeviceId(context);
            // nullToEmpty turns a missing device id into an empty string before it is stored.
            deviceId = MyStrings.nullToEmpty(deviceId);

            String facebookId;
            String facebookEmail;
            String facebookBirthday;
            String facebookGender;
            String facebookName;
            String facebookPhone;

            // Every field from the user goes through nullToEmpty, so the database never gets null
            // from here.
            if (user != null) {
                facebookId = MyStrings.nullToEmpty(user.getId());
                facebookEmail = MyStrings.nullToEmpty((String) user.getProperty("email"));
                facebookBirthday = MyStrings.nullToEmpty(user.getBirthday());
                facebookGender = MyStrings.nullToEmpty((String) user.getProperty("gender"));

                // Add Name
                facebookName = MyStrings.nullToEmpty(user.getName());

                // Add Phone
                facebookPhone = MyStrings.nullToEmpty((String) user.getProperty("phone_number"));

            }
            else {
                // With no user, the fields are empty strings and gender is "indeterminate".
                facebookId = "";
                facebookEmail = "";
                facebookBirthday = "";
                facebookGender = "indeterminate";

                facebookName = "";
                facebookPhone = "";
            }


            Log.i("DEBUG", "#Facebook deviceId = " + deviceId);
            Log.i("DEBUG", "#Facebook facebookId = " + facebookId);
            Log.i("DEBUG", "#Facebook facebookEmail = " + facebookEmail);
            Log.i("DEBUG", "#Facebook facebookBirthday = " + facebookBirthday);
            Log.i("DEBUG", "#Facebook facebookGender = " + facebookGender);
            Log.i("DEBUG", "#Facebook facebookName = " + facebookName);
            Log.i("DEBUG", "#Facebook facebookPhone = " + facebookPhone);
        	// All collected values are also shown in one long toast, one per line.
        	MyApplication.INSTANCE.longToast("deviceId = " + deviceId +
                    "\nfacebookId = " + facebookId +
                    "\nfacebookEmail = "+facebookEmail +
                    "\nfacebookBirthday = "+facebookBirthday +
                    "\nfacebookGender = "+facebookGender +
                    "\nfacebookName = "+facebookName +
                    "\nfacebookPhone = "+facebookPhone);


            // Update database
            mDbHelper.open();
            // The Facebook row is updated every time, even with empty values, while name and phone
            // below are written only when non-empty so stored values are kept.
            mDbHelper.updateFacebook(deviceId, facebookId, facebookEmail, facebookBirthday, facebookGender);

            if (MyStrings.emptyOrNull(facebookName)) {
                // Do not replace anything, if we have no facebookName
            }
            else {
                mDbHelper.setConfigName(facebookName);
            }

            if (MyStrings.emptyOrNull(facebookPhone)) {
                // Do not replace anything, if we have no facebookPhone
            }
            else {
                mDbHelper.setConfigPhone(facebookPhone);
            }
            // Closed only after all three possible writes.
            mDbHelper.close();
	    }

	}
}
