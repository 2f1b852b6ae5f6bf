package com.selleto.mercedes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.selleto.Hosts;
import com.selleto.gtap.utils.PList;

import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.io.SAXReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

/** MultimediaActivity started by its intent: `items` (the first car, files car1a, car1b, clip) and `position`. */
@RunWith(RobolectricTestRunner.class)
public class MultimediaActivityTest {
	static final int CAR1A = 0xff41d87d, CAR1B = 0xff41d8a2, CAR2A = 0xff41d8c6;

	/** Starts on the first car, with more image files (paths on server.example) after its own. */
	@SuppressWarnings("unchecked")
	static MultimediaActivity start(int position, String... moreImages) throws Exception {
		Hosts.startServer();
		Map<String, Object> car = (Map<String, Object>) ((List<?>) PList.toDictionary(new SAXReader().read(new URL("http://cms.example/multimedia.plist?channel=mercedes")
				.openStream()).getRootElement()).get("cars")).get(0);
		for (String path : moreImages) {
			HashMap<String, Object> file = new HashMap<>();
			file.put("stream_ext", "image");
			file.put("stream_full_path", path);
			((List<Object>) car.get("files")).add(file);
		}
		Intent i = new Intent().setClassName("com.selleto.mercedes", MultimediaActivity.class.getName())
				.putExtra("items", (Serializable) car).putExtra("position", position);
		return Robolectric.buildActivity(MultimediaActivity.class, i).setup().get();
	}

	@Test
	public void imagesFromServerWithWrappingArrowsAndSwipe() throws Exception {
		MultimediaActivity mm = start(0, "img/none.png");
		MediaActivityTest.shows(mm, CAR1A);
		mm.findViewById(R.id.right).performClick();
		MediaActivityTest.shows(mm, CAR1B);
		mm.findViewById(R.id.right).performClick(); // the next image (the video is no image) is not on the server
		showsNone(mm);
		mm.findViewById(R.id.right).performClick(); // past the last image: the first
		MediaActivityTest.shows(mm, CAR1A);
		mm.findViewById(R.id.left).performClick(); // before the first: the last
		showsNone(mm);
		MediaActivityTest.flingLeft(mm.findViewById(R.id.image));
		MediaActivityTest.shows(mm, CAR1A);
	}

	/** After a failed download: the page shows no image, not the recycled one shown before, and the error. */
	static void showsNone(MultimediaActivity mm) {
		Hosts.waitFor("failed image", () -> mm.findViewById(R.id.imagePage).getVisibility() == View.VISIBLE);
		assertNull(((BitmapDrawable) ((ImageView) mm.findViewById(R.id.image)).getDrawable()).getBitmap());
		assertEquals(mm.getString(R.string.generic_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** position counts all the files: an image after the video opens on itself, and the arrows go on among the images. */
	@Test
	public void imageAfterTheVideoOpensOnItself() throws Exception {
		MultimediaActivity mm = start(3, "img/car2a.png");
		MediaActivityTest.shows(mm, CAR2A);
		mm.findViewById(R.id.right).performClick();
		MediaActivityTest.shows(mm, CAR1A);
	}

	@Test
	public void videoStreamsFromServerAndItsEndClosesTheScreen() throws Exception {
		MultimediaActivity mm = start(2);
		ShadowVideoView video = shadowOf((VideoView) mm.findViewById(R.id.videoPage));
		assertEquals("http://server.example/media/clip.mp4", video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		video.getOnCompletionListener().onCompletion(null);
		assertTrue(mm.isFinishing());
	}
}
