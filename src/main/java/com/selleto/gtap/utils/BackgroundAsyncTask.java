/*
 * Runs a Task's execute on the AsyncTask worker and sends any exception to onError, on the
 * activity's UI thread when one was given, else on the worker.
 */
package com.selleto.gtap.utils;

import android.app.Activity;
import android.os.AsyncTask;

public class BackgroundAsyncTask extends AsyncTask {

	private Task task;
	private Activity activity;

	public BackgroundAsyncTask(Task task, Activity activity) {
		this.task = task;
		this.activity = activity;
	}

	@Override
	protected Object doInBackground(Object... params) {
		try {
			task.execute();
		}
		catch (final Exception e) { 
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						task.onError(e);
					}
				});
			}
			else {
				task.onError(e);
			}
		}
		return null;
	}

}
