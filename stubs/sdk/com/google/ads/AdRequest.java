// Stand-in for the AdMob SDK's com.google.ads.AdRequest: an empty request.
package com.google.ads;

public class AdRequest {

	/** Why no ad came; the stand-in never has one to give. */
	public enum ErrorCode {
		NO_FILL
	}
}
