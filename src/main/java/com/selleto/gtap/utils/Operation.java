/*
 * Runs an op callback on a background AsyncTask, with pre before it and success or error after it
 * on the UI thread, all sharing one opParams map. run stores the activity, map and callbacks, then
 * calls retry, which reuses them, so retry can repeat the same operation. The map carries "status"
 * (OK or KO), "exception" and "activity" between the steps, and running keeps a second task from
 * starting while one is in flight.
 */
package com.selleto.gtap.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;

public class Operation {
  public static final Integer OK = 0;
  public static final Integer KO = 1;
  protected Activity activity;
  protected CallBack pre;
  protected CallBack op;
  protected CallBack success;
  protected CallBack error;
  protected CallBack cancel;
  protected HashMap<String, Object> opParams;
  private boolean running = false;
  private AsyncTask<HashMap<String, Object>, Void, HashMap<String, Object>> task;
  private final String TAG = "Operation";

  public Operation run(Activity activity, CallBack pre, HashMap<String, Object> opParams, CallBack op,
      CallBack success, CallBack error, CallBack cancel) {
    this.activity = activity;
    this.pre = pre;
    this.opParams = opParams;
    this.op = op;
    this.success = success;
    this.error = error;
    this.cancel = cancel;
    retry();
    return this;
  }

  public synchronized void retry() {
    if (running) {
      Log.w(TAG, "Operation.retry: already running, skip");
    } else {
      running = true;
      task = new AsyncTask<HashMap<String, Object>, Void, HashMap<String, Object>>() {
        @Override
        protected void onPreExecute() {
          if (activity == null) {
            Log.w(TAG, "Operation.retry.onPreExecute: cannot update UI, activity is null");
          } else {
            // Putting the activity in the map lets pre and the later callbacks reach it; with a
            // null activity pre is skipped.
            opParams.put("activity", activity);
            if (pre != null)
              pre.execute(opParams);
          }
        }

        @Override
        protected HashMap<String, Object> doInBackground(HashMap<String, Object>... paramsArray) {
          HashMap<String, Object> params = paramsArray[0];
          // A KO status already in the map, which pre can place there, skips op and routes the
          // result to the error callback.
          if (!KO.equals(params.get("status"))) {
            try {
              op.execute(params);
              // Once cancelled, no status is written, so a cancelled run leaves the map as cancel
              // cleared it.
              if (!isCancelled())
                params.put("status", OK);
            } catch (Exception ex) {
              Log.w(TAG, "RemoteWaitOperation.doInBackground", ex);
              if (!isCancelled()) {
                params.put("status", KO);
                params.put("exception", ex);
              }
            }
          }
          return params;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> result) {
          Integer status = ((Integer) result.get("status"));
          // status is removed so the next retry starts without a stale KO; result is the same map
          // as opParams, so status is read first.
          opParams.remove("status");
          if (activity == null) {
            Log.w(TAG, "Operation.retry.onPostExecute: cannot update UI, activity is null");
            // running is cleared on both branches, so retry works again even without an activity.
            running = false;
          } else {
            result.put("activity", activity);
            if (OK.equals(status)) {
              if (success != null)
                success.execute(result);
            } else {
              if (error != null)
                error.execute(result);
            }
            running = false;
          }
        }
      }.execute(opParams);
    }
  }

  public void setCurrentActivity(Activity activity) {
    this.activity = activity;
  }

  public void cancel() {
    Log.d(TAG, "Operation.cancel");
    // cancel(false) does not interrupt a running op. running is cleared at once, so retry can
    // start a new task while the old op is still executing; the old task then writes no status.
    if (task != null)
      task.cancel(false);
    running = false;
    opParams.remove("status");
    if (cancel != null) {
      if (activity == null) {
        Log.w(TAG, "Operation.retry.onCancelled: cannot update UI, activity is null");
      } else {
        opParams.put("activity", activity);
        cancel.execute(opParams);
      }
    }
  }

  public boolean isRunning() {
    return running;
  }

}
