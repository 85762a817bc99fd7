/*
 * Mutable record of a network check: id, date, an IP address string and an int status, with
 * setters for everything except the id. Values are stored exactly as passed, with no parsing of
 * the IP or status.
 */
package dk.zalbenex.taxi.status;

public class InternetObject {
	long _internet_id;
	long _internet_date;
	String _internet_ip;
	int _internet_status;

	public InternetObject(long id, long date, String ip, int status) {
		_internet_id = id;
		_internet_date = date;
		_internet_ip = ip;
		_internet_status = status;
	}
	
	public void setDate(long date) {
		_internet_date = date;
	}

	public void setIP(String ip) {
		_internet_ip = ip;
	}

	public void setStatus(int status) {
		_internet_status = status;
	}

	public long getId() {
		return _internet_id;
	}

	public long getDate() {
		return _internet_date;
	}

	public String getIP() {
		return _internet_ip;
	}
	
	public int getStatus() {
		return _internet_status;
	}
}
