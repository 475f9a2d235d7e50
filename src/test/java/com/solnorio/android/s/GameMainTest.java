/*
 * Robolectric tests that start Launcher, take the GameMain intent it records and build that
 * activity themselves, then check what GameMain shows and sends. A local HttpServer on the
 * server_url port answers from the stubs/server folder and records each request, so stats and the
 * recommendation fetch are checked by polling with waitFor. A key layout is set by writing a
 * game_keycode file into the cache folder before start. With a valid layout GameMain uses a
 * WebView and keypads; otherwise it uses GeckoView.
 */
package com.solnorio.android.s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts the game as the program does: Launcher, then the GameMain that it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.solnorio.android.s.util") // GnuStat's clock is Robolectric's
public class GameMainTest {
	/**
	 * GnuStat appends this tail to every stat query, from the test resources' game_id and
	 * channel_id; the value parameter comes just before it.
	 */
	static final String STAT = "&game_id=game&channel_id=default";
	/**
	 * The server's handler thread writes to this list while the test thread reads it in waitFor,
	 * hence a thread-safe list.
	 */
	final List<String> requests = new CopyOnWriteArrayList<>();
	HttpServer server;
	Launcher launcher;
	ActivityController<GameMain> controller;

	@Before
	public void noRecommendationYet() {
		// This static outlives a single test; a title fetched earlier would make waitFor pass at
		// once or bring up a dialog where none is expected.
		Launcher.recTitle = null;
	}

	@After
	public void stopServer() {
		if (server != null) server.stop(0);
	}

