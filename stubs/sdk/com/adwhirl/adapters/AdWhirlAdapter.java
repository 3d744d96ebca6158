// Stand-in for the AdWhirl SDK's com.adwhirl.adapters.AdWhirlAdapter: the base of an ad network
// adapter. The stand-in layout never calls handle().
package com.adwhirl.adapters;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.obj.Ration;

public abstract class AdWhirlAdapter {

	public AdWhirlAdapter(AdWhirlLayout adWhirlLayout, Ration ration) {
	}

	public abstract void handle();
}
