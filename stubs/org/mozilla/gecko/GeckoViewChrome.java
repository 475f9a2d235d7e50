// Stand-in for GeckoView's chrome delegate: told when the engine is ready.
package org.mozilla.gecko;

public class GeckoViewChrome {
	public void onReady(GeckoView view) {
	}
}
