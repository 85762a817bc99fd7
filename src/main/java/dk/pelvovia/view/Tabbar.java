/*
 * Tab bar built from an inflated layout whose direct children are tabs, identified by their view
 * ids. A click records the id, tells the listener and then disables the chosen child, so the
 * selected tab is the one disabled view. setSelectedTab does the same without calling the
 * listener. Backgrounds follow the current Skin while the bar is attached to a window.
 */
package dk.pelvovia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.Skin;
import dk.pelvovia.utility.Foreach;

/**
 * Tab bar whose children act as tabs; the selected tab is shown disabled.
 */
public class Tabbar extends LinearLayout implements Skin.Skinnable {
	private OnTabSelectedListener _listener;
	/**
	 * Starts at 0, so until a tab is set, only a child whose id is 0 would be disabled.
	 */
	private int _selected;
	/**
	 * This flag is static, so menu visibility is shared by every Tabbar. Other instances only
	 * apply a change when they next run markSelectedTab or setVisibility.
	 */
	static private boolean showMenu = true;

    public Tabbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public Tabbar(Context context) {
		super(context);
		init(context, null, 0);
	}

	private void init( Context context, AttributeSet attrs, int defStyle) {
		// Set up the GUI
		inflate(context, R.layout.view_tabbar, this);

		OnClickListener clicked = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSelectTab (v.getId() );
			}
		};
		for(View child: Foreach.childrenOf(this) ) {
			child.setOnClickListener(clicked);
		}

		markSelectedTab();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// Reapplying the state here picks up changes to the shared showMenu made while this window
		// lacked focus.
		if( hasWindowFocus )
			markSelectedTab();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Skin.addSkinnable(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Skin.removeSkinnable(this);
	}

	private final static int[] Unselected = {android.R.attr.state_enabled
			, -android.R.attr.state_pressed};
	// Matches any other state, e.g. the disabled selected tab.
	private final static int[] Default = {};

	@Override
	public void onSkinChanged(Skin skin) {
		Bitmap normal = skin.getTabbar();
		Bitmap active = skin.getTabbarSelected();

		for(View v: Foreach.childrenOf(this) ) {
			// Unless both skin bitmaps are present, every child falls back to the packaged
			// selector.
			if ( normal == null || active == null ) {
				v.setBackgroundResource(R.drawable.tabbar_background_selector);
				continue;
			}

			// StateListDrawable uses the first state set that matches, so the empty Default set
			// must be added last. Enabled, unpressed tabs get the normal bitmap, while pressed or
			// disabled (selected) tabs get the active one.
			StateListDrawable d = new StateListDrawable();
			d.addState(Unselected, new BitmapDrawable(getResources(), normal));
			d.addState(Default, new BitmapDrawable(getResources(), active));
			v.setBackgroundDrawable(d);
		}
	}

	public void setOnTabSelectedListener(OnTabSelectedListener listener) {
		_listener = listener;
	}

	private void markSelectedTab() {
		for(View v : Foreach.childrenOf(this)) {
			v.setEnabled(_selected != v.getId());
		}
		setVisibility();
	}

	private void onSelectTab( int tab ){
		_selected = tab;
		if(_listener!=null) _listener.onTabSelected( tab);
		markSelectedTab();
	}

	private void setVisibility () {
		setVisibility(showMenu ? View.VISIBLE : View.GONE);
	}

	public void toggleVisibility () { showMenu ^= true; setVisibility(); }
	public void setSelectedTab (int toBeSelected) { _selected = toBeSelected; markSelectedTab();}
	public void setMenuVisible( boolean isVisible ) { showMenu = isVisible; setVisibility(); }
	public int getSelectedTab () { return _selected;}
	public boolean getMenuVisible () { return showMenu; }

	public interface OnTabSelectedListener {
		void onTabSelected(int tab);
	}
}
