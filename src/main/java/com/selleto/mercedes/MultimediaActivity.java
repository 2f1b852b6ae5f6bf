/*
 * Shows one entry of an item's file list, passed in the intent as "items" (a map holding "files")
 * and "position". Image entries open a zoomable view; its buttons and swipes step in a loop
 * through the image entries only, and each step downloads its bitmap with LoadImageFromUrlTask.
 * Video entries stream in a VideoView with controls and close the activity when playback ends.
 * position is shared between the click handlers and the task, and photo holds the single bitmap on
 * screen.
 */
package com.selleto.mercedes;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.selleto.gtap.utils.CallBack;
import com.selleto.gtap.utils.HttpRequestManager;
import com.selleto.gtap.utils.SwipeDetector;
import com.selleto.gtap.widget.CntZoomableImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class MultimediaActivity extends MercedesTechActivity {

	private static final String TAG = "MultimediaActivity";
	
	public static final Integer DOWNLOAD_OK = 0;
	public static final Integer DOWNLOAD_KO = 1;
	
	/**
	 * Starts as an index into items; in image mode onCreate turns it into an index into photoUrls.
	 */
	private int position = 0;
	
	private CntZoomableImageView imageView;

	private ArrayList<String> photoUrls;
	private ImageView leftBtn;
	private ImageView rightBtn;

	/**
	 * Recycled and replaced on each download, so only one decoded bitmap is kept.
	 */
	private Bitmap photo;

	private GestureDetector gestureDetector;

	List<Map<String, Object>> items;

	private String type;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multimedia);

		@SuppressWarnings("unchecked")
		Map<String, Object> thisItem = (Map<String, Object>) getIntent().getExtras().get("items");

		// Each file map must carry "stream_ext" and "stream_full_path" entries, or the lookups
		// below fail.
		items = (List<Map<String, Object>>) thisItem.get("files");
		position = getIntent().getExtras().getInt("position");

		// "image" is matched ignoring case and "video" exactly; any other type leaves the layout
		// as inflated.
		type = items.get(position).get("stream_ext").toString();

		if(type.equalsIgnoreCase("image")){
			imageView = (CntZoomableImageView) findViewById(R.id.image);

			// With files [video, image A, image B] and position 2, photoUrls is [A, B] and
			// position becomes 1.
			photoUrls = getPhotoUrls();
			// position counts all files; from here on it counts the images alone
			position = photoUrls.indexOf(cu.app.serverUrl+"/"+items.get(position).get("stream_full_path").toString());

			leftBtn = (ImageView) findViewById(R.id.left);

			rightBtn= (ImageView) findViewById(R.id.right);

			findViewById(R.id.videoPage).setVisibility(View.GONE);

			imageView.setVisibility(View.VISIBLE);

			leftBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// With a single image there is nothing to step to, so no reload starts.
					if (photoUrls.size() == 1) {
						return;
					}
					// Wraps around: with three images, left from index 0 goes to 2.
					position--;
					if (position < 0) {
						position = photoUrls.size() - 1;
					}
					new LoadImageFromUrlTask().execute(position);
				}
			});

			rightBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (photoUrls.size() == 1) {
						return;
					}
					// Wraps around: right from the last index goes back to 0.
					position++;
					if (position > photoUrls.size() - 1) {
						position = 0;
					}
					new LoadImageFromUrlTask().execute(position);
				}
			});

			CallBack prevCallBack = new CallBack(){
				@Override
				public boolean execute(HashMap<String, Object> data){
					showPrev();
					return true;
				}
			};


			CallBack nextCallBack = new CallBack(){
				@Override
				public boolean execute(HashMap<String, Object> data){
					showNext();
					return true;
				}
			};

			SwipeDetector swipeDetector = new SwipeDetector(prevCallBack, nextCallBack){
				@Override
				public boolean onDoubleTap(MotionEvent e) {
					// A double tap resets zoom and pan before the default handling.
					imageView.resetImg();
					return super.onDoubleTap(e);
				}
			};

			gestureDetector = new GestureDetector(swipeDetector);

			findViewById(R.id.image).setOnTouchListener(gallerySwipeListener());

			new LoadImageFromUrlTask().execute(position);
		}
		else if(type.equals("video")){
			// Without a connection only a dialog is shown and no playback starts.
			if(cu.checkConnection()){
				findViewById(R.id.imagePage).setVisibility(View.GONE);

				VideoView videoView = (VideoView)findViewById(R.id.videoPage);
				MediaController mc = new MediaController(this);
				mc.setAnchorView(videoView);
				// Built the same way as the image URLs: serverUrl + "/" + stream_full_path.
				Uri video = Uri.parse(cu.app.serverUrl+"/"+items.get(position).get("stream_full_path").toString());

				videoView.setMediaController(mc);
				videoView.setVideoURI(video);

				videoView.start();

				videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						finish();
					}
				});

				findViewById(R.id.multimediaProgress).setVisibility(View.GONE);
			}
			else{
				cu.showDialog(getString(R.string.error_no_network));
			}
		}
	}


	/**
	 * Uses the same serverUrl + "/" + path form as onCreate so indexOf finds the starting entry;
	 * if one image URL occurs twice, indexOf returns the first.
	 */
	private ArrayList<String> getPhotoUrls() {
		ArrayList<String> _photoUrls = new ArrayList<String>();
		for (Map<String, Object> o : items) {
			if (o.get("stream_ext").equals("image")) {
				_photoUrls.add(cu.app.serverUrl+"/"+o.get("stream_full_path").toString());
			}
		}
		return _photoUrls;
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	/**
	 * Swipes go through performClick so they share the buttons' wrap logic, and they do so only
	 * when imageView.doFling() returns true.
	 */
	private void showPrev(){
		if(imageView.doFling())
			leftBtn.performClick();
	}

	private void showNext(){
		if(imageView.doFling())
			rightBtn.performClick();
	}

	/**
	 * Only single-finger events reach the gesture detector, so multi-touch goes straight to the
	 * image view; either way the result is imageView.doOnTouch.
	 */
	private View.OnTouchListener gallerySwipeListener() {
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getPointerCount()>1)
					return imageView.doOnTouch(event);
				else if(!gestureDetector.onTouchEvent(event))
					return imageView.doOnTouch(event);
				else
					return imageView.doOnTouch(event);
			}
		};
	}

	/**
	 * Downloads the photoUrls entry at the given index into photo, returning DOWNLOAD_OK or
	 * DOWNLOAD_KO; the progress view covers the image page while it runs.
	 */
	class LoadImageFromUrlTask extends AsyncTask<Integer, Integer, Integer> {

		public LoadImageFromUrlTask() {
		}

		@Override
		protected void onPreExecute() {
			findViewById(R.id.multimediaProgress).setVisibility(View.VISIBLE);
			findViewById(R.id.imagePage).setVisibility(View.GONE);

			// Cancelled in onPreExecute, the task skips doInBackground and onPostExecute, so the
			// page is restored here.
			if(!cu.checkConnection()){
				cu.showDialog(getString(R.string.error_no_network));
				findViewById(R.id.multimediaProgress).setVisibility(View.GONE);
				findViewById(R.id.imagePage).setVisibility(View.VISIBLE);
				cancel(true);
			}
			else{
				super.onPreExecute();
			}
		}

		@Override
		protected Integer doInBackground(Integer... id) {
			HttpResponse response = null;
			try {
				// The previous bitmap is freed before the new one is fetched.
				if(photo != null){
					photo.recycle();
					photo = null;
				}
				response = (new HttpRequestManager(MultimediaActivity.this, photoUrls.get(id[0])))
						.makeGetRequest("", true);
				// Only an HTTP 200 response is decoded; otherwise photo stays null and the result
				// is DOWNLOAD_KO.
				if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					photo = BitmapFactory.decodeStream(response.getEntity().getContent());
				}

			} 
			catch (Exception e) {
				Log.e(TAG, "ERROR WHILE SENDING REQUEST ", e);
			} 
			finally {
				try {
					if (response != null) {
						// The response body is consumed whether decoding worked or not.
						response.getEntity().consumeContent();
					}
				} 
				catch (IOException e) {
					Log.e(TAG, "ERROR WHILE DOWNLOADING ", e);
				}
			}
			return photo != null ? DOWNLOAD_OK : DOWNLOAD_KO;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// a failed download shows the page with no image, and the error
			if (result != DOWNLOAD_OK)
				cu.showDialog(getString(R.string.generic_error));
			imageView.setImageBitmap(photo);
			findViewById(R.id.imagePage).setVisibility(View.VISIBLE);
			findViewById(R.id.multimediaProgress).setVisibility(View.GONE);

			super.onPostExecute(result);
		}
	}
}
