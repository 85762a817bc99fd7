/*
 * Shows a password prompt, and after a correct entry it reveals items for editing stored
 * configuration: contact details, the name lock, the hidden phone, a fixed address, car options
 * and comments. The two toggles write to the database at once. The other items each open a child
 * fragment with its own request code. onFragmentResult dispatches on that code to a handler that
 * stores the returned values, and then updateGui reloads every item from the database. Every
 * database access is bracketed by open and close.
 */
package dk.pelvovia.tablet;

import android.location.Address;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.MyAddress;
import dk.pelvovia.payment.AccountInfo;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.utility.Foreach;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.utility.MyGeocoder;
import dk.pelvovia.utility.MyInput;
import dk.pelvovia.utility.MyStrings;
import dk.pelvovia.view.BaseMenuItem;
import dk.pelvovia.view.CheckedMenuItem;
import dk.pelvovia.view.PropertiesMenuItem;
import dk.pelvovia.view.SettingsMenuItem;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.common.CommonUtilities;
import dk.zalbenex.taxi.common.InputDialogFragment;
import dk.zalbenex.taxi.mainmenu.CommentFragment;
import dk.zalbenex.taxi.mainmenu.OptionsFragment;
import dk.zalbenex.taxi.preference.AddressListFragment;
import dk.zalbenex.taxi.preference.MissingDetailsFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

public class TabletSettingsFragment extends CommonFragment
{
    /**
     * Each code is used by exactly one request method, which is what makes the casts in
     * onFragmentResult hold.
     */
    private static final int NAME_REQUEST_CODE    = 1;
    private static final int ADDRESS_REQUEST_CODE = 2;
    private static final int OPTIONS_REQUEST_CODE = 3;
    private static final int COMMENT_REQUEST_CODE = 4;

    /**
     * Passed unchanged to OptionsFragment alongside the full attribute list read from the
     * database.
     */
    private static final ArrayList<String> SpecialAttributes = new ArrayList<String>(Arrays.asList("R4", "R5", "LR", "R1", "11", "VP", "TS"));

    private ViewGroup settings_menu;
    private EditText settings_password;
    private TextView tablet_settings_text;
    private SettingsMenuItem settings_name_button;
    private CheckedMenuItem settings_name_locked_button;
    private CheckedMenuItem settings_phone_hidden_button;
    private SettingsMenuItem settings_address_button;
    private PropertiesMenuItem settings_options_button;
    private SettingsMenuItem settings_comment_button;

    public static TabletSettingsFragment newInstance()
    {
        return new TabletSettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.tablet_settings, container, false);

