/*
 * Gathers small platform wrappers, chiefly a per-device id. getDeviceId prefers the system
 * ANDROID_ID and otherwise creates a random UUID once, stored in private preferences so later
 * calls return the same value. The other methods pass straight through to the list view and
 * preferences calls.
 */
package dk.pelvovia.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import java.util.Set;
import java.util.UUID;

public abstract class Compatibility {
	private static final String DEVICE_ID_PREFERENCES = "compatibility";
	private static final String DEVICE_ID_KEY = "device_id";

	/**
	 * A stable id of this device, never null: ANDROID_ID, or else a random id kept in the
	 * preferences.
	 */
	public static String getDeviceId(Context context) {
		// ANDROID_ID can be null or empty, and then the stored id is used instead.
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (!MyStrings.emptyOrNull(id))
			return id;

		SharedPreferences preferences = context.getSharedPreferences(DEVICE_ID_PREFERENCES, Context.MODE_PRIVATE);
		id = preferences.getString(DEVICE_ID_KEY, null);
		// The UUID is made only on the first call without an ANDROID_ID. apply writes it in the
		// background, and the in-memory preferences already return it.
		if (id == null) {
			id = UUID.randomUUID().toString();
			preferences.edit().putString(DEVICE_ID_KEY, id).apply();
		}
		return id;
	}

	/**
	 * These pass straight through to the platform calls.
	 */
	public static void setAdapter(AbsListView view, ListAdapter adapter) {
		view.setAdapter(adapter);
	}

	public static void putStringSet(SharedPreferences.Editor editor, String key, Set<String> values) {
		editor.putStringSet(key, values);
	}

	public static Set<String> getStringSet(SharedPreferences preferences, String key, Set<String> defValues) {
		return preferences.getStringSet(key, defValues);
	}
}
