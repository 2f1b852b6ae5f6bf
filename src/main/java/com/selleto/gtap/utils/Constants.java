/*
 * Holds string keys naming a preferences file and two values stored in it.
 */
package com.selleto.gtap.utils;

public class Constants {
	
	public static final String LOG_CNT_PREFERENCES = "logCntPreferences";

	public static final String LOG_CNT_PREFERENCES_CLIENT_ID = "logCntClientId";

	public static final String LOG_CNT_PREFERENCES_ID = "logCntId";


}
