/*
 * Tests TrackingTask and TrackingScreenTask for the three Tracking_Type values: TOGO_TRACKING
 * sends a GET through app.trackingHrm, GA_TRACKING records hits on EasyTracker's tracker, and
 * CUSTOM_TRACKING calls the given CallBack. Each task runs with execute(...).get(10, SECONDS), so
 * its work is done before the assertions. The tracker's hit list is cleared before every test, so
 * only that test's hits are compared.
 */
package com.selleto.gtap.utils;

import static org.junit.Assert.*;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.selleto.Hosts;
import com.selleto.gtap.TapApp;
import com.selleto.gtap.utils.TrackingTask.Tracking_Type;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TrackingTask and TrackingScreenTask. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
	final TapApp app = (TapApp) RuntimeEnvironment.getApplication();
	final List<String> sent = new ArrayList<>();

	@Before
	public void start() {
		Hosts.startServer();
		EasyTracker.getTracker().getHits().clear();
	}

	@Test
	public void togoTrackingGetsThroughTheAppsTrackingHrmWithEncodedParams() throws Exception {
		// Records the queryString flag, the query and the response status of each GET, so the test
		// sees the exact request sent.
		app.trackingHrm = new HttpRequestManager(app, "http://server.example/track") {
			public HttpResponse makeGetRequest(String query, boolean queryString) throws IOException {
				HttpResponse r = super.makeGetRequest(query, queryString);
				sent.add(queryString + " " + query + " " + r.getStatusLine().getStatusCode());
				return r;
			}
		};
		// Before any client id or application id is stored, the query carries notDefined and -1.
		new TrackingTask(app).execute(Tracking_Type.TOGO_TRACKING, "start", "").get(10, TimeUnit.SECONDS);
		// commit() writes synchronously, so the next task already reads these values.
		app.getSharedPreferences(Constants.LOG_CNT_PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(Constants.LOG_CNT_PREFERENCES_CLIENT_ID, "client 1").putString(Constants.LOG_CNT_PREFERENCES_ID, "42").commit();
		new TrackingTask(app).execute(Tracking_Type.TOGO_TRACKING, "open", "a&b=c d").get(10, TimeUnit.SECONDS);
		// Values are URL-encoded with a space as %20, '&' as %26 and '=' as %3D; both GETs answer
		// 404 from the test server.
		assertEquals(List.of("true clientUid=notDefined&applicationId=-1&action=start&platform=Android&log= 404",
				"true clientUid=client%201&applicationId=42&action=open&platform=Android&log=a%26b%3Dc%20d 404"), sent);
	}

	@Test
	public void gaAndCustomTrackingOfEventsAndScreens() throws Exception {
		new TrackingTask(app).execute(Tracking_Type.GA_TRACKING, "news", "share", "n1", 3L).get(10, TimeUnit.SECONDS);
		new TrackingScreenTask(app).execute(Tracking_Type.GA_TRACKING, "Home").get(10, TimeUnit.SECONDS);
		CallBack custom = p -> sent.add("custom " + p);
		new TrackingTask(app).execute(Tracking_Type.CUSTOM_TRACKING, custom).get(10, TimeUnit.SECONDS);
		new TrackingScreenTask(app).execute(Tracking_Type.CUSTOM_TRACKING, custom).get(10, TimeUnit.SECONDS);
		// The event is recorded as category/action/label/value joined by slashes, and the screen
		// as "view Home".
		assertEquals(List.of("event news/share/n1/3", "view Home"), EasyTracker.getTracker().getHits());
		// Each custom task calls the callback with null params, so "custom null" appears once per
		// task.
		assertEquals(List.of("custom null", "custom null"), sent);
	}
}
