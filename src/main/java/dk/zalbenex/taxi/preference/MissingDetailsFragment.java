/*
 * Collects the phone number, name and payment account for an order, pre-filled from the
 * newInstance arguments and carried across recreation by onSaveOrRestoreInstanceState.
 * onCreateView inflates the layout and wires fields and buttons in getGUIElements, then adds GDPR
 * consent prompts to the name and phone fields. onResume and onHiddenChanged rebuild the account
 * list from the database. Picking a row or confirming a department updates the shared _account,
 * _department, _initials and _project fields, which the getters hand to the caller. The Done
 * button finishes only when getPhone yields a number, and the static helpers turn stored details
 * into a one-line summary or a bold-labelled tooltip.
 */
package dk.zalbenex.taxi.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.payment.AccountInfo;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.utility.Foreach;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.utility.MyStrings;
import dk.pelvovia.view.ActionButton;
import dk.pelvovia.view.CheckedMenuItem;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.MyApplication;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.database.DbAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MissingDetailsFragment extends CommonFragment {
	/**
	 * The getters return _account, _department, _initials and _project, and choosing another
	 * account resets the last three.
	 */
	private String _phone, _name, _eurobonus, _initials, _project;
	private AccountInfo _account;
	private long _department;
	private boolean _allowLogin;
	private boolean _doNotHidePhone;
	private EditText _phoneField;
	private EditText _nameField;
	private EditText _eurobonusField;
	private ViewGroup _standardLayout;
	private ViewGroup _departmentLayout;
	private EditText _departmentEdit;
	private EditText _projectEdit;
	private EditText _initialsEdit;
	/**
	 * Account whose inclusive departmentMin..departmentMax range the department button checks
	 * input against.
	 */
	private OrderReply.Account _enteringDepartment;
	private ActionButton _departmentButton;
	private ActionButton _logIn, _addCard;
	private ListView _accountList;
	private Facebook _facebook;

	public static MissingDetailsFragment newInstance(String phone, String name, String eurobonus, AccountInfo account, long department, String initials, String project, boolean allowLogin) {
		// Shorthand that leaves _doNotHidePhone false.
		return newInstance(phone, name, eurobonus, account, department, initials, project, allowLogin, false);
	}

	public static MissingDetailsFragment newInstance(String phone, String name, String eurobonus, AccountInfo account, long department, String initials, String project, boolean allowLogin, boolean doNotHidePhone) {
		// Sets the fields directly on the new instance, and each one is also listed in
		// onSaveOrRestoreInstanceState.
		MissingDetailsFragment it = new MissingDetailsFragment();
		it._phone = phone;
		it._name = name;
		it._eurobonus = eurobonus;
		it._account = account;
		it._department = department;
		it._initials = initials;
		it._project = project;
		it._allowLogin = allowLogin;
		it._doNotHidePhone = doNotHidePhone;

		return it;
	}

	/**
	 * One method serves both directions: every field goes through b.val and takes back its result,
	 * so a field added to the class needs a line here too.
	 */
	public void onSaveOrRestoreInstanceState(MyBundle b) {
		_phone = b.val(_phone);
		_name = b.val(_name);
		_eurobonus = b.val(_eurobonus);
		_account = b.val(_account);
		_department = b.val(_department);
		_initials = b.val(_initials);
		_project = b.val(_project);
		_allowLogin = b.val(_allowLogin);
		_doNotHidePhone = b.val(_doNotHidePhone);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.missingdetails, container, false);

		// Must run before the listeners below, since it assigns _nameField and _phoneField, which
		// they attach to.
		getGUIElements(v);

		// The helper gets the standard account layout, and onActivityResult offers each result to
		// it first.
		_facebook = Facebook.create(getActivity(), inflater, mDbHelper, (ViewGroup) v.findViewById(R.id.account_standard_layout));

		//Avoid keyboard opening on startup
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		_nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					Tracker t = ((MyApp) getActivity().getApplication()).getTracker();
					t.send(new HitBuilders.EventBuilder()
							.setCategory("Personal info")
							.setAction("Main option")
							.setLabel("Edit name")
							.build());

					// Consent is stored per field in a separate "gdpr_settings" file, and until
					// name_status is true every focus gain on the name field shows the dialog
					// again.
					SharedPreferences preferences = getActivity().getSharedPreferences("gdpr_settings",
							Context.MODE_PRIVATE);
					final Boolean isChecked = preferences.getBoolean("name_status",false);

					if(!isChecked) {
						new android.app.AlertDialog.Builder(getActivity())
								.setTitle(R.string.gpdr_field_dialog_title)
								.setMessage(R.string.gpdr_field_dialog_message_name)
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										SharedPreferences preferences = getActivity().getSharedPreferences("gdpr_settings",
												Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = preferences.edit();
										// commit writes synchronously, so the flag is stored
										// before the dialog closes.
										editor.putBoolean("name_status",true);
										editor.commit();
									}
								})
								.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Declining only drops focus and stores nothing, so the
										// next focus asks again.
										_nameField.clearFocus();
									}
								}).create().show();
					}
				}
			}
		});

		// Same consent flow as the name field, keyed by phone_status.
		_phoneField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					Tracker t = ((MyApp) getActivity().getApplication()).getTracker();
					t.send(new HitBuilders.EventBuilder()
							.setCategory("Personal info")
							.setAction("Main option")
							.setLabel("Edit phone number")
							.build());

					SharedPreferences preferences = getActivity().getSharedPreferences("gdpr_settings",
							Context.MODE_PRIVATE);
					final Boolean isChecked = preferences.getBoolean("phone_status",false);

					if(!isChecked) {
						new android.app.AlertDialog.Builder(getActivity())
								.setTitle(R.string.gpdr_field_dialog_title)
								.setMessage(R.string.gpdr_field_dialog_message_phone)
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										SharedPreferences preferences = getActivity().getSharedPreferences("gdpr_settings",
												Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = preferences.edit();
										editor.putBoolean("phone_status",true);
										editor.commit();
									}
								})
								.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										_phoneField.clearFocus();
									}
								}).create().show();
					}
				}
			}
		});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rebuilt on each resume, so the list matches the database after returning from screens
		// such as AccountFragment.
		updateAccountList();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		// A fragment shown again after being hidden gets no onResume, so the list is refreshed
		// here as well.
		if (!hidden) {
			updateAccountList();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void finish() {
		// getPhone returns null only when the field text is not all digits and no phone was passed
		// in, and then a toast is shown and the screen stays open.
		String p = getPhone();
		if (p == null)
			MyApplication.INSTANCE.longToast(getString(R.string.missing_number));
		else
			super.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the Facebook helper consumes the result, the method returns without calling the
		// superclass.
		if (_facebook.onActivityResult(requestCode, resultCode, data)) {
			Tracker t = ((MyApp) getActivity().getApplication()).getTracker();
			t.send(new HitBuilders.EventBuilder()
					.setCategory("Personal info")
					.setAction("Main option")
					.setLabel("Login with facebook fail")
					.build());
			return;
		}

		Tracker t = ((MyApp) getActivity().getApplication()).getTracker();
		t.send(new HitBuilders.EventBuilder()
				.setCategory("Personal info")
				.setAction("Main option")
				.setLabel("Login with facebook success")
				.build());

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checkable row for one account. The adapter reuses rows, so setAccount must reset both the
	 * title and the check state.
	 */
	private class AccountListItem extends CheckedMenuItem implements CheckedMenuItem.OnCheckedChangeListener {
		private AccountInfo _itemAccount;

		public AccountListItem() {
			super(MissingDetailsFragment.this.getActivity(), true);
			setOnCheckedChangeListener(this);
		}

		void setAccount(AccountInfo acc) {
			_itemAccount = acc;
			setTitleText(_itemAccount.getLabel(mDbHelper));
			// Sets the tick without firing onChecked, so filling a row cannot change the
			// selection.
			setCheckedNoNotify(_itemAccount.equals(_account));
		}

		public void onChecked(CheckedMenuItem sender, boolean checked) {

			Tracker t = ((MyApp) getActivity().getApplication()).getTracker();
			t.send(new HitBuilders.EventBuilder()
					.setCategory("Personal info")
					.setAction("Main option")
					.setLabel("Select account")
					.build());

			// Unticking the selected row falls back to no account.
			_account = checked ? _itemAccount : AccountInfo.noAccount();
			// Department, initials and project belong to the previous account, so any change
			// clears them.
			_department = 0;
			_initials = null;
			_project = null;

			// Re-reads the check state from _account, which now agrees with checked.
			setAccount(_itemAccount);
		}

		@Override
		protected void onVisibilityChanged(View changedView, int vis) {
			super.onVisibilityChanged(changedView, vis);
			// On becoming visible the row refreshes itself, but only when the database holds at
			// least one account number.
			if (vis == VISIBLE) {
				mDbHelper.open();
				List<OrderReply.Account> accounts = mDbHelper.getAccountList();
				mDbHelper.close();
				if (accounts.size() > 0) {
					setAccount(_itemAccount);
				}
			}
		}
	}

	public String getPhone() {
		String phone = _phoneField.getText().toString();

		// Anything other than one or more digits, including an empty field or "12 34", falls back
		// to the phone given at creation, which may be null.
		if (!phone.matches("^\\d+$")) phone = _phone;

		return phone;
	}

	public String getName() {
		return _nameField.getText().toString();
	}

	public String getEurobonus() {
		return "";
	}

	public AccountInfo getAccount() {
		return _account;
	}

	public long getDepartment() {
		return _department;
	}

	public String getInitials() {
		return _initials;
	}

	public String getProject() {
		return _project;
	}

	private void getGUIElements(View v) {
		_standardLayout = (ViewGroup) v.findViewById(R.id.account_standard_layout);
		TextView title = (TextView) v.findViewById(R.id.missingdetails_title);

		_phoneField = (EditText) v.findViewById(R.id.missingdetails_phone);
		_phoneField.setText(_phone);
		// Caps input at 14 characters.
		_phoneField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
		// Whitespace-only values count as missing.
		boolean phonePresent = _phone != null && !_phone.trim().isEmpty();
		TextView phoneTitle = (TextView) v.findViewById(R.id.missingdetails_phone_title);
		TextView phoneFooter = (TextView) v.findViewById(R.id.missingdetails_phone_footer);

		_nameField = (EditText) v.findViewById(R.id.missingdetails_name);
		_nameField.setText(_name);
		boolean namePresent = _name != null && !_name.trim().isEmpty();

		TextView eurobonusTitle = (TextView) v.findViewById(R.id.missingdetails_eurobonus_title);

		// The alternate title is used only when both name and phone were supplied, and otherwise
		// the layout's own title stays.
		if (namePresent && phonePresent) {
			title.setText(getString(R.string.missingdetails_details_title));
		}

		Button b = (Button) v.findViewById(R.id.missingdetails_done_button);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Done goes on only when the bonus check passes, and finish may still refuse when
				// there is no phone number.
				if(checkEurobonus()) {
					finish();
				}
			}
		});

		_accountList = (ListView) v.findViewById(R.id.account_list);
		_departmentLayout = (ViewGroup) v.findViewById(R.id.account_department_layout);
		_departmentEdit = (EditText) v.findViewById(R.id.account_department_edit);
		_projectEdit = (EditText) v.findViewById(R.id.account_project_edit);
		_initialsEdit = (EditText) v.findViewById(R.id.account_initials_edit);
		_departmentButton = (ActionButton) v.findViewById(R.id.account_department_button);
		_departmentButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View vv) {
				try {
					// Empty or non-numeric input throws NumberFormatException. It is swallowed, so
					// the selection stays as it was.
					long d = Long.valueOf(_departmentEdit.getText().toString());
					String initials = _initialsEdit.getText().toString();
					String project = _projectEdit.getText().toString();
					// Bounds are inclusive: with a range of 100 to 199, both 100 and 199 are
					// accepted, while 200 leaves the previous selection untouched.
					if (_enteringDepartment.departmentMin <= d && d <= _enteringDepartment.departmentMax) {
						_department = d;
						_initials = initials;
						_project = project;
						// Accepting a department also selects its account.
						_account = AccountInfo.accountId(_enteringDepartment.num);
					}
				} catch (NumberFormatException nfe) {
				}
				// Runs whether or not the entry was accepted and returns to the standard layout.
				showEnterDepartment(false);
			}
		});

		// Without _allowLogin the login button keeps the layout's visibility and gets no click
		// handler.
		if (_allowLogin) {
			_logIn = (ActionButton) v.findViewById(R.id.account_login);
			_logIn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Tracker t = ((MyApp) getActivity().getApplication()).getTracker();
					t.send(new HitBuilders.EventBuilder()
							.setCategory("Personal info")
							.setAction("Main option")
							.setLabel("Use account")
							.build());

					startFragment(AccountFragment.newInstance());
				}
			});
			_logIn.setVisibility(View.VISIBLE);
		}
	}

	private boolean checkEurobonus() {
		if(_eurobonusField != null){
			// Uppercases the field in place first, so the user sees the normalised value even when
			// it is rejected.
			_eurobonusField.setText(_eurobonusField.getText().toString().toUpperCase());
			String input = _eurobonusField.getText().toString();
			Pattern ebPattern = Pattern.compile("^EB\\d{9}$");
			// Empty input is allowed. A non-empty value must be EB followed by exactly nine
			// digits, e.g. EB123456789.
			if(input.length() != 0) {
				Matcher matcher = ebPattern.matcher(input);
				boolean matchesFormat = matcher.matches();

				if (matchesFormat == false || input.length() < 11) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(R.string.missingdetails_eurobonus);
					builder.setMessage(R.string.missingdetails_eurobonus_wrong_format);
					builder.setPositiveButton(R.string.alert_dialog_ok, null);
					builder.show();
					return false;
				}
			}
			return true;
		}
		// With no bonus field there is nothing to check.
		return true;

	}

	private void updateAccountList() {
		// Both lists are read within one open/close of the helper.
		mDbHelper.open();
		List<OrderReply.Account> accounts = mDbHelper.getAccountList();
		JSONArray subs = mDbHelper.getConfigPaymentSubscriptions();
		mDbHelper.close();

		// Account numbers come first, then ePay subscriptions, each in the order the helper
		// returns them.
		List<AccountInfo> allAccounts = new ArrayList<AccountInfo>();
		for (OrderReply.Account a : accounts)
			allAccounts.add(AccountInfo.accountId(a.num));
		for (JSONObject sub : (Iterable<JSONObject>) (Iterable) Foreach.iterator(subs))
			allAccounts.add(AccountInfo.ePay(sub));

		// The resource id is 0 because getView is overridden and builds its own rows.
		_accountList.setAdapter(new ArrayAdapter<AccountInfo>(getActivity(), 0, allAccounts) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				AccountListItem it;
				// Recycled views can be cast because this adapter creates no other kind of row.
				if (convertView != null)
					it = (AccountListItem) convertView;
				else
					it = new AccountListItem();
				// Flags the first and last rows, and a one-row list gets both flags.
				it.setListPosition(position == 0, position == getCount() - 1);
				it.setAccount(getItem(position));
				return it;
			}
		});
	}

	private void showEnterDepartment(boolean enter) {
		// Exactly one of the standard and department layouts is visible at a time.
		_standardLayout.setVisibility(enter ? View.GONE : View.VISIBLE);
		_departmentLayout.setVisibility(enter ? View.VISIBLE : View.GONE);
	}

	/**
	 * Produces "phone : name : account" with "?" for any null or empty part, e.g. a null phone,
	 * name Ann and an empty label give "? : Ann : ?".
	 */
	public static String format(DbAdapter dbHelper, String phone, String name, String eurobonus, AccountInfo account) {
		// The label lookup needs the database open, and it is closed again right after.
		dbHelper.open();
		String accountLabel = account.getLabel(dbHelper);
		dbHelper.close();

		phone = phone == null || phone.isEmpty() ? "?" : phone;
		name = name == null || name.isEmpty() ? "?" : name;

		String s = phone + " : " + name;
		s += " : " + (!MyStrings.emptyOrNull(accountLabel) ? accountLabel : "?");
		return s;
	}

	/**
	 * Takes name before phone, unlike format.
	 */
	public static CharSequence formatTooltip(Context ctx, DbAdapter dbHelper, String name, String phone, String eurobonus, AccountInfo account) {
		dbHelper.open();
		String accountLabel = account.getLabel(dbHelper);
		dbHelper.close();

		SpannableStringBuilder b = new SpannableStringBuilder();

		int pos0, pos1;

		phone = phone == null || phone.isEmpty() ? "?" : phone;
		name = name == null || name.isEmpty() ? "?" : name;

		pos0 = b.length();
		b.append(ctx.getString(R.string.missingdetails_name));
		pos1 = b.length();
		StyleSpan bold = new StyleSpan(Typeface.BOLD);
		// Exclusive-exclusive bounds keep the bold from spreading to the ": value" text appended
		// after it.
		b.setSpan(bold, pos0, pos1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		b.append(": ");
		b.append(name);
		b.append('\n');

		pos0 = b.length();
		b.append(ctx.getString(R.string.missingdetails_phone));
		pos1 = b.length();
		bold = new StyleSpan(Typeface.BOLD);
		b.setSpan(bold, pos0, pos1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		b.append(": ");
		b.append(phone);

		// A null label leaves out the account line, while an empty one shows "?".
		if(accountLabel != null) {
			b.append('\n');
			pos0 = b.length();
			b.append(ctx.getString(R.string.account_number_prefix));
			pos1 = b.length();
			bold = new StyleSpan(Typeface.BOLD);
			b.setSpan(bold, pos0, pos1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			b.append(": ");
			b.append(accountLabel.isEmpty() ? "?" : accountLabel);
		}

		return b;
	}
}
