// Stand-in for the AdWhirl SDK's com.adwhirl.AdWhirlLayout: an empty layout that never rotates
// to an ad network, so it shows no ad and calls no custom event.
package com.adwhirl;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.adwhirl.obj.Ration;

import java.lang.ref.WeakReference;

public class AdWhirlLayout extends RelativeLayout {

	/** Receives the custom events (called by method name in the real SDK). */
	public interface AdWhirlInterface {
		void adWhirlGeneric();
	}

	/** No network is ever chosen, so this stays null. */
	public Ration activeRation;
	public WeakReference<Activity> activityReference;
	public AdWhirlManager adWhirlManager = new AdWhirlManager();

	/** As inflated from a layout. */
	public AdWhirlLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		activityReference = new WeakReference<Activity>(context instanceof Activity ? (Activity) context : null);
	}

	public void setAdWhirlInterface(AdWhirlInterface adWhirlInterface) {
	}

	public void rotateThreadedDelayed() {
	}

	public void rollover() {
	}
}
