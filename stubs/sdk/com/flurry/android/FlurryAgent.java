// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent): only the static calls
// the screens make. It records and sends nothing.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void onPageView() {
	}

	public static void logEvent(String eventId) {
	}

	public static void logEvent(String eventId, boolean timed) {
	}

	public static void endTimedEvent(String eventId) {
	}

	public static void setVersionName(String versionName) {
	}

	public static void setContinueSessionMillis(long millis) {
	}

	public static void setCaptureUncaughtExceptions(boolean capture) {
	}

	public static void setUserId(String userId) {
	}
}
