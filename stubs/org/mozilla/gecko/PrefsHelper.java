// Stand-in for GeckoView's preferences: the WebView stand-in has none to set, so it logs them.
package org.mozilla.gecko;

import android.util.Log;

public class PrefsHelper {
	public static void setPref(String name, boolean value) {
		Log.d("Gnu", "pref " + name + "=" + value);
	}
}
