// Stand-in for the AdMob SDK's com.google.ads.AdView: an empty view that loads and shows no ad.
package com.google.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	/** Loads nothing; the view stays empty. */
	public void loadAd(AdRequest request) {
	}
}
