package com.selleto.mercedes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import com.selleto.Hosts;
import com.selleto.gtap.utils.PList;

import java.io.Serializable;
import java.net.URL;
import java.util.List;

import org.dom4j.io.SAXReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

/** Job 15: MultimediaActivity started by its intent: `items` (the first car, files car1a, car1b, clip) and `position`. */
@RunWith(RobolectricTestRunner.class)
public class MultimediaActivityTest {
	static final int CAR1A = 0xff41d87d, CAR1B = 0xff41d8a2;

	static MultimediaActivity start(int position) throws Exception {
		Hosts.startServer();
		Object car = ((List<?>) PList.toDictionary(new SAXReader().read(new URL("http://cms.example/multimedia.plist?channel=mercedes")
				.openStream()).getRootElement()).get("cars")).get(0);
		Intent i = new Intent().setClassName("com.selleto.mercedes", MultimediaActivity.class.getName())
				.putExtra("items", (Serializable) car).putExtra("position", position);
		return Robolectric.buildActivity(MultimediaActivity.class, i).setup().get();
	}

	@Test
	public void imagesFromServerWithWrappingArrowsAndSwipe() throws Exception {
		MultimediaActivity mm = start(0);
		MediaActivityTest.shows(mm, CAR1A);
		mm.findViewById(R.id.right).performClick();
		MediaActivityTest.shows(mm, CAR1B);
		mm.findViewById(R.id.right).performClick(); // past the last image (the video is no image): the first
		MediaActivityTest.shows(mm, CAR1A);
		mm.findViewById(R.id.left).performClick();
		MediaActivityTest.shows(mm, CAR1B);
		MediaActivityTest.flingLeft(mm.findViewById(R.id.image));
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
