/*
 * Small static string helpers: emptiness tests that accept null, joins that put a separator only
 * between two non-empty parts, a lenient double parser, and MD5 digests written as lowercase hex.
 */
package dk.pelvovia.utility;

import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public abstract class MyStrings {
	public static boolean emptyOrNull(CharSequence str) {
		return ( str == null || str.length() <= 0 );
	}

	public static double toDouble(String str) {
		try {
			// A malformed string returns 0 after printing the trace. Null is not caught, since
			// Double.valueOf(null) throws NullPointerException rather than NumberFormatException.
			return (Double.valueOf(str).doubleValue());
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}
		return 0;
	}

	public static String joinNonEmpty(String str1, String str2, String sepStr) {
		if ( sepStr == null )
			throw new InvalidParameterException();

		boolean empty1 = emptyOrNull(str1);
		boolean empty2 = emptyOrNull(str2);

		// With ", " as separator: ("a", "b") gives "a, b", ("a", null) gives "a", and (null, "")
		// gives "".
		if ( empty1 ) {
			return empty2 ? "" : str2;
		} else {
			return empty2 ? str1 : str1 + sepStr + str2;
		}
	}

	public static void appendNonEmpty(StringBuilder strb, String str, String sepStr) {
		if ( strb == null || sepStr == null )
			throw new InvalidParameterException();

		// The separator depends on the builder being non-empty before the call. With "a" in it,
		// adding "b" with "," gives "a,b"; on an empty builder only "b" is added; an empty str
		// leaves the builder unchanged.
		boolean isEmpty = ( strb.length() <= 0 );
		if ( emptyOrNull(str) )
			return;
		if ( ! isEmpty )
			strb.append(sepStr);
		strb.append(str);
	}

	public static void appendNonEmpty(StringBuilder strb, CharSequence str, String sepStr) {
		if ( strb == null || sepStr == null )
			throw new InvalidParameterException();

		boolean isEmpty = ( strb.length() <= 0 );
		if ( emptyOrNull(str) )
			return;
		if ( ! isEmpty )
			strb.append(sepStr);
		strb.append(str);
	}

	public static String md5FromUTF8(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, not an explicitly named one.
			digest.update(s.getBytes());
			byte[] messageDigest = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (byte aMessageDigest : messageDigest) {
				// %02x on a byte prints its unsigned value as two digits, so -1 becomes ff and the
				// 16 digest bytes give 32 hex characters.
				hexString.append(String.format(Locale.US, "%02x", aMessageDigest));
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only when no MD5 implementation is available.
		return "";
	}

	public static String md5FromISOLatin(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// Encodes one byte per character before hashing, so the digest differs from
			// md5FromUTF8 for any non-ASCII text.
			digest.update(s.getBytes("ISO-8859-1"));
			byte[] messageDigest = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (byte aMessageDigest : messageDigest) {
				hexString.append(String.format(Locale.US, "%02x", aMessageDigest));
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String nullToEmpty(String str) {
		return str == null ? "" : str;
	}

}
