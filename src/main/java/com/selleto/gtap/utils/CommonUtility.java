package com.selleto.gtap.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.selleto.gtap.TapApp;

/**
 * Helpers bound to one activity: connectivity, dialogs and view housekeeping. Dialogs and
 * animations must be started on the UI thread.
 */
public class CommonUtility {

	protected Activity activity;

	public CommonUtility(Activity activity) {
		this.activity = activity;
	}

	/**
	 * The activity's application must be a TapApp.
	 */
	public boolean checkConnection() {
		return ((TapApp) activity.getApplication()).checkConnection();
	}

	/**
	 * A message with a single OK button that only closes it.
	 */
	public void showDialog(String message) {
		new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * title may be null. Each callback runs with null params after its button closes the dialog,
	 * and a null callback only closes it. Back cancels without calling either.
	 */
	public void showAlert(String title, String message, String okButton, final CallBack onOk, String koButton, final CallBack onKo) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (onOk != null) onOk.execute(null);
					}
				}).setNegativeButton(koButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (onKo != null) onKo.execute(null);
					}
				}).show();
	}

	/**
	 * Like AppActivity.fadeIn but started at once: only a VISIBLE view is skipped, so a GONE view
	 * also fades in and ends VISIBLE.
	 */
	public void fadeIn(View view, long duration) {
		if (view.getVisibility() == View.VISIBLE)
			return;
		Animation fadeFromBlack = new AlphaAnimation(0.0f, 1.0f);
		fadeFromBlack.setDuration(duration);
		view.startAnimation(fadeFromBlack);
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * Detaches the background drawables of view and all its descendants from their views, so they
	 * can be freed. The views stay attached: callers remove them themselves.
	 */
	public void unbindDrawables(View view) {
		if (view.getBackground() != null)
			view.getBackground().setCallback(null);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				unbindDrawables(group.getChildAt(i));
		}
	}

}
