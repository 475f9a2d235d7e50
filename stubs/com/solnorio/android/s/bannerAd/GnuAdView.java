// Stand-in for the ad service's banner view: an empty view, no ads.
package com.solnorio.android.s.bannerAd;

import android.content.Context;
import android.view.View;

public class GnuAdView extends View {
	public GnuAdView(Context context) {
		super(context);
	}
}
