/*
 * Carries one order as fifteen private fields set together by the constructor: dates, name, phone,
 * origin and destination address ids, company id, an SMS setting, comments, booking reference,
 * payment account, data url, passenger count and fixed price. All but the id and fixed price can
 * be changed afterwards through setters. Date display is delegated to DisplayDateFormat. Car
 * attributes are not stored; fetchOrderAttributes fetches them from the database by order id each
 * time it is called.
 */
package dk.zalbenex.taxi.status;

import dk.pelvovia.common.DisplayDateFormat;
import dk.pelvovia.payment.AccountInfo;
import dk.zalbenex.taxi.database.DbAdapter;

import java.util.List;

public class OrderObject {
	private long _order_id;
	private long _order_date;
	private long _order_confirmed_date;
	private String _order_name;
	/**
	 * Origin and destination are held as ids, not address objects, so resolving them needs a
	 * separate lookup.
	 */
	private long _order_address_id;
	private long _order_destinationAddress_id;
	private long _order_company_id;
	private String _order_phone;
	private int _order_receiveSMS;
	private String _order_comments;
	private String _order_bookref;
    /**
     * Stored by reference as passed, and the getter returns that same object, so outside changes
     * to it show here.
     */
    private AccountInfo _order_accountInfo;
	private String _order_url;		// data url, if any
	private long _order_num_people;
	private String _order_fixedPrice;

    public OrderObject(long id, long date, long confirmed_date,  String name, long address_id, long destination_id, long company_id, String phone,
                       int receiveSMS, String comments, String bookref, AccountInfo accountInfo, String url, long num_people,
                       String fixedPrice) {
		_order_id = id;
		_order_date = date;
		_order_confirmed_date = confirmed_date;
		_order_name = name;
		_order_address_id = address_id;
		_order_destinationAddress_id = destination_id;
		_order_company_id = company_id;
		_order_phone = phone;
		_order_receiveSMS = receiveSMS;
		_order_comments = comments;
		_order_bookref = bookref;
        _order_accountInfo = accountInfo;
		_order_url = url;
		_order_num_people = num_people;
        _order_fixedPrice = fixedPrice;
	}

	public void setDate(long date) {
		_order_date = date;
	}

	public void setConfirmedDate(long date) {
		_order_confirmed_date = date;
	}

	public void setOrderName(String ordername) {
		_order_name = ordername;
	}

	public void setOrderAddress_id(long id) {
		_order_address_id = id;
	}

	public void setOrderDestinationAddress_id(long id) {
		_order_destinationAddress_id = id;
	}

    public void setOrderCompany_id(long id) {
		_order_company_id = id;
	}

	public void setOrderPhone(String phone) {
		_order_phone = phone;
	}

    public void setOrderReceiveSMS(int receiveSMS) {
        _order_receiveSMS = receiveSMS;
    }

	public void setOrderComments(String comments) {
		_order_comments = comments;
	}

	public void setOrderBookref(String bookref) {
		_order_bookref = bookref;
	}

    public void setOrderAccountInfo(AccountInfo accountInfo) {
        _order_accountInfo = accountInfo;
    }

    public void setOrderUrl(String url) {
        _order_url = url;
    }

    public void setOrderNumPeople(long num_people) {
        _order_num_people = num_people;
    }

    public long getOrderId() {
        return _order_id;
    }

	public long getDate() {
		return _order_date;
	}

    /**
     * Both branches format the same raw _order_date; the flag only picks formatWithToday over
     * format.
     */
    public String getDateFormatted(boolean today_tomorrow) {
        if (today_tomorrow) return DisplayDateFormat.formatWithToday(_order_date);
        else return DisplayDateFormat.format(_order_date);
    }

	public long getConfirmedDate() {
		return _order_confirmed_date;
	}

	public String getOrderName() {
		return _order_name;
	}

	public long getOrderAddress_id() {
		return _order_address_id;
	}

    public long getOrderDestinationAddress_id() {
		return _order_destinationAddress_id;
	}

    public long getOrderCompany_id() {
        return _order_company_id;
    }

    public String getOrderPhone() {
		return _order_phone;
	}

    public int getOrderReceiveSMS() {
        return _order_receiveSMS;
    }

	public String getOrderComments() {
		return _order_comments;
	}
	
	public String getOrderBookref() {
		return _order_bookref;
	}

    public AccountInfo getOrderAccountInfo() {
        return _order_accountInfo;
    }

    public String getOrderUrl() {
        return _order_url;
    }

    public long getOrderNumPeople() {
        return _order_num_people;
    }

    public String getOrderFixedPrice() {
        return _order_fixedPrice;
    }

    /**
     * Package-private and uncached: every call runs db.fetchOrderCarproperty with this order's id,
     * so repeated calls repeat the query and reflect the current database contents.
     */
    List<String> fetchOrderAttributes(DbAdapter db) {
        return db.fetchOrderCarproperty(_order_id);
    }
}
