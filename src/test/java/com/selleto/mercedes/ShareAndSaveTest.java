/*
 * Robolectric tests for the news detail's share button and for saving the shown picture, both from
 * the detail and from the media viewer. openFirstNews builds the detail intent with FavoritesTest
 * helpers and keeps it, and its first item, in fields that the assertions read. savePicture and
 * saved are static, so both save tests use the same confirm-dialog steps and the same file and
 * broadcast checks.
 */
package com.selleto.mercedes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.selleto.Hosts;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Share a news item; save the shown picture from the detail and from the media viewer. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndSaveTest {
	/**
	 * Set only by openFirstNews, so each test calls it before reading item.
	 */
	Intent detail;
	Map<String, Object> item;

	@SuppressWarnings("unchecked")
	NewsDetailsActivity openFirstNews() {
		detail = FavoritesTest.firstNewsIntent(FavoritesTest.home());
		// The "Item" extra holds a list of maps; the first entry supplies the title, shareUrl and
		// imageUrl checked below.
		item = ((List<Map<String, Object>>) detail.getSerializableExtra("Item")).get(0);
		return Robolectric.buildActivity(NewsDetailsActivity.class, detail).setup().get();
	}

	/** Taps the camera button, then the dialog's button. */
	static void savePicture(android.app.Activity a, int button) {
		a.findViewById(R.id.ib_header_right_second).performClick();
		// Gives the click's work 150 ms to run so the confirm dialog exists before the latest one
		// is read.
		Hosts.idle(Duration.ofMillis(150));
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.gallery_save_image), shadowOf(d).getMessage().toString());
		d.getButton(button).performClick();
		Hosts.idle(Duration.ofMillis(10));
	}

	/** Checks the picture is in Pictures with the served bytes and that the scan broadcast went out. */
	static void saved(String name) throws Exception {
		File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
		// The expected bytes come from the files folder ContentServer serves by default, so the
		// saved file must be a byte-for-byte copy of the served image.
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/files/img/" + name).toPath()), Files.readAllBytes(f.toPath()));
		// reduce((a, b) -> b) keeps the last scan broadcast, and get() throws if there was none,
		// which fails the test.
		Intent scan = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).reduce((a, b) -> b).get();
		assertEquals(Uri.fromFile(f).getPath(), scan.getData().getPath());
	}

	@Test
	public void shareOpensChooserWithTitleAndShareUrl() {
		NewsDetailsActivity news = openFirstNews();
		news.findViewById(R.id.ib_header_center).performClick();
		Hosts.idle(Duration.ofMillis(250));
		Intent chooser = shadowOf(news).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// startsWith allows text after the URL; for title "T" and shareUrl "U" the text must begin
		// "T\n\nU". The text is also the failure message.
		assertTrue(text, text.startsWith(item.get("title") + "\n\n" + item.get("shareUrl")));
	}

	@Test
	public void detailSavesTheShownPictureAfterConfirm() throws Exception {
		NewsDetailsActivity news = openFirstNews();
		// Saving waits until the detail's cached copy of the item image has content.
		Hosts.waitFor("cached image", () -> FavoritesTest.cached(news, "news", item.get("imageUrl")).length() > 0);
		savePicture(news, DialogInterface.BUTTON_NEGATIVE);
		// Cancelling must leave no file behind; the second call then confirms with the same dialog
		// flow.
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "news1.png").exists());
		savePicture(news, DialogInterface.BUTTON_POSITIVE);
		saved("news1.png");
	}

	@Test
	public void mediaViewerSavesTheImageShownAtConfirm() throws Exception {
		// opened from the gallery before anything cached its images: the viewer's own download is saved
		MediaActivity media = MediaActivityTest.start(MediaActivityTest.galleryIntent(0));
		MediaActivityTest.shows(media, MediaActivityTest.GAL1);
		// The right button moves the viewer to the next gallery image, so the save must hold gal2
		// and not gal1.
		media.findViewById(R.id.right).performClick();
		MediaActivityTest.shows(media, MediaActivityTest.GAL2);
		savePicture(media, DialogInterface.BUTTON_POSITIVE);
		saved("gal2.png");
	}
}
