/*
 * Shows a row of icons for a list of car property codes and builds a tooltip from their names.
 * setProperties reads the known properties from the database and resolves each code through
 * lookupAttribute. It turns each result into a view with getIconViewForAttribute and adds it to
 * the layout found in init. The collected names become the tooltip, which contentDescription reads
 * back. Both static helpers can be called without an instance.
 */
package dk.pelvovia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.protocol.OrderReply.Attribute;
import dk.pelvovia.utility.MyStrings;
import dk.zalbenex.taxi.config.StdAttribute;
import dk.zalbenex.taxi.database.DbAdapter;
import dk.zalbenex.taxi.mainmenu.OptionsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Display a line item for showing which properties are set.
 */
public class PropertiesMenuItem extends BaseMenuItem {
    /**
     * Holds the icon views; setProperties clears and refills it on each call.
     */
    private LinearLayout _attributeLayout;

    public PropertiesMenuItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public PropertiesMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public PropertiesMenuItem(Context context) {
        super(context);
        init(context, null, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Now find all the elements
        _attributeLayout = findViewById(R.id.menuitem_properties);
    }

    public void setProperties(DbAdapter db, ArrayList<String> properties, long doubleCarCount) {
        setProperties(db, properties, doubleCarCount, false);
    }

    public void setProperties(DbAdapter db, ArrayList<String> properties, long doubleCarCount, boolean showUnknownCodes) {
    	// Load up the properties
        db.open();
        // The database is opened only for this read. The list is the fallback lookup for codes
        // that StdAttribute does not know.
        ArrayList<OrderReply.Attribute> carproperties = db.getCarpropertyList();
        db.close();

		// Draw properties on menu item
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT );
		// Add space around the elements
		final int marginpixels = Math.round(2 * getResources().getDisplayMetrics().density);
		// The margin is 2 dp converted to pixels and rounded, so density 1.5 gives 3 px on each
		// side. These params are only applied to text views below.
		params.setMargins(marginpixels, marginpixels, marginpixels, marginpixels);
		StringBuilder text = new StringBuilder();
		// Views from an earlier call are removed so that repeated calls do not pile up icons.
		_attributeLayout.removeAllViews();
		for (String code: properties) {
			// showUnknownCodes is passed as isKnownToExist. With false, an unmatched code other
			// than "VP" yields null and is skipped.
			OrderReply.Attribute prop = lookupAttribute(getContext(), carproperties, code, showUnknownCodes);
			// Only show properties we know about
			if( prop == null ) continue;
			View v = getIconViewForAttribute( getContext(), prop );
			if( v instanceof TextView ) {
				_attributeLayout.addView(v, params );
			} else {
				_attributeLayout.addView(v);
			}
			// Add to menuitem tooltip
			MyStrings.appendNonEmpty(text, prop.name, "\n");
			// Only the big-car code gets a count, appended to its name line: a count of 2 adds "
			// (2)". Zero or a negative count adds nothing.
			if( code.equals(OptionsFragment.BigCarAttributeCode) && doubleCarCount > 0 )
				text.append(" (").append(doubleCarCount).append(')');
		}
		setTooltip(text);
	}

    @Override
    public void setButtonHeight(float dp) {
        super.setButtonHeight(dp);
        // Set the same height for the label
        RelativeLayout.LayoutParams labellayout = (RelativeLayout.LayoutParams) _title.getLayoutParams();
        // The dp height is converted with the display metrics, so 48 dp at density 2 gives 96 px
        // and the label matches the button height the superclass sets. The cast needs the label's
        // layout params to be RelativeLayout params.
        labellayout.height = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()));
        _title.setLayoutParams(labellayout);
    }

    /**
     * A StdAttribute match wins and gets a new Attribute with a localized name and its icon.
     * Otherwise the first entry in props with an equal code is returned as is. Otherwise a
     * placeholder named by the code itself is built, but only if isKnownToExist is true or the
     * code is "VP"; in every other case the result is null. props may be null.
     */
    public static Attribute lookupAttribute(Context context, List<Attribute> props, String code, boolean isKnownToExist) {
    	StdAttribute sp = StdAttribute.findByCode( code );
    	if( sp != null ) {
    		Attribute p = new Attribute(); 
			p.code = code;
			p.name = context.getString(sp.title);
			p.checked = false;
			p.iconResource = sp.icon;

			return p; 
    	}
    	
    	if( props != null ) {
    		for (Attribute p: props) {
    			if( p.code.equals(code) ) return p;
    		}
    	}

		if( ! isKnownToExist && ! code.equals("VP") )
			return null;

		Attribute p = new Attribute();
		p.code = code;
		p.name = code;
		p.checked = false;

		return p;
	}

    /**
     * Get an image view for the attribute icon, or a text view showing its code if it has no icon.
     */
    public static View getIconViewForAttribute(Context context, OrderReply.Attribute prop) {
    	// A zero icon resource means there is no icon, so the code is shown as white text on gray,
    	// with the name as its accessibility description.
    	if(prop.iconResource == 0) {
			float density = context.getResources().getDisplayMetrics().density;
            TextView textView = new TextView(context, null, R.style.menu_options);
            textView.setText(prop.code);
            textView.setTextColor(context.getResources().getColor(android.R.color.white));
            textView.setBackgroundColor(context.getResources().getColor(android.R.color.darker_gray));
            textView.setContentDescription(prop.name);
            return textView;
		}

    	ImageView image = new ImageView(context, null, R.style.menu_options );
		image.setImageResource(prop.iconResource);
		image.setContentDescription(prop.name);
		
		return image;
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.view_properties_menu_item; }

	@Override
	protected CharSequence contentDescription() {
		return _title.getText() + " " + getTooltip();
	}
}
