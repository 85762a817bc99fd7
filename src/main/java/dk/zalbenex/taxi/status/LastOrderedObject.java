/*
 * Records a recently ordered entry: its own id, a date, a list position and the id of the address
 * that was ordered, not the address itself. The id is fixed; the other three have setters.
 */
package dk.zalbenex.taxi.status;

public class LastOrderedObject {
	long _lastOrdered_id;
	long _lastOrdered_date;
    long _lastOrdered_listindex;
    long _lastOrdered_address_id;

	public LastOrderedObject(long id, long date, long listindex, long address_id) {
		_lastOrdered_id = id;
		_lastOrdered_date = date;
        _lastOrdered_listindex = listindex;
        _lastOrdered_address_id = address_id;
	}
	
	public void setDate(long date) {
		_lastOrdered_date = date;
	}

    public void setListIndex(long listindex) {
        _lastOrdered_listindex = listindex;
    }

    public void setAddress_id(long address_id) {
        _lastOrdered_address_id = address_id;
    }

	public long getId() {
		return _lastOrdered_id;
	}

    /**
     * Decimal string of the id, e.g. 42 gives "42".
     */
    public String getId_str() {
        return Long.toString(_lastOrdered_id);
    }

	public long getDate() {
		return _lastOrdered_date;
	}

    public long getListIndex() {
        return _lastOrdered_listindex;
    }

    public long getAddress_id() {
        return _lastOrdered_address_id;
    }
}
