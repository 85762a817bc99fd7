/*
 * Builds a checklist of order attributes and hands the user's choice back to the caller. Items
 * come from the configured standard attributes, then from the extra attributes passed in, then
 * from plain text codes. Each item is tagged with its code under AttributeTag so later loops can
 * read the code back. handleSpecialCases wires every new item: items in one IncompatibleAttributes
 * group uncheck each other, and the estate item adds a hidden number-of-people control that
 * requireNumPeople shows, hides and uses to gate the done button. getAttributes and getNumPeople
 * read the selection from the views, so they need onCreateView to have run.
 */
package dk.zalbenex.taxi.mainmenu;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.utility.Foreach;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.view.ActionButton;
import dk.pelvovia.view.BaseMenuItem;
import dk.pelvovia.view.CheckedMenuItem;
import dk.pelvovia.view.NumberMenuItem;
import dk.pelvovia.view.PropertiesMenuItem;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.config.Config;
import dk.zalbenex.taxi.config.StdAttribute;

import java.util.ArrayList;
import java.util.Arrays;

public class OptionsFragment extends CommonFragment
	{
	private static final int AttributeTag= R.id.tag_activity_Options_attribute;
	/**
	 * The code whose item reveals the number-of-people control, and whose selection counts only
	 * with a positive head count.
	 */
	public static final String BigCarAttributeCode= StdAttribute.Estate.code;

	/**
	 * Groups of attributes that cannot be combined.
	 */
	private static final String[][] IncompatibleAttributes= new String[][] {
		new String[]{StdAttribute.Bike.code, StdAttribute.Bikes.code},
		new String[]{"R1", "R2", "R3", "R4", "R5", "R6", "R7", "R8", "R9", "R10", "R11", "R12", "R15", "R20", "LR"},
		new String[]{StdAttribute.FourPeople.code, StdAttribute.SixPeople.code, StdAttribute.SevenPeople.code, StdAttribute.EightPeople.code, "S4", "S5", "S6", "S7", "S8", "S9", "S10", "S12", "S14", "S16"},
		};

	private LinearLayout _attributeLayout;
	private ActionButton _doneButton;
	/**
	 * Created only when handleSpecialCases meets the estate code, and null otherwise, which
	 * getNumPeople checks.
	 */
	private NumberMenuItem _numPeople;

	/**
	 * Selected codes. getAttributes edits this list in place and keeps codes that have no item in
	 * the layout.
	 */
	private ArrayList<String> _attributes;
	private ArrayList<OrderReply.Attribute> _extraAttributes;
	private ArrayList<String> _specialAttributes;
	/**
	 * A value of 0 means no preset, and the number item is left at its own default.
	 */
	private long _initialNumPeople;

	public OptionsFragment()
		{
		}

	/**
	 * Creates a fragment for Options and input all the data required.
	 * @param attributes All the attributes.
	 * @param initialNumPeople The initial number of people.
	 * @return The fragment created.
	 */
	public static OptionsFragment newInstance(ArrayList<String> attributes, long initialNumPeople, ArrayList<OrderReply.Attribute> extraAttributes)
		{
		// Passes null for the text-only attributes, so that section of the list is skipped.
		return newInstance(attributes, initialNumPeople, extraAttributes, null);
		}

	/**
	 * Creates a fragment for Options and input all the data required.
	 * @param attributes All the attributes.
	 * @param initialNumPeople The initial number of people.
	 * @param specialAttributes Attributes to show withouth an icon.
	 * @return The fragment created.
	 */
	public static OptionsFragment newInstance(ArrayList<String> attributes, long initialNumPeople, ArrayList<OrderReply.Attribute> extraAttributes, final ArrayList<String> specialAttributes)
		{
		OptionsFragment f= new OptionsFragment();
		f._attributes= attributes;
		f._initialNumPeople= initialNumPeople;
		f._extraAttributes= extraAttributes;
		f._specialAttributes= specialAttributes;
		return f;
		}

	@Override
	public void onSaveOrRestoreInstanceState(MyBundle b)
		{
		// Each field set by newInstance goes through b.val and is reassigned. Because onPause
		// refreshes _attributes and _initialNumPeople first, and state is saved after onPause,
		// they carry the on-screen selection.
		_attributes= b.val(_attributes);
		_initialNumPeople= b.val(_initialNumPeople);
		_extraAttributes= b.val(_extraAttributes, (Parcelable)null);
		_specialAttributes= b.val(_specialAttributes);
		}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		// An analytics screen view is sent each time the view is created.
		Tracker tracker= ((MyApp)getActivity().getApplication()).getTracker();
		tracker.setScreenName("Order options");
		tracker.send(new HitBuilders.AppViewBuilder().build());

		View v= inflater.inflate(R.layout.options, container, false);

		getGUIElements(v);
		
		return v;
		}

	private void getGUIElements(View v)
		{
		_attributeLayout= (LinearLayout)v.findViewById(R.id.options_attribute_list);

		// Picture+checkbox+text for each attribute.
		_doneButton= (ActionButton)v.findViewById(R.id.options_done_button);

		// Standard items use the configured icon and title directly.
		for (StdAttribute attr: Config.ATTRIBUTE_LIST)
			{
			CheckedMenuItem mi= new CheckedMenuItem(getActivity());
			mi.setTag(AttributeTag, attr.code);
			mi.setTitleIcon(attr.icon);
			mi.setTitleText(attr.title);
			_attributeLayout.addView(mi);
			handleSpecialCases(mi, attr.code);
			}

		// Extra attributes have no drawable, so their icon view is rendered into a bitmap.
		// measure(0, 0) passes UNSPECIFIED specs so the view takes its wanted size, layout fixes
		// it at that size, and the drawing cache supplies the bitmap. The loop has no null check,
		// so _extraAttributes must be a list, possibly empty.
		for (OrderReply.Attribute a: _extraAttributes)
			{
			CheckedMenuItem mi= new CheckedMenuItem(getActivity());
			mi.setTag(AttributeTag, a.code);
			View attrView= PropertiesMenuItem.getIconViewForAttribute(getActivity(), a);
			attrView.measure(0, 0);
			attrView.layout(0, 0, attrView.getMeasuredWidth(), attrView.getMeasuredHeight());
			attrView.setDrawingCacheEnabled(true);
			attrView.buildDrawingCache();
			mi.setTitleIcon(new BitmapDrawable(getResources(), attrView.getDrawingCache()));
			mi.setTitleText(a.name);
			_attributeLayout.addView(mi);
			handleSpecialCases(mi, a.code);
			}

		if (_specialAttributes != null)
			{
			// One Attribute object is reused for every text, with checked set false once. Each
			// code doubles as its name.
			OrderReply.Attribute noimg= new OrderReply.Attribute();
			noimg.checked= false;
			for (String txt: _specialAttributes)
				{
				noimg.name= noimg.code= txt;

				CheckedMenuItem mi= new CheckedMenuItem(getActivity());
				mi.setTag(AttributeTag, noimg.code);
				View attrView= PropertiesMenuItem.getIconViewForAttribute(getActivity(), noimg);
				attrView.measure(0, 0);
				attrView.layout(0, 0, attrView.getMeasuredWidth(), attrView.getMeasuredHeight());
				attrView.setDrawingCacheEnabled(true);
				attrView.buildDrawingCache();
				mi.setTitleIcon(new BitmapDrawable(getResources(), attrView.getDrawingCache()));
				mi.setTitleText(noimg.name);
				_attributeLayout.addView(mi);
				handleSpecialCases(mi, noimg.code);
				}
			}

		// Runs after all items, including the hidden number item, are added, so the positions
		// cover the whole list. requireNumPeople reruns it when visibility changes.
		BaseMenuItem.setListPositions(_attributeLayout);

		// Check the items that matches the attributes given.
		for (View child: Foreach.childrenOf(_attributeLayout))
			{
			if (child instanceof CheckedMenuItem)
				{
				// A code in _attributes with no item here is simply not shown, and getAttributes
				// keeps it.
				String code= (String)child.getTag(AttributeTag);
				if (_attributes.contains(code))
					{
					((CheckedMenuItem)child).setChecked(true);
					// For a preselected estate item the number control is shown explicitly, which
					// also checks the done button against its value.
					if (code.equals(BigCarAttributeCode))
						requireNumPeople(true);
					}
				}
			}

		_doneButton.setOnClickListener(new View.OnClickListener()
			{
			@Override
			public void onClick(View v)
				{
				finish();
				}
			});
		}
	
	/**
	 * Called for each item right after it joins the layout, so the number item lands directly
	 * below the estate item.
	 */
	private void handleSpecialCases(CheckedMenuItem mi, String attribute)
		{
		// Mutual exclusion of attributes.
		for (final String[] group: IncompatibleAttributes)
			{
			// Items in a group get a listener that acts only on checking: it unchecks every
			// sibling item whose code is in the same group. For example, checking S6 unchecks S4,
			// S5 and the four-people item. Unchecking does nothing.
			if (Arrays.asList(group).contains(attribute))
				{
				mi.setOnCheckedChangeListener(new CheckedMenuItem.OnCheckedChangeListener()
					{
					@Override
					public void onChecked(CheckedMenuItem source, boolean value)
						{
						if (value)
							for (View sibling: Foreach.siblingsOf(source))
								if (source != sibling && sibling instanceof CheckedMenuItem)
									if (Arrays.asList(group).contains(((CheckedMenuItem)sibling).getTag(AttributeTag)))
										((CheckedMenuItem)sibling).setChecked(false);
						}
					});
				}
			}

		// Second special case, the number of people control.
		if (attribute.equals(StdAttribute.Estate.code))
			{
			_numPeople= new NumberMenuItem(getActivity());
			_numPeople.setTitleIcon(StdAttribute.Estate.icon);
			_numPeople.setTitleText(R.string.options_num_people_title);
			// Allows 5 to 8 people.
			_numPeople.setRange(5, 8);
			if (_initialNumPeople != 0)
				_numPeople.setValue(_initialNumPeople);
			_numPeople.setVisibility(View.GONE);
			_attributeLayout.addView(_numPeople);
			// Checking the estate item shows the control. Unchecking hides it and lifts its hold
			// on the done button.
			mi.setOnCheckedChangeListener(new CheckedMenuItem.OnCheckedChangeListener()
				{
				@Override
				public void onChecked(CheckedMenuItem source, boolean value)
					{
					requireNumPeople(value);
					}
				});
			_numPeople.setOnValueChangeListener(new NumberMenuItem.OnValueChangeListener()
				{
				@Override
				public void onValueChange(NumberMenuItem source, long oldValue, long newValue)
					{
					// The value stays within range - but we need to update the button.
					requireNumPeople(true);
					}
				});
			}
		}

	@Override
	public void onPause()
		{
		super.onPause();
		// Copies the on-screen selection back into the fields before state is saved.
		_attributes= getAttributes();
		_initialNumPeople= getNumPeople();
		}

	/**
	 * Rebuilds the selection. Each code that has an item is removed, then re-added at the end if
	 * its item is checked, except the estate code when the count is 0 or less. Example: with [X,
	 * R1, R3], R1 unchecked, R3 checked and X absent from the layout, the result is [X, R3].
	 */
	public ArrayList<String> getAttributes()
		{
		for (View child: Foreach.childrenOf(_attributeLayout))
			{
			if (child instanceof CheckedMenuItem)
				{
				String code= (String)child.getTag(AttributeTag);
				_attributes.remove(code);
				// _numPeople.getValue() is reached only for the estate code, whose item creates
				// _numPeople in handleSpecialCases.
				if (((CheckedMenuItem)child).isChecked() && (!BigCarAttributeCode.equals(code) || _numPeople.getValue() > 0))
					_attributes.add(code);
				}
			}

		return _attributes;
		}

	/**
	 * Returns the number of people needed.
	 * @return The number of people needed.
	 */
	public long getNumPeople()
		{
		// First check if we have the number of people active.
		if (_numPeople != null && _numPeople.getVisibility() == View.VISIBLE)
			return _numPeople.getValue();
		// A hidden or absent control reports 0 people.
		return 0;
		}

	/**
	 * Makes the number control's visibility match value. The tracker event, the visibility change
	 * and the position recount run only on a real change, so repeated calls send no extra events.
	 * The done button is then disabled, keyed by _numPeople, while the count is required and is 0
	 * or less. For example, estate checked with value 0 disables it, and value 6 enables it.
	 */
	private void requireNumPeople(boolean value)
		{
		if ((_numPeople.getVisibility() == View.VISIBLE) != value)
			{
			((MyApp)getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("Order").setAction("Secondary option").setLabel("Number of people").build());
			_numPeople.setVisibility(value ? View.VISIBLE : View.GONE);
			BaseMenuItem.setListPositions(_attributeLayout);
			}
		_doneButton.setEnabledBecause(_numPeople, value && _numPeople.getValue() <= 0 ? false : true);
		}
	}
