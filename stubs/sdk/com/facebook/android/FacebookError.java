// Stand-in for the Facebook Android SDK 1.x com.facebook.android.FacebookError. The stand-in
// Facebook never raises it.
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
