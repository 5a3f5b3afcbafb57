/*
 * Android started service that polls a remote endpoint to learn whether newer APKs exist for the
 * apps recorded in the local database. On creation it checks every stored app and then re-runs the
 * check every 60 seconds through the main-thread Handler, while a start intent carrying
 * "PackegeName" triggers a one-off check for that package. Each check runs a CheckUpdateOnServer
 * task, whose background step calls postData to POST package name, version and webshop id as JSON
 * to the preference-stored base URL plus Utils.UPDATE_CHECK_API. When the reply reports
 * IsUpdateAvailable with an ApkUrl, the URL is stored in Utils.APK_DOWNLOAD_URL and broadcast
 * under an action equal to the package name.
 */
package com.sysalix.ota.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.sysalix.ota.DatabaseHelper;
import com.sysalix.ota.common.ConnectionDetector;
import com.sysalix.ota.common.DownloadFileFromURL;
import com.sysalix.ota.common.JSONParser;
import com.sysalix.ota.common.Prefs;
import com.sysalix.ota.common.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateService extends Service {

	private JSONParser mJsonParser;
	private DatabaseHelper mDatabaseHelper;

	/**
	 * Key names for requestJsonString's entries; INVALID_JSON_RESPONSE is also the marker key
	 * postData substitutes for a non-JSON body, which doInBackground checks for.
	 */
	private static String PACKAGE_NAME = "PackageName";
	private static String VERSION_NAME = "Version";
	private static String INVALID_JSON_RESPONSE = "INVALID_RESPONSE";

	/**
	 * Returning null means clients can only start this service, not bind to it.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.e("oncreate", "oncreate");
		mDatabaseHelper = new DatabaseHelper(this);
		// Starts the polling chain; each checkForUpdate call posts the next one, so this single
		// call keeps one chain running.
		checkForUpdate();
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		try {
			// Only intents with the "PackegeName" extra get a targeted check, and any exception
			// thrown along the way is caught and printed rather than ending the service.
			if (intent.hasExtra("PackegeName")) {
				checkUpdateForPackage(intent.getStringExtra("PackegeName"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Handler and runnable used to repeat the update check every minute
	 * */

	Handler handler = new Handler();
	Runnable runnable;

	public void checkForUpdate() {
		int downloadApkProg = new DownloadFileFromURL(UpdateService.this)
				.getCurrentDownloadProg();

		// Check for Internet Connection
		boolean isInternetPresent = new ConnectionDetector(this)
				.isInternetConnected();

		// A check runs only when connected, the reported download progress is 0, at least one app
		// is stored and the service URL preference is longer than two characters.
		if (isInternetPresent && downloadApkProg == 0
				&& mDatabaseHelper.getAppInfoCount() > 0
				&& Prefs.getKey(this, "OTA_SERVICE_URL_PREF").length() > 2) {
			// Queues one CheckUpdateOnServer task per stored app, passing package, version and
			// webshop id in the order doInBackground reads as params[0], params[1] and params[2].
			for (int i = 0; i < mDatabaseHelper.getAppInfoCount(); i++) {
				String packageName = mDatabaseHelper.getAllAppsInfo().get(i)
						.getPackageName();
				String versionCode = mDatabaseHelper.getAllAppsInfo().get(i)
						.getVersion();
				String webshopId = mDatabaseHelper.getAllAppsInfo().get(i)
						.getWebshopId();
				new CheckUpdateOnServer().execute(packageName, versionCode, webshopId);
			}
		}

		runnable = new Runnable() {
			@Override
			public void run() {
				checkForUpdate();
			}
		};
		// The next run is scheduled whether or not the gate passed, so a skipped check is retried
		// 60000 ms (one minute) later.
		handler.postDelayed(runnable, 60000L);
	}

	private void checkUpdateForPackage(String requestedPackage) {

		int downloadApkProg = new DownloadFileFromURL(UpdateService.this)
				.getCurrentDownloadProg();

		// Check for Internet Connection
		boolean isInternetPresent = new ConnectionDetector(this)
				.isInternetConnected();

		if (isInternetPresent
				&& downloadApkProg == 0
				&& mDatabaseHelper.getAppInfoCount() > 0
				&& Prefs.getKey(UpdateService.this, "OTA_SERVICE_URL_PREF")
						.length() > 2) {
			// Unlike checkForUpdate, this looks up only the requested package, querying it once
			// per field.
			String packageName = mDatabaseHelper.getAppInfo(requestedPackage)
					.getPackageName();
			String versionCode = mDatabaseHelper.getAppInfo(requestedPackage)
					.getVersion();
			String webshopId = mDatabaseHelper.getAppInfo(requestedPackage)
					.getWebshopId();
			Log.e("APP INFO COUNT", packageName + "    " + versionCode
					+ "   webshop Id = " + webshopId);
			new CheckUpdateOnServer().execute(packageName, versionCode, webshopId);
		}

	}

	/**
	 * Produces an array such as [{"PackageName":"a","Version":"1"}], one object per stored app; a
	 * JSONException on one entry still appends that object.
	 */
	private String requestJsonString() {
		int count = mDatabaseHelper.getAppInfoCount();
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < count; i++) {
			JSONObject jsonObject = new JSONObject();

			String packageName = mDatabaseHelper.getAllAppsInfo().get(i)
					.getPackageName();
			String versionCode = mDatabaseHelper.getAllAppsInfo().get(i)
					.getVersion();

			try {
				jsonObject.put(PACKAGE_NAME, packageName);
				jsonObject.put(VERSION_NAME, versionCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			jsonArray.put(jsonObject);
		}
		return jsonArray.toString();
	}

	/**
	 * Accepts either form: "[1]" fails the object parse, then parses as an array and returns true.
	 */
	public boolean isJSONValid(String test) {
		try {
			new JSONObject(test);
		} catch (JSONException ex) {
			try {
				new JSONArray(test);
			} catch (JSONException ex1) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		sendBroadcast(new Intent("ForceStopService"));
	}

	/**
	 * Async Task class to check update on server
	 * */
	private class CheckUpdateOnServer extends AsyncTask<String, Void, Void> {

		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask runs the latter after the
		 * former finishes.
		 */
		private boolean isUpdateAvail = false;
		private String apkUrl = null;
		private String mPackageName = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			mJsonParser = new JSONParser();
			try {
				mPackageName = params[0];
				JSONObject responseJsonObject = postData(params[0], params[1], params[2]);

				// A null result or the marker key both mean no update, clearing any previous
				// values.
				if (responseJsonObject != null
						&& !responseJsonObject.has(INVALID_JSON_RESPONSE)) {
					// getBoolean throws if IsUpdateAvailable is missing or not boolean, which the
					// catch below turns into no update.
					isUpdateAvail = responseJsonObject
							.getBoolean("IsUpdateAvailable");
					if (isUpdateAvail) {
						apkUrl = responseJsonObject
								.getString("ApkUrl");
					}
				} else {
					isUpdateAvail = false;
					apkUrl = null;
				}

			} catch (JSONException e) {
				isUpdateAvail = false;
				apkUrl = null;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Both the flag and a URL are required before anything is broadcast.
			if (isUpdateAvail && apkUrl != null) {
				// announce the apk url to receivers listening on the package name
				Utils.APK_DOWNLOAD_URL = apkUrl;
				Intent in = new Intent();
				in.setAction(mPackageName);
				in.putExtra("APK_URL", apkUrl);
				sendBroadcast(in);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Posts the package info to the update check API and parses the
	 * response into a JSON object.
	 * */

	public JSONObject postData(String packageName, String version, String webshopId) {
		// Create a new HttpClient and Post Header
		InputStream is = null;
		JSONObject jObj = null;
		String json = "";

		HttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter("http.protocol.content-charset",
				"UTF-8");

		try {
			String baseUrl = Prefs.getKey(UpdateService.this,
					"OTA_SERVICE_URL_PREF");

			// The API path is appended directly to the preference value, with no separator added.
			HttpPost postRequest = new HttpPost(baseUrl + Utils.UPDATE_CHECK_API);
			JSONObject jsonobj = new JSONObject();
			jsonobj.put("PackageName", packageName);
			jsonobj.put("Version", version);
			jsonobj.put("WebShopId",webshopId);
			Log.i("OTA Request URL", "=> " + baseUrl + Utils.UPDATE_CHECK_API);
			Log.i("OTA Request Parameter", "=> " + jsonobj);
			StringEntity se = new StringEntity(jsonobj.toString(), "UTF-8");
			se.setContentType(new BasicHeader("Content-Type",
					"application/json"));
			postRequest.setEntity(se);
			HttpResponse resp = httpclient.execute(postRequest);

			is = resp.getEntity().getContent();

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// If the request failed, is stays null, the reader constructor throws, the catch logs it
		// and json stays "", so the parse below fails and null is returned.
		try (InputStream content = is) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					content, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			json = sb.toString();
			Log.e("Json string", "=> " + json);
			// A non-JSON body is replaced by {INVALID_RESPONSE:INVALID_RESPONSE}, which org.json's
			// lenient parser reads as an object holding that key.
			if (!isJSONValid(json)) {
				json = "{" + INVALID_JSON_RESPONSE + ":"
						+ INVALID_JSON_RESPONSE + "}";
			}
		} catch (Exception e) {
			Log.e("Buffer Error", "Error converting result " + e.toString());
		}

		// try parse the string to a JSON object
		try {
			// jObj stays null when parsing fails, which doInBackground treats as no update.
			jObj = new JSONObject(json);
		} catch (JSONException e) {
			Log.e("JSON Parser", "Error parsing data " + e.toString());
		}
		return jObj;
	}
}
