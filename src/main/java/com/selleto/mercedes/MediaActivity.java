/*
 * Full-screen viewer for one entry of the media list sent by GalleryActivity. For an image entry
 * it drops the video entries, downloads the chosen image on an AsyncTask into the section/code
 * cache folder, and shows it in a zoomable view; arrow buttons, swipes and a save button all act
 * on the shared position. For a video entry it streams the URL in a VideoView and closes when
 * playback ends. The photo field carries the decoded bitmap from the background task to
 * onPostExecute.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.selleto.gtap.utils.CallBack;
import com.selleto.gtap.utils.HttpRequestManager;
import com.selleto.gtap.utils.SwipeDetector;
import com.selleto.gtap.utils.Utils;
import com.selleto.gtap.widget.CntZoomableImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class MediaActivity extends MercedesTechActivity {

	private static final String TAG = "MultimediaActivity";
	private String code;
	private String section;

	/**
	 * What doInBackground returns: the image was downloaded and decoded, or not.
	 */
	public static final Integer DOWNLOAD_OK = 0;
	public static final Integer DOWNLOAD_KO = 1;

	/**
	 * Index into items of the entry on screen; arrows, swipes and the save button all read and
	 * change it.
	 */
	private int position = 0;
	ArrayList<Map<String, Object>> items;
	/**
	 * Bitmap handed from doInBackground to onPostExecute; null means no image is loaded.
	 */
	private Bitmap photo;
	private CntZoomableImageView imageView;
	/**
	 * Built only for image entries; gallerySwipeListener feeds it.
	 */
	private GestureDetector gestureDetector;
	private String type;
	private ImageView leftBtn;
	private ImageView rightBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.media);

		items = (ArrayList<Map<String, Object>>) getIntent().getExtras().get("Items");

		position = getIntent().getExtras().getInt("position");

		section = getIntent().getExtras().getString("section");
		code = getIntent().getExtras().getString("code");

		// The entry at the passed position must have a type; image is matched ignoring case, video
		// only exactly, and any other value sets up neither view.
		type = items.get(position).get("type").toString();

		if (type.equalsIgnoreCase("image")) {
			imageView = (CntZoomableImageView) findViewById(R.id.image);
			// position was read from the full list; as GalleryActivity puts images before videos,
			// an image's index stays the same once the videos are removed.
			removeVideo();
			leftBtn = (ImageView) findViewById(R.id.left);
			rightBtn = (ImageView) findViewById(R.id.right);
			findViewById(R.id.videoPage).setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);

			leftBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// With a single image the arrows do nothing; otherwise the index wraps, so
					// left from 0 in a list of 4 goes to 3.
					if (!(items.size() == 1)) {
						position--;

						if (position < 0)
							position = items.size() - 1;

						new LoadImageFromUrlTask().execute(position);

					}
				}
			});

			rightBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!(items.size() == 1)) {
						position++;
						// Right wraps from the last index back to 0.
						if (position > items.size() - 1)
							position = 0;

						new LoadImageFromUrlTask().execute(position);

					}
				}
			});

			ImageButton btnPhoto = (ImageButton) findViewById(R.id.ib_header_right_second);
			btnPhoto.setVisibility(View.VISIBLE);
			btnPhoto.setImageResource(R.drawable.btn_news_take_photo_selector);
			btnPhoto.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					clickSelectedEffect(v, new CallBack() {

						@Override
						public boolean execute(HashMap<String, Object> viewParams) throws RuntimeException {

							cu.showAlert(null, getString(R.string.gallery_save_image), getString(R.string.btn_ok),
									new CallBack() {

										@Override
										public boolean execute(HashMap<String, Object> viewParams)
												throws RuntimeException {
											// The URL is read from the current position when OK is
											// tapped, with the same section and code the download
											// used for its folder.
											savePicture(section, code,
													items.get(position).get("url").toString());
											return false;
										}
									}, getString(R.string.btn_ko), new CallBack() {

										@Override
										public boolean execute(HashMap<String, Object> viewParams)
												throws RuntimeException {
											return false;
										}
									});

							return false;
						}
					}, 100);
				}
			});

			// The SwipeDetector's two callbacks map to previous and next, and a double tap resets
			// the zoom before the default handling.
			gestureDetector = new GestureDetector(new SwipeDetector(new CallBack() {
				public boolean execute(HashMap<String, Object> viewParams) {
					showPrev();
					return true;
				}
			}, new CallBack() {
				public boolean execute(HashMap<String, Object> viewParams) {
					showNext();
					return true;
				}
			}) {
				public boolean onDoubleTap(MotionEvent e) {
					imageView.resetImg();
					return super.onDoubleTap(e);
				}
			});
			// Touches on the image go through gallerySwipeListener, which feeds both the gesture
			// detector and the zoom view.
			findViewById(R.id.image).setOnTouchListener(gallerySwipeListener());

			// The first download starts at once for the passed position.
			new LoadImageFromUrlTask().execute(position);

		} else if (type.equals("video")) {

			// Without a connection only a dialog is shown and no video starts.
			if (cu.checkConnection()) {
				findViewById(R.id.imagePage).setVisibility(View.GONE);
				findViewById(R.id.multimediaProgress).setVisibility(View.VISIBLE);

				final VideoView videoView = (VideoView) findViewById(R.id.videoPage);
				MediaController mediaController = new MediaController(this);
				mediaController.setAnchorView(videoView);
				Uri video = Uri.parse(items.get(position).get("url").toString());

				videoView.setMediaController(mediaController);
				videoView.setVideoURI(video);
				videoView.start();
				videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						finish();
					}
				});
				// The progress indicator is hidden right after start is called, not when playback
				// actually begins.
				findViewById(R.id.multimediaProgress).setVisibility(View.GONE);
			} else
				cu.showDialog(getString(R.string.error_no_network));
		}

		ImageButton btnLeft = (ImageButton) findViewById(R.id.header_left_button);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void removeVideo() {
		// Removing shifts later entries down one, so i steps back to recheck the same index; every
		// entry needs a type key, or equals is called on null.
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).get("type").equals("video")) {
				items.remove(i);
				i--;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	class LoadImageFromUrlTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			findViewById(R.id.multimediaProgress).setVisibility(View.VISIBLE);
			findViewById(R.id.imagePage).setVisibility(View.GONE);
			// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the progress
			// indicator is hidden and the page shown again here.
			if (!cu.checkConnection()) {
				cu.showDialog(getString(R.string.error_no_network));
				findViewById(R.id.multimediaProgress).setVisibility(View.GONE);
				findViewById(R.id.imagePage).setVisibility(View.VISIBLE);
				cancel(true);
			} else
				super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... id) {
			HttpResponse response = null;
			try {

				// The previous bitmap is recycled first, so photo stays null unless this download
				// decodes a new one.
				if (photo != null) {
					photo.recycle();
					photo = null;
				}

				HttpRequestManager httpRequestManager = new HttpRequestManager(MediaActivity.this,
						items.get(id[0]).get("url").toString());
				response = httpRequestManager.makeGetRequest("", true);
				// Only an HTTP 200 response is kept; in every other case photo stays null. It is
				// written where savePicture reads it, then decoded from there.
				if ((response != null) && (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)) {
					HttpEntity entity = response.getEntity();
					InputStream instream = entity.getContent();
					// The file name is the MD5 of the image URL, so each URL maps to one file
					// under section/code.
					File f = Utils.getFile(MediaActivity.this, section + "/" + code,
							Utils.MD5EncodeString(items.get(id[0]).get("url").toString()));
					OutputStream out = new FileOutputStream(f);
					Utils.copy(instream, out);
					out.close();
					photo = BitmapFactory.decodeFile(f.getAbsolutePath());
				}
			} catch (Exception e) {
				Log.e(TAG, "ERROR WHILE SENDING REQUEST ", e);
			} finally {
				try {
					// Consuming the entity releases the response whether or not the copy worked;
					// an IOException here is only logged.
					if (response != null)
						response.getEntity().consumeContent();
				} catch (IOException e) {
					Log.e(TAG, "ERROR WHILE DOWNLOADING ", e);
				}
			}
			// Success means only that a bitmap was decoded, so a 200 response whose body fails to
			// decode still counts as DOWNLOAD_KO.
			return photo != null ? DOWNLOAD_OK : DOWNLOAD_KO;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// a failed download shows the page with no image (photo is null), and the error
			if (result != DOWNLOAD_OK)
				cu.showDialog(getString(R.string.generic_error));
			imageView.setImageBitmap(photo);
			findViewById(R.id.imagePage).setVisibility(View.VISIBLE);
			findViewById(R.id.multimediaProgress).setVisibility(View.GONE);

			super.onPostExecute(result);
		}
	}

	private void showPrev() {
		// when the image allows a fling, move on through the left button's handler
		if (imageView.doFling())
			leftBtn.performClick();
	}

	private void showNext() {
		// when the image allows a fling, move on through the right button's handler
		if (imageView.doFling())
			rightBtn.performClick();

	}

	/**
	 * Builds the touch listener for the image.
	 */
	private View.OnTouchListener gallerySwipeListener() {
		return new View.OnTouchListener() {
			// Single-touch events go to the gesture detector first so swipes and double taps are
			// seen; every path then returns the zoom view's own result.
			public boolean onTouch(final View v, final MotionEvent event) {

				// in case of a multi touch event passes it to the image view to
				// handle it
				if (event.getPointerCount() > 1)
					return imageView.doOnTouch(event);
				// else handles it here
				if (!gestureDetector.onTouchEvent(event))
					return imageView.doOnTouch(event);
				else
					return imageView.doOnTouch(event);
			}
		};
	}

}
