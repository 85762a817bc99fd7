/*
 * Keeps the taxi company list and its image files in the local database and refreshes them from
 * the server in three asynchronous steps. updateCompaniesIfNeeded sends a system info request,
 * SystemInfoCallback asks for the favorite list when its date says so, and FavoriteListCallback
 * stores the list and starts a DownloadTask that fetches each file still missing. DownloadLock
 * guards the shared static fields, and a new DownloadTask takes over just by registering itself,
 * so an older task stops at its next check. The read methods build the list and icons from
 * whatever is stored, falling back to a list parsed from a string resource.
 */
package dk.pelvovia.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.protocol.OrderReply.Favorite;
import dk.pelvovia.protocol.OrderRequest;
import dk.pelvovia.utility.MyStrings;
import dk.pelvovia.utility.MyURLConnection;
import dk.zalbenex.taxi.database.DbAdapter;
import dk.zalbenex.taxi.preference.MyPreferences;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilities to deal with company stuff.
 *
 */
public abstract class Companies {
	/**
	 * Held around every read or write of downloadTask and downloadCallback and around the database
	 * checks that decide whether to refresh, so two replies cannot both replace the list.
	 */
	private final static Object DownloadLock = new Object();
	/**
	 * The only task allowed to store files. The DownloadTask constructor sets it, and only that
	 * same task clears it after its loop; any other task returns at its next check.
	 */
	private static Data.DownloadTask downloadTask = null;
	/**
	 * Posted to the main thread after the list is replaced and after each stored file; cleared
	 * when a download finishes all files, so a later update must register again.
	 */
	private static OnDownloadCompletedCallback downloadCallback = null;

	public interface OnDownloadCompletedCallback {
		public void onDownloadCompleted();
	}
	
	/**
	 * The -1 set by the constructor marks a file with no stored data; haveData counts any length
	 * from 0 up, including an empty file, as present.
	 */
	public static class File {
		public String url;
		public int length;
		
		public File(String url) {
			this.url = url;
			this.length = -1;
		}
		
		public boolean haveData() {
			return this.length >= 0;
		}
	}
	
	/**
	 * Wraps the url in a File only for the lookup; an empty or null url returns null without
	 * opening the adapter.
	 */
	private static byte[] getFile(DbAdapter dbHelper, String url) {
		if (MyStrings.emptyOrNull(url)) {
			return null;
		}
		dbHelper.open();
		byte[] file = dbHelper.getCompanyFile(new File(url));
		dbHelper.close();
		
		return file;
	}
	
	public static Bitmap getGoodIcon(DbAdapter dbHelper, Favorite company, int dpi) {
		Bitmap bitmap = null;
		
		InputStream is;
		
		try {
			is = getLayoutFile(dbHelper, company, "logo.png");

			if (is == null) {
				return null;
			}
			bitmap = BitmapFactory.decodeStream(is);
			// The stream is the zip stream left at the logo entry, so closing it closes the whole
			// zip.
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		if (bitmap == null) {
			return null;
		}
		// Integer arithmetic, so dpi must not be zero; for example dpi 240 gives 48000 / 240 =
		// 200.
		bitmap.setDensity(480 * 100 / dpi);
		Log.d("DEBUG", "name = " + company.name + ", logo.png size = " + bitmap.getWidth() + ", " + bitmap.getHeight());

		return bitmap;
	}

	public static Bitmap getBadIcon(DbAdapter dbHelper, Favorite company, int dpi) {
		Bitmap bitmap = null;
		// Fallback image: the company's smallImage file is decoded directly, not read from the
		// layout zip.
		byte [] fileDataFromServer = getFile(dbHelper, company.smallImage);
		if (fileDataFromServer == null) {
			return null;
		}
		bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(fileDataFromServer));
		if (bitmap == null) {
			return null;
		}
		// Same scaling with a smaller base; dpi 240 gives 9600 / 240 = 40.
		bitmap.setDensity(96 * 100 / dpi);
		Log.d("DEBUG", "title = " + company.name + ", icon size = " + bitmap.getWidth() + ", " + bitmap.getHeight());

		return bitmap;
	}

	/**
	 * Returns null only when neither the layout logo nor the small image is stored and decodable.
	 */
	public static Bitmap getIcon(DbAdapter dbHelper, Favorite company, int dpi) {
		Bitmap bitmap = getGoodIcon(dbHelper, company, dpi);
		if (bitmap == null) {
			bitmap = getBadIcon(dbHelper, company, dpi);
		}
		return bitmap;
	}

