/*
 * Shows a list of companies that have phone numbers and places a phone call to the one the user
 * taps. onResume fills the list from the database at once and again when a company download
 * finishes; each fill swaps both _list and the adapter. A tap is sent to analytics. If CALL_PHONE
 * is not granted, the position is kept in lastItemClicked and the permission is requested, and a
 * grant replays the tap. A receiver for GCM display messages is registered from onCreateView until
 * onDestroyView.
 */
package dk.zalbenex.taxi.call;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.Companies;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.utility.Compatibility;
import dk.pelvovia.utility.MyBundle;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.common.CommonUtilities;
import dk.zalbenex.taxi.config.Config;
import dk.zalbenex.taxi.database.DbAdapter;

import java.util.Arrays;
import java.util.List;

public class CallFragment extends CommonFragment {

    /**
     * Request code that onRequestPermissionsResult matches to recognise this fragment's CALL_PHONE
     * request.
     */
    private final static int CALL_PHONE_PERMISSION_REQUEST = 1;

    private AbsListView _listView;
    private List<OrderReply.Favorite> _list;

    final CommonUtilities.CommonReceiver myReceiver = new CommonUtilities.CommonReceiver() {
        public void onReceive(char event, String value)
        {
            switch(event)
            {
                case CommonUtilities.SETTINGS_CHANGED:
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.call, container, false);

        _listView = (AbsListView) rootView.findViewById(R.id.call_listview);
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                handleItemClicked(i);

            }
        });

        // Registered on the activity here and unregistered in onDestroyView, so each created view
        // holds exactly one registration; moving only one of the two calls would leave a receiver
        // registered or unregister one that was never registered.
        getActivity().registerReceiver(myReceiver, new IntentFilter(Config.GCM_DISPLAY_MESSAGE_ACTION));
        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(myReceiver);
    }


    @Override
    public void onResume()
    {
        Log.d("DEBUG", "-- debug -- :: onResume() --> CallFragment");
        super.onResume();
        // Fills the list from local data right away so the screen is not empty while any company
        // update runs; the download callback rebuilds it from the refreshed data.
        createPhoneList();

        Companies.updateCompaniesIfNeeded(getActivity(), new Companies.OnDownloadCompletedCallback() {
            @Override
            public void onDownloadCompleted() {
                createPhoneList();
            }
        });

    }


    public void onPause()
    {
        Log.d("DEBUG", "-- debug -- :: onPause() --> CallFragment");
        super.onPause();
    }


    /**
     * Position of the last tap, kept so that a permission grant can replay it; -1 until the first
     * tap.
     */
    private int lastItemClicked = -1;
    private void handleItemClicked(int position) {

        ((MyApp) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Companies list")
                .setAction("Main option")
                .setLabel("Tap on company")
                .build()
        );

        lastItemClicked = position;

        Log.d("DEBUG", "-- debug -- :: handleItemClicked() --> CallFragment");
        // With no list loaded yet, the tap is only sent to analytics and recorded.
        if (_list != null) {


            // Without CALL_PHONE the call is deferred: the request's result arrives in
            // onRequestPermissionsResult, which calls this method again with the stored position
            // and so checks the permission again.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, CALL_PHONE_PERMISSION_REQUEST);
                return;
            }

            // position is an adapter position. It matches _list because createPhoneList always
            // replaces the list and the adapter together.
            Uri number = Uri.parse("tel:" + _list.get(position).phoneNum);
            Log.d("DEBUG", "Number = " + number.toString());
            // ACTION_CALL dials straight away instead of opening the dialer, which is why the
            // CALL_PHONE permission is needed.
            Intent callIntent = new Intent(Intent.ACTION_CALL, number);
            startAnimatedActivity(callIntent);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        Log.d("DEBUG", "-- debug -- :: onRequestPermissionsResult("
                + requestCode
                + ", " + Arrays.toString(permissions)
                + ", " + Arrays.toString(grantResults)
                + ") --> CallFragment");

        switch (requestCode) {
            case CALL_PHONE_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Replays the tap that triggered the request; lastItemClicked is set before
                    // the request is made, so it holds that tap's position.
                    handleItemClicked(lastItemClicked);
                }
                else {
                    Toast.makeText(getActivity(), R.string.permission_denied_call_phone, Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }


    /**
     * Each call builds a new adapter over the given list, so the adapter and _list always refer to
     * the same list object.
     */
    private void loadList(List<OrderReply.Favorite> list)
    {
        Log.d("DEBUG", "-- debug -- :: loadList() --> CallFragment");
        ItemArrayAdapter adapter;
        adapter = new ItemArrayAdapter(getActivity(), R.layout.call_row, list, mDbHelper);
        Compatibility.setAdapter(_listView, adapter);
    }


    private void createPhoneList()
    {
        Log.d("DEBUG", "-- debug -- :: createPhoneList() --> CallFragment");
        // Replaces _list before loadList, so a later tap's position indexes the list the adapter
        // is showing.
        _list = Companies.getCompanyListRequirePhoneNum(mDbHelper);
        loadList(_list);
    }


    @Override
    public void onSaveOrRestoreInstanceState(MyBundle bundle)
    {
    }


    /**
     * Caches a row's child views in the row's tag so that recycled rows skip findViewById.
     */
    private static class ElementHolder {
        TextView title;
        TextView phone;
        LinearLayout ll;
        ImageView icon;
    }


    /**
     * Adapter for the company rows; it keeps its own reference to the list for lookups and for
     * choosing the first, middle or last background.
     */
    private static class ItemArrayAdapter extends ArrayAdapter<OrderReply.Favorite> {

        private List<OrderReply.Favorite> _list = null;
        private Context _context;
        private int _resourceId;
        private DbAdapter mDbHelper;

        public ItemArrayAdapter(Context context, int resource, List<OrderReply.Favorite> objects, DbAdapter dbHelper) {
            super(context, resource, objects);
            _context = context;
            _list = objects;
            _resourceId = resource;
            mDbHelper = dbHelper;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.d("DEBUG", "-- debug -- getView() :: ItemArrayAdapter --> CallFragment");
            View row = convertView;
            ElementHolder elementHolder;

            // A null convertView means there is no row to recycle, so one is inflated and given a
            // new holder; otherwise the holder stored in its tag is reused.
            if (row == null) {
                LayoutInflater inflater = ((Activity)_context).getLayoutInflater();
                row = inflater.inflate(_resourceId, parent, false);

                elementHolder = new ElementHolder();
                elementHolder.title = (TextView) row.findViewById(R.id.title);
                elementHolder.phone = (TextView) row.findViewById(R.id.phone);

                elementHolder.ll = (LinearLayout) row.findViewById(R.id.ll);

                elementHolder.icon = (ImageView) row.findViewById(R.id.icon);

                row.setTag(elementHolder);
            }
            else {
                elementHolder = (ElementHolder)row.getTag();
            }

            OrderReply.Favorite element = _list.get(position);
            elementHolder.title.setText(element.name);
            elementHolder.phone.setText(element.phoneDisplay);

            // The icon is fetched from Companies on every bind.
            elementHolder.icon.setImageBitmap(Companies.getIcon(mDbHelper, element, 100));

            // Rows get grouped backgrounds: with 3 items, position 0 gets the top selector, 1 the
            // middle and 2 the bottom; a list of one item gets no background set here.
            if (_list.size() > 1)
            {
                if (position == 0) {
                    elementHolder.ll.setBackgroundResource(R.drawable.menu_top_selector);
                }
                else if (position == _list.size() - 1) {
                    elementHolder.ll.setBackgroundResource(R.drawable.menu_bottom_selector);

                }
                else {
                    elementHolder.ll.setBackgroundResource(R.drawable.menu_middle_selector);
                }
            }

            return row;
        }
    }

}
