/*
 * Exercises DownloadTask in its two modes, writing to a File or to a ByteArrayOutputStream, and
 * FileProvider's file fetches, through a Recorder subclass that appends every callback to one
 * shared log list. Each test calls Hosts.startServer() and builds a fresh AppActivity, then either
 * schedules the task through the activity's setTimeout and polls the log with Hosts.waitFor, or
 * calls execute() and checks the log straight after. Success logs "ok", progress logs the reported
 * value and errors log the exception message, so assertions read the order of callbacks from the
 * log. The FileProvider tests log the delivered File or a copy of the error map, and switch the
 * shadow ConnectivityManager to no active network to test offline behaviour.
 */
package com.selleto.gtap.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.selleto.Hosts;
import com.selleto.gtap.AppActivity;
import com.selleto.gtap.TapApp;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** DownloadTask and FileProvider, against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * MISSING is expected to answer HTTP 404, as both error tests assert the message
	 * RequestFailed:HttpStatusCode=404.
	 */
	static final String NEWS = "http://cms.example/news.plist?channel=mercedes", PNG = "http://server.example/img/gal1.png",
			MISSING = "http://server.example/img/none.png";
	AppActivity a;
	/**
	 * Holds Strings, Integers, Files and HashMaps from the different callbacks, hence
	 * List<Object>.
	 */
	final List<Object> log = new ArrayList<>();

	@Before
	public void start() {
		// Runs before every test, so each test's downloads and file requests have a server to
		// reach.
		Hosts.startServer();
		a = Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	/**
	 * Inner rather than static, so its callbacks write to this test's log and the file constructor
	 * can pass the test's activity.
	 */
	class Recorder extends DownloadTask {
		Recorder(String url, File f) {
			super(a, url, f);
		}

		/**
		 * The stream constructor passes a null context, so the stream mode runs without any
		 * activity.
		 */
		Recorder(String url, ByteArrayOutputStream out) {
			super(null, url, out);
		}

		public void onSuccess() {
			log.add("ok");
		}

		public void onProgress(int p) {
			log.add(p);
		}

		public void onError(Exception e) {
			log.add(e.getMessage());
		}
	}

	@Test
	public void downloadsToFileWithProgressAndToStream() throws Exception {
		File f = new File(a.getCacheDir(), "news.xml");
		// Scheduled through the activity with zero delay, so completion has to be awaited with
		// Hosts.waitFor instead of checked at once.
		a.setTimeout(new Recorder(NEWS, f), 0);
		Hosts.waitFor("download", () -> log.contains("ok"));
		assertEquals("ok", log.get(log.size() - 1));
		// The last progress value before "ok" must be 100; size > 3 needs at least two more
		// progress values besides, so the file mode reports progress more than once.
		assertEquals(100, log.get(log.size() - 2));
		assertTrue(log.size() > 3);
		log.clear();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With execute() the log holds just "ok" right after the call: the stream mode logs no
		// progress, and the download is expected to be done by the time execute returns.
		new Recorder(NEWS, out).execute();
		assertEquals(List.of("ok"), log);
		// Both modes must yield identical bytes, and the body must exceed 4096 bytes.
		assertArrayEquals(out.toByteArray(), Files.readAllBytes(f.toPath()));
		assertTrue(out.size() > 4096);
	}

	@Test
	public void stopDuringDownloadDeletesPartialFileWithNoCallback() throws Exception {
		File f = new File(a.getCacheDir(), "news.xml");
		// run on the UI thread, so the first progress callback runs before the next chunk is read
		new Recorder(NEWS, f) {
			public void onProgress(int p) {
				log.add(p);
				assertTrue(f.length() > 0);
				// Stopping from the first progress callback, once the file has data, must delete
				// the file and make no further callback, so the log keeps only this one progress
				// value.
				setRunning(false);
			}
		}.execute();
		assertEquals(1, log.size());
		assertFalse(f.exists());
	}

	@Test
	public void httpErrorReachesOnErrorInBothModes() throws Exception {
		// The file mode is scheduled and awaited, the stream mode executed directly; both must log
		// the same 404 message, giving two identical entries.
		a.setTimeout(new Recorder(MISSING, new File(a.getCacheDir(), "x")), 0);
		Hosts.waitFor("error", () -> !log.isEmpty());
		new Recorder(MISSING, new ByteArrayOutputStream()).execute();
		assertEquals(List.of("RequestFailed:HttpStatusCode=404", "RequestFailed:HttpStatusCode=404"), log);
	}

	/** A server that sends 100 of the 5000 bytes it announces, then drops the connection. */
	static String cutOff() throws Exception {
		// Port 0 picks any free port; a backlog of 1 on loopback is enough for the single
		// connection accepted.
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			// The try-with-resources also closes the server socket, so each cutOff serves one
			// request and then stops listening.
			try (s; Socket c = s.accept(); BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()))) {
				while (!r.readLine().isEmpty());
				// Announces 5000 bytes but writes 100; leaving the try block closes the socket,
				// which the client sees as the body ending early.
				c.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 5000\r\n\r\n" + "x".repeat(100)).getBytes());
			} catch (IOException e) {
			}
		}).start();
		return "http://127.0.0.1:" + s.getLocalPort() + "/f";
	}

	@Test
	public void aDroppedConnectionReachesOnErrorInBothModesAndLeavesNoFile() throws Exception {
		File f = new File(a.getCacheDir(), "cut");
		// Each cutOff call opens a fresh one-shot server, so the two modes need two calls.
		new Recorder(cutOff(), f).execute();
		new Recorder(cutOff(), new ByteArrayOutputStream()).execute();
		// Both modes must reach onError with a message starting this way, and the file mode must
		// leave no partial file behind.
		assertEquals(2, log.stream().filter(o -> String.valueOf(o).startsWith("Premature end of Content-Length")).count());
		assertFalse(f.exists());
	}

	// ---- FileProvider ----

	HashMap<String, Object> p = new HashMap<>();
	/**
	 * loaded logs only the delivered File; failed logs a copy of the map taken at callback time.
	 */
	CallBack loaded = m -> log.add(m.get("file")), failed = m -> log.add(new HashMap<>(m));

	@Test
	public void getFileDownloadsIntoFolderThenServesTheCacheOffline() throws Exception {
		FileProvider fp = new FileProvider(a);
		// With folder "imgs" the result must land at external cache dir/imgs/MD5(url), as asserted
		// below.
		fp.getFile(loaded, failed, PNG, "imgs", p, true);
		Hosts.waitFor("file", () -> !log.isEmpty());
		File f = (File) log.get(0);
		assertEquals(new File(a.getExternalCacheDir(), "imgs/" + Utils.MD5EncodeString(PNG)), f);
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/files/img/gal1.png").toPath()), Files.readAllBytes(f.toPath()));
		// from the app, with no activity: downloaded into the cache and handed on all the same
		new FileProvider((TapApp) a.getApplication()).getFile(loaded, failed, PNG, new HashMap<>());
		Hosts.waitFor("app's file", () -> log.size() == 2);
		// Without a folder the app-level provider stores the file directly under the external
		// cache dir, under the same MD5 name.
		File root = new File(a.getExternalCacheDir(), Utils.MD5EncodeString(PNG));
		assertEquals(f.length(), root.length());
		// Offline, the same request must be served from the imgs file at once: it is asserted with
		// no wait, and the log reads f, root, f.
		offline();
		fp.getFile(loaded, failed, PNG, "imgs", new HashMap<>(), true);
		assertEquals(List.of(f, root, f), log);
	}

	@Test
	public void getFileOfflineReportsNoConnection() {
		offline();
		// The ?v=2 suffix makes a url never fetched before, so nothing is cached and the
		// no-connection error comes back synchronously.
		new FileProvider(a).getFile(loaded, failed, PNG + "?v=2", "imgs", p, true);
		assertEquals(1, log.size());
		assertEquals(FileProvider.ERROR_NO_CONNECTION, ((HashMap<?, ?>) log.get(0)).get(FileProvider.ERROR_CODE));
	}

	@Test
	public void failedDownloadGivesGenericErrorWithTheException() {
		// This overload takes the activity first and no folder; the error map carries
		// GENERIC_ERROR under "error" and the exception under "exception".
		new FileProvider(a).getFile(a, loaded, failed, MISSING, p);
		Hosts.waitFor("error", () -> !log.isEmpty());
		HashMap<?, ?> m = (HashMap<?, ?>) log.get(0);
		assertEquals(FileProvider.GENERIC_ERROR, m.get("error"));
		assertEquals("RequestFailed:HttpStatusCode=404", ((Exception) m.get("exception")).getMessage());
	}

	void offline() {
		// Clearing the active network info makes the shadow report no connection for the rest of
		// the test.
		shadowOf((ConnectivityManager) a.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}
}
