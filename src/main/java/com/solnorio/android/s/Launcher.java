/*
 * Entry activity: each creation bumps a launch count kept in SharedPreferences, starts a
 * background fetch of the recommended game into static fields, and opens GameMain for a result. It
 * finishes itself once GameMain returns. getInstance gives the live activity for the store-page
 * clicks, and is null before onCreate and after onDestroy.
 */
package com.solnorio.android.s;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.solnorio.android.s.util.GnuStat;

import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/** The program's start: counts the launch, fetches the recommended game and opens the game. */
public class Launcher extends Activity {
	public static int mLaunchCount = 0;
	public static String recGameId;
	/**
	 * Volatile and written last by fetchRecommend, so a thread that reads it as non-null also sees
	 * recGameId, recDesc and recIconBitmap set.
	 */
	public static volatile String recTitle;
	public static String recDesc;
	public static Bitmap recIconBitmap;
	private static Launcher instance = null;

	public static Launcher getInstance() {
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		GnuStat.getInstance().init(this);

		SharedPreferences settings = getSharedPreferences("LaunchedFile", MODE_PRIVATE);
		mLaunchCount = settings.getInt("launch_count", 0) + 1;
		// commit writes at once, so the first launch stores 1 and each later creation stores one
		// more.
		settings.edit().putInt("launch_count", mLaunchCount).commit();

		final String server = getString(R.string.server_url);
		// Network I/O may not run on the main thread; a failure there is only logged and leaves
		// recTitle null.
		new Thread() {
			public void run() {
				fetchRecommend(server);
			}
		}.start();

		startActivityForResult(new Intent(this, GameMain.class), 0);
	}

	private void fetchRecommend(String server) {
		try {
			// Resolved against server_url: with a trailing slash the file sits under that path,
			// and without one it replaces the last path segment.
			URL url = new URL(new URL(server), "recommend.json");
			// The \A delimiter makes next() return the whole body; an empty body throws, and the
			// catch below handles it.
			JSONObject jo = new JSONObject(new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A").next());
			// The icon path is resolved against the recommend.json URL, not against the server
			// root.
			recIconBitmap = BitmapFactory.decodeStream(new URL(url, jo.getString("icon")).openStream());
			recGameId = jo.getString("game_id");
			recDesc = jo.getString("desc");
			//set last: GameMain offers the recommendation once it has a title
			recTitle = jo.getString("title");
			Log.d("Gnu", "recommend " + recGameId + ": " + recTitle);
		} catch (Exception e) {
			Log.e("Gnu", "no recommendation from " + server, e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//the game has closed
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
	}

	public void clickRecommend() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + recGameId)));
	}

	public void clickRating() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
	}
}
