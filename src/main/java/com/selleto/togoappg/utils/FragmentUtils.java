/*
 * Static helpers that show a CustomAlertFragment through an activity's support fragment manager,
 * either with one "Ok" button or with two caller-labelled buttons and a callback for each.
 */
package com.selleto.togoappg.utils;

import android.support.v4.app.FragmentActivity;

import com.selleto.gtap.utils.CallBack;
import com.selleto.togoappg.widget.CustomAlertFragment;

public class FragmentUtils {

	public static void showAlert(FragmentActivity activity, String message, int styleMessage) {
		CustomAlertFragment dialog = new CustomAlertFragment(message, "Ok", null, null, null, styleMessage);
		dialog.show(activity.getSupportFragmentManager(), "");
	}

	/**
	 * okPress becomes the Ok callback; no second button or callback is set.
	 */
	public static void showAlert(FragmentActivity activity, String message, final CallBack okPress, int styleMessage) {
		CustomAlertFragment dialog = new CustomAlertFragment(message, "Ok", null, okPress, null, styleMessage);
		dialog.show(activity.getSupportFragmentManager(), "");

	}

	/**
	 * okBnt and koBtn are the button labels, paired with okPress and koPress.
	 */
	public static void showDialog(FragmentActivity activity, String message, String okBnt, String koBtn, final CallBack okPress, final CallBack koPress, int styleMessage) {
		CustomAlertFragment dialog = new CustomAlertFragment(message, okBnt, koBtn, okPress, koPress, styleMessage);
		dialog.show(activity.getSupportFragmentManager(), "");
	}

}
