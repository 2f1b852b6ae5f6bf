/*
 * Stand-in for Google Analytics' Tracker: each hit is recorded, in order, as "view <name>" or
 * "event <category>/<action>/<label>/<value>".
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Tracker {

	private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());

	public void sendView(String screen) {
		hits.add("view " + screen);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		hits.add("event " + category + "/" + action + "/" + label + "/" + value);
	}

	public List<String> getHits() {
		return hits;
	}
}
