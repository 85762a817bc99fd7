/*
 * Plain holder for one status list row: the order, its address and newest status, plus title,
 * order text and status strings and an image view. Each value has a getter and a setter with no
 * checks.
 */
package dk.zalbenex.taxi.status;

import android.widget.ImageView;

public class StatusListObject {
		OrderObject _orderObj;
		AddressObject _addressObj;
		StatusObject _statusObj;
		String _title;
		String _ordertext;
		String _status;
		ImageView _image;
	
	    /**
	     * Any argument may be null; the status list adapter shows "?" for a row whose status
	     * object is null.
	     */
	    public StatusListObject(OrderObject orderObj, AddressObject addressObj, StatusObject statusObj,
	    String title, String ordertext, String status, ImageView image) {
	    	_orderObj = orderObj;
	    	_addressObj = addressObj;
	    	_statusObj = statusObj;
	    	_title = title;
	    	_ordertext = ordertext;
	    	_status = status;
			_image = image;
	    }
	    
	    public void setOrderObject(OrderObject orderObj) { _orderObj = orderObj; }
	    public void setAddressObject(AddressObject addressObj) { _addressObj = addressObj; }
	    public void setStatusObject(StatusObject statusObj) { _statusObj = statusObj; }
	    public void setTitle(String title) { _title = title; }
	    public void setOrdertext(String ordertext) { _ordertext = ordertext; }
	    public void setStatus(String status) { _status = status; }
		public void setImage(ImageView image) { _image = image; }
		
	    
	    public OrderObject getOrderObject() { return _orderObj; }
	    public AddressObject getAddressObject() { return _addressObj; }
	    public StatusObject getStatusObject() { return _statusObj; }
	    public String getTitle() { return _title; }
	    public String getOrdertext() { return _ordertext; }
	    public String getStatus() { return _status; }
		public ImageView getImage() { return _image; }
}
