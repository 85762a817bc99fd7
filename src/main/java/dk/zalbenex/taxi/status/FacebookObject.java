/*
 * Mutable holder for a profile record: a local id fixed at construction, plus a phone-unique id,
 * an external account id, email, birthday and gender, all kept as strings. No field is validated
 * or parsed, so the birthday format and gender values are whatever the caller stored.
 */
package dk.zalbenex.taxi.status;

public class FacebookObject {
	long _facebook_id;
	String _m_uniqeID;
    String _m_fbid;
    String _m_email;
    String _m_birthday;
    String _m_gender;

	public FacebookObject(long id, String unique_phoneID, String fbid, String email, String birthday, String gender) {
		_facebook_id = id;
		_m_uniqeID = unique_phoneID;
		_m_fbid = fbid;
		_m_email = email;
		_m_birthday = birthday;
		_m_gender = gender;
	}
	
	public void setUniqeID(String uniqeID) {
		_m_uniqeID = uniqeID;
	}

	public void setFBid(String fbid) {
		_m_fbid = fbid;
	}

	public void setEmail(String email) {
		_m_email = email;
	}

	public void setBirthday(String birthday) {
		_m_birthday = birthday;
	}

	public void setGender(String gender) {
		_m_gender = gender;
	}


	public long getId() {
		return _facebook_id;
	}
	
	public String getUniqeID() {
		return _m_uniqeID;
	}

	public String getFBid() {
		return _m_fbid;
	}

	public String getEmail() {
		return _m_email;
	}

	public String getBirthday() {
		return _m_birthday;
	}

	public String getGender() {
		return _m_gender;
	}
}
