/*
 * Robolectric tests that build the app or a bare AppActivity and check TapApp and AppActivity
 * behaviour: the device id, fonts and connection read at start-up, tablet detection, tasks run
 * through setTimeout, click and slide animations, and sizes scaled to a 640-wide layout. Tests
 * that wait for background work or animations advance the main looper's clock through Hosts, so
 * callbacks the app posts can run inside the test. CallerApp is the application only where a
 * test's Config names it.
 */
package com.selleto.gtap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selleto.Hosts;
import com.selleto.gtap.utils.DelayedTask;
import com.selleto.mercedes.MercedesTechApp;
import com.selleto.mercedes.R;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** TapApp and AppActivity. */
@RunWith(RobolectricTestRunner.class)
public class TapAppTest {

	/** A calling app that asks for the device id and fills its fonts in initFonts. */
	public static class CallerApp extends MercedesTechApp {
		public CallerApp() {
			// Set in the constructor, before onCreate runs, so start-up is asked to read the
			// device id.
			initDeviceId = true;
		}

		@Override
		public void onCreate() {
			// Set before super.onCreate because onCreate is where the id is read; the first test
			// expects this same value in deviceId.
			shadowOf((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).setDeviceId("356938035643809");
			super.onCreate();
		}

		@Override
		protected void initFonts() {
			// One font at index 0, so setCustomFont(t, 0) can be compared with getFonts()[0].
			fonts = new Typeface[] { Typeface.createFromAsset(getAssets(), "fonts/FontAwesome.ttf") };
		}
	}

	static TapApp app() {
		return (TapApp) RuntimeEnvironment.getApplication();
	}

	@Test
	@Config(application = CallerApp.class)
	public void onCreateSetsDeviceIdFontsAndConnection() {
		TapApp app = app();
		assertEquals(TapApp.PHONE, app.device);
		assertEquals("356938035643809", app.deviceId);
		TextView t = new TextView(app);
		Typeface before = t.getTypeface();
		// An index of -1 is expected to leave the text view's typeface unchanged.
		app.setCustomFont(t, -1);
		assertSame(before, t.getTypeface());
		app.setCustomFont(t, 0);
		assertSame(TapApp.getFonts()[0], t.getTypeface());
		assertTrue(app.checkConnection());
		// With no active network, checkConnection is expected to turn false.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(app.checkConnection());
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void xlargeScreenIsTablet() {
		// An xlarge screen is expected to give TABLET, while the default screen in the first test
		// gives PHONE.
		assertEquals(TapApp.TABLET, app().device);
	}

	@Test
	public void setTimeoutRunsTaskInBackgroundAndItsErrorOnUiThread() {
		AppActivity a = Robolectric.buildActivity(AppActivity.class).setup().get();
		// Arrays let the anonymous task store results the test thread reads: ran[0] is the thread
		// execute ran on, ran[1] the one onError ran on.
		final Thread[] ran = new Thread[2];
		final Exception[] got = new Exception[1];
		a.setTimeout(new DelayedTask() {
			public void execute() throws Exception {
				ran[0] = Thread.currentThread();
				throw new IllegalStateException("boom");
			}

			public void onError(Exception ex) {
				ran[1] = Thread.currentThread();
				got[0] = ex;
			}
		}, 100);
		// The looper has to run here, since onError is expected to be posted to the main thread
		// rather than called from the background one.
		Hosts.waitFor("onError", () -> got[0] != null);
		assertNotSame(Thread.currentThread(), ran[0]);
		assertSame(Thread.currentThread(), ran[1]);
		assertEquals("boom", got[0].getMessage());
	}

	@Test
	public void listItemClickAnimatesThenRunsCallerAfterDistance() {
		AppActivity a = Robolectric.buildActivity(AppActivity.class).setup().get();
		View v = new View(a);
		a.setContentView(v);
		long[] ranAfter = { -1 }, t0 = { SystemClock.uptimeMillis() };
		// The callback must not run at once; after 400 ms of looper time it is expected to have
		// run at least 300 ms after the start, the delay given as the last argument.
		TapApp.startListItemClickAnimation(a, v, () -> ranAfter[0] = SystemClock.uptimeMillis() - t0[0], R.anim.swipe_left_out, 300);
		assertNotNull(v.getAnimation());
		assertEquals(-1, ranAfter[0]);
		Hosts.idle(Duration.ofMillis(400));
		assertTrue(ranAfter[0] >= 300);
	}

	// ---- AppActivity ----

	@Test
	@Config(qualifiers = "w320dp-h600dp-mdpi")
	public void sizesAndMarginsScaleToA640Width() {
		AppActivity a = Robolectric.buildActivity(AppActivity.class).setup().get();
		LinearLayout root = new LinearLayout(a), top = new LinearLayout(a), box = new LinearLayout(a);
		root.setOrientation(LinearLayout.VERTICAL);
		top.setId(1);
		box.setId(2);
		root.addView(top, new LinearLayout.LayoutParams(-1, 10));
		root.addView(box, new LinearLayout.LayoutParams(10, 10));
		a.setContentView(root);
		// The screen is 320 px wide (320dp at mdpi), so 100 * 320 / 640 = 50; likewise 320x160
		// becomes 160x80, and the margins 64 and 128 become left 32 and bottom 64.
		assertEquals(50, a.pixel640(100));
		a.setSize(2, 320, 160);
		a.setMargin(2, 64, 0, 0, 128);
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) box.getLayoutParams();
		assertEquals("160x80 l32 b64", p.width + "x" + p.height + " l" + p.leftMargin + " b" + p.bottomMargin);
		// 600 visible, less 320 * 960 / 640, split between the two bars; id 0: no bottom bar
		assertEquals(60, a.setMarginAuto(1, 0));
		assertEquals(60, top.getLayoutParams().height);
	}

