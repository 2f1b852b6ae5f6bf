/*
 * Reports tracking off the UI thread: params[0] picks the type, and params[1] is a screen name
 * sent to Google Analytics or a CallBack run for custom tracking. Failures inside the switch are
 * logged and ignored; the task yields null.
 */
package com.selleto.gtap.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;

public class TrackingScreenTask extends AsyncTask<Object, Object, Object> {

  Context mContext;

  public TrackingScreenTask(Context context) {
    this.mContext = context;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
  }

  @Override
  protected Object doInBackground(Object... params) {
    // This cast sits outside the try, so a wrong params[0] type throws from doInBackground.
    TrackingTask.Tracking_Type trackingType = (TrackingTask.Tracking_Type) params[0];
    try {

      switch (trackingType) {
        case GA_TRACKING:
          // Send the screen view to Google Analytics
          EasyTracker.getInstance().setContext(mContext);
          EasyTracker.getTracker().sendView((String) params[1]);
          Log.d("TrackingTask", "GA_TRACKING screen <" + (String.format("%1$s", params[1])) + ">");
          break;
        case CUSTOM_TRACKING:
          ((CallBack) params[1]).execute(null);
          Log.d("TrackingTask", "CUSTOM_TRACKING - DONE");
          break;
        default:
          break;
      }

    } catch (Exception e) {
      Log.e("TrackingTask", "ERRORE ", e);
    }
    return null;
  }

  @Override
  protected void onPostExecute(Object result) {

  }

}
