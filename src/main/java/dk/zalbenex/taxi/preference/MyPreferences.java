/*
 * Reads and writes persistent user settings in one private SharedPreferences file, each value
 * under a fixed key constant. Each setter stages its values in an editor and calls apply, which
 * updates the in-memory values at once and writes to disk in the background, so a getter called
 * right after sees the new value. Changing the home company also reloads the skin.
 */
package dk.zalbenex.taxi.preference;

import android.content.Context;
import android.content.SharedPreferences;

import dk.pelvovia.common.Skin;
import dk.pelvovia.utility.Compatibility;
import dk.zalbenex.taxi.MyApplication;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Enum singleton over the "Pelvovia" preferences file. It is built on first access from
 * MyApplication.INSTANCE's context, so that must already be set.
 */
public enum MyPreferences {
	INSTANCE;

	/**
	 * Keys inside the file: renaming one makes values saved under the old name unreachable.
	 */
	private static final String PREF_SMS_ARRIVAL_KEY = "sms";
	private static final String PREF_SMS_CONFIRMATION_KEY = "sms2";
	private static final String PREF_COMPANY_HOME_KEY = "company";
	private static final String PREF_COMPANYNAME_HOME_KEY = "companyname";
	private static final String PREF_COMPANY_PREFERRED_KEY = "companypref";
	private static final String PREF_LEGAL_FIXED_PRICE_ACCEPT_KEY = "legalfixedpriceaccept";
	private static final String PREF_FIRST_ORDER_KEY = "firstorder";
	private static final String PREF_GCM_SENDER_ID = "gcmsenderid";

	/**
	 * Application context, so the singleton holds no reference to an activity.
	 */
	private Context _context;

	private SharedPreferences _preferences;

	private MyPreferences() {
		_context = MyApplication.INSTANCE.getApplicationContext();
		_preferences = _context.getSharedPreferences("Pelvovia", Context.MODE_PRIVATE);
	}

	public void setNoLongerFirstOrder() {
		SharedPreferences.Editor editor = _preferences.edit();
		editor.putBoolean(PREF_FIRST_ORDER_KEY, false);
		editor.apply();
	}

	public boolean getSMSAtArrival() {
		return true;
	}

	public void setSMSAtArrival(boolean smsAtArrival) {
		SharedPreferences.Editor editor = _preferences.edit();
		editor.putBoolean(PREF_SMS_ARRIVAL_KEY, smsAtArrival);
		editor.apply();
	}

	public boolean getSMSAtConfirmation() {
		return false;
	}

	public void setSMSAtConfirmation(boolean smsAtConfirmation) {
		SharedPreferences.Editor editor = _preferences.edit();
		editor.putBoolean(PREF_SMS_CONFIRMATION_KEY, smsAtConfirmation);
		editor.apply();
	}

	public boolean getLegalFixedPriceAccept() {
		return _preferences.getBoolean(PREF_LEGAL_FIXED_PRICE_ACCEPT_KEY, false);
	}

	public void setLegalFixedPriceAccept(boolean legalFixedPriceAccept) {
		SharedPreferences.Editor editor = _preferences.edit();
		editor.putBoolean(PREF_LEGAL_FIXED_PRICE_ACCEPT_KEY, legalFixedPriceAccept);
		editor.apply();
	}

	/**
	 * Defaults to true, so it stays true until setNoLongerFirstOrder has run.
	 */
	public boolean isFirstOrder() {
		return _preferences.getBoolean(PREF_FIRST_ORDER_KEY, true);
	}

	public void setHomeCompany(String company, String companyName) {
		// Both strings go into one edit, so they change together.
		SharedPreferences.Editor editor = _preferences.edit();
		editor.putString(PREF_COMPANY_HOME_KEY, company);
		editor.putString(PREF_COMPANYNAME_HOME_KEY, companyName);
		editor.apply();
		// The skin is reloaded on every call, even when the values are unchanged.
		Skin.reloadSkin();
	}

	public String getHomeCompany() {
		return _preferences.getString(PREF_COMPANY_HOME_KEY, "");
	}

	public String getHomeCompanyName() {
		return _preferences.getString(PREF_COMPANYNAME_HOME_KEY, "");
	}

	public void setPreferredCompanies(Collection<String> company) {
		SharedPreferences.Editor editor = _preferences.edit();
		// A Set is passed on as it is, and any other collection is copied into a HashSet, so
		// ["A","A","B"] becomes {A, B}.
		Set<String> set = company instanceof Set<?> ? (Set<String>) company : new HashSet<String>(company);
		Compatibility.putStringSet(editor, PREF_COMPANY_PREFERRED_KEY, set);
		editor.apply();
	}

	public Set<String> getPreferredCompanies() {
		// An empty set is passed as the default for when nothing has been stored.
		return Compatibility.getStringSet(_preferences, PREF_COMPANY_PREFERRED_KEY, Collections.<String>emptySet());
	}
}
