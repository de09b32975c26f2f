/*
 * Stand-in for the Appnext full-screen video ad, which no registry here serves. Ad services are
 * not rebuilt: it has only the members the app calls, and no ad ever loads.
 */
package com.appnext.ads.fullscreen;

import android.content.Context;

public class FullScreenVideo {

	public FullScreenVideo(Context context, String placementId) {
	}

	public void loadAd() {
	}

	public boolean isAdLoaded() {
		return false;
	}

	public void showAd() {
	}
}
