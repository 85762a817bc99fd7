/*
 * Shows geocoder results as a tappable list and, in return mode, turns a tap into a stored address
 * id for the caller. newInstance keeps only addresses whose country code matches an entry of
 * Config.APP_COUNTRIES_LIST, ignoring case, and wraps each one in MyAddress with the searched
 * street number filled in. onResume binds that list through ItemArrayAdapter. A tap either goes to
 * handleItemReturned, which geocodes the address again, saves the result with mDbHelper and calls
 * finish, or opens a FavoriteFragment whose result comes back through onFragmentResult. After
 * finish, the caller reads the saved row id with getAddressId_str.
 */
package dk.zalbenex.taxi.preference;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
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
import dk.pelvovia.common.MyAddress;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.utility.MyGeocoder;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.common.ChoiceDialogFragment;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.config.Config;
import dk.zalbenex.taxi.location.FavoriteFragment;

import java.util.ArrayList;
import java.util.List;

public class AddressListFragment extends CommonFragment
{
    /**
     * Request code for the FavoriteFragment launched from handleDetailsAtPositionClicked, so
     * onFragmentResult can tell its result apart from others.
     */
    private static final int DETAILS_REQUEST_CODE = 1;

    // Start position
    private String _headline;
    /**
     * When true, a tap returns the address and the adapter hides the details icon; when false, a
     * tap opens the details fragment instead.
     */
    private boolean _returnOnClick;
    /**
     * Filtered, converted results; loadList, handleMenuChosen and handleItemReturned each check it
     * for null before use.
     */
    private List<MyAddress> _list;

    // Result
    private String address_id;

    // Others
    private ListView _listView;
    private TextView _emptyText;
    /**
     * Built in onCreateView and handed to every delete-menu dialog opened by a long press.
     */
    private ChoiceDialogFragment.OnSelectionListener _menuSelectionListener;

    // Constructor
    public static AddressListFragment newInstance(String headline, boolean returnOnClick, List<Address> list, String streetNumber)
    {
        // Fields are assigned directly on the new instance; onSaveOrRestoreInstanceState carries
        // them through recreation.
        AddressListFragment fragment = new AddressListFragment();
        fragment._headline = headline;
        fragment._returnOnClick = returnOnClick;
        // list.size() is an upper bound on the capacity, because the country filter below may drop
        // entries.
        fragment._list = new ArrayList<>(list.size());

        for (Address address : list) {
            // Filter by country
            Boolean isInsideCountry = false;
            // An address with a null country code never matches, so it is dropped; a code of "dk"
            // matches a configured "DK" because the comparison ignores case.
            for (String country : Config.APP_COUNTRIES_LIST) {
                if (address.getCountryCode() != null && address.getCountryCode().compareToIgnoreCase(country) == 0) {
                    isInsideCountry = true;
                    break;
                }
            }
            // Addresses outside every configured country are skipped and never reach _list, so
            // list positions count only the kept ones.
            if ( !isInsideCountry ) {
                Log.d("DEBUG", "Address is in wrong country.");
                continue;
            }

            // Convert it to our own address class.
            MyAddress addr = new MyAddress(address);

            // Use street number from search, if it was not included in the found address.
            addr.setStreetNumberAndLetterIfNeeded(streetNumber);

            // Add modified address into list for showing results
            fragment._list.add(addr);

            Log.d("DEBUG", "Before = "+address);
            Log.i("DEBUG", "After = "+addr);
        }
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
        // Every field that must survive recreation is routed through b here, including the result
        // id.
        _headline = b.val(_headline);
        _returnOnClick = b.val(_returnOnClick);
        _list = b.val(_list, null);

        // Keeping address_id lets getAddressId_str still answer after the fragment has been
        // recreated.
        address_id = b.val(address_id);
    }


   /**
    *
    * Fragment life cycle methods.
    *
    */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A screen-view hit is sent each time the view is created, not only the first time.
        MyApp application = (MyApp) getActivity().getApplication();
        Tracker tracker = application.getTracker();
        tracker.setScreenName("Address list");
        tracker.send(new HitBuilders.AppViewBuilder().build());

        Log.d("DEBUG", "-- debug -- :: onCreateView() --> AddressListFragment");

        View view = inflater.inflate(R.layout.favoritelist, container, false);

	    // "0" means no address has been saved yet; handleItemReturned overwrites it with the new
	    // row id.
	    address_id = "0";


