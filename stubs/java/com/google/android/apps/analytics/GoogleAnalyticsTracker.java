/*
 * Stand-in for the Google Analytics tracker (an analytics service, not rebuilt here): logs what
 * it is handed.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public final class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		Log.i(TAG, "start session " + accountId + " every " + dispatchPeriod + " s");
	}

	public void stopSession() {
		Log.i(TAG, "stop session");
	}

	public void trackPageView(String path) {
		Log.i(TAG, "page view " + path);
	}
}
