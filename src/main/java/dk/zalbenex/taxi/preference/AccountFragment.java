/*
 * Runs the account login screen. It fills the username and password fields from DbAdapter and
 * writes each user edit back. It checks the stored credentials with a customer-config
 * OrderRequest, both when the view is created and when the login button is pressed. On a
 * successful reply it stores the personal name, settings, accounts and car properties and switches
 * to the logged-in view. On a failed reply it falls back to the logged-out view. Every database
 * access is a short open/close pair. In startup mode, success hands control to AccountLogin
 * instead of showing the logged-in view.
 */
package dk.zalbenex.taxi.preference;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.payment.AccountInfo;
import dk.pelvovia.protocol.AnswerCode;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.protocol.OrderRequest;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.view.ActionButton;
import dk.pelvovia.view.EditableTextMenuItem;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.common.AlertDialogFragment;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.common.CommonUtilities;
import dk.zalbenex.taxi.config.Config;
import dk.zalbenex.taxi.config.StdAttribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AccountFragment extends CommonFragment {

	/**
	 * In startup mode the Done button is hidden and a successful login calls proceedToMain on the
	 * host activity, cast to AccountLogin.
	 */
	private boolean isStartUpScreen;

	private Button _doneButton;
	private View _accountBox;
	private EditableTextMenuItem _username, _password;
	private TextView _accountName, _accountEmail;
	private ActionButton _logIn, _logOut;
	private ProgressBar _progress;

	public static AccountFragment newInstance() {
		return newInstance(false);
	}

	/**
	 * The Boolean parameter is unboxed when assigned, so passing null throws a
	 * NullPointerException.
	 */
	public static AccountFragment newInstance(Boolean isStartUpScreen) {
		AccountFragment f = new AccountFragment();
		f.isStartUpScreen = isStartUpScreen;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Tracker t = ((MyApp) getActivity().getApplication()).getTracker();
		t.setScreenName("Account options");
		t.send(new HitBuilders.AppViewBuilder().build());

		View v = inflater.inflate(R.layout.account, container, false);

		_doneButton = (Button) v.findViewById(R.id.account_done_button);
		_username = (EditableTextMenuItem) v.findViewById(R.id.account_username);
		_password = (EditableTextMenuItem) v.findViewById(R.id.account_password);
		_logIn = (ActionButton) v.findViewById(R.id.account_login);
		_logOut = (ActionButton) v.findViewById(R.id.account_logout);
		_accountBox = v.findViewById(R.id.account_box);
		_accountName = (TextView) v.findViewById(R.id.account_name);
		_accountEmail = (TextView) v.findViewById(R.id.account_email);
		_progress = (ProgressBar) v.findViewById(R.id.progress);

		mDbHelper.open();
		_username.setText(mDbHelper.getConfigUsername());
		_password.setText(mDbHelper.getConfigPassword());
		mDbHelper.close();
		
		// The login button's enabled state is set once per field, each field passed as its own
		// reason, and each field's listener below updates it again.
		_logIn.setEnabledBecause(_username, !_username.getText().isEmpty());
		_logIn.setEnabledBecause(_password, !_password.getText().isEmpty());

		if (!isStartUpScreen) {
			_doneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		} else {
			// INVISIBLE rather than GONE keeps the button's space in the layout.
			_doneButton.setVisibility(View.INVISIBLE);
		}

		_username.setOnTextChangedListener(new EditableTextMenuItem.OnTextChangedListener() {
			@Override
			public void onTextEdited(String newText, boolean userInput, boolean newTextCommitted) {

				AccountFragment.this._logIn.setEnabledBecause(_username, !newText.isEmpty());

				// Changes not flagged as user input only update the button and are not written to
				// the database.
				if (!userInput) {
					return;
				}
				mDbHelper.open();
				mDbHelper.setConfigUsername(newText);
				mDbHelper.close();
			}
		});

		_password.setOnTextChangedListener(new EditableTextMenuItem.OnTextChangedListener() {
			@Override
			public void onTextEdited(String newText, boolean userInput, boolean newTextCommitted) {

				AccountFragment.this._logIn.setEnabledBecause(_password, !newText.isEmpty());

				if (!userInput) {
					return;
				}
				mDbHelper.open();
				mDbHelper.setConfigPassword(newText);
				mDbHelper.close();
			}
		});

		_logIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logIn();
			}
		});

		_logOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logOut();
			}
		});

		// No button press has happened yet, so this automatic attempt with stored credentials
		// shows no error dialogs.
		sendCustomerConfigRequest();

		return v;
	}

	/**
	 * True only while logIn runs. sendCustomerConfigRequest reads it synchronously and the
	 * callback keeps its own copy, so resetting it afterwards does not affect the reply.
	 */
	private boolean _didPressLoginButton;

	private void logIn() {
		_didPressLoginButton = true;

		// The request below reads the credentials from the database, which the text listeners
		// fill, not from the fields.
		_username.stopEditing(false);
		_password.stopEditing(false);

		sendCustomerConfigRequest();

		_didPressLoginButton = false;
	}

	private void logOut() {
		// The screen is reset first, then the stored account data is cleared and the login change
		// is broadcast.
		setLogoutState();
		clearAccountData();
	}

	private void setLoginState() {
		_logIn.setVisibility(View.GONE);
		_logOut.setVisibility(View.VISIBLE);

		_username.setVisibility(View.GONE);
		_password.setVisibility(View.GONE);

		showAccountData(true);
	}

	private void setLogoutState() {

		_logIn.setVisibility(View.VISIBLE);
		_logOut.setVisibility(View.GONE);

		_username.setVisibility(View.VISIBLE);
		_password.setVisibility(View.VISIBLE);

		_username.setText("");
		_password.setText("");

		showAccountData(false);
	}

	private void showAccountData(boolean show) {

		final int visibility = show ? View.VISIBLE : View.GONE;
		_accountBox.setVisibility(visibility);
	}

	/**
	 * Leaves storage in the logged-out state. It clears the login flag, sets the account to
	 * noAccount, empties the name, password and username, sets max days to -1 and empties both
	 * lists. It then broadcasts SETTINGS_CHANGED_LOGIN.
	 */
	private void clearAccountData() {

		showAccountData(false);

		mDbHelper.open();

		mDbHelper.setConfigIsLoggedIn(false);
		mDbHelper.setConfigAccountInfo(AccountInfo.noAccount());
		mDbHelper.setConfigAccountName("");
		mDbHelper.setConfigPassword("");
		mDbHelper.setConfigUsername("");
		mDbHelper.setConfigAccountMaxDays(-1);

		mDbHelper.setAccountList(Collections.<OrderReply.Account> emptyList());
		mDbHelper.setCarpropertyList(Collections.<OrderReply.Attribute> emptyList());

		mDbHelper.close();
		
		CommonUtilities.displayMessage(getActivity(), CommonUtilities.SETTINGS_CHANGED, CommonUtilities.SETTINGS_CHANGED_LOGIN);
	}

	/**
	 * If either stored credential is empty, no request is sent and the logged-out view is shown.
	 * Otherwise the request carries the stored phone as user identification plus the customer
	 * credentials and is sent asynchronously. The finally block closes the database on every path,
	 * including the early return.
	 */
	private void sendCustomerConfigRequest() {

		_progress.setVisibility(View.VISIBLE);

		mDbHelper.open();

		try {
			String customer = mDbHelper.getConfigUsername();
			String password = mDbHelper.getConfigPassword();

			if (customer.isEmpty() || password.isEmpty()) {
				_progress.setVisibility(View.GONE);
				setLogoutState();
				return;
			}

			OrderRequest cfgRequest = new OrderRequest(getApplicationContext());
			cfgRequest.setUserIdentification(mDbHelper.getConfigPhone());
			cfgRequest.setCustomerIdentification(customer, password);
			cfgRequest.generateCustomerConfigRequest();

			if (_didPressLoginButton)
				_progress.setVisibility(View.VISIBLE);

			cfgRequest.send(new CustomerConfigCallback(_didPressLoginButton));

		} catch (NullPointerException e) {
			Log.e("DEBUG", "Logging in failed: " + e.getMessage() + "\n" + Log.getStackTraceString(e));
		} finally {
			mDbHelper.close();
		}
	}

	// filter out all profile properties not checked for this user
	// and also:
	// sort properties with the standard attributes first
	// this is to ensure those common properties always appears in same order
	public static ArrayList<String> filterAttributes(List<OrderReply.Attribute> attributeList,
			List<String> customerProperties) {

		// Example: standard codes [A, B], customerProperties [B, X], attributeList [X unchecked, Y
		// checked, B checked]. Result: [B, X, Y]. A is skipped because the customer lacks it, and
		// B is not added twice. A customer code found in neither list is dropped.
		ArrayList<String> newPropertiesWithBasicPropertiesFirst = new ArrayList<String>();
		for (StdAttribute a : Config.ATTRIBUTE_LIST) {
			if (customerProperties.contains(a.code)) {
				if (!newPropertiesWithBasicPropertiesFirst.contains(a.code)) {
					newPropertiesWithBasicPropertiesFirst.add(a.code);
				}
			}
		}

		for (OrderReply.Attribute a : attributeList) {
			if (a.checked || customerProperties.contains(a.code)) {
				if (!newPropertiesWithBasicPropertiesFirst.contains(a.code)) {
					newPropertiesWithBasicPropertiesFirst.add(a.code);
				}
			}
		}

		return newPropertiesWithBasicPropertiesFirst;
	}

	/**
	 * Errors become dialogs only when the attempt came from the login button.
	 */
	private class CustomerConfigCallback implements OrderRequest.Callback {

		private boolean _showErrors;

		public CustomerConfigCallback(boolean showErrors) {
			_showErrors = showErrors;
		}

		@Override
		public void onReply(OrderReply reply, Exception exception) {

			_progress.setVisibility(View.GONE);
			
			Log.d("DEBUG", "-- debug -- :: CustomerConfigCallback --> AccountFragment");
			
			// With the fragment detached, the reply is dropped and nothing is stored.
			if (getActivity() == null) {
				Log.d("DEBUG", "Activity missing (probably closed). Login attempt voided.");
				setLogoutState();
				return;
			}

			if (_showErrors)
				_progress.setVisibility(View.GONE);

			// A missing reply only resets the view and keeps the stored data, whereas an error
			// answer code below also clears the account data.
			if (reply == null) {
				setLogoutState();

				if (_showErrors)
					startDialogFragment(AlertDialogFragment.newInstance(R.string.order_error_generic_title,
							R.string.order_error_generic), "alertdialog");

				return;
			}

			if (reply.getAnswerCode().isError()) {
				setLogoutState();
				clearAccountData();

				if (_showErrors)
					startDialogFragment(AlertDialogFragment.newInstance(reply.getAnswerCode().getTitle(), reply
							.getAnswerCode().getMessage()), "alertdialog");

				return;
			}

			// we got this far, then log in was successful.

			mDbHelper.open();

			mDbHelper.setConfigIsLoggedIn(true);

			OrderReply.Personal p = reply.getPersonal();
			_accountName.setText(p.firstName + " " + p.lastName);
			_accountEmail.setText(p.email);

			// The personal name fills the configured name only when that is empty, so a name
			// already set is kept.
			if (mDbHelper.getConfigName().isEmpty()) {
				mDbHelper.setConfigName(p.firstName + " " + p.lastName);
			}

			OrderReply.Settings s = reply.getSettings();
			mDbHelper.setConfigAccountMaxDays(s.preorderMaxDays);

			// Read before the lists are replaced, so an account chosen earlier stays selected.
			boolean accountHasBeenSet = !mDbHelper.getConfigAccountInfo().isEmpty();

			List<OrderReply.Account> accountList = reply.getAccountList();
			// The list is adjusted in place before being stored, so stored names and added
			// accounts match what the loop below sees.
			handleSpecialCases(s, accountList);
			mDbHelper.setAccountList(accountList);

			List<OrderReply.Attribute> attributeList = reply.getAttributeList();
			mDbHelper.setCarpropertyList(attributeList);

			for (final OrderReply.Account a : accountList) {

				// Only the first checked account is taken; once the flag is set, later checked
				// accounts are ignored.
				if (!accountHasBeenSet && a.checked) {

					AccountInfo i = AccountInfo.accountId(a.num);

					mDbHelper.setConfigAccountInfo(i);
					mDbHelper.setConfigAccountName(a.name);

					accountHasBeenSet = true;
				}
			}

			// Neither an earlier choice nor a checked account means no account is selected.
			if (!accountHasBeenSet) {
				mDbHelper.setConfigAccountInfo(AccountInfo.noAccount());
				mDbHelper.setConfigAccountName("");
			}

			mDbHelper.close();

			if (isStartUpScreen) {
				((AccountLogin) getActivity()).proceedToMain();
			} else {
				setLoginState();
			}
			
			CommonUtilities.displayMessage(getActivity(), CommonUtilities.SETTINGS_CHANGED, CommonUtilities.SETTINGS_CHANGED_LOGIN);

		}
	}

	/**
	 * With a non-empty list, an account whose name equals its number gets the prefix string: name
	 * "1234" with number "1234" becomes the prefix + " 1234". With an empty list, the reply's
	 * layout name is compared with each listed one, and at most one synthetic account is added
	 * because the names differ.
	 */
	private void handleSpecialCases(OrderReply.Settings s, List<OrderReply.Account> accountList) {

		if (!accountList.isEmpty()) {

			for (OrderReply.Account a : accountList) {
				if (a.name.equals(a.num)) {
					a.name = getString(R.string.account_number_prefix) + " " + a.name;
				}
			}

			return;
		}

		handleSpecialCase(s, accountList, "novo_nordisk", "Client Alpha", "CA", 540000, 1, 5999);
		handleSpecialCase(s, accountList, "nne_pharmaplan", "Client Bravo", "CB", 520000, 2000, 2999);
		handleSpecialCase(s, accountList, "nne_pharmaplan_projektnr", "Client Bravo \u2013 Projektnr", "CBp", 545000, 0, 0);
		handleSpecialCase(s, accountList, "nnit", "Client Charlie", "CC", 547000, 1, 1999);
		handleSpecialCase(s, accountList, "novo", "Client Delta", "CD", 525000, 1, 1999);
		handleSpecialCase(s, accountList, "novozymes", "CLIENT ECHO", "CE", 530000, 1, 4999);
	}

	private void handleSpecialCase(OrderReply.Settings s, List<OrderReply.Account> accountList, String layoutName,
			String name, String shortName, long accountNumber, long departmentMin, long departmentMax) {

		// The added account is marked checked, so the callback selects it when no account was set
		// before.
		if (s.layoutName.equals(layoutName)) {

			final OrderReply.Account a = new OrderReply.Account();

			a.num = String.valueOf(accountNumber);
			a.name = name;
			a.checked = true;
			a.departmentMin = departmentMin;
			a.departmentMax = departmentMax;

			accountList.add(a);
		}
	}

	@Override
	public void onSaveOrRestoreInstanceState(MyBundle state) {
		// The same call serves saving and restoring, keeping the startup mode across recreation.
		isStartUpScreen = state.val(isStartUpScreen);
	}

}
