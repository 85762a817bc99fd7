/*
 * Shows the stored taxi companies as a checkable list and records which ones the user picks,
 * either a single company code or a set of codes depending on which factory created the fragment.
 * The list is built from Companies.getCompanyListRequireId as soon as the fragment resumes and is
 * rebuilt when the company download finishes. Checking a row writes straight into the selection
 * fields, which callers read through getCompanyCode or getCompanyCodes once the fragment finishes.
 * Two static helpers turn company codes back into display names using the same company list.
 */
package dk.zalbenex.taxi.preference;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.Companies;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.utility.MyStrings;
import dk.pelvovia.view.CheckedMenuItem;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.database.DbAdapter;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PreferredCompanyFragment extends CommonFragment {
    /**
     * Single-selection value; it becomes "" rather than null when the user unchecks the selected
     * row.
     */
    private String _selectedCompany;
    /**
     * Null marks radio (single) mode and non-null marks multi-selection mode, so every method
     * picks its mode by testing this field.
     */
    private HashSet<String> _selectedCompanies;

    private ListView _companyList;

    public static PreferredCompanyFragment newInstance(String selectedCompanyCode) {
        PreferredCompanyFragment f = new PreferredCompanyFragment();
        f._selectedCompany = selectedCompanyCode;
        return f;
    }

    //Factory for multiple company selection
    public static PreferredCompanyFragment newInstance(Collection<String> preferredCompanyCodes) {
        PreferredCompanyFragment f = new PreferredCompanyFragment();
        // The HashSet constructor copies the codes, so later adds and removes never touch the
        // caller's collection.
        f._selectedCompanies = new HashSet<String>(preferredCompanyCodes);
        return f;
    }

    @Override
    public void onSaveOrRestoreInstanceState(MyBundle bundle) {
        // Both selection fields pass through bundle.val and are reassigned from its result, so
        // this one method serves both saving and restoring.
        _selectedCompany = (bundle.val(_selectedCompany));
        _selectedCompanies = (bundle.val(_selectedCompanies));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Tracker t = ((MyApp)getActivity().getApplication()).getTracker();
        t.setScreenName("Favorite company");
        t.send(new HitBuilders.AppViewBuilder().build());

        View rootView = inflater.inflate(R.layout.preferred_company, container, false);

        TextView titleView = (TextView) rootView.findViewById(R.id.preferredcompany_title);
        // In radio mode the title comes from the layout unchanged.
        if (_selectedCompanies != null) {
            titleView.setText(R.string.settings_preferred_companies_title);
        }

        //Done button which closes the dialog
        Button doneButton = (Button) rootView.findViewById(R.id.preferredcompany_done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                //Close dialog
                finish();
            }
        });

        //Company list, populated in onResume
        _companyList = (ListView) rootView.findViewById(R.id.company_list);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rows are shown at once from whatever is already stored; the callback below rebuilds them
        // if a download brings new companies.
        updateCompanyList();
        //Ensure companies have been downloaded
        Companies.updateCompaniesIfNeeded(getActivity(), new Companies.OnDownloadCompletedCallback() {
            @Override public void onDownloadCompleted() {
                // Companies keeps the last callback until its downloads end, also after Back.
                if (getActivity() == null) return;
                updateCompanyList();
            }
        });
    }

    private void updateCompanyList() {
        boolean isRadio = (_selectedCompanies == null);

        List<OrderReply.Favorite> companies = Companies.getCompanyListRequireId(mDbHelper);
        // The anonymous adapter needs a final copy of the mode flag.
        final boolean final_isRadio = isRadio;
        // Resource id 0 is never inflated, because getView builds its own rows.
        _companyList.setAdapter(new ArrayAdapter<OrderReply.Favorite>(getActivity(), 0, companies) {
            @Override public View getView(final int position, View convertView, ViewGroup parent) {
                // A recycled convertView is cast directly, so every row view this adapter hands
                // out must be a CheckedMenuItem.
                CheckedMenuItem cmi = (CheckedMenuItem)
                        ((convertView != null) ? convertView : new CheckedMenuItem(getActivity(), final_isRadio));

                // Only the first and last positions get the edge flags, and both are true when the
                // list has one row.
                cmi.setListPosition(position == 0, position == getCount() - 1);

                final OrderReply.Favorite element = getItem(position);
                cmi.setTitleText(element.name);

                //Icon
                Bitmap icon = Companies.getIcon(mDbHelper, element, 100);
                cmi.setTitleIcon((icon != null) ? new BitmapDrawable(getResources(), icon) : null);

                //Selected/unselected
                cmi.setCheckedNoNotify(final_isRadio ? element.id.equals(_selectedCompany) :
                                _selectedCompanies.contains(element.id)
                );
                // The check state is set without notifying before the listener is replaced, so a
                // recycled row cannot report a change for the element it showed before.
                cmi.setOnCheckedChangeListener(new CheckedMenuItem.OnCheckedChangeListener() {
                    @Override public void onChecked(CheckedMenuItem item, boolean isChecked) {
                        if (final_isRadio) {
                            _selectedCompany = isChecked ? element.id : "";
                        } else {
                            if (isChecked) {
                                _selectedCompanies.add(element.id);
                            } else {
                                _selectedCompanies.remove(element.id);
                            }
                        }
                    }
                });

                return cmi;
            }
        });

        // Pruning happens after the adapter is set, but rows read _selectedCompanies only inside
        // getView, so they show the pruned set; for example, a selection {A, X} with companies {A,
        // B} becomes {A}.
        if (!isRadio) {
            // Remove unsupported companies from the selection
            HashSet<String> allCompanyCodes = new HashSet<String>();
            for (OrderReply.Favorite company : companies) {
                allCompanyCodes.add(company.id);
            }
            _selectedCompanies.retainAll(allCompanyCodes);
        }
    }

    public String getCompanyCode() {
        // Null if the fragment was created in multi-selection mode.
        return _selectedCompany;
    }

    //Returns all selected company codes (unsupported companies are removed when the list is updated)
    public Set<String> getCompanyCodes() {
        // Returns the live set rather than a copy, and null in radio mode.
        return _selectedCompanies;
    }

    //Returns the name of the company with the given code, or an empty string if the company was not found.
    public static String nameFromCode(DbAdapter dbAdapter, String companyCode) {
        // The finally block closes the adapter even on the early return; companyCode must be
        // non-null because equals is called on it.
        dbAdapter.open();
        try {
            for (OrderReply.Favorite fav : Companies.getCompanyListRequireId(dbAdapter)) {
                if (companyCode.equals(fav.id)) {
                    return MyStrings.nullToEmpty(fav.name);
                }
            }
        } finally {
            dbAdapter.close();
        }

        return "";
    }

    //Creates a string with all the given companies' names delimited by a string
    public static String namesFromCodes(DbAdapter dbAdapter, Collection<String> companyCodes,
                String delimiter) {
        // Names follow the order of the company list, not of companyCodes, and companies with null
        // or empty names are skipped; for example, codes {B, A} over companies A "Alpha", B ""
        // gives "Alpha".
        dbAdapter.open();
        StringBuilder sb = new StringBuilder();

        for (OrderReply.Favorite company : Companies.getCompanyListRequireId(dbAdapter)) {
            if (companyCodes.contains(company.id) && !MyStrings.emptyOrNull(company.name)) {
                if (sb.length() > 0) {
                    // The delimiter goes only between names, never before the first one.
                    sb.append(delimiter);
                }
                sb.append(company.name);
            }
        }

        dbAdapter.close();
        return sb.toString();
    }
}
