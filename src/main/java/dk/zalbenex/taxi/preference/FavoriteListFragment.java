/*
 * Lists saved favourites from the database and either returns the tapped favourite's address id to
 * the caller or opens a FavoriteFragment to edit it. getFavoriteList pairs each FavoritObject with
 * its AddressObject and skips favourites whose address cannot be found. The list is rebuilt on
 * resume, after a called fragment returns, after a delete and just before a selection is returned,
 * so positions always index freshly read data. A long press offers the delete menu, and option 0
 * deletes the entry and reloads. openDB and closeDB wrap every database use.
 */
package dk.zalbenex.taxi.preference;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.utility.MyStrings;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.common.ChoiceDialogFragment;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.location.FavoriteFragment;
import dk.zalbenex.taxi.status.AddressObject;
import dk.zalbenex.taxi.status.FavoritObject;

import java.util.ArrayList;
import java.util.List;

public class FavoriteListFragment extends CommonFragment
{
    /**
     * Request code used when opening FavoriteFragment from a row tap.
     */
    private static final int DETAILS_REQUEST_CODE = 1;

    // Field
	private List<Element> _list;

	// Others
	private boolean _returnOnClick;
    /**
     * Set only in return mode, just before finish; saved so getAddressId_str still answers after
     * recreation.
     */
    private String _selectedAddressId_str;

    private ListView _listView;
    private TextView _emptyText;
    private ChoiceDialogFragment.OnSelectionListener _menuSelectionListener;

    /**
     * Only the mode is set here; the list is read on resume.
     */
    public static FavoriteListFragment newInstance(boolean returnOnClick)
    {
        FavoriteListFragment fragment = new FavoriteListFragment();
        fragment._returnOnClick = returnOnClick;
        return fragment;
    }

	/**
	 *
	 * Save and restore instance state block.
	 *
	 */
	@Override
	public void onSaveOrRestoreInstanceState(MyBundle b)
	{
		// _list is left out because onResume reads it again from the database.
		_returnOnClick = b.val(_returnOnClick);
		_selectedAddressId_str = b.val(_selectedAddressId_str);
	}


	/**
	 * Lifecycle.
	 */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        MyApp application = (MyApp) getActivity().getApplication();
        Tracker tracker = application.getTracker();
        tracker.setScreenName("Favourite list");
        tracker.send(new HitBuilders.AppViewBuilder().build());

        Log.d("DEBUG", "-- debug -- :: onCreateView() --> FavoriteListFragment");

        View view = inflater.inflate(R.layout.favoritelist, container, false);


       /**
        *
        * Setup Menu Selection Listener.
        *
        */
        _menuSelectionListener = new ChoiceDialogFragment.OnSelectionListener() {

            @Override
            public void onOptionSelected(int position, int option)
            {
                handleMenuChosen(position, option);
            }
            @Override
            public void onOptionSelected(int position, String option)
            {
                handleMenuChosen(position, 0);
            }
        };


       /**
        *
        * Setup GUI
        *
        */
        getGUIElements(view);

