/*
 * Runs the settings screen, which shows the user's default order settings as a list of menu items
 * and lets each one be edited in a child fragment. onCreateView inflates the layout, and
 * getGUIElements finds each item, wires its click listener and hides items that do not apply.
 * onResume then loads the stored values from the database helper and MyPreferences into the fields
 * and refreshes each item's text. A click starts a child fragment with a request code, and
 * onFragmentResult passes the finished fragment to a matching handler. Each handler copies the new
 * value into a field, saves it to the database or MyPreferences, refreshes the item and usually
 * shows a settings-changed message.
 */
package dk.zalbenex.taxi.preference;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.Companies;
import dk.pelvovia.payment.AccountInfo;
import dk.pelvovia.payment.PaymentSettingsFragment;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.view.BaseMenuItem;
import dk.pelvovia.view.CheckedMenuItem;
import dk.pelvovia.view.PropertiesMenuItem;
import dk.pelvovia.view.SettingsMenuItem;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.common.CommonUtilities;
import dk.zalbenex.taxi.config.Config;
import dk.zalbenex.taxi.mainmenu.CommentFragment;
import dk.zalbenex.taxi.mainmenu.OptionsFragment;
import dk.zalbenex.taxi.mainmenu.ProjectFragment;
import dk.zalbenex.taxi.mainmenu.ReferenceFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * Extends CommonFragment, which supplies mDbHelper for all storage here and the
 * startFragmentForResult and onFragmentResult pair that returns child fragments by request code.
 */
public class SettingsFragment extends CommonFragment {

    /**
     * Request codes given to startFragmentForResult and matched again in onFragmentResult; each
     * must stay distinct, because the home-company and preferred-companies codes are the only
     * thing that tells the two uses of PreferredCompanyFragment apart.
     */
    private static final int OPTIONS_REQUEST_CODE = 1;
    private static final int COMMENTS_REQUEST_CODE = 2;
    private static final int DETAILS_REQUEST_CODE = 3;
    private static final int HOME_COMPANY_REQUEST_CODE = 4;
    private static final int PREFERRED_COMPANIES_REQUEST_CODE = 5;
    private static final int REFERENCE_REQUEST_CODE = 6;
    private static final int PROJECT_REQUEST_CODE = 7;
    
	/**
	 * Selected car property codes, replaced as a whole by the database list in onResume or by the
	 * options result; a copy is made before it is handed to OptionsFragment.
	 */
	private ArrayList<String> _carproperties = new ArrayList<String>();
	private String _comment;
    private String _reference;
    private String _project;
    /**
     * Set only from the details result; it is passed back into MissingDetailsFragment and into the
     * name and tooltip formatting.
     */
    private String _eurobonus;
    private String _name;
    private String _phone;
    /**
     * Its accountId is used to look up _accountName, so the code that reads it expects it to be
     * non-null.
     */
    private AccountInfo _account;
    private String _accountName;
    /**
     * Passenger count stored and shown together with the car properties in the options item.
     */
    private long _numPeople;

    /**
     * Menu item views bound in getGUIElements; they are null before onCreateView, so the update
     * methods can only run after it.
     */
    private PropertiesMenuItem _optionsMenuItem;
    private SettingsMenuItem _commentMenuItem;
    private SettingsMenuItem _referenceMenuItem;
    private SettingsMenuItem _projectMenuItem;
    private SettingsMenuItem _nameMenuItem;
    private BaseMenuItem _favoriteMenuItem;
    private BaseMenuItem _recentMenuItem;
    private CheckedMenuItem _smsArrivalMenuItem;
    private CheckedMenuItem _smsConfirmationMenuItem;
    private SettingsMenuItem _homeCompanyMenuItem;
    private BaseMenuItem _paymentMenuItem;
    private SettingsMenuItem _preferredCompaniesMenuItem;

    /**
     * Copies of the two SMS preferences, read in onResume and pushed into the checked items by
     * updateCurrentSMS.
     */
    private boolean _smsAtArrival;
    private boolean _smsAtConfirmation;
    
