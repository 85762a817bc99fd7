/*
 * Keeps one process-wide theme for the selected company: a logo, an order button, a colour and
 * three bars tinted with that colour. All of these are read from a zip file stored in the
 * database. The instance is created on the first addSkinnable call and loads the theme right away;
 * reloadSkin loads it again and informs every registered listener. The static entry points are
 * synchronized on the class, and a new listener is handed the current skin as soon as it
 * registers.
 */
package dk.pelvovia.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.protocol.OrderReply;
import dk.zalbenex.taxi.MyApplication;
import dk.zalbenex.taxi.database.DbAdapter;
import dk.zalbenex.taxi.preference.MyPreferences;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;

public class Skin {

	/**
	 * Null until the first addSkinnable; removeSkinnable and reloadSkin do nothing before then.
	 */
	private static Skin skin;

	private List<Skinnable> listeners;
    private Context context;
    private DbAdapter mDbHelper;

	public interface Skinnable {
		void onSkinChanged(Skin skin);
	}

	private Skin(){
		listeners = new ArrayList<Skinnable>();

		context = MyApplication.INSTANCE.getApplicationContext();
	    mDbHelper = new DbAdapter(context);

		loadSkin();
	}

	/**
	 * Calls the listener at once so it can apply the skin that is already loaded.
	 */
	public static synchronized void addSkinnable(Skinnable listener){
		if (skin==null){
			skin = new Skin();
		}

		skin.listeners.add(listener);
		listener.onSkinChanged(skin);
	}

	public static synchronized void removeSkinnable(Skinnable listener){
		if (skin==null){
			return;
		}
		
		skin.listeners.remove(listener);
	}

	public static synchronized void reloadSkin(){
		if (skin==null){
			return;
		}
		
		skin.loadSkin();
	}
	
	/**
	 * Every field is cleared first, so entries missing from the zip leave nulls or 0 and not
	 * values from an earlier company.
	 */
	private void loadSkin(){
		// Clear the old skin
		logo = null;
		button = null;
		rgb = 0;
		topbar = null;
		tabbar = null;
		tabbarSelected = null;

		if (MyPreferences.INSTANCE.getHomeCompany() == null){
			// This early return skips the listener loop, so listeners keep the skin they last
			// received.
			return;	// Quick exit...
		}
		
		mDbHelper.open();

		byte[] firmFile = null;

		OrderReply.Favorite firm = Companies.getSelectedCompany(mDbHelper);
        if (firm!=null&&firm.layout!=null){
        	firmFile = mDbHelper.getCompanyFile(new Companies.File(firm.layout));
        }

		if (firmFile != null) {
			try{

				ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(firmFile));

				ZipEntry entry;
				while ((entry = in.getNextEntry()) != null) {

					// Lower-cased so entry names match regardless of case; entries with any other
					// name are skipped.
					String name = entry.getName().toLowerCase(Locale.US);

					switch (name) {
						case "logo.png":
							loadLogo(in);
							break;

						case "rgb.txt":
							loadRgb(in);
							break;

						case "order_btn.png":
							loadButton(in);
							break;
					}
				}

				in.close();

			}
			catch (IOException e){
				e.printStackTrace();
			}
		}

		mDbHelper.close();

		for(Skinnable listener : listeners){
			listener.onSkinChanged(this);
		}
	}

    /**
     * Three comma-separated decimal numbers of one to three digits; find() allows other text
     * around them.
     */
    private static final Pattern Rgb = Pattern.compile("([0-9]{1,3}),([0-9]{1,3}),([0-9]{1,3})");
	private Bitmap logo;
    private Bitmap button;
    private int rgb;

	private Bitmap topbar;
	private Bitmap tabbar;
	private Bitmap tabbarSelected;

	private void loadLogo(InputStream in){
		logo = decodeBitmap(in, "loadLogo");
	}

	private void loadButton(InputStream in){
		button = decodeBitmap(in, "loadButton");
	}
	
	private void loadRgb(InputStream in) throws IOException {
		String s = IOUtils.toString(in, Charsets.UTF_8);
		
		Matcher reader = Rgb.matcher(s);
		if (!reader.find()){
			return;
		}
		
		// rgb has to be set before tinting, because tintBitmap reads it. The bars are only built
		// when rgb.txt parses.
		rgb = Color.rgb(Integer.parseInt(reader.group(1)), Integer.parseInt(reader.group(2)), Integer.parseInt(reader.group(3)));

		topbar = tintBitmap(R.drawable.topbar, "loadRgb topbar");
		tabbar = tintBitmap(R.drawable.tabbar_background, "loadRgb tab");
		tabbarSelected = tintBitmap(R.drawable.tabbar_background_selected, "loadRgb tabSelected");
	}

	public Bitmap getLogo(){
		return logo;
	}

    public Bitmap getButton() {
        return button;
    }

    public int getRgb() {
        return rgb;
    }

	public Bitmap getTopbar() {
		return topbar;
	}

	public Bitmap getTabbar() {
		return tabbar;
	}

	public Bitmap getTabbarSelected() {
		return tabbarSelected;
	}

	private static Bitmap decodeBitmap(InputStream in, String prefix){

		Bitmap b = BitmapFactory.decodeStream(in);

		if (b==null){
			Log.d("DEBUG", prefix+" null ");
			return null;
		}

		// Marks the image as mdpi, so it is scaled up when drawn on denser screens.
		b.setDensity(DisplayMetrics.DENSITY_MEDIUM); // mdpi

		Log.d("DEBUG", prefix + " size = "+b.getWidth()+", "+b.getHeight());

		return b;
	}

	/**
	 * Decodes the resource and gives each pixel the skin colour's hue and saturation while keeping
	 * its own brightness. Example: with rgb pure red, a grey pixel of value 0.5 turns into a
	 * half-bright red.
	 */
	private Bitmap tintBitmap(int resId, String prefix){
		Bitmap bitmapOriginal = BitmapFactory.decodeResource(context.getResources(), resId);

		//This will be the final bitmap
		Bitmap bitmapFinal = Bitmap.createBitmap(bitmapOriginal.getWidth(), bitmapOriginal.getHeight(), bitmapOriginal.getConfig());

		// Format: [Hue, Saturation, Value]
        final float[] hsv = new float[3];
		final float[] hsv_ = new float[3];

		Color.colorToHSV(rgb, hsv_);

		int color;

		// Each pixel gets the skin's hue and saturation, keeping its own value and alpha
		for (int y=0; y < bitmapFinal.getHeight(); y++) {
			for (int x=0; x<bitmapFinal.getWidth(); x++) {
				color = bitmapOriginal.getPixel(x,y);

				Color.colorToHSV(color, hsv);
				// Only the value slot is overwritten for each pixel; hue and saturation stay as
				// taken from rgb.
				hsv_[2] = hsv[2];

				bitmapFinal.setPixel(x, y, Color.HSVToColor(color >>> 24 /*alpha*/, hsv_));
			}
		}

		// Frees the decoded original, since only the tinted copy is returned.
		bitmapOriginal.recycle();

        Log.d("DEBUG", prefix + " size = "+bitmapFinal.getWidth()+", "+bitmapFinal.getHeight());

        return bitmapFinal;
	}

}
