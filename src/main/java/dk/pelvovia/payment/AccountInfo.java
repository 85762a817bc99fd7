package dk.pelvovia.payment;

import android.os.Parcel;
import android.os.Parcelable;

import dk.pelvovia.utility.MyStrings;
import dk.zalbenex.taxi.database.DbAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment the user picked: no account (type ""), an account ("account", accountId) or an ePay
 * subscription ("ePay", subscription). Stored as the JSON text of toJson(); "{}" is no account.
 */
public class AccountInfo implements Parcelable {
	public static final String TYPE_ACCOUNT = "account";
	public static final String TYPE_EPAY = "ePay";

	public String type = "";
	public String accountId;
	public JSONObject subscription;

	public static final Parcelable.Creator<AccountInfo> CREATOR
			= new Parcelable.Creator<AccountInfo>() {
		public AccountInfo createFromParcel(Parcel in) {
			return new AccountInfo(in.readString());
		}

		public AccountInfo[] newArray(int size) {
			return new AccountInfo[size];
		}
	};

	private AccountInfo() { }

	/**
	 * Reads the text of toJson(). Text that is not JSON is taken as a plain account number, as
	 * stored before; empty text is no account.
	 */
	public AccountInfo(String json) {
		if (MyStrings.emptyOrNull(json))
			return;
		try {
			JSONObject o = new JSONObject(json);
			type = o.optString("type", "");
			accountId = o.optString("accountId", null);
			subscription = o.optJSONObject("subscription");
		} catch (JSONException e) {
			type = TYPE_ACCOUNT;
			accountId = json;
		}
	}

	public static AccountInfo noAccount() {
		return new AccountInfo();
	}

	public static AccountInfo accountId(String num) {
		AccountInfo a = new AccountInfo();
		a.type = TYPE_ACCOUNT;
		a.accountId = num;
		return a;
	}

	public static AccountInfo ePay(JSONObject sub) {
		AccountInfo a = new AccountInfo();
		a.type = TYPE_EPAY;
		a.subscription = sub;
		return a;
	}

	public String toJson() {
		JSONObject o = new JSONObject();
		try {
			if (!isEmpty())
				o.put("type", type);
			o.putOpt("accountId", accountId);
			o.putOpt("subscription", subscription);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o.toString();
	}

	public boolean isEmpty() {
		return MyStrings.emptyOrNull(type);
	}

	/**
	 * The account's name, or its number when the name is unknown; the card of a subscription; null
	 * for no account. The database is opened around the lookup (an account row binds its label
	 * while the database is closed).
	 */
	public String getLabel(DbAdapter db) {
		switch (MyStrings.nullToEmpty(type)) {
			case TYPE_ACCOUNT:
				db.open();
				String name = db.getAccountName(accountId);
				db.close();
				return name != null ? name : accountId;
			case TYPE_EPAY:
				return ("ePay " + (subscription != null ? subscription.optString("cardno", "") : "")).trim();
			default:
				return null;
		}
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof AccountInfo) && toJson().equals(((AccountInfo) o).toJson());
	}

	@Override
	public int hashCode() {
		return toJson().hashCode();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(toJson());
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