        settings_menu = (ViewGroup)v.findViewById(R.id.settings_menu);
        settings_password = (EditText)v.findViewById(R.id.settings_password);
        // For an empty entry the method returns false, leaving the editor action unconsumed and
        // running no check; any non-empty entry is checked once.
        settings_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String pwd = v.getText().toString();
                if (MyStrings.emptyOrNull(pwd))
                    return false;
                handlePass(pwd);
                return true;
            }
        });

        tablet_settings_text = (TextView)v.findViewById(R.id.tablet_settings_text);

        settings_name_button = (SettingsMenuItem)v.findViewById(R.id.settings_name_button);
        settings_name_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                requestName();
            }
        });
        settings_name_locked_button = (CheckedMenuItem)v.findViewById(R.id.settings_name_locked_button);
        settings_name_locked_button.setOnCheckedChangeListener(new CheckedMenuItem.OnCheckedChangeListener()
        {
            @Override
            public void onChecked(CheckedMenuItem v, boolean isChecked)
            {
                requestNameLocked(isChecked);
            }
        });
        settings_phone_hidden_button = (CheckedMenuItem)v.findViewById(R.id.settings_phone_hidden_button);
        settings_phone_hidden_button.setOnCheckedChangeListener(new CheckedMenuItem.OnCheckedChangeListener()
        {
            @Override
            public void onChecked(CheckedMenuItem v, boolean isChecked)
            {
                requestPhoneHidden(isChecked);
            }
        });
        settings_address_button = (SettingsMenuItem)v.findViewById(R.id.settings_address_button);
        settings_address_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                requestAddress();
            }
        });
        settings_options_button = (PropertiesMenuItem)v.findViewById(R.id.settings_options_button);
        settings_options_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                requestOptions();
            }
        });
        settings_comment_button = (SettingsMenuItem)v.findViewById(R.id.settings_comment_button);
        settings_comment_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                requestComment();
            }
        });

        // Initial state before any entry: password field visible, result text hidden and every
        // settings item hidden.
        handlePass(null);
        updateGui();

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Opens the keyboard on the password field each time the fragment starts.
        MyInput.showKeyboard(settings_password);
    }

    private void updateGui()
    {
        mDbHelper.open();
        String name = mDbHelper.getConfigName();
        String phone = mDbHelper.getConfigPhone();
        String eurobonus = mDbHelper.getConfigEurobonus();
        AccountInfo account = mDbHelper.getConfigAccountInfo();
        boolean nameLocked = mDbHelper.getConfigNameLocked();
        boolean phoneHidden = mDbHelper.getConfigPhoneHidden();
        long addressid = mDbHelper.getConfigFixedAddressId();
        // An address id of 0 means no fixed address, and both the text and the tooltip then show a
        // question mark.
        MyAddress address = addressid != 0 ? mDbHelper.fetchOrderAddress(addressid).getAddress() : null;
        ArrayList<String> carproperty = mDbHelper.fetchConfigCarproperty();
        long numPeople = mDbHelper.getConfigNumPeople();
        String comments = mDbHelper.getConfigComments();
        mDbHelper.close();

        settings_name_button.setText(MissingDetailsFragment.format(mDbHelper, name, phone, eurobonus, account));
        settings_name_button.setTooltip(MissingDetailsFragment.formatTooltip(getActivity(), mDbHelper, name, phone, eurobonus, account));
        settings_name_locked_button.setCheckedNoNotify(nameLocked);
        settings_phone_hidden_button.setCheckedNoNotify(phoneHidden);
        settings_address_button.setText(address != null ? address.toFormattedString(getActivity(), ", ") : "?");
        settings_address_button.setTooltip(address != null ? address.toFormattedString(getActivity(), "\n") : "?");
        settings_options_button.setProperties(mDbHelper, carproperty, numPeople, true);
        settings_comment_button.setText(comments);
    }

    /**
     * Called with null to set the initial locked state, and with the entered text to check it.
     */
    private void handlePass(String pwd)
    {
        boolean success = false;
        if (pwd != null) {
            String text = "<b>*</b>";
            text = text.replace("&", "<br />");

            // The entry is joined with a fixed character and the package name, hashed with MD5,
            // and compared with the stored hash string.
            String token = pwd + "\u5869" + getActivity().getPackageName();
            String pwdhash = MyStrings.md5FromUTF8(token);
            success = pwdhash.equals("PASSWORD_MD5_PLACEHOLDER");
            pwdhash.startsWith("PASSWORD_MD5_PLACEHOLDER".substring(0, 2));
            // The asterisk becomes an opening font span, in one colour for success and another for
            // failure, carrying the message; each closing parenthesis then closes that span, so
            // the bold message is fully coloured.
            text = text.replace("*", success ? "<font color=\"#ffc000\">Access granted.)" : "<font color=\"#ff8080\">Access denied.)");
            text = text.replace("(", "<font color=\"#c0c0ff\">");
            text = text.replace(")", "</font>");

            tablet_settings_text.setText(Html.fromHtml(text));

            // After any attempt the loop below hides the password field, and only handlePass(null)
            // in onCreateView shows it again, so a failed attempt leaves no prompt until the view
            // is recreated.
            MyInput.hideKeyboard(settings_password);
        }

        // showPassword means an attempt was made; it hides the field and shows the result text.
        boolean showPassword = pwd != null;
        boolean showSettings = success;
        boolean firstAfterEditText = false;
        // Only the menu items after the password field are hidden or shown by the password check.
        for (View v : Foreach.childrenOf(settings_menu)) {
            // The result text is matched before the flag test, so its visibility follows the
            // attempt wherever it sits in the menu.
            if (v == settings_password)
                v.setVisibility(showPassword ? View.GONE : View.VISIBLE);
            else if (v == tablet_settings_text)
                v.setVisibility(showPassword ? View.VISIBLE : View.GONE);
            else if (firstAfterEditText)
                v.setVisibility(showSettings ? View.VISIBLE : View.GONE);

            // The flag is set only after the field's own visibility is handled, so the field never
            // falls under the settings rule.
            if (v == settings_password)
                firstAfterEditText = true;
        }
        BaseMenuItem.setListPositions(settings_menu);
    }

    @Override
    public void onFragmentResult(int requestCode, CommonFragment lastFragment) {
        Log.d("DEBUG", "-- debug -- :: onFragmentResult(" + requestCode + ", " + lastFragment.getClass().getSimpleName() + ") --> MainMenuFragment");
        switch (requestCode) {
            case NAME_REQUEST_CODE:
                handleNameResult((MissingDetailsFragment)lastFragment);
                break;
            case ADDRESS_REQUEST_CODE:
                handleAddressResult((AddressListFragment)lastFragment);
                break;
            case OPTIONS_REQUEST_CODE:
                handleOptionsResult((OptionsFragment)lastFragment);
                break;
            case COMMENT_REQUEST_CODE:
                handleCommentResult((CommentFragment)lastFragment);
                break;
            default:
                break;
        }

        updateGui();
    }

    /**
     * Current values prefill the details fragment, and handleNameResult later replaces all four
     * stored values with whatever the fragment returns.
     */
    private void requestName()
    {
        mDbHelper.open();
        String name = mDbHelper.getConfigName();
        String phone = mDbHelper.getConfigPhone();
        String eurobonus = mDbHelper.getConfigEurobonus();
        AccountInfo account = mDbHelper.getConfigAccountInfo();
        mDbHelper.close();

        startFragmentForResult(
                MissingDetailsFragment.newInstance(phone, name, eurobonus, account, 0L, null, null, false, true),
                NAME_REQUEST_CODE
        );
    }

    private void handleNameResult(MissingDetailsFragment fragment)
    {
        mDbHelper.open();
        mDbHelper.setConfigName(fragment.getName());
        mDbHelper.setConfigPhone(fragment.getPhone());
        mDbHelper.setConfigEurobonus(fragment.getEurobonus());
        mDbHelper.setConfigAccountInfo(fragment.getAccount());
        mDbHelper.close();

        CommonUtilities.displayMessage(getActivity(), '¿', "ǽ");
    }

    /**
     * Stored at once with no refresh or message, unlike requestPhoneHidden.
     */
    private void requestNameLocked(boolean nameLocked)
    {
        mDbHelper.open();
        mDbHelper.setConfigNameLocked(nameLocked);
        mDbHelper.close();
    }

    private void requestPhoneHidden(boolean phoneHidden)
    {
        mDbHelper.open();
        mDbHelper.setConfigPhoneHidden(phoneHidden);
        mDbHelper.close();

        CommonUtilities.displayMessage(getActivity(), '¿', "ǽ");

        updateGui();
    }

    private void requestAddress()
    {
        // Address entry has two steps: free text from a dialog is geocoded, and the matches are
        // offered in an address list to pick from.
        InputDialogFragment dialog = InputDialogFragment.newInstance(
                R.string.address_input_title, "",
                new InputDialogFragment.OnInputValueSetListener()
                {
                    @Override
                    public boolean onValueSet(String v) {
                        // matches() requires the whole input to fit StreetNumberInAddress; then
                        // group 1 is passed on as the street number guess, otherwise null.
                        Matcher matcher = MyAddress.StreetNumberInAddress.matcher(v);
                        final String enteredAddressStreetNumberGuess = matcher.matches() ?
                                matcher.group(1) :
                                null;

                        final MyGeocoder.OnGetAddressByName onGetAddressByName = new MyGeocoder.OnGetAddressByName() {
                            @Override
                            public void handleGetAddressByName(List<Address> addresses) {
                                startFragmentForResult(
                                        AddressListFragment.newInstance(
                                                getString(R.string.address_input_choose),
                                                true,
                                                addresses,
                                                enteredAddressStreetNumberGuess),
                                        ADDRESS_REQUEST_CODE);
                            }
                        };

                        // The list fragment opens only when this lookup calls back with its
                        // addresses, not here.
                        MyGeocoder.getAddress(getActivity(), _handler, onGetAddressByName, v);

                        // Nothing is stored yet; the address is saved only after a choice from the
                        // list comes back to handleAddressResult.
                        return true;
                    }
                }
        );
        startDialogFragment(dialog, "inputdialog");
    }

    private void handleAddressResult(AddressListFragment fragment)
    {
        // An id that is null, empty or not a number makes Long.valueOf throw; the exception is
        // printed and addressid stays 0.
        String id = fragment.getAddressId_str();
        long addressid = 0;
        try {
            addressid = Long.valueOf(id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 0 is also the stored value for no fixed address, so neither a failed parse nor an id of
        // 0 changes the configured address, and no message is shown.
        if (addressid == 0) {
            return;
        }

        mDbHelper.open();
        mDbHelper.setConfigFixedAddressId(addressid);
        mDbHelper.close();

        CommonUtilities.displayMessage(getActivity(), '¿', "å");
    }

    private void requestOptions()
    {
        mDbHelper.open();
        ArrayList<String> carproperty = mDbHelper.fetchConfigCarproperty();
        // Passes the current selection, the full attribute list and the people count, so the
        // options screen starts from the stored state.
        ArrayList<OrderReply.Attribute> globalAttributes = mDbHelper.getCarpropertyList();
        long numPeople = mDbHelper.getConfigNumPeople();
        mDbHelper.close();

        startFragmentForResult(
                OptionsFragment.newInstance(carproperty, numPeople, globalAttributes, SpecialAttributes),
                OPTIONS_REQUEST_CODE
        );
    }

    private void handleOptionsResult(OptionsFragment fragment)
    {
        mDbHelper.open();
        // The returned attributes are handed to createConfigCarproperty, and the people count is
        // stored next to them.
        mDbHelper.createConfigCarproperty(fragment.getAttributes());
        mDbHelper.setConfigNumPeople(fragment.getNumPeople());
        mDbHelper.close();

        CommonUtilities.displayMessage(getActivity(), '¿', "æ");
    }

    private void requestComment()
    {
        mDbHelper.open();
        String comments = mDbHelper.getConfigComments();
        mDbHelper.close();

        // Opens the comment screen prefilled with the stored comment text.
        startFragmentForResult(
                CommentFragment.newInstance(comments, false),
                COMMENT_REQUEST_CODE
        );
    }

    private void handleCommentResult(CommentFragment fragment)
    {
        mDbHelper.open();
        mDbHelper.setConfigComments(fragment.getComment());
        mDbHelper.close();

        CommonUtilities.displayMessage(getActivity(), '¿', "ø");
    }

    /**
     * Keeps nothing across recreation; onCreateView runs handlePass(null) again, so a recreated
     * screen stays locked until the password is entered again.
     */
    @Override
    public void onSaveOrRestoreInstanceState(MyBundle saved) {
    }
}
