package com.selleto;

import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selleto.stubs.ContentServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** What the tests share: the content server stand-in, and waiting for the app's own threads. */
public final class Hosts {

	public static void startServer() {
		ContentServer.start();
	}

	/** Runs the main looper (its clock moving on) until the condition holds; real threads go on. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets the clock run on for a while, for animations and posted work. */
	public static void idle(Duration d) {
		ShadowLooper.shadowMainLooper().idleFor(d);
	}

	/** The visible texts under a view, one a line, indented by depth. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		texts(v, "", sb);
		return sb.toString();
	}

	private static void texts(View v, String indent, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(indent).append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), indent + "  ", sb);
	}
}
