package dk.pelvovia.tablet;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import dk.zalbenex.taxi.config.Config;

import java.util.Locale;

/**
 * Process-wide holder for the UI language. All state is static, so it survives activity
 * recreation.
 */
public class HotelTabletSessionSingleton {

	private static HotelTabletSessionSingleton ourInstance = new HotelTabletSessionSingleton();

	/**
	 * Until setContext is called, language changes only update currentLanguage and leave resources
	 * untouched.
	 */
	private static Context context;

	/**
	 * The primary language is typically the language of the country where the hotel is located.
	 */
	private static String primaryLanguage = Config.HOTEL_APP_PRIMARY_LANGUAGE;

	/**
	 * The alternative language is for guests who do not know the primary language.
	 */
	private static String alternativeLanguage = Config.HOTEL_APP_ALTERNATIVE_LANGUAGE;

	/**
	 * Starts as the primary language. It is public and static, so any class can read it.
	 */
	public static String currentLanguage = primaryLanguage;

	/**
	 * Use this to provide the context provided by onCreate method.
	 */
	public void setContext(Context context) {
		HotelTabletSessionSingleton.context = context;
	}

	public static HotelTabletSessionSingleton getInstance() {
		return ourInstance;
	}

	private HotelTabletSessionSingleton() {
	}

	public void selectPrimaryLanguage() {
		currentLanguage = primaryLanguage;
		changeLanguage(currentLanguage);
	}

	public void selectAlternativeLanguage() {
		currentLanguage = alternativeLanguage;
		changeLanguage(currentLanguage);
	}

	/**
	 * Used to change the current language by updating the resource configuration locale.
	 */
	private void changeLanguage(String language) {
		if(context != null) {
			Resources res = context.getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			// Lower-cases the code before building the Locale, e.g. "DA" becomes "da". The shared
			// resource configuration is modified in place.
			conf.locale = new Locale(language.toLowerCase());
			res.updateConfiguration(conf, dm);
		}
	}

}
