// Stand-in for the AdMob SDK's com.google.ads.Ad: the type the AdListener callbacks receive.
package com.google.ads;

public interface Ad {
}
