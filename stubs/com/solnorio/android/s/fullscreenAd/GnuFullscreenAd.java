// Stand-in for the ad service's fullscreen ad: no network, no ad; it reports the load from a
// background thread, as the service would, and a show as started and ended at once.
package com.solnorio.android.s.fullscreenAd;

import android.app.Activity;
import android.util.Log;

public class GnuFullscreenAd {
	private final String mPlacement;
	private final GnuFullscreenAdListener mListener;

	public GnuFullscreenAd(Activity activity, String placement, GnuFullscreenAdListener listener) {
		mPlacement = placement;
		mListener = listener;
		new Thread() {
			public void run() {
				mListener.onFullscreenAdLoadSuccess();
			}
		}.start();
	}

	public void showFullscreenAd(boolean show) {
		Log.d("Gnu", "fullscreen ad " + mPlacement);
		mListener.onFullscreenAdStart();
		mListener.onFullscreenAdEnd();
	}
}
