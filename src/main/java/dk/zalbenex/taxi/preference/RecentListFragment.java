/*
 * Lists recently ordered addresses from the database, each with a relative time label, and reloads
 * them every time the fragment resumes. A row click either stores the address id and finishes, for
 * a caller that reads getAddressId_str, or opens RecentFragment with that address, depending on
 * the flag given to newInstance. The clear button wipes the stored orders and reloads, so the list
 * and the empty text swap visibility. Some addresses, matched by name or by coordinate prefix,
 * ignore clicks.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.MyBundle;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.mainmenu.RecentFragment;
import dk.zalbenex.taxi.status.AddressObject;
import dk.zalbenex.taxi.status.LastOrderedObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RecentListFragment extends CommonFragment {
    /**
     * Passed when opening the details screen; onFragmentResult does nothing with the result.
     */
    private static final int DETAILS_REQUEST_CODE = 1;

    /**
     * Set by newInstance and kept across recreation; it chooses between returning an id and
     * opening details.
     */
    private boolean _returnOnClick;
    /**
     * Stays null until a selectable row is clicked in return mode.
     */
    private String _selectedAddressId_str;

    private List<Element> _list;
    private SimpleDateFormat _formatter;
    private SimpleDateFormat _timeFormatter;
    private ListView _listView;
    private Button _clearButton;
    private TextView _emptyText;

    public static RecentListFragment newInstance(boolean returnOnClick) {
        RecentListFragment f = new RecentListFragment();
        f._returnOnClick = returnOnClick;
        return f;
    }

    @Override
    public void onSaveOrRestoreInstanceState(MyBundle bundle) {
        _returnOnClick = bundle.val(_returnOnClick);
        _selectedAddressId_str = bundle.val(_selectedAddressId_str);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Tracker t = ((MyApp)getActivity().getApplication()).getTracker();
        t.setScreenName("Recent list");
        t.send(new HitBuilders.AppViewBuilder().build());

        Log.d("DEBUG","-- debug -- :: onCreateView() --> RecentListFragment");
        View rootView = inflater.inflate(R.layout.recentlist, container, false);
        // A date is shown only for orders a week old or more, and a clock time only for orders
        // from the same day.
        _formatter = new SimpleDateFormat("dd/MM/yy");
        _timeFormatter = new SimpleDateFormat("HH:mm");

        // The views are looked up here because onResume, which runs later, fills them through
        // loadList.
        getGUIElements(rootView);

        return rootView;
    }

    @Override public void onResume() {
        Log.d("DEBUG","-- debug -- :: onResume() --> RecentListFragment");
        super.onResume();

        // The old list still backs the previous adapter; it is emptied and then replaced by a
        // fresh list with a new adapter.
        if (_list != null) {
            _list.clear();
        }

        _list = getRecentList();
        loadList(_list);
    }

    @Override public void onFragmentResult(int requestCode, CommonFragment startedFragment) {
        Log.d("DEBUG","-- debug -- :: onFragmentResult() --> RecentListFragment");
    }

    /**
     * The click position indexes _list, which is the very list the current adapter was built on,
     * so rows and elements line up.
     */
    private void handleItemClicked(int position) {
        Log.d("DEBUG","-- debug -- :: handleItemClicked() --> RecentListFragment");
        if (_list != null) {
            Element clickedElement = _list.get(position);

            // Hidden airport pickup address is not selectable
            if((clickedElement.address.getName()) != null) {
                if(clickedElement.address.getName().equals("AIRPORT_PICKUP")) {
                    return;
                }
            }

            // Only the first seven characters of each coordinate string are compared, with a dot
            // as decimal separator. Both strings need at least seven characters.
            String addr_lat_str = clickedElement.address.getLatitude_str().substring(0,7);
            String addr_lng_str = clickedElement.address.getLongitude_str().substring(0,7);

            // Hidden addresses identified by their coordinates are not selectable
            if(addr_lat_str.equals("55.6290") && addr_lng_str.equals("12.6502")) {
                return;
            }

            if(addr_lat_str.equals("55.6290") && addr_lng_str.equals("12.6312")) {
                return;
            }

            // In return mode the id is stored before finish so the caller can read it through
            // getAddressId_str.
            if (_returnOnClick) {
                _selectedAddressId_str = clickedElement.address.getId_str();
                finish();
            }
            else {
                startFragmentForResult(RecentFragment.newInstance(clickedElement.address), DETAILS_REQUEST_CODE);
            }
        }
    }

    public String getAddressId_str() {
        return _selectedAddressId_str;
    }

    private void handleClearButtonClick(View view) {
        Log.d("DEBUG","-- debug -- :: handleClearButtonClick() --> RecentListFragment");
        // The table is cleared first so the reload finds nothing and loadList switches to the
        // empty text.
        openDB();
        mDbHelper.clearLastOrdered();
        closeDB();

        if (_list != null) {
            _list.clear();
        }
        _list = getRecentList();
        loadList(_list);
    }

    // Open database
    private void openDB()
    {
        Log.d("DEBUG","-- debug -- :: openDB() --> RecentListFragment");
        mDbHelper.open();
    }

    // Close database
    private void closeDB()
    {
        Log.d("DEBUG","-- debug -- :: closeDB() --> RecentListFragment");
        mDbHelper.close();
    }

    //Creates a list of recently ordered addresses from the database.
    public List<Element> getRecentList() {
        Log.d("DEBUG","-- debug -- :: getRecentList() --> RecentListFragment");
        List<Element> list = new ArrayList<Element>();

        // The database stays open for the whole loop because each order needs a second lookup for
        // its address.
        openDB();

        List<LastOrderedObject> lastOrderedList = mDbHelper.fetchLastOrderedObjectList();
        for(LastOrderedObject lastOrder : lastOrderedList) {
            // Null orders and orders whose address is not found are dropped, so the result can be
            // shorter than the stored list.
            if(lastOrder != null) {
                AddressObject addr = mDbHelper.fetchOrderAddress(lastOrder.getAddress_id());
                if(addr != null) {
                    Element e = new Element();
                    e.address = addr;
                    // The stored date is in seconds; the 1000L factor makes a long product in
                    // milliseconds, so 1,000,000 becomes 1,000,000,000.
                    e.timestamp = lastOrder.getDate() * 1000L;
                    list.add(e);
                }
            }
        }

        closeDB();

        return list;
    }

    private void loadList(List<Element> list) {
        Log.d("DEBUG","-- debug -- :: loadList() --> RecentListFragment");
        // A new adapter is set on every load instead of refreshing the old one.
        _listView.setAdapter(new ItemArrayAdapter(getActivity(), R.layout.recent_row, list));

        // Show 'Empty' text when recent list is empty
        if(list != null && list.size() != 0) {
            _clearButton.setVisibility(View.VISIBLE);
            _emptyText.setVisibility(View.GONE);
        }
        else {
            _clearButton.setVisibility(View.GONE);
            _emptyText.setVisibility(View.VISIBLE);
        }
    }

    private void getGUIElements(View rootView) {
        Log.d("DEBUG","-- debug -- :: getGUIElements() --> RecentListFragment");
        _listView = (ListView)rootView.findViewById(R.id.recent_listview);
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleItemClicked(position);
            }
        });
        _clearButton = (Button)rootView.findViewById(R.id.recent_clear_button);
        _clearButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                handleClearButtonClick(view);
            }
        });

        _emptyText = (TextView)rootView.findViewById(R.id.recent_empty);
        // Kept hidden until loadList decides between the list and the empty text.
        _emptyText.setVisibility(View.GONE);
    }

    /**
     * One row of the list: an address with the time it was last ordered.
     */
    private static class Element {
        public AddressObject address;
        public long timestamp; //Milliseconds since epoch
    }

    /**
     * Reuses row views and caches their two text views in an ElementHolder stored in the row tag.
     */
    private class ItemArrayAdapter extends ArrayAdapter<Element> {
        private Context _context;
        private int _resourceId;
        private List<Element> _list;

        public ItemArrayAdapter(Context context, int textViewResourceId, List<Element> objects) {
            super(context, textViewResourceId, objects);

            _context = context;
            _list = objects;
            _resourceId = textViewResourceId;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            ElementHolder holder;
            if (row == null) {
                // The context is cast to Activity, so the adapter must be built with an Activity,
                // as loadList does with getActivity.
                LayoutInflater inflater = ((Activity)_context).getLayoutInflater();
                row = inflater.inflate(_resourceId, parent, false);

                holder = new ElementHolder();
                holder.addressView = (TextView)row.findViewById(R.id.address);
                holder.timeView = (TextView)row.findViewById(R.id.time);
                row.setTag(holder);
            }
            else {
                holder = (ElementHolder)row.getTag();
            }

            Element e = _list.get(position);
            // The address lines are joined with line breaks, one per line in the row.
            holder.addressView.setText(e.address.getAddress().toFormattedString(_context, "\n"));

            //Date
            long utc = e.timestamp;
            Calendar thenCal = Calendar.getInstance();
            thenCal.setTimeInMillis(utc);
            Calendar nowCal = Calendar.getInstance();
            String dateStr;
            // A timestamp in the future gives a negative delta and so takes the within-week
            // branch.
            long deltaSeconds = (nowCal.getTimeInMillis() - utc) / 1000L;
            // Under 24 hours, the same weekday shows the time and a different weekday shows
            // yesterday; for example, an order on Monday at 22:00 seen on Tuesday at 08:00 is 10
            // hours old on another day, so it shows yesterday.
            if (deltaSeconds < 7 * 86400L) { //Within last week
                int day = nowCal.get(Calendar.DAY_OF_WEEK);
                int lastDay = thenCal.get(Calendar.DAY_OF_WEEK);
                if (deltaSeconds < 86400L) {
                    if (day == lastDay) {
                        dateStr = _timeFormatter.format(thenCal.getTime());
                    }
                    else {
                        dateStr = getString(R.string.time_yesterday);
                    }
                }
                else {
                    // Calendar numbers SUNDAY as 1 and SATURDAY as 7, so this pair gives -6 and
                    // would miss the difference test below.
                    if (day == Calendar.SUNDAY && lastDay == Calendar.SATURDAY) { //Sunday today, Saturday yesterday
                        dateStr = getString(R.string.time_yesterday);
                    }
                    else if (day - lastDay == 1) {
                        dateStr = getString(R.string.time_yesterday);
                    }
                    else {
                        int resId;
                        // Two to six days back shows the weekday name; an order on Friday seen on
                        // Tuesday shows the Friday string.
                        switch (thenCal.get(Calendar.DAY_OF_WEEK)) {
                        case Calendar.SUNDAY: resId = R.string.sun; break;
                        case Calendar.MONDAY: resId = R.string.mon; break;
                        case Calendar.TUESDAY: resId = R.string.tue; break;
                        case Calendar.WEDNESDAY: resId = R.string.wed; break;
                        case Calendar.THURSDAY: resId = R.string.thu; break;
                        case Calendar.FRIDAY: resId = R.string.fri; break;
                        case Calendar.SATURDAY: resId = R.string.sat; break;
                        // DAY_OF_WEEK only yields the seven constants above.
                        default: resId = 0;
                        }
                        dateStr = getString(resId);
                    }
                }
            }
            else {
                // Orders a week old or more show the day/month/year date.
                dateStr = _formatter.format(thenCal.getTime());
            }
            holder.timeView.setText(dateStr);

            return row;
        }
    }

    /**
     * Cached in each row's tag so recycled rows skip the findViewById lookups.
     */
    private static class ElementHolder {
        TextView addressView;
        TextView timeView;
    }
}
