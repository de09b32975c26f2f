/*
 * Stand-in for the AppBrain ad SDK, which no registry here serves. Ad services are not rebuilt:
 * it has only the members the app calls, and no ad is ever shown.
 */
package com.appbrain;

import android.content.Context;

public final class AppBrain {

	private static final Ads ADS = new Ads();

	private AppBrain() {
	}

	public static void init(Context context) {
	}

	public static Ads getAds() {
		return ADS;
	}

	public static final class Ads {
		/** No interstitial is ever ready, so none shows. */
		public boolean showInterstitial(Context context) {
			return false;
		}
	}
}
