// Stand-in for the string encoder that hides the program's own strings: it decodes nothing
// and gives the text back as it came.
package com.solnorio.android.s.util;

public class GnuStringEncoder {
	private static GnuStringEncoder instance = new GnuStringEncoder();

	public static GnuStringEncoder getInstance() {
		return instance;
	}

	public String pop(String text) {
		return text;
	}
}
