/*
 * Tests the push path against the content server. Starting HomeActivity registers the device: the
 * id is kept in shared preferences together with the app version, and the server records it keyed
 * by ANDROID_ID. start sets the ANDROID_ID and waits for both the server record and the stored
 * registration_id. push sends the GCM receive broadcast and checks that GcmIntentService was
 * started under a wake lock. It then runs the service's handling, checks the lock was released,
 * and returns all posted notifications. prefs is the same file the app writes, so the tests can
 * read and alter the stored version.
 */
package com.selleto.mercedes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.selleto.Hosts;
import com.selleto.mercedes.gcm.GcmIntentService;
import com.selleto.stubs.ContentServer;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** GCM registration at start, reused while the version code matches; a pushed message becomes a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * This is the preferences file the app keeps registration_id and appVersion in.
	 */
	final SharedPreferences prefs = app.getSharedPreferences("com.selleto.merchedestech.SHARED_PREFERENCES", Context.MODE_PRIVATE);

	/** Starts the app on a device with that ANDROID_ID and returns the registration the push server got from it. */
	Map<String, String> start(String androidId) {
		Hosts.startServer();
		ContentServer.clearRegistrations();
		// A different ANDROID_ID per start shows which start produced which server record.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		Robolectric.buildActivity(HomeActivity.class).setup();
		// Both conditions are needed: the server must have the record and the app must have stored
		// the id.
		Hosts.waitFor("registration", () -> ContentServer.registrations().containsKey(androidId) && prefs.contains("registration_id"));
		return ContentServer.registrations().get(androidId);
	}

	@Test
	public void registersOnceAndReusesTheIdWhileTheVersionMatches() {
		Map<String, String> reg = start("dev1");
		String id = prefs.getString("registration_id", null);
		// The server receives the registration id under apnsToken, together with the app's
		// domainName and platformId.
		assertEquals(id, reg.get("apnsToken"));
		assertEquals("mercedesnews", reg.get("domainName"));
		assertEquals("2", reg.get("platformId"));
		assertEquals(1, prefs.getInt("appVersion", 0));

		// a later start sends the stored id, not a new registration (which would differ for another device)
		assertEquals(id, start("dev2").get("apnsToken"));

		// a stored id of another version is registered anew
		prefs.edit().putInt("appVersion", 0).commit();
		reg = start("dev3");
		// A fresh registration yields a new id, which is stored and sent, and the version goes
		// back to 1.
		assertNotEquals(id, reg.get("apnsToken"));
		assertEquals(prefs.getString("registration_id", null), reg.get("apnsToken"));
		assertEquals(1, prefs.getInt("appVersion", 0));
	}

	/** Sends the GCM broadcast; the receiver starts the service, which handles the intent; returns the notifications. */
	List<Notification> push(String type, String togoInfo) {
		// The action and category address this package's GCM receiver; message_type and TogoInfo
		// are the message's extras.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.selleto.mercedes")
				.putExtra("message_type", type).putExtra("TogoInfo", togoInfo));
		// The short pause lets the broadcast be delivered before the started service is read.
		Hosts.idle(Duration.ofMillis(10));
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// handleIntent runs the service's work synchronously, so any notification is posted before
		// the wake lock check.
		Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void pushedMessageShowsNotificationOpeningHome() {
		// A null message type counts as a regular message; the TogoInfo JSON gives the title and
		// text.
		Notification n = push(null, "{\"title\":\"Nuova Classe C\",\"message\":\"Scopri le novita\"}").get(0);
		assertEquals("Nuova Classe C", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Scopri le novita", n.extras.getString(Notification.EXTRA_TEXT));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
		// The notification reopens HomeActivity with exactly these two flags.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, open.getFlags());
	}

	@Test
	public void deletedOrFailedMessagesAndBadJsonShowNothing() {
		String info = "{\"title\":\"t\",\"message\":\"m\"}";
		// Notifications add up across push calls, so each isEmpty also proves the earlier pushes
		// posted nothing.
		assertTrue(push("deleted_messages", info).isEmpty());
		assertTrue(push("send_error", info).isEmpty());
		// A regular message type with JSON missing its closing brace posts nothing.
		assertTrue(push("gcm", "{\"title\":\"t\"").isEmpty());
	}
}