       /**
        *
        * Setup Menu Selection Listener.
        *
        */
        _menuSelectionListener = new ChoiceDialogFragment.OnSelectionListener() {

            @Override
            public void onOptionSelected(int position, int option)
            {
                // handleMenuChosen switches on the first value passed here, so its case 0 runs
                // when that value is 0.
                handleMenuChosen(position, option);
            }
            @Override
            public void onOptionSelected(int position, String option)
            {
                // The string variant always passes 0 as the second value; only the first one
                // decides the action.
                handleMenuChosen(position, 0);
            }
        };


       /**
        *
        * Setup GUI
        *
        */
        getGUIElements(view);

        // The header shows the headline given to newInstance.
        TextView header = (TextView) view.findViewById(R.id.favorit_header);
        header.setText(_headline);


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
        Log.d("DEBUG", "-- debug -- :: onResume() --> AddressListFragment");

        super.onResume();

        // Rebinding on every resume makes the list reappear after a called fragment or dialog
        // closes.
        loadList(_list);
    }

   /**
    *
    * Back from called fragment.
    *
    */
    public void onFragmentResult(int requestCode, CommonFragment calledDialogFragment)
    {
        Log.d("DEBUG", "-- debug -- :: onFragmentResult() --> AddressListFragment");

        switch (requestCode) {
          case DETAILS_REQUEST_CODE:
          {
            // The cast holds because DETAILS_REQUEST_CODE is only used when starting a
            // FavoriteFragment; a position of -1 or less means nothing was picked and no result is
            // returned.
            int selectedPosition = ((FavoriteFragment) calledDialogFragment).getPosition();
            if (selectedPosition > -1) {
                handleItemReturned(selectedPosition);
            }
          }
          break;
          default:
            // No default
        }
    }


   /**
    *
    * Handling of external button click.
    *
    */
    private void handleMenuChosen(int selectedMenu, int selectedPosition)
    {
        Log.d("DEBUG", "-- debug -- :: handleMenuChosen() --> AddressListFragment");

        // Only case 0 is handled, which rebinds the current list; any other value does nothing.
        switch (selectedMenu) {
          case 0:
             // Reload the list
             if (_list != null) {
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
        Log.d("DEBUG", "-- debug -- :: handleItemClicked() --> AddressListFragment");

        // The mode chosen in newInstance decides whether a tap returns the address or opens
        // details.
        if (_returnOnClick) {
            handleItemReturned(selectedPosition);
        }
        else {
            handleDetailsAtPositionClicked(selectedPosition);
        }
    }


   /**
    *
    * Show the Details for the chosen item.
    *
    */
    private void handleDetailsAtPositionClicked(int selectedPosition)
    {
        Log.d("DEBUG", "-- debug -- :: handleDetailsAtPositionClicked() --> AddressListFragment");

        // Call Details Dialog
        FavoriteFragment fragment = FavoriteFragment.newInstance(null, -1);
        // The details fragment gets a null id and position -1; its outcome returns through
        // onFragmentResult under DETAILS_REQUEST_CODE.
        startFragmentForResult(fragment, DETAILS_REQUEST_CODE);
    }

   /**
    *
    * ListView item long click handling.
    *
    */
    private void handleItemLongClicked(int selectedPosition)
    {
        Log.d("DEBUG", "-- debug -- :: handleItemLongClicked() --> AddressListFragment");

        // The long-pressed position is carried by the dialog and given back through
        // _menuSelectionListener when an option is picked.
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
        Log.d("DEBUG", "-- debug -- :: handleItemReturned() --> AddressListFragment");

        // Returning is only allowed in return mode, even when called from onFragmentResult.
        if (!_returnOnClick) {
            // No return
            return;
        }

        if (_list == null) {
            // No selection
            return;
        }


        // Repeat the query
        final MyAddress selected = _list.get(selectedPosition);
        // Builds a text query from the stored parts, e.g. street "Main Street", number "12",
        // letter "B", zip "1000" gives "Main Street 12B, 1000".
        String myQuery = selected.street + " " + selected.streetNumber + selected.streetLetter + ", " + selected.zip;
        Log.d("DEBUG", "Selected address, repeating query with »"+ myQuery +"«.");
        // The geocoder answers later through the callback, so nothing after this call may rely on
        // address_id; selected is final so the callback can still read it.
        MyGeocoder.getAddress(getActivity(), _handler, new MyGeocoder.OnGetAddressByName() {
            @Override
            public void handleGetAddressByName(List<Address> addresses)
            {
                Log.d("DEBUG", "-- debug -- :: handleGetAddressByName() --> AddressListFragment");
                MyAddress address = selected;

                // Exactly one result replaces the chosen address and gets its street number back
                // from it; zero or several results keep the address that was tapped.
                if (addresses.size() == 1 ) {
                    // Exactly one result, use it
                    address = new MyAddress(addresses.get(0));
                    address.setStreetNumberAndLetterIfNeeded(selected.getStreetNumberAndLetter());

                    Log.d("DEBUG", "Exactly 1 result, replacing address »"+selected.toFormattedString(getActivity(), ", ")+"« at "+selected.getLatLng()+" with »"+address.toFormattedString(getActivity(), ", ")+"« at "+address.getLatLng()+".");
                }
                else {
                    Log.d("DEBUG", "Got "+addresses.size()+" results, continuing to use »"+selected.toFormattedString(getActivity(), ", ")+"« at "+selected.getLatLng()+".");
                }

                // The database is opened only around the insert, and the new row id is what the
                // caller later reads.
                mDbHelper.open();
                long addrid = mDbHelper.createAddressObject("", address);
                mDbHelper.close();

                // All OK
                address_id = String.valueOf(addrid);

                // finish is called only after address_id is set, so the caller sees the new id
                // rather than "0".
                finish();
            }
        }, myQuery);
    }

    public String getAddressId_str()
    {
        return address_id;
    }

   /**
    *
    * Update the ListView.
    *
    */
    private void loadList(List<MyAddress> list)
    {
        Log.d("DEBUG", "-- debug -- :: loadList() --> AddressListFragment");

        // A null list becomes an empty one, so the adapter always has a list to read.
        ItemArrayAdapter itemArrayAdapter = new ItemArrayAdapter(getActivity(), R.layout.favorite_row, (list != null) ? list : new ArrayList<MyAddress>());
        _listView.setAdapter(itemArrayAdapter);

        // The empty-text view is shown for a null or empty list and hidden otherwise.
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
    	Log.d("DEBUG", "-- debug -- :: getGUIElements() --> AddressListFragment");

        _listView = (ListView) view.findViewById(R.id.favorites_listview);

	    // Taps are routed by position into handleItemClicked.
	    _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
	    	@Override
	    	public void onItemClick(AdapterView<?> arg0, View view, int position, long id)
	    	{
	    	    handleItemClicked(position);
	    	}
	    });

	    _listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() { 
	    	@Override
	    	public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long id)
	    	{
	    	    // Returning true consumes the long press, so the same touch is not also delivered
	    	    // as a normal tap.
	    	    handleItemLongClicked(position);
	    		return true;
	    	}
	    });


	    _emptyText = (TextView) view.findViewById(R.id.favorites_empty);
	    // Hidden until loadList decides, based on the list, whether to show it.
	    _emptyText.setVisibility(View.GONE);
    }



   /**
    *
    * Adapter for list view.
    *
    */
    private static class ElementHolder
    {
        /**
         * Caches the row's views and is stored as the row's tag, so recycled rows skip the
         * lookups.
         */
        TextView title;
        TextView address;
        ImageView details;
    }

    /**
     * Non-static so getView can read the fragment's _returnOnClick.
     */
    private class ItemArrayAdapter extends ArrayAdapter<MyAddress>
    {
        private Context _context;
        private List<MyAddress> _list;
        private int _resourceId;


        public ItemArrayAdapter(Context context, int resourceId, List<MyAddress> list)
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
                // The context must be an Activity, as getActivity supplies in loadList, because
                // its inflater is used here.
                convertView = ((Activity) _context).getLayoutInflater().inflate(_resourceId, parent, false);

                // Hold pointers to Views for speed
                holder = new ElementHolder();

                // Points in Layout
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.address = (TextView) convertView.findViewById(R.id.address);

                // The details view is optional; it is kept only if the row layout has one and it
                // is an ImageView, else holder.details stays null.
                View details = convertView.findViewById(R.id.details);
                if (details != null) {
                    if (details instanceof ImageView) {
                        holder.details = (ImageView) details;
                    }
                }

                convertView.setTag(holder);
            } else {
                // Get holder back...much faster than inflate
                holder = (ElementHolder) convertView.getTag();
            }

            MyAddress address = _list.get(position);
            // The title shows only the street, while the second line holds the full address split
            // over lines.
            holder.title.setText(address.street);
            holder.address.setText(address.toFormattedString(_context, "\n"));

            if (holder.details != null) {
                // Hides the details icon.
                holder.details.setVisibility( (_returnOnClick) ? View.GONE : View.VISIBLE);
            }

            return convertView;
        }
    }
}
