// Stand-in for the LeadBolt SDK's com.Leadbolt.AdController: loads and shows no ad.
package com.Leadbolt;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdController {

	public AdController(Activity activity, String sectionId) {
	}

	public void setAsynchTask(boolean asynchTask) {
	}

	public void setLayout(RelativeLayout layout) {
	}

	public void setAdditionalDockingMargin(int margin) {
	}

	public void loadAd() {
	}
}
