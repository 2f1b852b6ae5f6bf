/*
 * Tests two ImageManager classes and ImageLoader with url PNG from the test server and MISSING,
 * which the server does not have. thumb() builds a TapAutoLoadingImage whose child 0 is the
 * ImageView and child 1 a ProgressBar, and assertions read loading state from their visibilities.
 * bmp() returns the Bitmap set on an ImageView, or null while it has none. The togoappg test
 * routes AsyncTask work into a list to run queued tasks in a chosen order; the ImageLoader tests
 * follow one url from network to memory cache to disk file and check that a failed load keeps
 * progress showing.
 */
package com.selleto.gtap.utils.imageloader;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.selleto.Hosts;
import com.selleto.gtap.AppActivity;
import com.selleto.gtap.utils.CallBack;
import com.selleto.gtap.utils.ImageManager;
import com.selleto.gtap.utils.Utils;
import com.selleto.togoappg.utils.TapAutoLoadingImage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** gtap ImageManager and ImageLoader, and togoappg's ImageManager of the app's lists: images from the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ImageTest {
	static final String PNG = "http://server.example/img/gal2.png", MISSING = "http://server.example/img/none.png";
	AppActivity a;
	final List<String> calls = new ArrayList<>();
	/**
	 * Each successful ImageLoader display adds one "shown", so calls.size() counts completed
	 * displays.
	 */
	final CallBack shown = m -> calls.add("shown");

	@Before
	public void start() {
		Hosts.startServer();
		a = Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	TapAutoLoadingImage thumb() {
		TapAutoLoadingImage t = new TapAutoLoadingImage(a);
		t.addView(new ImageView(a));
		t.addView(new ProgressBar(a));
		return t;
	}

	static ImageView image(TapAutoLoadingImage t) {
		return (ImageView) t.getChildAt(0);
	}

	static Bitmap bmp(ImageView v) {
		return v.getDrawable() == null ? null : ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	/** Whether the process still has the file open. */
	static boolean held(File f) throws Exception {
		// Each entry under /proc/self/fd links to a file the process has open; canonicalising
		// resolves it to that file.
		for (File fd : new File("/proc/self/fd").listFiles())
			if (fd.getCanonicalFile().equals(f.getCanonicalFile()))
				return true;
		return false;
	}

	@Test
	public void imageManagerDownloadsIntoItsFolderAndShowsTheImage() {
		ImageManager im = new ImageManager(a.getApplication(), "thumbs");
		TapAutoLoadingImage t = thumb();
		im.displayImage(PNG, a, t);
		// While loading the ProgressBar is visible; it turns GONE once the bitmap is set.
		assertEquals(View.VISIBLE, t.getChildAt(1).getVisibility());
		Hosts.waitFor("image", () -> bmp(image(t)) != null);
		assertEquals(View.GONE, t.getChildAt(1).getVisibility());
		// The decoded bitmap has the served image's width of 64 pixels.
		assertEquals(64, bmp(image(t)).getWidth());
		// The download is stored in the "thumbs" folder given to the constructor, named by the MD5
		// of the url.
		assertTrue(Utils.getFile(a, "thumbs", Utils.MD5EncodeString(PNG)).isFile());
		// a second view of the same url is set from the decoded bitmap
		TapAutoLoadingImage t2 = thumb();
		im.displayImage(PNG, a, t2);
		Hosts.waitFor("second image", () -> bmp(image(t2)) != null);
	}

	@Test
	public void imageManagerBlanksTheViewOnAFailedDownload() {
		TapAutoLoadingImage t = thumb();
		new ImageManager(a.getApplication(), "thumbs").displayImage(MISSING, a, t);
		Hosts.waitFor("blank", () -> t.getChildAt(1).getVisibility() == View.GONE);
		// On failure the progress bar is hidden and the image view made INVISIBLE rather than
		// GONE.
		assertEquals(View.INVISIBLE, image(t).getVisibility());
	}

	@Test
	public void togoappgImageManagerShowsAnImageAskedForAgainWhileItDownloads() {
		List<Runnable> tasks = new CopyOnWriteArrayList<>();
		// Every AsyncTask is handed to tasks instead of run, so the test decides when and in which
		// order they execute.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: an empty or missing file decodes to null
		com.selleto.togoappg.ImageManager im = new com.selleto.togoappg.ImageManager(a, null);
		TapAutoLoadingImage t = thumb(), t2 = thumb();
		t.clear();
		t2.clear();
		im.displayImage(PNG, a.getCacheDir().getPath(), a, t);
		// The first display queues exactly one task, the download.
		Hosts.waitFor("download", () -> tasks.size() == 1);
		im.displayImage(PNG, a.getCacheDir().getPath(), a, t2);
		Hosts.waitFor("second request", () -> tasks.size() == 2);
		// the second request runs before the download has written anything, then the rest in order
		Runnable download = tasks.remove(0);
		tasks.remove(0).run();
		download.run();
		while (!tasks.isEmpty())
			tasks.remove(0).run();
		// Both views get a bitmap, including t2 whose task ran while the file still held nothing.
		assertNotNull(bmp(image(t)));
		assertNotNull(bmp(image(t2)));
	}

	@Test
	public void imageLoaderGoesNetworkThenMemoryThenDisk() throws Exception {
		File dir = a.getCacheDir();
		ImageLoader il = new ImageLoader(a);
		ImageView v = new ImageView(a);
		il.displayImage(PNG, v, dir, shown);
		// ImageLoader hides the plain ImageView while loading and shows it again before calling
		// back.
		assertEquals(View.GONE, v.getVisibility());
		Hosts.waitFor("network image", () -> calls.size() == 1);
		assertEquals(View.VISIBLE, v.getVisibility());
		assertTrue(new File(dir, Utils.MD5EncodeString(PNG)).isFile());
		// Decoding must have closed the cached file.
		assertFalse("decoded file left open", held(new File(dir, Utils.MD5EncodeString(PNG))));
		ImageView v2 = new ImageView(a);
		il.displayImage(PNG, v2, dir, shown); // from memory, at once
		// A memory hit calls back synchronously, so calls is already 2 with no wait.
		assertEquals(2, calls.size());
		assertNotNull(bmp(v2));
		// shown again in v, whose bitmap (the cached one) is recycled first: loaded again, not handed out recycled
		il.displayImage(PNG, v, dir, shown);
		Hosts.waitFor("reloaded image", () -> calls.size() == 3);
		assertFalse(bmp(v).isRecycled());
		// Empties the memory cache, so the next display has to read the disk.
		il.clearCache();
		// the disk copy is used: the server has no such file
		Files.copy(new File(dir, Utils.MD5EncodeString(PNG)).toPath(), new File(dir, Utils.MD5EncodeString(MISSING)).toPath());
		TapAutoLoadingImage t = thumb();
		il.displayImage(MISSING, t, dir, shown);
		// The disk read is asynchronous: right after the call the view has no bitmap yet.
		assertNull(bmp(image(t)));
		Hosts.waitFor("disk image", () -> calls.size() == 4);
		assertNotNull(bmp(image(t)));
		assertEquals(View.GONE, t.getChildAt(1).getVisibility());
	}

	@Test
	public void imageLoaderKeepsProgressAndSkipsCallbackOnAFailedLoad() throws Exception {
		ImageLoader il = new ImageLoader(a);
		TapAutoLoadingImage t = thumb();
		il.displayImage(MISSING, t, a.getCacheDir(), shown);
		// Shutting down and awaiting the executor ensures the failed load has finished; idling
		// then runs whatever it posted to the main looper.
		il.executorService.shutdown();
		assertTrue(il.executorService.awaitTermination(10, TimeUnit.SECONDS));
		Hosts.idle(java.time.Duration.ofMillis(10));
		// After a failure the progress bar stays VISIBLE, the image stays GONE and shown is never
		// called.
		assertEquals(View.VISIBLE, t.getChildAt(1).getVisibility());
		assertEquals(View.GONE, image(t).getVisibility());
		assertTrue(calls.isEmpty());
	}
}
