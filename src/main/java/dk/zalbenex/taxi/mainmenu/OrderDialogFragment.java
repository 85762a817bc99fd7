/*
 * Shows a confirmation dialog for an order: the pick-up address, the optional destination, and a
 * positive button that carries the fixed price when one is known. newInstance stores the data and
 * the listener in fields, and onCreateDialog builds the AlertDialog. onResume runs once the
 * dialog's buttons exist and rewrites the positive label. The listener receives the price on OK
 * and a plain call on cancel.
 */
package dk.zalbenex.taxi.mainmenu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.view.BaseMenuItem;
import dk.zalbenex.taxi.common.CommonDialogFragment;

public class OrderDialogFragment extends CommonDialogFragment
	{
	public interface OnOrderSelectedListener
		{
		/**
		 * Handle OK button.
		 */
		public void onPositiveButton(OrderReply.FixedPrice price);

		/**
		 * Handle cancel button.
		 */
		public void onNegativeButton();
		}

	private String _addressString;
	private String _destinationAddressString;
	/**
	 * May be null while no price is known, and is passed unchanged to onPositiveButton.
	 */
	private OrderReply.FixedPrice _price; // Initial value.
	private AlertDialog _dialog;

	/**
	 * Not carried through the bundle, so after a recreation it is null and the null checks leave
	 * the buttons only closing the dialog.
	 */
	private OnOrderSelectedListener _listener;

	public OrderDialogFragment() // Must provide a default, empty constructor and it must be public.
		{
		}

	/**
	 * Creates a fragment for confirming an order.
	 * @param address The pick-up address to show.
	 * @param destinationAddress The destination address to show, or null.
	 * @param price Information about the price.
	 * @param listener The listener to call when the user presses one of the buttons.
	 * @return The fragment created.
	 */
	public static OrderDialogFragment newInstance(String address, String destinationAddress, OrderReply.FixedPrice price, OnOrderSelectedListener listener)
		{
		OrderDialogFragment f= new OrderDialogFragment();
		f._addressString= address;
		f._destinationAddressString= destinationAddress;
		f._price= price;
		f._listener= listener;
		return f;
		}

	@Override
	public void onSaveOrRestoreInstanceState(MyBundle b)
		{
		_addressString= b.val(_addressString);
		_destinationAddressString= b.val(_destinationAddressString);
		_price= b.val(_price);
		}

	@Override
	public synchronized Dialog onCreateDialog(Bundle savedInstanceState)
		{
		LinearLayout layout= (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.order_dialog, (ViewGroup)getView(), false);

		TextView addressTitleView= (TextView)layout.findViewById(R.id.order_dialog_address_title);
		TextView addressView= (TextView)layout.findViewById(R.id.order_dialog_address);
		TextView destinationAddressTitleView= (TextView)layout.findViewById(R.id.order_dialog_destination_address_title);
		TextView destinationAddressView= (TextView)layout.findViewById(R.id.order_dialog_destination_address);
		
		addressView.setText(_addressString);
		
		// Without a destination, the pick-up title is hidden too, leaving just the bare address.
		if (_destinationAddressString != null)
			destinationAddressView.setText(_destinationAddressString);
		else
			{
			addressTitleView.setVisibility(View.GONE);
			destinationAddressTitleView.setVisibility(View.GONE);
			destinationAddressView.setVisibility(View.GONE);
			}

		// Calculate the positions of each element.
		BaseMenuItem.setListPositions(layout);

	// Kept in a field because onResume and updateOrderVisibility look up its buttons.
	_dialog= new AlertDialog.Builder(getActivity())
		    .setTitle(R.string.order_confirm_title)
		    .setView(layout)
		    .setPositiveButton(R.string.order_confirm_yes, new DialogInterface.OnClickListener()
				{
				@Override
				public void onClick(DialogInterface dialog, int which)
					{
					if (_listener != null)
						_listener.onPositiveButton(_price);
					}
		    	})
		    .setNegativeButton(R.string.order_confirm_no, new DialogInterface.OnClickListener()
				{
				@Override
				public void onClick(DialogInterface dialog, int which)
					{
					if (_listener != null)
						_listener.onNegativeButton();
					}
		    	})
		    .create();

		return _dialog;
		}

	// When the dialog opens, make sure to see buttons.
	@Override
	public void onResume()
		{
		super.onResume();
		// DialogFragment shows its dialog in onStart, so the buttons exist by this point.
		updateOrderVisibility();
		Button positiveButton= _dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		Button negativeButton= _dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		// Both buttons get two lines of text, which leaves room for the label plus the price.
		positiveButton.setLines(2);
		negativeButton.setLines(2);
		}

	/**
	 * Example: an amount rendered as 245,00, then a space, then the currency string.
	 */
	private String getPrintablePrice()
		{
		if (_price != null)
			return _price.amountLocalised() + " " + getString(R.string.currency);
		else
			return getString(R.string.mainmenu_waiting_for_price);
		}

	/**
	 * Without a price the button keeps its plain label. Otherwise it reads the label, a colon and
	 * the printable price.
	 */
	private void updateOrderVisibility()
		{
		Button positiveButton= _dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (_price == null)
			positiveButton.setText(R.string.order_confirm_yes);
		else
			positiveButton.setText(getString(R.string.order_confirm_yes) + ": " + getPrintablePrice());
		}

	}
