/*
 * Fetches a URL's content as a cached local file and hands it to callbacks through the caller's
 * params map, under the key "file". The cache file is named by Utils.MD5EncodeString of the URL
 * and placed in an optional folder resolved by Utils.getFile. With checkExistingBefore, a cached
 * copy is returned at once without any download; otherwise a DownloadTask is scheduled through the
 * app. Loss of connection is reported as ERROR_NO_CONNECTION under errorCode.
 */
package com.selleto.gtap.utils;

import android.app.Activity;
import android.util.Log;

import com.selleto.gtap.TapApp;

import java.io.File;
import java.util.HashMap;

public class FileProvider {
	
	Activity activity;

	String fileName;
	String folder;

	CallBack onFileLoaded;

	TapApp app;

	public static final String ERROR_CODE = "errorCode";
	public static final int GENERIC_ERROR = -1;
	public static final int ERROR_NO_CONNECTION = -100;
	
	public FileProvider(Activity activity) {
		this.activity = activity;
		this.app = (TapApp) activity.getApplication();
	}
	
	/**
	 * activity stays null with this constructor, so download callbacks run on the worker thread.
	 * The cache is resolved through the app in either case.
	 */
	public FileProvider(TapApp app) {
		this.app = app;
	}

   
	public void getFile(Activity activity, CallBack onFileLoaded, CallBack onError, String url, HashMap<String, Object> params) {
		getFile(activity, onFileLoaded, onError, url, null, params,true);
	}
	public void getFile(Activity activity, CallBack onFileLoaded, CallBack onError, String url, String folder, HashMap<String, Object> params,boolean checkExistingBefore) {
		// The activity is stored on the instance, so later calls through the overloads without one
		// reuse it.
		this.activity = activity;
		getFile(onFileLoaded, onError, url, folder, params,checkExistingBefore);
	}
	public void getFile(CallBack onFileLoaded, CallBack onError, String url, HashMap<String, Object> params) {
		getFile(onFileLoaded, onError, url, null, params,true);
	}
	public void getFile(CallBack onFileLoaded, CallBack onError, String url, String folder, final HashMap<String, Object> params,boolean checkExistingBefore) {		
		if(checkExistingBefore){
	        File fileMedia = Utils.getFile(app, folder, getFileNameFromUrl(url));
	        // A cache hit calls onFileLoaded synchronously on the calling thread, before any
	        // network check.
	        if (fileMedia.exists()) {
	        	params.put("file", fileMedia);
	        	onFileLoaded.execute(params);
	            return;
	        }
		}
        try {
	        	
        	// When offline and not checking the cache first, onError gets ERROR_NO_CONNECTION, and
        	// then, if an older copy exists, onFileLoaded also runs with it.
        	if(!checkConnection(params, onError)){
		        if(checkExistingBefore)
		        	return;
		        else{
		        	 File fileMedia = Utils.getFile(app, folder, getFileNameFromUrl(url));
				        if (fileMedia.exists()) {
				        	params.put("file", fileMedia);
				        	onFileLoaded.execute(params);
				        }
		        }
		        return;
        	}
        
            // The download target is the same path the cache check uses, so later calls find a
            // finished download.
            app.setTimeout(activity, new DownloadTask(activity, url, Utils.getFile(app, folder, getFileNameFromUrl(url))) {
				
            	
                @Override
                public void onProgress(int progress) {}

            	
                @Override
                public void onSuccess() {
                	
                    params.put("file", Utils.getFile(app, folder, getFileNameFromUrl(url)));
                    onFileLoaded.execute(params);
                }

                @Override
                public void onError(Exception e) {
                	
                	// A failure while offline is reported as ERROR_NO_CONNECTION rather than
                	// GENERIC_ERROR.
                	if(!checkConnection(params, onError)) return;
                	
                    params.put("error", GENERIC_ERROR);
                    params.put("exception", e);
                    onError.execute(params);
                }
            }, 0);
        } catch (Exception e) {
        	
        	if(!checkConnection(params, onError)) return;
        	
        	Log.e("FileProvider", "ERROR", e);
            // Here the exception itself is stored under "error". The download path instead stores
            // GENERIC_ERROR under "error" and the exception under "exception".
            params.put("error", e);
            onError.execute(params);
        }
    }
	
	private boolean checkConnection(HashMap<String, Object> params, CallBack onError) {
		if(!app.checkConnection()){
			params.put( ERROR_CODE, ERROR_NO_CONNECTION);
			onError.execute(params);
			return false;
		}else
			return true;
    	
    }
	
	public String getFileNameFromUrl(String url) {
        return Utils.MD5EncodeString(url);
    }
}
