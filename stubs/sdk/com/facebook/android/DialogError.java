// Stand-in for the Facebook Android SDK 1.x com.facebook.android.DialogError. The stand-in
// Facebook never raises it.
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;
}
