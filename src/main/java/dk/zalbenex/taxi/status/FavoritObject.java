/*
 * Mutable holder for a saved favourite: its own id plus name, street number, comment, position in
 * a list and the id of a related address record. Only the id lacks a setter.
 */
package dk.zalbenex.taxi.status;

public class FavoritObject {
	long _favorit_id;
    /**
     * Links by id only; the address itself is not held in this object.
     */
    long _favorit_address_id;
    long _favorit_listindex;
	String _favorit_name;
	String _favorit_streetnumber;
	String _favorit_comment;

	/**
	 * Parameter order differs from field order, with list index and address id coming last, so
	 * positional calls must follow this signature.
	 */
	public FavoritObject(long id, String name, String streetnumber, String comment, long listindex, long address_id) {
		_favorit_id = id;
		_favorit_name = name;
		_favorit_streetnumber = streetnumber;
		_favorit_comment = comment;
        _favorit_listindex = listindex;
        _favorit_address_id = address_id;
	}
	
	public void setName(String name) {
		_favorit_name = name;
	}

	public void setStreetnumber(String streetnumber) {
		_favorit_streetnumber = streetnumber;
	}

	public void setComment(String comment) {
		_favorit_comment = comment;
	}

    public void setListIndex(long listindex) {
        _favorit_listindex = listindex;
    }

    public void setAddress_id(long address_id) {
        _favorit_address_id = address_id;
    }

	public long getId() {
		return _favorit_id;
	}
	
	public String getName() {
		return _favorit_name;
	}

	public String getStreetnumber() {
		return _favorit_streetnumber;
	}

	public String getComment() {
		return _favorit_comment;
	}

    public long getListIndex() {
        return _favorit_listindex;
    }

    public long getAddress_id() {
        return _favorit_address_id;
    }


}
