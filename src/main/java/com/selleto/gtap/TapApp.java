/*
 * Abstract Application base that classes the screen as TABLET or PHONE, can read a telephony
 * device id, and keeps a ConnectivityManager for checkConnection. It also runs Task objects on
 * background threads after a delay through setTimeout. A subclass supplies initFonts, which is
 * called last in onCreate.
 */
package com.selleto.gtap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.selleto.gtap.utils.BackgroundAsyncTask;
import com.selleto.gtap.utils.CallBack;
import com.selleto.gtap.utils.HttpRequestManager;
import com.selleto.gtap.utils.Task;

public abstract class TapApp extends Application {

	public static final String PHONE = "PHONE";
	public static final String TABLET = "TABLET";
	private Handler handler = new Handler();
	public String deviceId;
	private ConnectivityManager cm;
	public HttpRequestManager trackingHrm;
	public int alertCount = 0;
	/**
	 * Read in onCreate, so a subclass must set it earlier, for example in its constructor, for
	 * deviceId to be filled.
	 */
	protected boolean initDeviceId;
	protected abstract void initFonts();
	protected static Typeface[] fonts;
	public String device;

	@Override
	public void onCreate() {
		setDevice();
		if (initDeviceId) deviceId = getDeviceID();
		cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		initFonts();
	}

	public void setCustomFont(TextView txt, int fontNum) {
		if (fontNum >= 0) txt.setTypeface(fonts[fontNum]);
	}

	public void setDevice() {
		try {
			// Only SCREENLAYOUT_SIZE_XLARGE counts as TABLET; every other size, and any exception,
			// gives PHONE.
			device = (getResources().getConfiguration().screenLayout &Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE ? TABLET : PHONE;
		}
		catch (Exception e) {
			device = PHONE;
		}
		Log.d("App", "device  = " + device);
	}

	public SharedPreferences getSharedPreferences(String name) {
		return getSharedPreferences(name, 0);
	}

	public void setTimeout(final Activity activity, final Task task, int delay) {
		// The handler is created with the app on the main thread, so the delay is counted there;
		// the task itself then runs on a worker.
		handler.postDelayed(new Runnable() {
			@Override
			@SuppressLint("NewApi")
			public void run() {
				BackgroundAsyncTask t = new BackgroundAsyncTask(task, activity);
				// From API 11 the thread pool is chosen so tasks run in parallel instead of one at
				// a time on the serial default executor.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
				else
				   t.execute((Void[]) null);
			}
		}, delay);
	}
	
	@SuppressWarnings("deprecation")
	public boolean checkConnection() {
		boolean result = false;
		try {
			// A null active network, or cm still null before onCreate, raises
			// NullPointerException, which is swallowed so the result is false.
			result = cm.getActiveNetworkInfo().isConnectedOrConnecting();
		}
		catch (NullPointerException exception) {
		}
		return result;
	}

	public static Typeface[] getFonts() {
		return fonts;
	}
	
	public void showDialog(final AppActivity ctx, final String layout, final int callback) {}
	
	public void showAlert(final AppActivity act, final String title, final String message, final String okButton, final CallBack onOk, final String cancelButton, final CallBack onCancel, final int style) {}
	
	private String getDeviceID() {
		try {
			TelephonyManager device = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String deviceUniqueIdentifier = device.getDeviceId();
			// A null or empty id, or any failure such as a missing permission, yields the string
			// "0".
			if ((null != deviceUniqueIdentifier) && (!deviceUniqueIdentifier.equals("")))
				return deviceUniqueIdentifier;
			else
				return "0";
		} catch (Exception e) {
			return "0";
		}
   }
	
	public static void startListItemClickAnimation(Context ctx, View v, Runnable caller, int animationId, int distance) {
	  Animation animation = AnimationUtils.loadAnimation(ctx, animationId); 
	  animation.reset(); 
	  v.clearAnimation(); 
	  v.startAnimation(animation); 
	  // Wrapping caller in a Thread only forwards run(), which runs on the view's UI thread after
	  // distance milliseconds, not on a new thread.
	  v.postDelayed(new Thread(caller), distance);
	}
		
	public static final String JSON_PARAM = "json";
	public static final String POSITION_PARAM = "position";

}
