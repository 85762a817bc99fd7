/*
 * Holds one status entry built from string fields, turning the date and order id into longs and
 * the type string into a StatusState, both in the constructor and in the setters. The getters
 * return the stored values; the date can also be formatted for display, and the type can be turned
 * back into its numeric string.
 */
package dk.zalbenex.taxi.status;

import dk.pelvovia.common.DisplayDateFormat;
import dk.zalbenex.taxi.status.StatusDetailedFragment.StatusState;

public class StatusObject {
    long _date;
    String _status_id;
    StatusState _status_type;
    String _status_text;
    String _status_data1;
    String _status_data2;
    String _status_data3;
    /**
     * Set only by the constructor.
     */
    long _order_id;

    /**
     * Long.parseLong throws NumberFormatException when date or order_id is null or not a whole
     * number, so the object is never created with those fields unset; "42" becomes 42L.
     */
    public StatusObject(String date, String status_id, String status_type,
                        String status_text, String status_data1, String status_data2, String status_data3,
                        String order_id) {
        super();
        _date = Long.parseLong(date);
        _status_id = status_id;
        _status_type = StatusState.fromValue(status_type);
        _status_text = status_text;
        _status_data1 = status_data1;
        _status_data2 = status_data2;
        _status_data3 = status_data3;
        _order_id = Long.parseLong(order_id);
    }

    /**
     * Parses the same way as the constructor and throws on the same input.
     */
    public void setDate(String date) {
        _date = Long.parseLong(date);
    }

    public void setStatus_id(String _status_id) {
        this._status_id = _status_id;
    }

    public void setStatus_type(String _status_type) {
        this._status_type = StatusState.fromValue(_status_type);
    }

    public void setStatus_text(String _status_text) {
        this._status_text = _status_text;
    }

    public void setStatus_data1(String _status_data1) {
        this._status_data1 = _status_data1;
    }

    public void setStatus_data2(String _status_data2) {
        this._status_data2 = _status_data2;
    }

    public void setStatus_data3(String _status_data3) {
        this._status_data3 = _status_data3;
    }

    public long getDate() {
        return _date;
    }

    /**
     * True picks DisplayDateFormat.formatWithoutToday and false picks DisplayDateFormat.format,
     * both applied to the stored long.
     */
    public String getDateFormatted(boolean disableToday) {
        return (disableToday) ? DisplayDateFormat.formatWithoutToday(_date) : DisplayDateFormat.format(_date);
    }

    public String getStatus_id() {
        return _status_id;
    }

    public StatusState getStatus_type() {
        return _status_type;
    }

    /**
     * Converts the state's numeric value to decimal text, so a value of 3 gives "3".
     */
    public String getStatus_type_str() {
        return Integer.toString(_status_type.value);
    }

    public String getStatus_text() {
        return _status_text;
    }

    public String getStatus_data1() {
        return _status_data1;
    }

    public String getStatus_data2() {
        return _status_data2;
    }

    public String getStatus_data3() {
        return _status_data3;
    }
}
