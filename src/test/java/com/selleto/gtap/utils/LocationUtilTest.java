/*
 * Checks LocationUtil.getLastBestLocation against the shadow LocationManager: which last-known fix
 * it returns, and whether it asks for a fresh fix that reaches the listener. The listener is
 * heard::add, so every delivered Location lands in heard; tests feed fixes with simulateLocation
 * and idle the looper before reading it. Every call here passes 100 and 1000, with fixes at times
 * 2000 and 3000 treated as fresh and at 400 and 500 as stale.
 */
package com.selleto.gtap.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.selleto.Hosts;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** LocationUtil.getLastBestLocation and its single fresh fix. */
@RunWith(RobolectricTestRunner.class)
public class LocationUtilTest {
	final Context app = RuntimeEnvironment.getApplication();
	final ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	final List<Location> heard = new ArrayList<>();
	/**
	 * Built per test instance, so each test starts with an empty heard list.
	 */
	final LocationUtil util = new LocationUtil(app, (LocationListener) heard::add);

	/**
	 * Only provider, time and accuracy vary; position is the same for every fix.
	 */
	static Location fix(String provider, long time, float accuracy) {
		Location l = new Location(provider);
		l.setLatitude(45.46);
		l.setLongitude(9.19);
		l.setTime(time);
		l.setAccuracy(accuracy);
		return l;
	}

	@Test
	public void freshFixesCompeteOnAccuracyAndNoUpdateIsAsked() {
		Location gps = fix(LocationManager.GPS_PROVIDER, 2000, 10), net = fix(LocationManager.NETWORK_PROVIDER, 3000, 50);
		lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
		lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, net);
		// Both fixes are fresh: gps at time 2000 with accuracy 10 wins over the newer network fix
		// at 3000 with accuracy 50.
		assertEquals(gps.getTime(), util.getLastBestLocation(100, 1000).getTime());
		lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 5000, 5));
		Hosts.idle(Duration.ofMillis(100));
		// Having found a fresh fix, no update was asked for, so the simulated fix reaches nobody.
		assertTrue(heard.isEmpty());
	}

	@Test
	public void staleFixIsReturnedAndTheSingleFreshFixGoesToTheListener() {
		Location old = fix(LocationManager.NETWORK_PROVIDER, 500, 10), older = fix(LocationManager.GPS_PROVIDER, 400, 5);
		lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, old);
		lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, older);
		// Both fixes are stale: the newer network fix at 500 is returned over the more accurate
		// gps fix at 400.
		assertEquals(500, util.getLastBestLocation(100, 1000).getTime());
		lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 5000, 5));
		lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 6000, 5));
		Hosts.idle(Duration.ofMillis(100));
		// Two fixes are simulated but only the first, at 5000, is delivered: the request is for a
		// single update.
		assertEquals(1, heard.size());
		assertEquals(5000, heard.get(0).getTime());
	}

	@Test
	public void cancelDropsThePendingFix() {
		// With no last-known fix the result is null, while a fresh fix is still pending for cancel
		// to drop.
		assertNull(util.getLastBestLocation(100, 1000));
		util.cancel();
		lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 5000, 5));
		Hosts.idle(Duration.ofMillis(100));
		assertTrue(heard.isEmpty());
	}
}
