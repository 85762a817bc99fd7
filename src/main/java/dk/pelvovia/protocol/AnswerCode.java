/*
 * Turns a reply's numeric code into a kept code plus a localized title and message, and collects
 * its Error elements with their subcode texts. The constructor picks the texts from the Code
 * table, and addError adds one ErrorValues per element. setMessage can then replace the message.
 * Lookups index the enum value arrays directly, so enum order must match the server numbers.
 */
package dk.pelvovia.protocol;

import android.content.Context;

import dk.pelvovia.Taxi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The Answer code of a reply, with the title and message to show for it, and the errors of its
 * ErrorList. Code 0 is success; any other code, -1 (no Answer) included, is an error.
 */
public class AnswerCode {
	/**
	 * value is the code the server sends. Values must stay contiguous from 0, since codes is
	 * indexed by them.
	 */
	public enum Code {
		Ok(0, R.string.answer_code_ok_title, R.string.answer_code_ok),
		Error(1, R.string.order_error_generic_title, R.string.order_error_generic),
		NoCapacity(2, R.string.order_error_no_capacity_title, R.string.order_error_no_capacity),
		LoginFailed(3, R.string.answer_code_login_failed_title, R.string.answer_code_login_failed),
		UnknownOrder(4, R.string.answer_code_unknown_order_title, R.string.answer_code_unknown_order);

		public final int value;
		public final int title;
		public final int message;

		Code(int value, int title, int message) {
			this.value = value;
			this.title = title;
			this.message = message;
		}
	}

	/**
	 * value is the subcode of an Error element. Values must stay contiguous from 0, since errors is
	 * indexed by them.
	 */
	public enum Subcode {
		None(0, R.string.answer_code_error_none),
		MissingField(1, R.string.answer_code_error_missing_field),
		UnknownBooking(2, R.string.answer_code_error_unknown_booking),
		WrongPassword(3, R.string.answer_code_error_wrong_password),
		NoFreeCar(4, R.string.answer_code_error_no_free_car);

		public final int value;
		public final int message;

		Subcode(int value, int message) {
			this.value = value;
			this.message = message;
		}
	}

	/**
	 * These are cached value arrays, so a server code is looked up by index: codes[2] is
	 * NoCapacity, errors[4] is NoFreeCar.
	 */
	public static final Code[] codes = Code.values();
	public static final Subcode[] errors = Subcode.values();

	/**
	 * One Error element. text is the message of the subcode, or null for an unknown subcode.
	 */
	public static class ErrorValues {
		public final int code;
		public final int subcode;
		public final String text;

		public ErrorValues(int code, int subcode, String text) {
			this.code = code;
			this.subcode = subcode;
			this.text = text;
		}

		@Override
		public String toString() {
			// Formats as "code/subcode", with the text after a space when it is known, e.g. "1/3 "
			// followed by the wrong-password text.
			return code + "/" + subcode + (text != null ? " " + text : "");
		}
	}

	private final int _code;
	private String _title;
	private String _message;
	private final List<ErrorValues> _errors = new ArrayList<ErrorValues>();

	/**
	 * An unknown code, -1 included, gets the generic error title and message.
	 */
	public AnswerCode(Context context, long code) {
		// The raw code is kept even when it is unknown, so getCode returns e.g. 9 while the title
		// and message are the generic error ones.
		_code = (int) code;
		// Code 3 picks LoginFailed; 9 or -1 fall outside 0 to 4 and pick Code.Error.
		Code c = (code >= 0 && code < codes.length) ? codes[(int) code] : Code.Error;
		_title = context.getString(c.title);
		_message = context.getString(c.message);
	}

	/**
	 * Replaces the message taken from the code table; the title is left as it was.
	 */
	public void setMessage(String message) {
		_message = message;
	}

	public void addError(Context context, long code, long subcode) {
		// Subcode 2 gives the unknown-booking text; subcode 7 gives null text but is still added
		// with its numbers.
		String text = (subcode >= 0 && subcode < errors.length) ? context.getString(errors[(int) subcode].message) : null;
		_errors.add(new ErrorValues((int) code, (int) subcode, text));
	}

	public boolean isError() {
		// Only 0 counts as success, so -1 (no Answer) and unknown codes are errors.
		return _code != Code.Ok.value;
	}

	public int getCode() {
		return _code;
	}

	public String getTitle() {
		return _title;
	}

	public String getMessage() {
		return _message;
	}

	public List<ErrorValues> getErrors() {
		// Returns the live list, so errors added later show up in it.
		return _errors;
	}

	@Override
	public String toString() {
		return "AnswerCode " + _code + ": " + _title + ": " + _message + " " + _errors;
	}
}
