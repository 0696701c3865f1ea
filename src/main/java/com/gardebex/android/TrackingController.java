/*
 * Sends app usage to two analytics services in parallel: startTracking opens a session in both,
 * trackEvent records one path as a Google Analytics page view and as a Flurry event, and
 * stopTracking ends both sessions.
 */
package com.gardebex.android;

import android.app.Activity;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public final class TrackingController {

	/**
	 * Set only by startTracking, while stopTracking and trackEvent dereference it, so calling
	 * either of them first throws NullPointerException.
	 */
	static GoogleAnalyticsTracker tracker;

	public static void startTracking(Activity activity) {
		 tracker = GoogleAnalyticsTracker.getInstance();
		 tracker.startNewSession("YOUR_GA_ACCOUNT_ID", 10, activity);
		 FlurryAgent.onStartSession(activity, "YOUR_FLURRY_API_KEY");
	}

	public static void stopTracking(Activity activity) {
		tracker.stopSession();
		FlurryAgent.onEndSession(activity);
	}

	public static void trackEvent(String path) {
		tracker.trackPageView(path);
		FlurryAgent.logEvent(path);
	}
	
}
