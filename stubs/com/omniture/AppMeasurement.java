/*
 * Stand-in for the Omniture AppMeasurement tracking library (a tracking service, not rebuilt),
 * written from its one caller, OmnitureProvider. It sends nothing: each hit is written to the log
 * and kept in memory, the newest offlineLimit of them when trackOffline is on, else the last one.
 */
package com.omniture;

import android.app.Application;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class AppMeasurement {

	private static final String TAG = "AppMeasurement";

	public String account;
	public String trackingServer;
	public String trackingServerSecure;
	public String visitorNamespace;
	public boolean trackOffline;
	public int offlineLimit;
	public boolean ssl;
	public boolean debugTracking;

	public String pageName;
	public String channel;
	public String events;
	public String events2;
	public String linkTrackVars;
	public String linkTrackEvents;
	public String hier1, hier2, hier3, hier4, hier5;
	public String prop2, prop6, prop7;
	public String eVar1, eVar2, eVar3, eVar4, eVar5, eVar6, eVar7, eVar8, eVar9, eVar10;
	public String eVar45, eVar46, eVar47, eVar75;

	private Application application;
	private final LinkedList<String> hits = new LinkedList<String>();

	public AppMeasurement(Application application) {
		this.application = application;
	}

	/** A page view with every variable that is set. */
	public void track() {
		keep("page", variables(null));
	}

	/** A link hit: the variables named in linkTrackVars, and of the events those in linkTrackEvents. */
	public void trackLink(String url, String type, String name) {
		List<String> names = linkTrackVars == null ? new ArrayList<String>() : Arrays.asList(linkTrackVars.split(","));
		StringBuilder hit = new StringBuilder(variables(names));
		if (names.contains("events") && events != null && linkTrackEvents != null) {
			List<String> allowed = Arrays.asList(linkTrackEvents.split(","));
			String sep = "&events=";
			for (String event : events.split(",")) {
				if (allowed.contains(event)) {
					hit.append(sep).append(event);
					sep = ",";
				}
			}
		}
		keep("link", hit + "&pe=lnk_" + type + "&pev1=" + url + "&pev2=" + name);
	}

	// name=value for each String variable that is set, in declaration order; with names, only
	// those named, events left to trackLink
	private String variables(List<String> names) {
		StringBuilder query = new StringBuilder();
		for (Field field : AppMeasurement.class.getDeclaredFields()) {
			if (field.getType() != String.class || Modifier.isStatic(field.getModifiers())
					|| (names != null && (!names.contains(field.getName()) || field.getName().equals("events")))) {
				continue;
			}
			try {
				Object value = field.get(this);
				if (value != null) {
					query.append('&').append(field.getName()).append('=').append(value);
				}
			} catch (IllegalAccessException e) {
				// public fields: not reached
			}
		}
		return query.toString();
	}

	private void keep(String kind, String hit) {
		String line = (ssl ? trackingServerSecure : trackingServer) + "/" + account + " " + kind + hit;
		Log.d(TAG, "not sent: " + line);
		synchronized (hits) {
			hits.add(line);
			int limit = trackOffline ? Math.max(offlineLimit, 1) : 1;
			while (hits.size() > limit) {
				hits.removeFirst();
			}
		}
	}
}
