// Stand-in for the maker's webservice library (com.zalbenex.library.webservice), HttpPostService: a
// small working replacement that POSTs an order request's XML on a worker thread, parses the reply
// into an OrderReply and calls back once on the main looper (not served by any registry here).
package com.zalbenex.library.webservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.protocol.OrderRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public final class HttpPostService {
	/** The sentinel callers store for "the default service". */
	private static final String DEFAULT_URL_SENTINEL = "url";
	private static final int CONNECT_TIMEOUT_MS = 3000;
	private static final int READ_TIMEOUT_MS = 30000;

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	private HttpPostService() {
	}

	/**
	 * Sends xml to url, or to the R.string.webservice_host address when url is null or "url", and
	 * calls cb exactly once on the main looper: with the reply, or with null and the failure.
	 */
	public static void newRequest(Context ctx, final String xml, final OrderRequest.Callback cb, String url) {
		final Context context = ctx.getApplicationContext();
		final String target = (url == null || DEFAULT_URL_SENTINEL.equals(url))
				? context.getString(R.string.webservice_host)
				: url;
		final Handler mainHandler = new Handler(Looper.getMainLooper());

		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				OrderReply reply = null;
				Exception error = null;
				try {
					reply = new OrderReply(context, post(target, xml));
				} catch (Exception e) {
					Log.w("HttpPostService", "Request to " + target + " failed", e);
					error = e;
				}
				final OrderReply finalReply = reply;
				final Exception finalError = error;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						cb.onReply(finalReply, finalError);
					}
				});
			}
		});
	}

	private static Document post(String target, String xml) throws Exception {
		byte[] body = xml.getBytes(StandardCharsets.UTF_8);
		HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
		try {
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}

			int status = connection.getResponseCode();
			if (status < 200 || status > 299)
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + " from " + target);

			InputStream in = connection.getInputStream();
			try {
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
