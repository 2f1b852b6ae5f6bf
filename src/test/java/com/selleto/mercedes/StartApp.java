package com.selleto.mercedes;

import android.app.Activity;

import com.selleto.Hosts;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): the host's part only. Robolectric creates MercedesTechApp and
 * starts the activity named by -Dactivity as Android would, then this prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Hosts.startServer();
		String name = System.getProperty("activity", HomeActivity.class.getName());
		Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			Hosts.idle(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		System.out.println("=== " + name + " shows:\n" + Hosts.texts(activity.getWindow().getDecorView()));
	}
}