        return view;
    }

   /**
    *
    * Resume frag.
    *
    */
    @Override
    public void onResume()
    {
        Log.d("DEBUG", "-- debug -- :: onResume() --> FavoriteListFragment");

        super.onResume();

        if (_list != null) {
    	    // The old list, still held by the previous adapter, is emptied before a fresh one is
    	    // read and bound.
    	    _list.clear();
        }
	    _list = getFavoriteList();
        loadList(_list);
    }


	/**
	 *
	 * Back from called fragment.
	 *
	 */
	public void onFragmentResult(int requestCode, CommonFragment calledDialogFragment)
	{
        // The list is shown again without a resume, so an edited favourite is read back here.
        Log.d("DEBUG", "-- debug -- :: onFragmentResult() --> FavoriteListFragment");
        _list = getFavoriteList();
        loadList(_list);
	}


   /**
    *
    * Handling of external button click.
    *
    */
    private void handleMenuChosen(int selectedMenu, int selectedPosition)
    {
    	Log.d("DEBUG", "-- debug -- :: handleMenuChosen() --> FavoriteListFragment");

        // handleMenuChosen switches on the first value the listener passes, and case 0 deletes
        // that row.
        switch (selectedMenu) {
          case 0:
             // Delete the entry
             if (_list != null) {
            		
                 // The position indexes the list currently shown, so it is read before the list is
                 // rebuilt.
                 Element selected = _list.get(selectedPosition);
            		
                 openDB();
                 // The favourite is deleted by its address id string, not by position.
                 mDbHelper.deleteFavorit(selected.address.getId_str());
                 closeDB();

                 // Reload after the delete so the view and later positions match the database.
                 _list = getFavoriteList();
                 loadList(_list);
             }
          break;
        }
    }

   /**
    *
    * ListView item click handling.
    *
    */
    private void handleItemClicked(int selectedPosition)
    {
        Log.d("DEBUG", "-- debug -- :: handleItemClicked() --> FavoriteListFragment");

        if (_returnOnClick) {
            handleItemReturned(selectedPosition);
        }
        else {
            handleDetailsAtPositionClicked(selectedPosition);
        }
    }


	/**
	 * Returns the currently selected address id, used to return the selected
	 * value from this fragment to its caller.
	 *
	 */
	public String getAddressId_str()
	{
		return _selectedAddressId_str;
	}


   /**
    *
    * Show the Details for the chosen item.
    *
    */
    private void handleDetailsClicked(String addressId_str, int selectedPosition)
    {
        // Reached from a row's details icon, not from a row tap.
        Log.d("DEBUG", "-- debug -- :: handleDetailsClicked() --> FavoriteListFragment");

        // Call Details Dialog
        FavoriteFragment fragment

            = FavoriteFragment.newInstance(_list.get(selectedPosition).address.getId_str(), selectedPosition);

        // Unlike the row-tap path, this starts the fragment with no request code.
        startFragment(fragment);
    }


   /**
    *
    * Show the Details for the chosen item.
    *
    */
    private void handleDetailsAtPositionClicked(int selectedPosition)
    {
        Log.d("DEBUG", "-- debug -- :: handleDetailsAtPositionClicked() --> FavoriteListFragment");

        // Call Details Dialog
        FavoriteFragment fragment

            = FavoriteFragment.newInstance(_list.get(selectedPosition).address.getId_str(), selectedPosition);

        // When FavoriteFragment returns, onFragmentResult reads the list again, so edits show at
        // once.
        startFragmentForResult(fragment, DETAILS_REQUEST_CODE);
    }

   /**
    *
    * ListView item long click handling.
    *
    */
    private void handleItemLongClicked(int selectedPosition)
    {
        Log.d("DEBUG", "-- debug -- :: handleItemLongClicked() --> FavoriteListFragment");

        // The long-pressed position travels with the dialog and returns through
        // _menuSelectionListener.
        startDialogFragment(ChoiceDialogFragment.newInstance(0,
        		R.array.delete_menu,
        		selectedPosition,
                _menuSelectionListener),
                "choicedialog");
    }

   /*
    *
    * Item chosen, handle returning value.
    *
    */
    private void handleItemReturned(int selectedPosition)
    {
        Log.d("DEBUG", "-- debug -- :: handleItemReturned() --> FavoriteListFragment");

        if (!_returnOnClick) {
            // No return
            return;
        }

        // Update list
        _list = getFavoriteList();
        // The list is re-read before indexing, so the id comes from current database content at
        // that position.
        if (_list != null) {
            _selectedAddressId_str = _list.get(selectedPosition).address.getId_str();
            // finish comes after the id is stored so the caller can read it through
            // getAddressId_str.
            finish();
        }
    }


   /**
    *
    * Open Database.
    *
    */
    private void openDB()
    {
    	Log.d("DEBUG", "-- debug -- :: openDB() --> FavoriteListFragment");

    	mDbHelper.open();
    }

   /**
    *
    * Close Database.
    *
    */
    private void closeDB()
    {
    	Log.d("DEBUG", "-- debug -- :: closeDB() --> FavoriteListFragment");

    	mDbHelper.close();
    }


   /**
    *
    * Get the list of favorites.
    *
    */
    public List<Element> getFavoriteList()
    {
    	Log.d("DEBUG", "-- debug -- :: getFavoriteList() --> FavoriteListFragment");

        // Always returns a list, empty if there are no favourites or none has a matching address.
        List<Element> list = new ArrayList<Element>();

        openDB();
        // Each favourite needs its own address lookup; one with no stored address is skipped, so
        // positions count only the kept entries.
        for(FavoritObject fav : mDbHelper.fetchFavoritObjectList()) {
        	AddressObject obj = mDbHelper.fetchOrderAddress(fav.getAddress_id());
    		if (obj != null) {
    			Element element = new Element();
    			element.address = obj;
    			element.favouriteObj = fav;
    			list.add(element);

                // The favourite's own street number replaces the one on the fetched address before
                // display.
                element.address.getAddress().streetNumber = fav.getStreetnumber();
    		}
        }
        closeDB();

        return list;
    }

   /**
    *
    * Update the ListView.
    *
    */
    private void loadList(List<Element> list)
    {
        Log.d("DEBUG", "-- debug -- :: loadList() --> FavoriteListFragment");

        // The adapter keeps this list, so clearing it later, as onResume does, also empties that
        // adapter.
        ItemArrayAdapter itemArrayAdapter = new ItemArrayAdapter(getActivity(), R.layout.favorite_row, list);
        _listView.setAdapter(itemArrayAdapter);

        // Shows the empty-text view when there are no favourites.
        if (list == null || list.size() == 0) {
    	    _emptyText.setVisibility(View.VISIBLE);
        }
        else {
            _emptyText.setVisibility(View.GONE);
        }
    }

   /**
    *
    * Get references to gui elements.
    *
    */
    private void getGUIElements(View view)
    {
    	Log.d("DEBUG", "-- debug -- :: getGUIElements() --> FavoriteListFragment");

        _listView = (ListView) view.findViewById(R.id.favorites_listview);

	    _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
	    	@Override
	    	public void onItemClick(AdapterView<?> arg0, View view, int position, long id)
	    	{
	    	    // Taps are routed by position into handleItemClicked.
	    	    handleItemClicked(position);
	    	}
	    });

	    _listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() { 
	    	@Override
	    	public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long id)
	    	{
	    	    // Returning true consumes the long press, so no normal tap follows it.
	    	    handleItemLongClicked(position);
	    		return true;
	    	}
	    });


	    _emptyText = (TextView) view.findViewById(R.id.favorites_empty);
	    // Hidden until loadList decides based on the list.
	    _emptyText.setVisibility(View.GONE);
    }



   /**
    *
    * Element
    *
    */
    private static class Element
    {
        /**
         * A favourite paired with the address row it points to.
         */
        public AddressObject address;
        public FavoritObject favouriteObj;
    }

   /**
    *
    * Adapter for list view.
    *
    */
    private static class ElementHolder
    {
        /**
         * Caches a row's views and is stored as the row's tag for reuse.
         */
        TextView title;
        TextView address;
        ImageView details;
    }

    /**
     * Non-static so getView can read _returnOnClick and call the fragment's handleDetailsClicked.
     */
    private class ItemArrayAdapter extends ArrayAdapter<Element>
    {
        private Context _context;
        private List<Element> _list;
        private int _resourceId;


        public ItemArrayAdapter(Context context, int resourceId, List<Element> list)
        {
            super(context, resourceId, list);

            _context = context;
            _list = list;
            _resourceId = resourceId;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ElementHolder holder;
            if (convertView == null) {
                convertView = ((Activity) _context).getLayoutInflater().inflate(_resourceId, parent, false);

                // Hold pointers to Views for speed
                holder = new ElementHolder();

                // Points in Layout
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.address = (TextView) convertView.findViewById(R.id.address);
                // Cast without a check, so the row layout needs an ImageView with this id; the
                // code below uses it unconditionally.
                holder.details = (ImageView) convertView.findViewById(R.id.details);

                convertView.setTag(holder);
            } else {
                // Get holder back...much faster than inflate
                holder = (ElementHolder) convertView.getTag();
            }

            Element element = _list.get(position);
            final String address_id = element.address.getId_str();
            String name = element.favouriteObj.getName();
            // An empty or null favourite name falls back to the street name, e.g. name "" and
            // street "Main Street" gives the title "Main Street".
            String title = (MyStrings.emptyOrNull(name)) ? element.address.getStreetname() : name;

            holder.title.setText(title);
            holder.address.setText(element.address.getAddress().toFormattedString(_context, "\n"));
            // The click listener is set again on every bind, so a recycled row uses the position
            // and id of its current element.
            holder.details.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
		    	    handleDetailsClicked(address_id, position);
				}
            });
            
            // Hide the details icon.
            holder.details.setVisibility( (_returnOnClick) ? View.GONE : View.VISIBLE);
            
            // The details icon is hidden in return mode above, so it only opens details in edit
            // mode.
            return convertView;
        }
    }
}
