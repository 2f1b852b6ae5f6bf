/*
 * Adds a typed app field, cast from the activity's application, which throws if it is another
 * class.
 */
package com.selleto.mercedes;

import android.app.Activity;

import com.selleto.gtap.utils.CommonUtility;

public class MercedesTechCommonUtility extends CommonUtility{
	MercedesTechApp app;
		public MercedesTechCommonUtility(Activity activity) {
			super(activity);
			
			app = (MercedesTechApp) activity.getApplication();
		}
}
