// Stand-in for the Tapjoy SDK's com.tapjoy.TapjoyConnect (offers and video ads): connects to
// nothing, shows no offer, and answers every video request with an error.
package com.tapjoy;

import android.content.Context;

public class TapjoyConnect {

	/** The status a video request gets: no video could be loaded. */
	private static final int STATUS_NETWORK_ERROR_ON_INIT_VIDEOS = 2;

	private static TapjoyConnect instance = null;

	private TapjoyConnect() {
	}

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		if (instance == null) {
			instance = new TapjoyConnect();
		}
	}

	/** Null until requestTapjoyConnect has been called, as with the real SDK. */
	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void setUserID(String userId) {
	}

	public void initVideoAd(TapjoyVideoNotifier notifier) {
		notifier.videoError(STATUS_NETWORK_ERROR_ON_INIT_VIDEOS);
	}

	public void showOffers() {
	}
}
