/*
 * Holds the app-wide state that activities reach through cu.app: the server address and key,
 * section names, grid size fields and the push helper. onCreate builds the GcmUtility only once,
 * from private shared preferences, a topic name, a push endpoint and a sender id.
 */
package com.selleto.mercedes;

import com.selleto.gtap.TapApp;
import com.selleto.togoappg.ImageManager;
import com.selleto.togoappg.gcm.GcmUtility;

public class MercedesTechApp extends TapApp {

	public final String serverUrl = "http://server.example";
	public final String secretKey = "YOUR_SECRET_KEY";

	public ImageManager imageManager;

	/**
	 * Left empty because each activity loads its own typefaces in importFont.
	 */
	@Override
	protected void initFonts() {

	}
	
	public String section = "";
	public final String TAB_NEWS = "news";
	public final String TAB_FAVORITE = "favorite";
	public final String TAB_SEARCH = "news";
	public final String TAB_BROCHURE = "brochure";
	public final String TAB_CATALOG = "catalog";
	public final String TAB_MERCEDESTECH = "mercedestech";
	public final String tmpFolder = "tmp";
	public int wGridView = -1;
	public int hGridView = -1;

	public GcmUtility gu = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		if (gu == null) {
			gu = new GcmUtility(this, getSharedPreferences(
					"com.selleto.merchedestech.SHARED_PREFERENCES",
					MODE_PRIVATE), "mercedesnews",
					"http://push.example/push.app",
					"YOUR_GCM_SENDER_ID");
		}

	}
}
