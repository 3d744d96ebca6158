// Stand-in for the AdMob SDK's com.google.ads.AdSize: the banner size the screens ask for.
package com.google.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
