/*
 * A base activity that prepares two typefaces, the screen metrics, 32-bit dithered window drawing
 * and a MercedesTechCommonUtility on creation. It then gives subclasses shared helpers: a check
 * for a cached file, a shrink animation and a selected-state flash that each run a callback when
 * done, a background fetch of one item's plist as a map, and a copy of a cached picture into the
 * public Pictures folder. The helpers that use cu or m need onCreate to have run first.
 * showProgress and hideProgress are empty hooks that subclasses override, and they bracket the
 * fetch.
 */
package com.selleto.mercedes;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;

import com.selleto.gtap.AppActivity;
import com.selleto.gtap.utils.CallBack;
import com.selleto.gtap.utils.IOUtils;
import com.selleto.gtap.utils.PList;
import com.selleto.gtap.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

public class MercedesTechActivity extends AppActivity {

	private final String TAG = "MerchedesTechActivity";

	protected Typeface tfTitle;
	protected Typeface tfContent;

	/**
	 * Built in onCreate and null before it; subclasses reach the app object (serverUrl), dialogs
	 * and connection checks through it.
	 */
	public MercedesTechCommonUtility cu;

	/**
	 * Filled from the default display in onCreate so subclasses can size views to the screen.
	 */
	protected DisplayMetrics m;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created right after super.onCreate so it is ready before any subclass code that runs
		// after its own super.onCreate call.
		cu = new MercedesTechCommonUtility(this);

		//importing custom font
		importFont();

		m = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(m);

	    enableGradientDithering();
	}


	private void importFont(){
		tfTitle = Typeface.createFromAsset(getAssets(), "fonts/CorporateS-Demi.otf");
		tfContent = Typeface.createFromAsset(getAssets(), "fonts/CorporateS-Regular.otf");
	}
	
	
	/**
	 * Looks for the file Utils.getFile resolves from section and the MD5 of url; any exception is
	 * logged and reported as false rather than thrown.
	 */
	public boolean existsFile(String url, String section){
		boolean exist = false;
		
		try {
			File file = Utils.getFile(MercedesTechActivity.this, section, Utils.MD5EncodeString(url));
			exist = file.exists();
		} 
		catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} 
		
		return exist;
	}

	
	/**
	 * Scales v down to 95% around its centre over time milliseconds with a bounce, then calls
	 * endExecute with null data. No fill-after is set, so the view draws at full size again once
	 * the animation ends.
	 */
	protected void clickPressEffect(final View v, final CallBack endExecute, int time){
		ScaleAnimation down = new ScaleAnimation(1, 0.95f, 1, 0.95f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		down.setDuration(time);
		BounceInterpolator interpolator = new BounceInterpolator();
		down.setInterpolator(interpolator);
		
		Animation.AnimationListener listener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				if(endExecute != null)
					endExecute.execute(null);
			}
		};
		down.setAnimationListener(listener);
		v.startAnimation(down);
	}
	
	
	/**
	 * The Handler binds to the calling thread's looper, so this must be called on a thread that
	 * has one, normally the UI thread; after time milliseconds the selection is cleared and the
	 * callback runs.
	 */
	protected void clickSelectedEffect(final View v, final CallBack endExecute, int time){
		v.setSelected(true);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				v.setSelected(false);
				if(endExecute != null)
					endExecute.execute(null);
			}
		}, time);
	}

	
	protected void showProgress(){}
	protected void hideProgress(){}
	
	/**
	 * Runs showProgress, then reads and parses the plist off the UI thread and gives the map to
	 * end on the UI thread after hideProgress. A bad URL, a parse error or an I/O error is logged
	 * and end receives null. end is called with no null check, so it must not be null.
	 */
	protected void showMercedestechItem(final String code, final CallBack end){
		AsyncTask<String, Object, Map<String, Object>> asyncTask = new AsyncTask<String, Object, Map<String,Object>>(){

			@Override
			protected void onPreExecute() {
				showProgress();
			}
			
			@Override
			protected Map<String, Object> doInBackground(String... params) { 
				String url = params[0]; 
				try {
					Document doc = SAXReader.createDefault().read(new URL(url).openStream());
					return PList.toDictionary(doc.getRootElement());
				} 
				catch (MalformedURLException e) {
					Log.e(TAG, e.getMessage());
				} 
				catch (DocumentException e) {
					Log.e(TAG, e.getMessage());
				} 
				catch (IOException e) {
					Log.e(TAG, e.getMessage());
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				hideProgress();
				end.execute((HashMap<String, Object>)result);
			}
		};
		
		// For code "A1" this requests serverUrl + "/mercedestechitem.plist?code=A1"; code is
		// appended as given, with no encoding.
		asyncTask.execute(new String[]{cu.app.serverUrl+"/mercedestechitem.plist?code="+code});
	}
	
	/**
	 * The source is the cached copy under the external cache dir at section/code/MD5(url). The
	 * target takes the last path segment of url as its name in the public Pictures directory. A
	 * url with no slash only shows the generic error dialog.
	 */
	protected void savePicture(String section, String code, String url){
		
		Log.v(TAG, "savePicture section="+section+" item="+code+" url="+url);
		
		// path sdcard
		File fin = new File(getExternalCacheDir().getAbsolutePath()+"/"+section+"/"+code+"/"+Utils.MD5EncodeString(url));
		
		int indexSlash = url.lastIndexOf("/");
		if(indexSlash != -1){
			// substring keeps the slash, so "a/b/photo.jpg" yields "/photo.jpg" appended after
			// Pictures + "/".
			File fout = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()+"/"+url.substring(indexSlash));
			if (!fout.getParentFile().exists()) {
				fout.getParentFile().mkdirs();
			}
			
			// A failed create is only logged, and the copy is still attempted.
			if(!fout.exists()){
				try {
					fout.createNewFile();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage());
				}
			}
			
			IOUtils.copyFile(fin, fout);
			
			Uri uri = Uri.fromFile(fout);
			// Asks the media scanner to index the new file so gallery apps list it.
			Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
			sendBroadcast(scanFileIntent);
		}
		else{
			cu.showDialog(getString(R.string.generic_error)); 
		}
	}

	
	/**
	 * A 32-bit window format and the dither flag reduce colour banding in gradients.
	 */
	public void enableGradientDithering() { 
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
	}
}
