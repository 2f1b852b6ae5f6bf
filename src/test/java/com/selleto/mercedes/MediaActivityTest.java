/*
 * Drives MediaActivity under Robolectric with the media list of the first news item from the
 * content server, and provides touch helpers that other screen tests reuse. galleryIntent fetches
 * and parses the plist feed, joins the item's images and videos into one list and builds the
 * extras, and start launches the activity with them. The tests cover arrows wrapping over images
 * only, a pinch zoom that keeps a fling from paging until a double tap resets it, video playback
 * closing the screen at its end, and the no-network dialog. touch builds raw MotionEvents, which
 * swipe and flingLeft compose into gestures.
 */
package com.selleto.mercedes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.selleto.Hosts;
import com.selleto.gtap.utils.PList;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.io.SAXReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

/** MediaActivity as GalleryActivity opens it on news 1001 (images gal1, gal2, then video clip). */
@RunWith(RobolectricTestRunner.class)
public class MediaActivityTest {
	/**
	 * These are the expected pixel colours of the two gallery images; shows compares them with the
	 * pixel at (2, 2) of the loaded bitmap.
	 */
	static final int GAL1 = 0xff95d841, GAL2 = 0xff71d841;

	/** The intent GalleryActivity builds for a cell of news 1001: images then videos, section news, code 1001. */
	@SuppressWarnings("unchecked")
	static Intent galleryIntent(int position) throws Exception {
		// The server is started here too, because the feed is read over HTTP before any activity
		// exists.
		Hosts.startServer();
		Map<String, Object> item = ((List<Map<String, Object>>) PList.toDictionary(new SAXReader()
				.read(new URL("http://cms.example/news.plist?channel=mercedes&size=1").openStream()).getRootElement()).get("feed")).get(0);
		// Images come before videos, so with two images position 0 is the first image and position
		// 2 is the video.
		ArrayList<Map<String, Object>> media = new ArrayList<>((List<Map<String, Object>>) item.get("images"));
		media.addAll((List<Map<String, Object>>) item.get("videos"));
		// The Items list, position, section and code are the extras the activity is started with.
		return new Intent().putExtra("Items", media).putExtra("position", position).putExtra("section", "news").putExtra("code", "1001");
	}

	static MediaActivity start(Intent i) {
		// setClassName gives the intent its component, so Robolectric builds MediaActivity from
		// it.
		return Robolectric.buildActivity(MediaActivity.class, i.setClassName("com.selleto.mercedes", MediaActivity.class.getName())).setup().get();
	}

	/** Waits for the shown image to be the one of that colour. */
	static void shows(android.app.Activity a, int color) {
		ImageView image = (ImageView) a.findViewById(R.id.image);
		// The condition needs the image page visible and a BitmapDrawable in place, so it stays
		// false while a download runs or the video page is shown.
		Hosts.waitFor("image " + Integer.toHexString(color), () -> a.findViewById(R.id.imagePage).getVisibility() == View.VISIBLE
				&& image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(2, 2) == color);
	}

	/** One touch event on the view at time t of a gesture; xy gives each pointer. */
	static void touch(View v, long t0, long t, int action, float... xy) {
		// xy holds one x,y pair per pointer, so four values give two pointers with ids 0 and 1,
		// and a trailing odd value is dropped by the integer division.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
			pc[i].pressure = pc[i].size = 1;
		}
		// Every event of one gesture shares down time t0 and has event time t0 + t; meta state,
		// buttons, device, edge flags, source and flags are 0, and precision is 1.
		v.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** A swipe along y from fromX to toX on the view, in 40 ms. */
	static void swipe(View v, float fromX, float toX, float y) {
		long t0 = SystemClock.uptimeMillis();
		touch(v, t0, 0, MotionEvent.ACTION_DOWN, fromX, y);
		// The midpoint move gives a sample between down and up; for example, 10 to 400 passes
		// through 205.
		touch(v, t0, 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y);
		touch(v, t0, 40, MotionEvent.ACTION_UP, toX, y);
	}