	/** The game's server as stubs/server serves it, noting each request. */
	void serve() throws IOException {
		// Uses the same port as server_url, so the app's own requests reach this server.
		int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			File file = new File("stubs/server", exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			// For HttpServer a length of 0 means chunked, so an empty or missing file is sent with
			// -1 and no body; a path with no file gets 404 but is still recorded.
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times at 50 ms each, about 5 s; the final assert fails the test if the
		// condition never held.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	GameMain start() {
		// setup runs Launcher through onCreate. Robolectric only records its
		// startActivityForResult, so the GameMain intent is taken from the shadow and started here
		// by hand.
		launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		Intent game = shadowOf(launcher).getNextStartedActivity();
		assertEquals(GameMain.class.getName(), game.getComponent().getClassName());
		controller = Robolectric.buildActivity(GameMain.class, game).setup();
		return controller.get();
	}

	static File cache() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), ".cache");
	}

	GameMain startWithKeys(String json) throws IOException {
		cache().mkdirs();
		// Written before start, so GameMain finds the key layout when it is created.
		Files.write(new File(cache(), "game_keycode").toPath(), json.getBytes());
		return start();
	}

	@Test
	public void theGameLoadsInGeckoViewAndSendsStartGame() throws Exception {
		serve();
		GameMain game = start();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
		// Without a key file, GameMain loads the page into GeckoView.
		assertEquals("file://" + cache() + "/game.html", shadowOf(game.mGeckoView).getLastLoadedUrl());
		byte[] swf = Files.readAllBytes(new File(cache(), "game.swf").toPath());
		// game.swf must begin with the uncompressed SWF signature and be exactly as long as the
		// data.bin asset.
		assertEquals("FWS", new String(swf, 0, 3, "US-ASCII"));
		assertEquals(new File("src/main/assets/data.bin").length(), swf.length);
		waitFor(() -> requests.contains("/stat?action=start_game&value=" + STAT));
	}

	@Test
	public void blackTopAndFlashtoolsShowFrom24HoursAfterTheBuild() {
		long build = Long.parseLong(RuntimeEnvironment.getApplication().getString(R.string.build_time)) * 1000;
		// build_time is in seconds, so multiplying by 1000 gives ms. At 23 hours, 82800 s since
		// the build is below 86400 s and both views stay gone; at 25 hours, or 90000 s, they show.
		SystemClock.setCurrentTimeMillis(build + 23 * 3600 * 1000);
		GameMain game = start();
		assertEquals(View.GONE, game.findViewById(R.id.black_top).getVisibility());
		assertEquals(View.GONE, game.findViewById(R.id.flashtools).getVisibility());
		SystemClock.setCurrentTimeMillis(build + 25 * 3600 * 1000);
		game = start();
		assertEquals(View.VISIBLE, game.findViewById(R.id.black_top).getVisibility());
		assertEquals(View.VISIBLE, game.findViewById(R.id.flashtools).getVisibility());
	}

	@Test
	public void backOffersTheRecommendedGame() throws Exception {
		serve();
		GameMain game = start();
		// The fetch sets recTitle last, so once it is non-null the id, description and icon are
		// already in place.
		waitFor(() -> Launcher.recTitle != null);
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Recommend: Other Game", shadowOf(dialog).getTitle().toString());
		assertEquals("Another game of ours, free to play.", shadowOf(dialog).getMessage().toString());
		// The click posts work to the main looper; idling runs it. After that, the store intent
		// for the recommended id shows up on the Launcher and the download_exit stat carries that
		// id as its value.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.example.othergame", shadowOf(launcher).getNextStartedActivity().getDataString());
		waitFor(() -> requests.contains("/stat?action=download_exit&value=com.example.othergame" + STAT));

		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The negative button closes the game.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.isFinishing());
	}

	@Test
	public void withNoServerBackClosesTheGame() {
		GameMain game = start();
		// Without serve() the fetch fails and recTitle stays null, so Back closes the game without
		// a dialog.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(game.isFinishing());
	}

	@Test
	public void pauseAndResumeReachTheWebView() throws Exception {
		GameMain game = startWithKeys("{\"A\":[62,\"Jump\"]}");
		// isRunning is a static flag that follows GameMain's resume and pause.
		assertTrue(GameMain.isRunning);
		controller.pause();
		assertFalse(GameMain.isRunning);
		assertTrue(shadowOf(game.mWebView).wasOnPauseCalled());
		controller.resume();
		assertTrue(GameMain.isRunning);
		assertTrue(shadowOf(game.mWebView).wasOnResumeCalled());
	}

	@Test
	public void eachStartCountsALaunch() {
		Robolectric.buildActivity(Launcher.class).setup();
		// Robolectric gives each test empty SharedPreferences, so the first setup stores 1 and the
		// second reads 1 and stores 2.
		assertEquals(1, Launcher.mLaunchCount);
		Robolectric.buildActivity(Launcher.class).setup();
		assertEquals(2, Launcher.mLaunchCount);
	}

	@Test
	public void keypadsSendTheConfiguredKeys() throws Exception {
		// Android key codes: 19 to 22 are D-pad up, down, left and right, and 62 is space; the
		// string after each code is the button label.
		GameMain game = startWithKeys("{\"U\":[19,\"U\"],\"D\":[20,\"D\"],\"L\":[21,\"L\"],\"R\":[22,\"R\"],\"A\":[62,\"Jump\"]}");
		assertEquals("file://" + cache() + "/game.html", shadowOf(game.mWebView).getLastLoadedUrl());
		assertEquals("Jump", ((Button) game.findViewById(R.id.buttona)).getText().toString());
		assertEquals(View.VISIBLE, game.keyboard_right.getVisibility());
		List<String> sent = new ArrayList<>();
		// Replaces GameMain's Instrumentation so that each key it would inject is recorded
		// instead.
		game.mInst = new Instrumentation() {
			@Override
			public void sendKeySync(KeyEvent event) {
				sent.add((event.getAction() == KeyEvent.ACTION_DOWN ? "down " : "up ") + event.getKeyCode());
			}
		};
		List<Runnable> tasks = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(tasks::add); // the keys go out after all touches
		View leftUp = game.findViewById(R.id.buttonleftup), a = game.findViewById(R.id.buttona);
		// The diagonal left-up button presses two keys, and a cancel on A counts as a release.
		// Expected order: 21 and 19 down, 62 down and up, then 21 and 19 up.
		leftUp.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
		leftUp.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		for (Runnable task : tasks) task.run();
		assertEquals(Arrays.asList("down 21", "down 19", "down 62", "up 62", "up 21", "up 19"), sent);
	}

	@Test
	public void draggingAStripMovesItsKeypad() throws Exception {
		GameMain game = startWithKeys("{\"A\":[62,\"Jump\"]}");
		int[] at = new int[2];
		game.keyboard_right_top.getLocationInWindow(at);
		int left = game.keyboard_right.getLeft(), top = game.keyboard_right.getTop();
		View window = game.getWindow().getDecorView();
		// Touch 2 px inside the right keypad's top strip, then move to 18 px left of and 38 px
		// above its corner. That is a shift of -20, -40, which the keypad must follow.
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 2, at[1] + 2, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, at[0] - 18, at[1] - 38, 0));
		assertEquals(left - 20, game.keyboard_right.getLeft());
		assertEquals(top - 40, game.keyboard_right.getTop());
	}

	@Test
	public void otherKeyConfigurations() throws Exception {
		GameMain game = startWithKeys("{\"U\":[19,\"U\"]}");
		// Only an up key is configured: the left keypad shows and the right one stays hidden.
		assertEquals(View.VISIBLE, game.keyboard_left.getVisibility());
		assertEquals(View.GONE, game.keyboard_right.getVisibility());

		// A key file that does not parse falls back to GeckoView with no keypad layout.
		game = startWithKeys("not json");
		assertNotNull(game.mGeckoView);
		assertNull(game.findViewById(R.id.leftkeyboard));
	}
}