	/**
	 * Returns the zip stream positioned at the matching entry, so the caller reads just that
	 * entry's bytes and must close it. The name is compared whole and case-insensitively, so
	 * "LOGO.PNG" matches but "img/logo.png" does not; with no match the stream is closed and null
	 * returned.
	 */
	private static InputStream getLayoutFile(DbAdapter dbHelper, Favorite company, String filename) throws IOException {
		byte [] zipDataFromServer = getFile(dbHelper, company.layout);
		if (zipDataFromServer == null) {
			return null;
		}
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zipDataFromServer));
		try {
			// Iterate the entries in the zip file
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				if (filename.equalsIgnoreCase(entry.getName())) {
					return in;
				}
			}
		} catch (final Throwable e) {
			// Closing before the rethrow keeps the stream from leaking when a zip entry cannot be
			// read.
			in.close();
			throw e;
		}
		in.close();

		return null;
	}
	
	public static List<OrderReply.Favorite> getCompanyListRequirePhoneNum(DbAdapter dbHelper) {
		List<OrderReply.Favorite> list = getCompanyList(dbHelper);
		List<OrderReply.Favorite> filteredList = new ArrayList<OrderReply.Favorite>(list.size());
		for (Favorite favorite : list) {
			if (!MyStrings.emptyOrNull(favorite.phoneNum)) {
				filteredList.add(favorite);
			}
		}
		return filteredList;
	}

	/**
	 * getSelectedCompany relies on this filter so that favorite.id is non-empty when compared.
	 */
	public static List<OrderReply.Favorite> getCompanyListRequireId(DbAdapter dbHelper) {
		List<OrderReply.Favorite> list = getCompanyList(dbHelper);
		List<OrderReply.Favorite> filteredList = new ArrayList<OrderReply.Favorite>(list.size());
		for (Favorite favorite : list) {
			if (!MyStrings.emptyOrNull(favorite.id)) {
				filteredList.add(favorite);
			}
		}
		return filteredList;
	}

	public static List<OrderReply.Favorite> getCompanyList(DbAdapter dbHelper) {
		// The stored list wins; the resource list is used only while the database holds no
		// companies.
		List<OrderReply.Favorite> list = getDynamicCompanyList(dbHelper);
		if (list.isEmpty()) {
			list = getHardcodedCompanyList(dbHelper.getContext());
		}

		// Remove non-digits and replace prefix only.
		final String[] arr = dbHelper.getContext().getString(R.string.country_code).split(",", -1);
		// Only the resource fallback can yield null, when its JSON fails to parse.
		if (list != null) {
			for (OrderReply.Favorite favorite : list) {
				if (favorite.phoneNum != null) {
					favorite.phoneNum = favorite.phoneNum.replaceAll("\\D", "").replaceAll("^" + arr[0], arr[1]);
				}
			}
		} else {
			list = new ArrayList<OrderReply.Favorite>();
		}

		return list;
	}

	/**
	 * "name" is required: one entry without it throws, and the whole list becomes null. Missing
	 * "id" or "phone" becomes an empty string, and the phone fills both the number and the display
	 * text.
	 */
	private static List<OrderReply.Favorite> getHardcodedCompanyList(Context context) {
		try {
			Log.e("DEBUG", context.getResources().getString(R.string.taxicompanies));
			JSONArray ja = new JSONArray(context.getResources().getString(R.string.taxicompanies));
			Favorite [] data = new Favorite[ ja.length() ];
			
			for (int i=0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				data[i] = new Favorite();
				data[i].id         = jo.optString("id");
				data[i].name       = jo.getString("name");
				data[i].phoneNum   = jo.optString("phone");
				data[i].phoneDisplay = jo.optString("phone");
			}
			// Arrays.asList gives a fixed-size list, so callers can change its elements but cannot
			// add or remove any.
			return Arrays.asList(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static List<OrderReply.Favorite> getDynamicCompanyList(DbAdapter dbHelper) {
		dbHelper.open();
		List<OrderReply.Favorite> list = dbHelper.getCompanyList();
		dbHelper.close();

		for (OrderReply.Favorite favorite : list) {
			 // Only the stored list gets en dashes in its display numbers; the resource list keeps
			 // plain hyphens.
			 favorite.phoneDisplay = favorite.phoneDisplay.replaceAll("-", "\u2013");
		}

		return list;
	}
	
	/**
	 * Returns null when no home company is set in the preferences or no company with an id has
	 * that id.
	 */
	public static OrderReply.Favorite getSelectedCompany(DbAdapter dbHelper) {
		String homeCompany = MyPreferences.INSTANCE.getHomeCompany();
		if (MyStrings.emptyOrNull(homeCompany)) {
			return null;
		}

		dbHelper.open();
		try {
			for (OrderReply.Favorite favorite : getCompanyListRequireId(dbHelper)) {
				if (favorite.id.equals(homeCompany)) {
					return favorite;
				}
			}
		} finally {
			dbHelper.close();
		}
		return null;
	}

	/**
	 * One update run's state: the adapter, a main-thread handler and the list date, which the
	 * inner callbacks share.
	 */
	private static class Data {
		private DbAdapter mDbHelper;
		private Handler handler;
		/**
		 * Written by SystemInfoCallback outside the lock and read by FavoriteListCallback, which
		 * stores it as the date of the list it received.
		 */
		private Date favoriteListDate;

		public class SystemInfoCallback implements OrderRequest.Callback {
			@Override
			public void onReply(OrderReply reply, Exception e) {
				if (reply == null) {
					e.printStackTrace();
					return;
				}

				Date favoriteDate = reply.getFavoriteListDate();

				mDbHelper.open();
				try {
					synchronized (DownloadLock) {
						// When the stored list is current, only missing files are fetched.
						if (!mDbHelper.checkShouldRequestFavoriteList(favoriteDate)) {
							startDownloadIfNotStarted();
							return;
						}

						// A null date means the server has no favorites: both lists are emptied,
						// the callback fires and no download starts.
						if (favoriteDate == null) {
							// No favorites, no download needed.
							mDbHelper.checkAndUpdateShouldRequestFavoriteList(null);
							mDbHelper.setCompanyList(Collections.<Favorite>emptyList());
							mDbHelper.setCompanyFileList(Collections.<String>emptyList());
							callCallback();
							return;
						}
					}

					Data.this.favoriteListDate = favoriteDate;

					// Request the company list.
					Location selectedLocation = mDbHelper.fetchLocationObject(1);

					OrderRequest orderRequest = new OrderRequest(mDbHelper.getContext());
					orderRequest.setUserIdentification(mDbHelper.getConfigPhone());
					orderRequest.setLocation(selectedLocation);
					orderRequest.generateFavoriteListRequest();
					orderRequest.send(new FavoriteListCallback());
				} catch (NullPointerException npe) {
					Log.e("DEBUG", "Update companies failed: " + npe.getMessage() + "\n" + Log.getStackTraceString(npe));
				} finally {
					mDbHelper.close();
				}
			}
		}

		public class FavoriteListCallback implements OrderRequest.Callback {
			@Override
			public void onReply(OrderReply reply, Exception e) {
				if (reply == null) {
					e.printStackTrace();
					return;
				}

				if (reply.getAnswerCode().isError()) {
					Log.e("DEBUG", "FavoriteListCallback failed, server gave error: " + reply.getAnswerCode().toString());
					return;
				}

				List<Favorite> favoriteList = reply.getFavoriteList();

				mDbHelper.open();
				try {
					synchronized (DownloadLock) {
						// Checked again under the lock: if another reply already stored this date,
						// the list is left alone and only the download is ensured.
						if (!mDbHelper.checkAndUpdateShouldRequestFavoriteList(Data.this.favoriteListDate)) {
							startDownloadIfNotStarted();
							return;
						}

						mDbHelper.setCompanyList(favoriteList);

						// The set removes urls shared by several companies, so each file is
						// fetched once.
						Set<String> filepaths = new HashSet<String>();
						for (Favorite favorite : favoriteList) {
							filepaths.add(favorite.smallImage);
							filepaths.add(favorite.layout);
						}
						mDbHelper.setCompanyFileList(filepaths);
						callCallback();

						if (downloadTask != null) {
							// Disconnecting makes the old task's pending read fail. The new task
							// registers in its constructor, so the old one returns at its next
							// check instead of storing stale data.
							downloadTask.cancelDownload();
						}

						// Start download:
						new DownloadTask().execute();
					}
				} finally {
					mDbHelper.close();
				}
			}
		}

		public Data(DbAdapter dbAdapter) {
			this.mDbHelper = dbAdapter;
			// Bound to the main looper so callCallback always runs the callback on the UI thread.
			this.handler = new Handler(mDbHelper.getContext().getMainLooper());
		}

		public void startDownloadIfNotStarted() {
			// This method should be called by the thread holding DownloadLock.
			if (downloadTask == null) {
				new DownloadTask().execute();
			}
		}

		private void callCallback() {
			// Call caller-registered callback on the main thread.
			// This method should be called by the thread holding DownloadLock.
			final OnDownloadCompletedCallback cachedCallback = downloadCallback;
			if (cachedCallback != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						cachedCallback.onDownloadCompleted();
					}
				});
			}
		}

		/**
		 * Fetches the files without data one after another, storing each as soon as it is read.
		 */
		public class DownloadTask extends AsyncTask<Void, Void, Void> {
			private URLConnection mConnection;

			public DownloadTask() {
				// This constructor should be called by the thread holding DownloadLock.
				// Register this task. This will make sure only one download is running,
				// as new download always replaces old download (see check and abort
				// in doInBackground.
				downloadTask = this;
			}

			public void cancelDownload() {
				// This method should be called by the thread holding DownloadLock.
				// Dont even try to do some waiting until Async task callback done... 
				MyURLConnection.disconnect(mConnection);
			}

			@Override
			protected Void doInBackground(Void... params) {
				Log.i("DEBUG", "Download started.");

				mDbHelper.open();
				// The file list is read once; files added later are picked up only by a newer
				// task.
				List<File> fileList = mDbHelper.getCompanyFileList();
				mDbHelper.close();

				byte [] scratch = new byte[16 * 1024];
				for (File file : fileList) {
					if (file.haveData()) {
						Log.i("DEBUG", "Already have \u00bb" + file.url + "\u00ab.");
						continue;
					}

					Log.i("DEBUG", "Fetch \u00bb" + file.url + "\u00ab started.");
					try {
						URL url = new URL(file.url);
						// Checking the registration and opening the connection under one lock
						// means a newer task's cancelDownload cannot run between the two steps.
						synchronized (DownloadLock) {
							if (downloadTask != this) {
								Log.i("DEBUG", "Replace old download.");
								return null;
							}
							mConnection = url.openConnection();
						}

						int length = mConnection.getContentLength();
						Log.i("DEBUG", "Content length = " + length + ", encoding = " + mConnection.getContentEncoding() + ", type = " + mConnection.getContentType());
						// An unknown length (-1) starts the buffer at 1024 bytes; ByteArrayBuffer
						// grows as data is appended.
						length = length < 0 ? 1024 : length;
						InputStream is = mConnection.getInputStream();
						try {
							ByteArrayBuffer bab = new ByteArrayBuffer(length);

							int read;
							while ((read = is.read(scratch)) >= 0) {
								bab.append(scratch, 0, read);
								Log.i("DEBUG", "Length = " + bab.length() + " (+" + read + ").");
							}

							// Checked again after the read so a replaced task discards its bytes
							// and does not overwrite newer data.
							synchronized (DownloadLock) {
								if (downloadTask != this) {
									Log.i("DEBUG", "Fetch \u00bb" + file.url + "\u00ab aborted.");
									return null;
								}
								Log.i("DEBUG", "Fetch \u00bb" + file.url + "\u00ab finished.");

								// Insert into db, and inform callback.
								mDbHelper.open();
								mDbHelper.setCompanyFile(file, bab.toByteArray());
								mDbHelper.close();
								callCallback();
							}
						} finally {
							is.close();
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Only the still-registered task clears the registration and the callback.
				synchronized (DownloadLock) {
					if (downloadTask != this) {
						return null;
					}

					// All files downloaded. Goodie, unreg.
					downloadTask = null;
					Log.i("DEBUG", "Download finished.");
					downloadCallback = null;
				}

				return null;
			}
		}
	}
	
	/**
	 * Registers the callback, then either resumes missing downloads or sends a system info request
	 * whose reply SystemInfoCallback handles later, reopening the adapter then. Checking and
	 * updating under the lock keeps concurrent calls from both sending a request.
	 */
	public static void updateCompaniesIfNeeded(Context ctx, OnDownloadCompletedCallback completedCallback) {
		DbAdapter dbHelper = new DbAdapter(ctx);
		dbHelper.open();
		try {
			synchronized (DownloadLock) {
				downloadCallback = completedCallback;
				if (!dbHelper.checkAndUpdateShouldRequestSystemInfo()) {
					// No update needed; fetch any files still missing.
					Data data = new Data(dbHelper);
					data.startDownloadIfNotStarted();
					return;
				}
			}
			OrderRequest orderRequest = new OrderRequest(dbHelper.getContext());
			orderRequest.setUserIdentification(dbHelper.getConfigPhone());
			orderRequest.setUserLocation(dbHelper.fetchLocationObject(1));
			orderRequest.generateSystemInfoRequest();
			Data data = new Data(dbHelper);
			orderRequest.send(data.new SystemInfoCallback());
		} catch (NullPointerException npe) {
			Log.e("DEBUG", "Update companies failed: " + npe.getMessage() + "\n" + Log.getStackTraceString(npe));
		} finally {
			dbHelper.close();
		}
    }
}
