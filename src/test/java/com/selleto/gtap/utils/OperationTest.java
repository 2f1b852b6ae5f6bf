/*
 * Tests Operation's run, retry and cancel, with a shared params map and named CallBacks that
 * append to log. step(name) logs its name, adding "?" when params lacks this activity under
 * "activity", so a plain entry also shows the activity was put in the map. The op CallBack throws
 * on its first run and returns true afterwards, which yields an error followed by a successful
 * retry. Tests wait for isRunning() to turn false before reading the log.
 */
package com.selleto.gtap.utils;

import static org.junit.Assert.*;

import android.app.Activity;

import com.selleto.Hosts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Operation.run, retry and cancel with their callbacks. */
@RunWith(RobolectricTestRunner.class)
public class OperationTest {
	final Activity a = Robolectric.buildActivity(Activity.class).setup().get();
	final List<String> log = new ArrayList<>();
	final HashMap<String, Object> params = new HashMap<>();
	int runs;

	CallBack step(String name) {
		return p -> log.add(name + (p.get("activity") == a ? "" : "?"));
	}

	final CallBack op = p -> {
		// Appends " on UI" when run on the main looper's thread; the expected logs hold plain
		// "op", so op must run off the UI thread.
		log.add("op" + (Thread.currentThread() == a.getMainLooper().getThread() ? " on UI" : ""));
		if (++runs == 1)
			throw new IllegalStateException("first run fails");
		return true;
	};

	@Test
	public void runFailsThenRetrySucceeds() {
		Operation o = new Operation().run(a, step("pre"), params, op, step("success"), step("error"), step("cancel"));
		assertTrue(o.isRunning());
		o.retry(); // skipped while running
		Hosts.waitFor("error", () -> !o.isRunning());
		assertEquals(List.of("pre", "op", "error"), log);
		// On failure the thrown exception is left in params under "exception" for the error
		// callback to read.
		assertEquals("first run fails", ((Exception) params.get("exception")).getMessage());
		o.retry();
		Hosts.waitFor("success", () -> !o.isRunning());
		assertEquals(List.of("pre", "op", "error", "pre", "op", "success"), log);
	}

	@Test
	public void koStatusSkipsOpAndGoesToError() {
		// With status KO on entry, op is skipped and error is called; afterwards the status key
		// must be gone.
		params.put("status", Operation.KO);
		Operation o = new Operation().run(a, null, params, op, step("success"), step("error"), null);
		Hosts.waitFor("error", () -> !o.isRunning());
		assertEquals(List.of("error"), log);
		assertFalse(params.containsKey("status"));
	}

	@Test
	public void cancelCallsCancelAndTheNextRunStillWorks() {
		Operation o = new Operation().run(a, null, params, p -> true, step("success"), step("error"), step("cancel"));
		// Cancelling straight after run logs "cancel"; after retry only "success" follows, so the
		// cancelled run reported no outcome.
		o.cancel();
		assertFalse(o.isRunning());
		o.retry();
		Hosts.waitFor("success", () -> !o.isRunning());
		assertEquals(List.of("cancel", "success"), log);
	}

	/**
	 * volatile so the spinning op thread sees the test thread's write.
	 */
	volatile boolean release;

	@Test
	public void aRunCancelledWhileOpRunsLeavesNoStatusForTheRetry() {
		Operation o = new Operation().run(a, null, params, p -> {
			if (++runs == 1) {
				// Keeps the first op busy until release is set, so cancel and retry happen while
				// it is still running.
				while (!release)
					Thread.onSpinWait();
				throw new IllegalStateException("cancelled run fails");
			}
			return true;
		}, step("success"), step("error"), step("cancel"));
		Hosts.waitFor("op", () -> runs == 1);
		o.cancel();
		o.retry(); // queued behind the cancelled task
		release = true;
		Hosts.waitFor("retry", () -> !o.isRunning());
		// The cancelled run's exception reaches no error callback, and the retry runs op a second
		// time and succeeds.
		assertEquals(List.of("cancel", "success"), log);
		assertEquals(2, runs);
	}
}
