// Stand-in for the GeckoView browser engine, which is not served: a WebView that
// reports itself ready at once and shows the page it is given.
package org.mozilla.gecko;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class GeckoView extends WebView {
	public GeckoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setChromeDelegate(GeckoViewChrome chrome) {
		chrome.onReady(this);
	}

	public void addBrowser(String url) {
		loadUrl(url);
	}
}