	/** A right-to-left fling on the view. */
	static void flingLeft(View v) {
		long t0 = SystemClock.uptimeMillis();
		// Moving from x 300 to 20 in 30 ms over two moves makes a fast leftward motion.
		touch(v, t0, 0, MotionEvent.ACTION_DOWN, 300, 200);
		touch(v, t0, 10, MotionEvent.ACTION_MOVE, 200, 200);
		touch(v, t0, 20, MotionEvent.ACTION_MOVE, 100, 200);
		touch(v, t0, 30, MotionEvent.ACTION_UP, 20, 200);
	}

	@Test
	public void arrowsWrapOverImagesPinchZoomsDoubleTapResetsSwipeMoves() throws Exception {
		MediaActivity media = start(galleryIntent(0));
		View image = media.findViewById(R.id.image), page = media.findViewById(R.id.imagePage);
		shows(media, GAL1);
		media.findViewById(R.id.left).performClick(); // wraps to the last image, the video left out
		shows(media, GAL2);
		media.findViewById(R.id.right).performClick(); // wraps to the first
		shows(media, GAL1);

		// a pinch zooms in: a swipe then pans and does not move on
		long t0 = SystemClock.uptimeMillis();
		touch(image, t0, 0, MotionEvent.ACTION_DOWN, 100, 200);
		// The pointer index 1 is shifted into the action, so the second finger lands 40 px right
		// of the first.
		touch(image, t0, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 140, 200);
		// The fingers spread from 40 px apart to 120 px apart, which is the zoom-in.
		touch(image, t0, 20, MotionEvent.ACTION_MOVE, 60, 200, 180, 200);
		touch(image, t0, 30, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 200, 180, 200);
		touch(image, t0, 40, MotionEvent.ACTION_UP, 60, 200);
		Hosts.idle(Duration.ofMillis(600));
		flingLeft(image);
		assertEquals(View.VISIBLE, page.getVisibility());
		Hosts.idle(Duration.ofMillis(600));

		// a double tap resets the zoom, and the swipe moves to the next image
		t0 = SystemClock.uptimeMillis();
		// The down/up at 0 and 50 ms, then again at 150 and 200 ms, all at one point, make two
		// quick taps that form a double tap.
		touch(image, t0, 0, MotionEvent.ACTION_DOWN, 100, 200);
		touch(image, t0, 50, MotionEvent.ACTION_UP, 100, 200);
		touch(image, t0, 150, MotionEvent.ACTION_DOWN, 100, 200);
		touch(image, t0, 200, MotionEvent.ACTION_UP, 100, 200);
		Hosts.idle(Duration.ofMillis(600));
		flingLeft(image);
		shows(media, GAL2);
	}

	@Test
	public void videoPlaysAndItsEndClosesTheScreen() throws Exception {
		MediaActivity media = start(galleryIntent(2));
		ShadowVideoView video = shadowOf((VideoView) media.findViewById(R.id.videoPage));
		assertEquals("http://server.example/media/clip.mp4", video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// While the clip plays, the image page is hidden.
		assertEquals(View.GONE, media.findViewById(R.id.imagePage).getVisibility());
		// Calling the completion listener directly simulates the clip's end; null is passed as the
		// player.
		video.getOnCompletionListener().onCompletion(null);
		assertTrue(media.isFinishing());
	}

	@Test
	public void offlineShowsTheDialogForImageAndVideo() throws Exception {
		Intent image = galleryIntent(0), video = galleryIntent(2);
		// With no active network the device looks offline to activities started after this; both
		// intents were built first, while the feed could still be fetched.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		for (Intent i : new Intent[] { image, video }) {
			// Clearing the recorded dialogs makes getLatestAlertDialog belong to this iteration's
			// activity.
			ShadowAlertDialog.reset();
			MediaActivity media = start(i);
			assertEquals(media.getString(R.string.error_no_network), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			// Offline, neither an image nor a video URI is loaded.
			assertNull(((ImageView) media.findViewById(R.id.image)).getDrawable());
			assertNull(shadowOf((VideoView) media.findViewById(R.id.videoPage)).getVideoURIString());
		}
	}
}
