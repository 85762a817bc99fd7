package dk.zalbenex.taxi.status;

/**
 * Plain holder for an app-rating record: an id fixed at construction, plus a database version, an
 * int state and a date that can each be replaced through setters. The code gives no meaning to the
 * state values; they are stored as passed.
 */
public class AppRateObject {
	long _apprate_id;
	int _apprate_db_version;
    int _apprate_state;
	long _apprate_date;
	
    public AppRateObject(long id, int db_version, int state, long date) {
    	_apprate_id = id;
		_apprate_db_version = db_version;
        _apprate_state = state;
        _apprate_date = date;
	}
    
    
    public void setDBversion(int db_version) {
    	_apprate_db_version = db_version;
	}

    public void setState(int state) {
        _apprate_state = state;
    }

	public void setDate(long date) {
		_apprate_date = date;
	}
    
	public long getId() {
		return _apprate_id;
	}
	
	public int getDBversion() {
		return _apprate_db_version;
	}

    public int getState() {
        return _apprate_state;
    }

	public long getDate() {
		return _apprate_date;
	}
}