	/**
	 * Only builds and wires the view; stored values are loaded later in onResume, so at this point
	 * only the home and preferred company items have their text set.
	 */
	public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        Log.d("DEBUG", "-- debug -- :: onCreate() --> SettingsFragment");
         
        View v = inflater.inflate(R.layout.settings, container, false);

        //*** Get all GUI elements ***
        getGUIElements(v);

        return v;
	}

    /**
     * Reloads every stored value each time the screen becomes visible, so changes made elsewhere
     * show up here. Name, phone and account are read before updateCurrentName because the
     * formatting uses them. The helper stays open while they are formatted.
     */
    public void onResume() {   	
        Log.d("DEBUG", "-- debug -- :: onResume() --> SettingsFragment");
    
    	super.onResume();

        openDB();

        // Get the user's variables
        _name = mDbHelper.getConfigName();
        _phone = mDbHelper.getConfigPhone();
        _account = mDbHelper.getConfigAccountInfo();
        // Dereferences _account, so getConfigAccountInfo must return an object here.
        _accountName = mDbHelper.getAccountName(_account.accountId);
        _phone.isEmpty();
        updateCurrentName();

        _carproperties = mDbHelper.fetchConfigCarproperty();
        _numPeople = mDbHelper.getConfigNumPeople();
        _comment = mDbHelper.getConfigComments();
        // The reference and project fields are not loaded in this method, so these calls change
        // the item text only once a result handler has set those fields to non-null values.
        updateCurrentReference();
        updateCurrentProject();
        
        closeDB();

        // These run after closeDB; updateCurrentOptions still passes mDbHelper to setProperties.
        updateCurrentOptions();
        updateCurrentComment();
        
        // SMS flags come from MyPreferences, not from the database.
        _smsAtArrival = MyPreferences.INSTANCE.getSMSAtArrival();
        _smsAtConfirmation = MyPreferences.INSTANCE.getSMSAtConfirmation();
        updateCurrentSMS();
    }
    
    
    public void onPause() {
        Log.d("DEBUG", "-- debug -- :: onPause() --> SettingsFragment");
   
        super.onPause();
    }
    
    /**
     * Casts the fragment to the type that was started for this request code, so a code paired with
     * the wrong fragment type would throw ClassCastException. Codes that match no case are
     * ignored.
     */
    @Override 
    public void onFragmentResult(int requestCode, CommonFragment fragment)
    {
        Log.d("DEBUG", "-- debug -- :: onFragmentResult(" + requestCode + ", " + fragment.getClass().getSimpleName() + ") --> SettingsFragmentFragment");

        switch(requestCode)
        {
        case OPTIONS_REQUEST_CODE:
            handleOptionsResult((OptionsFragment)fragment);
            break;
        case COMMENTS_REQUEST_CODE:
            handleCommentsResult((CommentFragment)fragment);
            break;
        case REFERENCE_REQUEST_CODE:
            handleReferenceResult((ReferenceFragment)fragment);
            break;
        case PROJECT_REQUEST_CODE:
            handleProjectResult((ProjectFragment)fragment);
            break;
        case DETAILS_REQUEST_CODE:
            handleDetailsResult((MissingDetailsFragment)fragment);
            break;
        case HOME_COMPANY_REQUEST_CODE:
            handleHomeCompanyResult((PreferredCompanyFragment)fragment);
            break;
        case PREFERRED_COMPANIES_REQUEST_CODE:
            handlePreferredCompaniesResult((PreferredCompanyFragment)fragment);
            break;
        }
    }

    /**
     * Only logs; every result on this screen comes back through onFragmentResult instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("DEBUG", "-- debug -- :: onActivityResult() --> SettingsFragment");
    }
    
    /**
     * Saves the car property list and the passenger count within one open/close pair, then
     * refreshes the options item from the fields just set.
     */
    private void handleOptionsResult(OptionsFragment fragment)
    {
        Log.d("DEBUG", "-- debug -- :: handleOptionsResult() --> SettingsFragmentFragment");
       
        _carproperties = fragment.getAttributes();
        _numPeople = fragment.getNumPeople();

        openDB();
        mDbHelper.createConfigCarproperty(_carproperties);
        mDbHelper.setConfigNumPeople(_numPeople);
        closeDB();

        updateCurrentOptions();

        CommonUtilities.displayMessage(getActivity(), CommonUtilities.SETTINGS_CHANGED, CommonUtilities.SETTINGS_CHANGED_ATTRIBUTES);
    }
    
    /**
     * Stores the edited comment, refreshes its item and shows the comment-changed message.
     */
    private void handleCommentsResult(CommentFragment fragment)
    {
        Log.d("DEBUG", "-- debug -- :: handleCommentsResult() --> SettingsFragment");
       
        _comment = fragment.getComment();

        openDB();
        mDbHelper.setConfigComments(_comment);
        closeDB();

        updateCurrentComment();

        CommonUtilities.displayMessage(getActivity(), CommonUtilities.SETTINGS_CHANGED, CommonUtilities.SETTINGS_CHANGED_COMMENT);
    }

    /**
     * Same pattern as the comment handler, applied to the reference, which has its own setter and
     * message.
     */
    private void handleReferenceResult(ReferenceFragment fragment)
    {
        Log.d("DEBUG", "-- debug -- :: handleReferenceResult() --> SettingsFragment");
       
        _reference = fragment.getReference();

        openDB();
        mDbHelper.setConfigReference(_reference);
        closeDB();

        updateCurrentReference();

        CommonUtilities.displayMessage(getActivity(), CommonUtilities.SETTINGS_CHANGED, CommonUtilities.SETTINGS_CHANGED_REFERENCE);
    }

    /**
     * Same pattern again, applied to the project value.
     */
    private void handleProjectResult(ProjectFragment fragment)
    {
        Log.d("DEBUG", "-- debug -- :: handleProjectResult() --> SettingsFragment");
       
        _project = fragment.getProject();

        openDB();
        mDbHelper.setConfigProject(_project);
        closeDB();

        updateCurrentProject();

        CommonUtilities.displayMessage(getActivity(), CommonUtilities.SETTINGS_CHANGED, CommonUtilities.SETTINGS_CHANGED_PROJECT);
    }

    /**
     * Applies the customer details returned by MissingDetailsFragment. It saves name, phone and
     * account, and looks up the account name while the database is open. It then rewrites the
     * stored car properties as filtered by AccountFragment.filterAttributes against the full
     * property list. Two messages follow, one for the name and one for the attributes.
     */
    private void handleDetailsResult(MissingDetailsFragment fragment)
    {
        Log.d("DEBUG", "-- debug -- :: handleDetailsResult() --> SettingsFragment");
        
        _name = fragment.getName();
        _phone = fragment.getPhone();
        _eurobonus = fragment.getEurobonus();
        _account = fragment.getAccount();

        openDB();

        // Looked up before the setters so the name can be stored in the same database session.
        _accountName = mDbHelper.getAccountName(_account.accountId);
        
        mDbHelper.setConfigName(_name);
        mDbHelper.setConfigPhone(_phone);
        mDbHelper.setConfigAccountInfo(_account);
        
        // A null lookup result is stored as an empty string, so the stored account name is never
        // null.
        mDbHelper.setConfigAccountName(_accountName!=null?_accountName:"");
        
        ArrayList<OrderReply.Attribute> fullset = mDbHelper.getCarpropertyList();
        ArrayList<String> attributes = mDbHelper.fetchConfigCarproperty();

        // The full list comes from getCarpropertyList and the current selection from
        // fetchConfigCarproperty; filterAttributes returns the selection that is then written
        // back.
        attributes = AccountFragment.filterAttributes(fullset, attributes);
        mDbHelper.createConfigCarproperty(attributes); // Filter out not available attributes

        closeDB();

        CommonUtilities.displayMessage(getActivity(), CommonUtilities.SETTINGS_CHANGED, CommonUtilities.SETTINGS_CHANGED_NAME);

        updateCurrentName();
        updateCurrentReference();

        CommonUtilities.displayMessage(getActivity(), CommonUtilities.SETTINGS_CHANGED, CommonUtilities.SETTINGS_CHANGED_ATTRIBUTES);

        updateCurrentOptions();
    }

    /**
     * Logs an analytics event, then opens the details editor with the current name, phone,
     * eurobonus and account. Its result is handled by handleDetailsResult under
     * DETAILS_REQUEST_CODE.
     */
    private void handleNameButtonClick(View v)
    {
        ((MyApp) this.getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
            .setCategory("Settings")
            .setAction("Main option")
            .setLabel("Edit customer info")
            .build());
        Log.d("DEBUG", "-- debug -- :: handleNameButtonClick() --> SettingsFragment");
        startFragmentForResult(MissingDetailsFragment.newInstance(_phone, _name, _eurobonus, _account, 0L, null, null, true), DETAILS_REQUEST_CODE);
    }

    /**
     * Opens the favorite list with startFragment, so no result comes back to this screen.
     */
    private void handleFavoriteButtonClick(View v)
    {
        ((MyApp) this.getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Settings")
                .setAction("Main option")
                .setLabel("Select favorite address")
                .build());
        Log.d("DEBUG", "-- debug -- :: handleFavoriteButtonClick() --> SettingsFragment");
        startFragment(FavoriteListFragment.newInstance(false));
    }

    /**
     * Same as the favorite handler, but for the recent address list.
     */
    private void handleRecentButtonClick(View v)
    {
        ((MyApp) this.getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Settings")
                .setAction("Main option")
                .setLabel("Select recent address")
                .build());
        Log.d("DEBUG", "-- debug -- :: handleRecentButtonClick() --> SettingsFragment");
        startFragment(RecentListFragment.newInstance(false));
    }

    /**
     * Opens and closes mDbHelper directly, without the logging wrappers, to fetch the full
     * property list that OptionsFragment offers for selection.
     */
    private void handleOptionsButtonClick(View v)
    {
        ((MyApp) this.getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
            .setCategory("Settings")
            .setAction("Main option")
            .setLabel("Edit default order options")
            .build());
        Log.d("DEBUG", "-- debug -- :: handleOptionsButtonClick() --> SettingsFragment");

        mDbHelper.open();
        ArrayList<OrderReply.Attribute> fullset = mDbHelper.getCarpropertyList();
        mDbHelper.close();

        // NB: Each fragment needs its own *copy*, so we don't want to just pass the reference to the ArrayList<String>
        ArrayList<String> attributes = new ArrayList<String>(_carproperties);
        startFragmentForResult(OptionsFragment.newInstance(attributes, _numPeople, fullset), OPTIONS_REQUEST_CODE);
    }

    /**
     * Starts the company picker with the current home company code; the chosen code returns under
     * HOME_COMPANY_REQUEST_CODE.
     */
    private void handleHomeCompanyButtonClick(View v)
    {
        ((MyApp) this.getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Settings")
                .setAction("Main option")
                .setLabel("Edit default address")
                .build());
        Log.d("DEBUG", "-- debug -- :: handleHomeCompanyButtonClick() --> SettingsFragment");
        startFragmentForResult(PreferredCompanyFragment.newInstance(MyPreferences.INSTANCE.getHomeCompany()), HOME_COMPANY_REQUEST_CODE);
    }

    /**
     * Stores both the code and the name that nameFromCode derives from it, so the preference holds
     * a display name as well as the code.
     */
    private void handleHomeCompanyResult(PreferredCompanyFragment fragment)
    {
        Log.d("DEBUG", "-- debug -- :: handleHomeCompanyResult() --> SettingsFragment");

        String code = fragment.getCompanyCode();
        MyPreferences.INSTANCE.setHomeCompany(code, PreferredCompanyFragment.nameFromCode(mDbHelper, code));

        updateCurrentHomeCompany();

        CommonUtilities.displayMessage(getActivity(), CommonUtilities.SETTINGS_CHANGED, CommonUtilities.SETTINGS_CHANGED_COMPANY);
    }
    
    /**
     * Recomputes the display name from the stored code on each call rather than using a cached
     * field.
     */
    private void updateCurrentHomeCompany()
    {
        _homeCompanyMenuItem.setText(PreferredCompanyFragment.nameFromCode(mDbHelper, MyPreferences.INSTANCE.getHomeCompany()));
    }

    /**
     * Uses the same picker class as the home company, started with the current preferred set and a
     * different request code.
     */
    private void handlePreferredCompaniesButtonClick(View v)
    {
        ((MyApp) this.getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Settings")
                .setAction("Main option")
                .setLabel("Select preferred companies")
                .build());
        Log.d("DEBUG", "-- debug -- :: handlePreferredCompaniesButtonClick() --> SettingsFragment");
        startFragmentForResult(PreferredCompanyFragment.newInstance(MyPreferences.INSTANCE.getPreferredCompanies()), PREFERRED_COMPANIES_REQUEST_CODE);
    }

    /**
     * Stores the returned code set and refreshes the item; unlike the other handlers it shows no
     * settings-changed message.
     */
    private void handlePreferredCompaniesResult(PreferredCompanyFragment fragment)
    {
        Log.d("DEBUG", "-- debug -- :: handlePreferredCompaniesResult() --> SettingsFragment");

        Set<String> codes = fragment.getCompanyCodes();
        MyPreferences.INSTANCE.setPreferredCompanies(codes);

        updateCurrentPreferredCompanies();
    }

    /**
     * With more than one code the item shows only the count, and the tooltip lists the names one
     * per line. For example, three codes show "3", while a single code shows that company's name
     * directly.
     */
    private void updateCurrentPreferredCompanies()
    {
        Collection<String> codes = MyPreferences.INSTANCE.getPreferredCompanies();
        String names = PreferredCompanyFragment.namesFromCodes(mDbHelper, codes, "\n");
        int size = codes.size();
        _preferredCompaniesMenuItem.setText(size>1?String.valueOf(size):names);
        _preferredCompaniesMenuItem.setTooltip(names);
    }

    /**
     * Opens the payment settings without a result or an analytics event; getGUIElements hides this
     * item.
     */
    private void handlePaymentButtonClick(View v)
    {
        Log.d("DEBUG", "-- debug -- :: handlePaymentButtonClick() --> SettingsFragment");
        startFragment(PaymentSettingsFragment.newInstance());
    }

    private void handleCommentButtonClick(View v)
    {
        ((MyApp) this.getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
            .setCategory("Settings")
            .setAction("Main option")
            .setLabel("Edit default comment")
            .build());
        Log.d("DEBUG", "-- debug -- :: handleCommentButtonClick() --> SettingsFragment");

        startFragmentForResult(CommentFragment.newInstance(_comment, false), COMMENTS_REQUEST_CODE);
    }
    
    private void handleReferenceButtonClick(View v)
    {
        ((MyApp) this.getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
            .setCategory("Settings")
            .setAction("Main option")
            .setLabel("Edit default reference")
            .build());
        Log.d("DEBUG", "-- debug -- :: handleReferenceButtonClick() --> SettingsFragment");

        startFragmentForResult(ReferenceFragment.newInstance(_reference), REFERENCE_REQUEST_CODE);
    }
    
    private void handleProjectButtonClick(View v)
    {
        ((MyApp) this.getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
            .setCategory("Settings")
            .setAction("Main option")
            .setLabel("Edit default project")
            .build());
        Log.d("DEBUG", "-- debug -- :: handleProjectButtonClick() --> SettingsFragment");

        startFragmentForResult(ProjectFragment.newInstance(_project), PROJECT_REQUEST_CODE);
    }
    
    /**
     * Writes the item's checked state straight into preferences; _smsAtArrival is refreshed only
     * on the next onResume.
     */
    private void handleSMSArrivalButtonClick(View v)
    {
        Log.d("DEBUG", "-- debug -- :: handleSMSArrivalButtonClick() --> SettingsFragment");

        MyPreferences.INSTANCE.setSMSAtArrival(_smsArrivalMenuItem.isChecked());
    }

    /**
     * Same as the arrival toggle, for the confirmation preference.
     */
    private void handleSMSConfirmationButtonClick(View v)
    {
        Log.d("DEBUG", "-- debug -- :: handleSMSConfirmationButtonClick() --> SettingsFragment");

        MyPreferences.INSTANCE.setSMSAtConfirmation(_smsConfirmationMenuItem.isChecked());
    }

    /**
     * Logging wrapper around mDbHelper.open; each call in this class is paired with closeDB.
     */
    private void openDB()
    {
        Log.d("DEBUG", "-- debug -- :: openDB() --> SettingsFragment");

        mDbHelper.open();
    }

    private void closeDB()
    {
        Log.d("DEBUG", "-- debug -- :: closeDB() --> SettingsFragment");

        mDbHelper.close();
    }

    /**
     * Binds each item by id and attaches a listener that forwards to its click handler. The home
     * and preferred company items get their text right away, because onResume does not refresh
     * them. setListPositions runs last, after every visibility change.
     */
    private void getGUIElements(View v)
    {
        Log.d("DEBUG", "-- debug -- :: getGUIElements() --> SettingsFragment");

        _nameMenuItem = (SettingsMenuItem) v.findViewById(R.id.settings_name_button);
        _nameMenuItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleNameButtonClick(v);
            }
        });

        _favoriteMenuItem = (BaseMenuItem) v.findViewById(R.id.settings_favorite_button);
        _favoriteMenuItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleFavoriteButtonClick(v);
            }
        });
        
        _recentMenuItem = (BaseMenuItem) v.findViewById(R.id.settings_recent_button);
        _recentMenuItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleRecentButtonClick(v);
            }
        });
        
        _optionsMenuItem = (PropertiesMenuItem) v.findViewById(R.id.settings_options_button);
        _optionsMenuItem.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    handleOptionsButtonClick(v);
                }
        });
        if (Config.ATTRIBUTE_LIST.length <= 0) // Don't display boolean properties if none are defined
            _optionsMenuItem.setVisibility(View.GONE);
        
        _commentMenuItem = (SettingsMenuItem) v.findViewById(R.id.settings_comment_button);
        _commentMenuItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleCommentButtonClick(v);
            }
        });

        _referenceMenuItem = (SettingsMenuItem) v.findViewById(R.id.settings_reference_button);
        _referenceMenuItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleReferenceButtonClick(v);
            }
        });
        
        _projectMenuItem = (SettingsMenuItem) v.findViewById(R.id.settings_project_button);
        _projectMenuItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleProjectButtonClick(v);
            }
        });
        
        _smsArrivalMenuItem = (CheckedMenuItem) v.findViewById(R.id.settings_sms_arrival_button);
        _smsArrivalMenuItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleSMSArrivalButtonClick(v);
            }
        });
                
        // The SMS items stay wired and have their checked state set in onResume, but they are
        // hidden unconditionally.
        _smsArrivalMenuItem.setVisibility(View.GONE);

        _smsConfirmationMenuItem = (CheckedMenuItem) v.findViewById(R.id.settings_sms_confirmation_button);
        _smsConfirmationMenuItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleSMSConfirmationButtonClick(v);
            }
        });
        
        _smsConfirmationMenuItem.setVisibility(View.GONE);
        
        _homeCompanyMenuItem = (SettingsMenuItem) v.findViewById(R.id.settings_home_company_button);
        _homeCompanyMenuItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleHomeCompanyButtonClick(v);
            }
        });
        updateCurrentHomeCompany();
        
        // Both company items are hidden when getCompanyListRequireId returns an empty list; the
        // list is fetched again for the second check.
        if(Companies.getCompanyListRequireId(mDbHelper).isEmpty())
            _homeCompanyMenuItem.setVisibility(View.GONE);

        _preferredCompaniesMenuItem = (SettingsMenuItem) v.findViewById(R.id.settings_preferred_companies_button);
        _preferredCompaniesMenuItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handlePreferredCompaniesButtonClick(v);
            }
        });
        updateCurrentPreferredCompanies();

        if(Companies.getCompanyListRequireId(mDbHelper).isEmpty())
            _preferredCompaniesMenuItem.setVisibility(View.GONE);

        _paymentMenuItem = (BaseMenuItem) v.findViewById(R.id.settings_payment_button);
        _paymentMenuItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handlePaymentButtonClick(v);
            }});

        // Payment, reference and project menus are always hidden
        _paymentMenuItem.setVisibility(View.GONE);

        _referenceMenuItem.setVisibility(View.GONE);

        _projectMenuItem.setVisibility(View.GONE);
        
        BaseMenuItem.setListPositions((ViewGroup) v.findViewById(R.id.settings_menu));
    }

    /* Update current user's info */
    private void updateCurrentName()
    {
        Log.d("DEBUG", "-- debug -- :: updateCurrentName() --> SettingsFragment");
        
        // Both the text and the tooltip are built by MissingDetailsFragment from the same four
        // values, and the tooltip also needs the activity.
        _nameMenuItem.setText(MissingDetailsFragment.format(mDbHelper, _name, _phone, _eurobonus, _account));
        _nameMenuItem.setTooltip(MissingDetailsFragment.formatTooltip(getActivity(), mDbHelper, _name, _phone, _eurobonus, _account));

        Log.d("DEBUG", "User info to »" + _nameMenuItem.getText() + "«");
    }

    /* Update current user's comment */
    private void updateCurrentComment()
    {
        Log.d("DEBUG", "-- debug -- :: updateCurrentComment() --> SettingsFragment");
        
        // A null comment keeps whatever text the item already shows.
        if(_comment != null)
            _commentMenuItem.setText(_comment);
    }

    /* Update current user's reference */
    private void updateCurrentReference()
    {
        Log.d("DEBUG", "-- debug -- :: updateCurrentReference() --> SettingsFragment");
        
        if(_reference != null)
            _referenceMenuItem.setText(_reference);
    }

    /* Update current user's project */
    private void updateCurrentProject()
    {
        Log.d("DEBUG", "-- debug -- :: updateCurrentProject() --> SettingsFragment");
        
        if(_project != null)
            _projectMenuItem.setText(_project);
    }

    /* Update current user's SMS settings */
    private void updateCurrentSMS()
    {
        Log.d("DEBUG", "-- debug -- :: updateCurrentSMS() --> SettingsFragment");
        
        // Sets the checked state even though both items are hidden in getGUIElements.
        _smsArrivalMenuItem.setChecked(_smsAtArrival);
        _smsConfirmationMenuItem.setChecked(_smsAtConfirmation);
    }

    private void updateCurrentOptions()
    {
        Log.d("DEBUG", "-- debug -- :: updateCurrentOptions() --> SettingsFragment"); 

        // The item renders the selected properties and the passenger count, using the helper to
        // resolve them.
        _optionsMenuItem.setProperties(mDbHelper, _carproperties, _numPeople);
    }

    /**
     * Saves and restores nothing; onResume rebuilds the screen from the database and preferences.
     */
    @Override
    public void onSaveOrRestoreInstanceState(MyBundle bundle)
    {
    }
}
