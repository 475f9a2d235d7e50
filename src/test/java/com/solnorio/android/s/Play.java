/*
 * Runs the real start-up under Robolectric and prints what GameMain chose: GeckoView or a WebView
 * with keypads, which keypads show and the button labels. It also prints the page GameMain loaded
 * and the size of the game file it wrote. It then presses Back and prints the recommendation
 * dialog, or notes that none appeared.
 */
package com.solnorio.android.s;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.solnorio.android.s.util.GnuStat;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): Robolectric plays the host. It starts Launcher, follows it into the GameMain
 * that it opens and prints what the game screen shows. Not a test: `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
	@Test
	public void play() throws Exception {
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		// Robolectric only records Launcher's startActivityForResult, so GameMain is built from
		// that intent here.
		GameMain game = Robolectric.buildActivity(GameMain.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		// isNeedGecko decides which of the two views received the page.
		WebView view = game.isNeedGecko ? game.mGeckoView : game.mWebView;
		System.out.println("screen: " + (game.isNeedGecko ? "GeckoView" : "WebView with keypads"));
		if (game.isNeedKey) {
			System.out.println("left keypad " + (game.keyboard_left.getVisibility() == View.VISIBLE ? "shown" : "hidden")
					+ ", right keypad " + (game.keyboard_right.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
			for (int id : new int[] {R.id.buttona, R.id.buttonb, R.id.buttonx, R.id.buttony}) {
				System.out.println("key: " + ((Button) game.findViewById(id)).getText());
			}
		}
		System.out.println("page loaded: " + shadowOf(view).getLastLoadedUrl());
		// The file is named after game_id from the string resources, read through GnuStat after
		// Launcher has run init.
		File swf = new File(game.getFilesDir(), ".cache/" + GnuStat.getInstance().getMGameId() + ".swf");
		System.out.println("game file written: " + swf + " (" + swf.length() + " bytes)");

		// Waits at most 40 times 50 ms, or 2 s, for the background fetch. No server is started
		// here, so recTitle is set only if something answers at server_url.
		for (int i = 0; i < 40 && Launcher.recTitle == null; i++) Thread.sleep(50);
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println(dialog == null ? "Back: no recommendation, the game closes"
				: "Back: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
	}
}
