/*
 * Lazily created singleton that holds the game's ids, layout, build time and server URL, all read
 * from string resources. It also sends fire-and-forget GET requests that report actions to the
 * server's stat endpoint. init must run first; until then the fields are null or 0.
 */
package com.solnorio.android.s.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.solnorio.android.s.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** The game's settings (res/values/strings.xml) and its stats, sent to the game's server. */
public class GnuStat {
	public static final String action_start_game = "start_game";
	public static final String action_download_exit = "download_exit";
	public static final String action_rateus = "rateus";

	private static GnuStat instance = null;

	private String mGameId;
	private String mChannelId;
	private String mLayout;
	private long mBuildTime;
	private String mServerUrl;

	public static synchronized GnuStat getInstance() {
		if (instance == null) {
			instance = new GnuStat();
		}
		return instance;
	}

	public void init(Context context) {
		setMContext(context);
	}

	public void setMContext(Context context) {
		mGameId = context.getString(R.string.game_id);
		mChannelId = context.getString(R.string.channel_id);
		mLayout = context.getString(R.string.layout);
		// build_time is seconds since the epoch; a non-numeric value throws NumberFormatException
		// here.
		mBuildTime = Long.parseLong(context.getString(R.string.build_time));
		mServerUrl = context.getString(R.string.server_url);
	}

	public String getMGameId() {
		return mGameId;
	}

	public String getMChannelId() {
		return mChannelId;
	}

	public String getMLayout() {
		return mLayout;
	}

	public long getSecondSinceBuild() {
		// Example: build_time 1000000 and a clock of 1000090000 ms give 1000090 - 1000000 = 90
		// seconds.
		return System.currentTimeMillis() / 1000 - mBuildTime;
	}

	public void sendStat(String action) {
		sendStat(action, "");
	}

	public void sendStat(String action, String value) {
		// Plain concatenation, so server_url needs a trailing slash; the parameters are encoded
		// and keep this order, e.g. stat?action=start_game&value=&game_id=…&channel_id=….
		final String url = Uri.parse(mServerUrl + "stat").buildUpon()
				.appendQueryParameter("action", action)
				.appendQueryParameter("value", value)
				.appendQueryParameter("game_id", mGameId)
				.appendQueryParameter("channel_id", mChannelId)
				.build().toString();
		// Each call starts a new thread; getResponseCode sends the request, and a failure is only
		// logged, never retried.
		new Thread() {
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					Log.d("Gnu", "stat " + url + " " + conn.getResponseCode());
					conn.disconnect();
				} catch (IOException e) {
					Log.e("Gnu", "stat not sent: " + url, e);
				}
			}
		}.start();
	}
}
