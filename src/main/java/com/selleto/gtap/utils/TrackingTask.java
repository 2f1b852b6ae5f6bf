/*
 * Sends one tracking hit per execution on a background thread. The Tracking_Type in params[0]
 * chooses the kind: a GET request built from saved preference values and sent through the
 * application's trackingHrm, an EasyTracker event, or a caller-supplied CallBack. The result is
 * always null and onPostExecute does nothing, so callers get no sign of success or failure.
 */
package com.selleto.gtap.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.selleto.gtap.TapApp;
import com.google.analytics.tracking.android.EasyTracker;

import org.apache.http.HttpResponse;

public class TrackingTask extends AsyncTask<Object, Object, Object> {

	Context context;

	public TrackingTask(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Object result) {
	}

	public enum Tracking_Type {
		TOGO_TRACKING, GA_TRACKING, CUSTOM_TRACKING
	};

	@Override
	protected Object doInBackground(Object... params) {
		Tracking_Type t = (Tracking_Type) params[0];
		// Any exception in a branch, including a context that is not a TapApp, is only
		// logged, so a failed hit is dropped without retry.
		try {
			switch (t) {
			case TOGO_TRACKING:
				SharedPreferences sharedpreferences = context.getSharedPreferences(Constants.LOG_CNT_PREFERENCES, Context.MODE_PRIVATE);
				// When these preferences were never stored, the hit is still sent, with
				// "notDefined" and "-1" in their place.
				String logCntClientId = sharedpreferences.getString(Constants.LOG_CNT_PREFERENCES_CLIENT_ID, "notDefined");
				String logCntId = sharedpreferences.getString(Constants.LOG_CNT_PREFERENCES_ID, "-1");

				// The cast requires the context passed to the constructor to be the TapApp
				// application object.
				HttpRequestManager hrm = ((TapApp) context).trackingHrm;

				// Every value is URL-encoded; params[1] becomes the action and params[2] the log
				// text, and both must be Strings.
				String strParams = String.format("clientUid=%1$s&applicationId=%2$s&action=%3$s&platform=Android&log=%4$s",
						Uri.encode(logCntClientId), Uri.encode(logCntId), Uri.encode((String) params[1]),
						Uri.encode((String) params[2]));
				HttpResponse hresp = null;
				try {
					hresp = hrm.makeGetRequest(strParams, true);
					Log.d("TrackingTask", "TOGO_TRACKING params<" + String.format("%1$s, %2$s, %3$s, %4$s", logCntClientId, logCntId, params[1], params[2]) + ">");
				} finally {
					// Consuming the entity releases the response body; the response itself is
					// otherwise ignored.
					if (hresp != null && hresp.getEntity() != null)
						hresp.getEntity().consumeContent();
				}
				break;

			case GA_TRACKING:
				// Expects params[1] to params[3] as Strings and params[4] as a Long, passed as
				// category, action, label and value.
				EasyTracker.getTracker().sendEvent((String) params[1], (String) params[2], (String) params[3], (Long) params[4]);
				Log.d("TrackingTask", "GA_TRACKING params<" + String.format("%1$s, %2$s, %3$s, %4$s", params[1], params[2], params[3], params[4]) + ">");
				break;
			case CUSTOM_TRACKING:
				((CallBack) params[1]).execute(null);
				Log.d("TrackingTask", "CUSTOM_TRACKING - DONE");
				break;
			}
		} catch (Exception e) {
			Log.e("TrackingTask", "ERRORE ", e);
		}
		return null;
	}

}
