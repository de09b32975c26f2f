/*
 * Rotates full-screen ads across StartApp, AppBrain and Appnext, choosing the network from a
 * static counter shared by all subclasses. onCreate preloads the ad for the current slot. showAd
 * tries that slot, then a fallback, and on success advances the counter and preloads the next
 * slot. Subclasses call showAd directly, through maybeshowAd on every eighth call, or through
 * shouldshowAd once two minutes have passed.
 */
package mobi.dorvemex.tattoo.photo.editor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.appbrain.AppBrain;
import com.appnext.ads.fullscreen.FullScreenVideo;
import com.appnext.ads.interstitial.Interstitial;
import com.startapp.android.publish.adsCommon.StartAppAd;

import java.util.Random;

@SuppressLint("NewApi")
abstract class BaseAdActivity extends FragmentActivity {
	private static final String PROGRESS_DIALOG = "ProgressDialog";

	protected void showProgress() {
		final ProgressDialogFragment f = ProgressDialogFragment.getInstance();
		// Committing with state loss lets the dialog be shown or dismissed after
		// onSaveInstanceState, such as from an async callback, without throwing. Both commit at
		// once: a dismiss right after a show finds its dialog, and two dismisses remove two.
		thisActivity().getSupportFragmentManager().beginTransaction().add(f, PROGRESS_DIALOG).commitNowAllowingStateLoss();
	}

	/**
	 * Finds the dialog by its tag, so calling this when no dialog is showing does nothing.
	 */
	protected void dismissProgress() {
		final ProgressDialogFragment f = (ProgressDialogFragment) thisActivity().getSupportFragmentManager().findFragmentByTag(PROGRESS_DIALOG);
		if (f != null) {
			thisActivity().getSupportFragmentManager().beginTransaction().remove(f).commitNowAllowingStateLoss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		shouldshowAd();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loadNextAd();
	}

	private void loadNextAd() {

		// Below Ice Cream Sandwich, StartApp is the only network preloaded, so it is loaded for
		// every slot. From Jelly Bean on, rewarded video or the default format is chosen at
		// random.
		if (_adIndex % max_adIndex == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mStartAppAd = new StartAppAd(thisActivity());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && new Random().nextBoolean()) {
				mStartAppAd.loadAd(StartAppAd.AdMode.REWARDED_VIDEO);
			} else {
				mStartAppAd.loadAd();
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Slot 1 needs no preload because AppBrain shows its interstitial directly. With
			// max_adIndex of 4, index 6 is slot 2 and loads an interstitial, and index 7 is slot 3
			// and loads a video.
			if (_adIndex % max_adIndex == 2) {
				mInterstitial = new Interstitial(thisActivity(), _APPNEXT_PLACEMENT_ID);
				mInterstitial.loadAd();
			} else if (_adIndex % max_adIndex == 3) {
				mFullScreenVideo = new FullScreenVideo(thisActivity(), _APPNEXT_PLACEMENT_ID);
				mFullScreenVideo.loadAd();
			}
		}
	}

	private FullScreenVideo mFullScreenVideo;
	private Interstitial mInterstitial;
	private StartAppAd mStartAppAd;
	private static final String _APPNEXT_PLACEMENT_ID = "YOUR_APPNEXT_PLACEMENT_ID";

	protected abstract FragmentActivity thisActivity();

	/**
	 * These are static, so the rotation and the two-minute clock carry over between activities.
	 * lastAdTime starts when the class loads, so shouldshowAd first shows an ad two minutes after
	 * that.
	 */
	private static int _adIndex = 0;
	private static int max_adIndex = 2;
	private static long lastAdTime = System.currentTimeMillis();
	private static int skipIndex = 0;
	// Newer devices rotate through all four ad networks/formats
	static {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			max_adIndex = 4;
		}
	}

	protected void maybeshowAd() {
		// The eighth call resets the counter to 0 and tries an ad.
		skipIndex++;
		if (skipIndex > 7) {
			skipIndex = 0;
			showAd();
		}
	}

	protected void shouldshowAd() {
		if (System.currentTimeMillis() - lastAdTime > 2 * 60 * 1000) {
			showAd();
		}
	}

	protected void showAd() {
		boolean addShowed = false;

		// Slot 2 has no primary ad. On Ice Cream Sandwich and later, any slot whose ad did not
		// show falls back to the Appnext interstitial; on older devices it falls back to AppBrain.
		if (_adIndex % max_adIndex == 0) {
			addShowed = startapp();
		} else if (_adIndex % max_adIndex == 1) {
			addShowed = AppBrain.getAds().showInterstitial(thisActivity());
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (_adIndex % max_adIndex == 3) {
				addShowed = fullscreenvideo();
			}
			if (!addShowed) {
				addShowed = interstitial();
			}
		} else {
			if (!addShowed) {
				addShowed = AppBrain.getAds().showInterstitial(thisActivity());
			}
		}

		// Only an ad that was shown advances the slot, so a failed slot is retried on the next
		// call.
		if (addShowed) {
			_adIndex++;
			lastAdTime = System.currentTimeMillis();
			loadNextAd();
		}
	}

	private boolean fullscreenvideo() {
		boolean adShown = false;
		if (mFullScreenVideo != null && mFullScreenVideo.isAdLoaded()) {
			mFullScreenVideo.showAd();
			adShown = true;
			// Reloads right after showing, so later slot-3 calls in this activity have a video
			// ready.
			mFullScreenVideo.loadAd();
		}
		return adShown;

	}

	private boolean interstitial() {
		boolean adShown = false;
		if (mInterstitial != null && mInterstitial.isAdLoaded()) {
			mInterstitial.showAd();
			adShown = true;
		}
		return adShown;
	}

	private boolean startapp() {
		if (mStartAppAd != null && mStartAppAd.isReady()) {
			return mStartAppAd.showAd();
		}
		return false;
	}

}
