// Stand-in for the Tapjoy SDK's com.tapjoy.TapjoyVideoNotifier: told how the video ad went.
package com.tapjoy;

public interface TapjoyVideoNotifier {

	void videoReady();

	void videoError(int statusCode);

	void videoComplete();
}
