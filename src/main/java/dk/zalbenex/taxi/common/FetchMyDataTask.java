/*
 * Sends an HTTP POST with two fixed form fields to the URL given as the first execute argument, on
 * the AsyncTask background thread, and returns the body text when the server answers 200. Any
 * failure stores the exception message, sets error and cancels the task. A cancelled AsyncTask
 * gets onCancelled instead of onPostExecute, so the listener only hears about successful fetches.
 * Each instance owns its own client and shuts it down after its single run.
 */
package dk.zalbenex.taxi.common;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

	public class FetchMyDataTask extends AsyncTask<String, Void, String> {
		private Context mContext;
		/**
		 * Connection setup may take 3 seconds (3 * 1000 ms); reading data and waiting for a pooled
		 * connection may each take 30 seconds.
		 */
		private static final int REGISTRATION_TIMEOUT = 3 * 1000;
		private static final int WAIT_TIMEOUT = 30 * 1000;
		private final HttpClient httpclient = new DefaultHttpClient();
		public String rescontent;
		HttpResponse response;
		private AsyncTaskCompleteListener<String> listener;
		final HttpParams params = httpclient.getParams();
		private String content = null;
		private boolean error = false;

		public FetchMyDataTask (Context context, AsyncTaskCompleteListener<String> l){
			this.mContext = context;
			this.listener = l;
		}
		@Override
		protected void onPreExecute(){
			Log.d("DEBUG", "-- debug -- :: onPreExecute() --> FetchMyDataTask");
		}
		
		@Override
		protected String doInBackground(String... params) {
			Log.d("DEBUG", "-- debug -- :: doInBackground() --> FetchMyDataTask");

			try {
				// Calling execute with no arguments throws ArrayIndexOutOfBoundsException here,
				// which the general catch below turns into an error.
				String url = params[0];
				
				// this.params is the client's HttpParams field; the bare name params in this
				// method means the execute arguments, which shadow it.
				HttpConnectionParams.setConnectionTimeout(this.params, REGISTRATION_TIMEOUT);
				HttpConnectionParams.setSoTimeout(this.params, WAIT_TIMEOUT);
				ConnManagerParams.setTimeout(this.params, WAIT_TIMEOUT);

				HttpPost httppost = new HttpPost(url);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

				nameValuePairs.add(new BasicNameValuePair("param1", "abc"));
				nameValuePairs.add(new BasicNameValuePair("param2", "xyz"));
				
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				response = httpclient.execute(httppost);
				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					content = out.toString();
				} else {
					// Close the connection.
					Log.w("HTTP1:", statusLine.getReasonPhrase());
					// Closing the body stream releases the connection. The IOException thrown next
					// is caught just below, so a non-200 reply ends like any other failure, with
					// the reason phrase as content.
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
				Log.d("DEBUG", "-- debug -- ClientProtocolException :: doInBackground() --> FetchMyDataTask");
				Log.w("HTTP2:", e);
				content = e.getMessage();
				error = true;
				cancel(true);
			} catch (IOException e) {
				Log.d("DEBUG", "-- debug -- IOException :: doInBackground() --> FetchMyDataTask");
				Log.w("HTTP3:", e);
				content = e.getMessage();
				error = true;
				cancel(true);
			} catch (Exception e) {
				Log.d("DEBUG", "-- debug -- Exception :: doInBackground() --> FetchMyDataTask");
				Log.w("HTTP4:", e);
				content = e.getMessage();
				error = true;
				cancel(true);
			}

			// Every exception is caught above, so this line runs on both success and failure and
			// the client is shut down before returning.
			httpclient.getConnectionManager().shutdown();
			return rescontent = content;
		}

		@Override
		protected void onCancelled(){
			Log.d("DEBUG", "-- debug -- :: onCancelled() --> FetchMyDataTask");
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d("DEBUG", "-- debug -- :: onPostExecute() --> FetchMyDataTask");
			if (error) {
				Log.d("DEBUG", "-- debug -- Error :: onPostExecute() --> FetchMyDataTask");
			} else {
				super.onPostExecute(result);
				Log.d("DEBUG", "-- debug -- OK :: onPostExecute() --> FetchMyDataTask");
				
				// listener must be non-null; it receives the body text on the UI thread.
				listener.onTaskComplete(result);
			}
		}
	}
