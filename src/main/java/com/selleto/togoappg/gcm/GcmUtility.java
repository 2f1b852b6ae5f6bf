/*
 * Registers the device with Google Cloud Messaging and reports the registration ID to a push
 * server. registerToGcm is the entry point: it checks Play Services, then either reports an ID
 * cached in the shared preferences or requests a new one in the background. The ID is cached with
 * the app version code, so an app update forces a fresh registration. Network work runs on
 * AsyncTask threads, and failures are only logged.
 */
package com.selleto.togoappg.gcm;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.selleto.gtap.utils.HttpRequestManager;
import com.selleto.gtap.utils.IOUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GcmUtility {

	protected static final String TAG = "GcmUtility";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Preference keys for the cached ID and the version code it was saved under;
	 * storeRegistrationId writes both together and getRegistrationId reads both together.
	 */
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	SharedPreferences prefs;
	/**
	 * pnsServerUrl is the request target and pnsDomainName goes into the domainName form field;
	 * senderId is handed to gcm.register.
	 */
	String pnsDomainName;
	String pnsServerUrl;
	String senderId;
	Application ctx;

	public GcmUtility(Application ctx, SharedPreferences prefs, String pnsDomainName, String pnsServerUrl, String senderId) {
		this.ctx = ctx;
		this.prefs = prefs;
		this.pnsDomainName = pnsDomainName;
		this.pnsServerUrl = pnsServerUrl;
		this.senderId = senderId;
	}

	public void registerToGcm() {
		Context context = this.ctx.getApplicationContext();
		if (checkPlayServices()) {
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this.ctx);
			String regid = getRegistrationId(context);
			// Empty means no usable cached ID. A cached ID is still reported to the backend, with
			// the device's ANDROID_ID as uid, on every call.
			if (regid.length() == 0) {
				registerInBackground(gcm);
			} else {
				sendRegistrationIdToBackend(regid, Settings.Secure.getString(this.ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
			}
		} else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}
	}

	/**
	 * Silent check used by registerToGcm: it only logs why Play Services is unusable and returns
	 * false.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.ctx);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				Log.e(TAG, "Play Services not available: " + resultCode);
			} else {
				Log.i(TAG, "Play Services is not supported on this device.");
			}
			return false;
		}
		return true;
	}

	/**
	 * For callers with an Activity, a recoverable error shows the Play Services error dialog on
	 * that activity instead of only being logged.
	 */
	public boolean checkPlayServices(Activity act) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.ctx);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, act, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	/**
	 * Example: an ID saved under version 3 while the installed version code is 4 returns "", so
	 * registerToGcm registers again.
	 */
	private String getRegistrationId(Context context) {
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.length() == 0) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// With no stored version the default never equals a real version code, so the ID is
		// treated as stale.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The lookup is for the app's own package, so this path is not expected; it is
			// rethrown unchecked.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Both identifiers are URL-encoded before being added as form fields. The status and body are
	 * only logged and every exception is caught, so the caller never learns whether the server
	 * accepted the registration.
	 */
	private void sendRegistrationIdToBackend(final String regId, final String androidId) {
		new AsyncTask<Void, Void, Void>() {

			protected Void doInBackground(Void... params) {
				try {
					Log.d("demo", "Registering to TogoPNS with uid " + androidId);
					HttpRequestManager hrm = new HttpRequestManager(GcmUtility.this.ctx, pnsServerUrl);
					List<NameValuePair> postParams = new ArrayList<NameValuePair>();
					postParams.add(new BasicNameValuePair("action", "register"));
					postParams.add(new BasicNameValuePair("domainName", pnsDomainName));
					postParams.add(new BasicNameValuePair("apnsToken", URLEncoder.encode(regId, "UTF-8")));
					postParams.add(new BasicNameValuePair("uid", URLEncoder.encode(androidId, "UTF-8")));
					postParams.add(new BasicNameValuePair("platformId", "2"));
					HttpResponse response = hrm.makePostRequest(postParams);
					Log.d("demo", "Status: " + response.getStatusLine().getStatusCode());
					String jsonAppConfig = IOUtils.inputStreamToString(response.getEntity().getContent());
					Log.d("demo", jsonAppConfig);
				} catch (Exception e) {
					Log.e("demo", "Error registering " + e.getMessage());
				}
				return null;
			}

			protected void onPostExecute(Void p) {
			}
		}.execute(null, null, null);
	}

	private void registerInBackground(final GoogleCloudMessaging gcm) {
		final Context context = this.ctx.getApplicationContext();
		new AsyncTask<Void, Void, String>() {

			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					Log.d(TAG, "Registering to GCM");
					String regId = gcm.register(senderId);
					Log.d(TAG, "Device registered");
					sendRegistrationIdToBackend(regId, Settings.Secure.getString(GcmUtility.this.ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
					// The ID is cached only after gcm.register succeeds; if it throws IOException
					// nothing is stored and the next registerToGcm call retries.
					storeRegistrationId(context, regId);
				} catch (IOException ex) {
					Log.e(TAG, "Error registering device to GCM", ex);
				}
				return msg;
			}

			protected void onPostExecute(String msg) {
			}
		}.execute(null, null, null);
	}

	/**
	 * commit writes synchronously; here it runs on the background task's thread.
	 */
	private void storeRegistrationId(Context context, String regId) {
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}
}
