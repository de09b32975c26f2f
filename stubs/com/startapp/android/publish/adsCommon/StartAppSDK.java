/*
 * Stand-in for the StartApp SDK set-up, which no registry here serves. Ad services are not
 * rebuilt: it has only the member the app calls, and it does nothing.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public final class StartAppSDK {

	private StartAppSDK() {
	}

	public static void init(Context context, String appId, boolean returnAds) {
	}
}
