/*
 * Stand-in for the Appnext interstitial ad, which no registry here serves. Ad services are not
 * rebuilt: it has only the members the app calls, and no ad ever loads.
 */
package com.appnext.ads.interstitial;

import android.content.Context;

public class Interstitial {

	public Interstitial(Context context, String placementId) {
	}

	public void loadAd() {
	}

	public boolean isAdLoaded() {
		return false;
	}

	public void showAd() {
	}
}
