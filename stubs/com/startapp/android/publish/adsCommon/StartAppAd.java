/*
 * Stand-in for the StartApp ad, which no registry here serves. Ad services are not rebuilt: it
 * has only the members the app calls, and no ad is ever ready or shown.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppAd {

	public enum AdMode {
		REWARDED_VIDEO
	}

	public StartAppAd(Context context) {
	}

	public void loadAd() {
	}

	public void loadAd(AdMode mode) {
	}

	public boolean isReady() {
		return false;
	}

	public boolean showAd() {
		return false;
	}

	/** Shows nothing. */
	public static void showAd(Context context) {
	}
}