	@Test
	public void fadesRunThroughTheSchedulerAndSkipViewsAlreadyThere() {
		AppActivity a = Robolectric.buildActivity(AppActivity.class).setup().get();
		// shown starts VISIBLE, gone and hidden start GONE: fading out a view already GONE should
		// leave it GONE, while fading in a GONE view ends VISIBLE.
		View shown = new View(a), gone = new View(a), hidden = new View(a);
		gone.setVisibility(View.GONE);
		hidden.setVisibility(View.GONE);
		a.fadeOut(shown, 200);
		a.fadeIn(gone, 200);
		a.fadeOut(hidden, 200);
		Hosts.waitFor("fades", () -> shown.getVisibility() == View.INVISIBLE && gone.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, hidden.getVisibility());
	}

	@Test
	public void slidesMoveByOneParentWidthAndBackCallbackWaitsForSlideOut() {
		AppActivity a = Robolectric.buildActivity(AppActivity.class).setup().get();
		final HashMap<?, ?>[] got = { null };
		// The callback is expected to run, with an empty map, only once outToRightAnimation ends,
		// not when it starts.
		a.onBackCallback = p -> { got[0] = p; return true; };
		View v = new View(a);
		a.setContentView(v);
		v.startAnimation(a.outToRightAnimation);
		assertNull(got[0]);
		Hosts.idle(Duration.ofMillis(400));
		assertTrue(got[0] != null && got[0].isEmpty());
		Animation[] anims = { a.inFromLeftAnimation, a.outToRightAnimation, a.inFromRightAnimation, a.outToLeftAnimation };
		String moves = "";
		for (Animation an : anims) {
			// With view and parent both 100 wide, m[2] is the x translation at 0 ms and at 300 ms,
			// so each slide moves one parent width, such as inFromLeft from -100 to 0.
			an.setStartTime(0);
			an.initialize(100, 100, 100, 100);
			Transformation t = new Transformation();
			float[] m = new float[9];
			an.getTransformation(0, t);
			t.getMatrix().getValues(m);
			moves += (int) m[2] + ">";
			an.getTransformation(300, t);
			t.getMatrix().getValues(m);
			moves += (int) m[2] + " ";
		}
		assertEquals("-100>0 0>100 100>0 0>-100 ", moves);
	}
}
