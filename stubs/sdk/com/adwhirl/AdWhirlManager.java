// Stand-in for the AdWhirl SDK's com.adwhirl.AdWhirlManager: there is no ad network list to roll over.
package com.adwhirl;

public class AdWhirlManager {

	public void resetRollover() {
	}
}
