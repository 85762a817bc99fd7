/*
 * Static helpers that act on a URLConnection only when it has the right subtype. disconnect
 * applies to HTTP connections, and useDefaultSecurity to HTTPS ones, which get the default host
 * name verifier and a shared socket factory. That factory is built once at class load from a TLS
 * context whose trust manager passes server chains to the platform's default trust manager.
 */
package dk.pelvovia.utility;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Utility to handle problems arising from the unreliability of Androids handling of connections.
 */
public abstract class MyURLConnection {
	/**
	 * disconnect the stream from a URLConnection
	 */
	public static void disconnect(URLConnection urlConnection) {
		// Other connection types, such as file or jar URLs, are left as they are.
		if (urlConnection instanceof HttpURLConnection) {
			disconnect((HttpURLConnection) urlConnection);
		}
	}

	/**
	 * disconnect the stream from a HttpURLConnection
	 */
	public static void disconnect(HttpURLConnection urlConnection) {
		urlConnection.disconnect();
	}

	/**
	 * Sets the platform's host name and certificate checks, if it is a HttpsURLConnection
	 */
	public static void useDefaultSecurity(URLConnection urlConnection) {
		// Plain HTTP connections are skipped.
		if (urlConnection instanceof HttpsURLConnection) {
			useDefaultSecurity((HttpsURLConnection) urlConnection);
		}
	}

	/**
	 * Sets the platform's host name and certificate checks
	 */
	public static void useDefaultSecurity(HttpsURLConnection urlConnection) {
		try {
			// The verifier is set first, so it stays in place even if setting the socket factory
			// then fails; any such failure is only printed.
			urlConnection
					.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());

			urlConnection.setSSLSocketFactory(DefaultTrustFactory);

		} catch (Exception e1) { // Stupidly have to catch everything!
			e1.printStackTrace();
		}
	}

	/**
	 * Built during class initialization, before any of these methods can run; it is null if the
	 * TLS context could not be set up.
	 */
	private static final SSLSocketFactory DefaultTrustFactory = makeDefaultTrustFactory();

	@SuppressWarnings("TryFinallyCanBeTryWithResources")
	private static SSLSocketFactory makeDefaultTrustFactory() {
		TrustManager[] trustManager = new TrustManager[] { new X509TrustManager() {
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}

			@Override
			public void checkClientTrusted(
					X509Certificate[] certs,
					String authType
			) throws CertificateException {
				Log.i("DEBUG", "Client is trusted…");
			}

			@Override
			public void checkServerTrusted(
					X509Certificate[] certs,
					String authType
			) throws CertificateException {
				// the platform's validation of the server
				try {
					// A factory initialized with a null KeyStore uses the platform's default trust
					// store; it is built anew on every check.
					TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					factory.init((KeyStore) null);
					((X509TrustManager) factory.getTrustManagers()[0]).checkServerTrusted(certs, authType);
				} catch (GeneralSecurityException e) {
					// Algorithm or key store failures are rewrapped so the handshake sees a
					// CertificateException.
					throw new CertificateException(e);
				}
				Log.i("DEBUG", "Server is trusted…");
			}
		} };

		SSLContext sslContext;
		try {
			sslContext = SSLContext.getInstance("TLS");

			// Only the trust managers are supplied; null key managers leave that choice to the
			// installed providers.
			sslContext.init(null, trustManager, new SecureRandom());

			return sslContext.getSocketFactory();

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached when TLS setup throws, so DefaultTrustFactory then holds null.
		return null;
	}
}
