// Stand-in for the ad service: what a fullscreen ad reports.
package com.solnorio.android.s.fullscreenAd;

public interface GnuFullscreenAdListener {
	void onFullscreenAdClicked();
	void onFullscreenAdEnd();
	void onFullscreenAdLoadFailed();
	void onFullscreenAdLoadSuccess();
	void onFullscreenAdStart();
	void onFullscreenAdView(double watched, double length);
}
