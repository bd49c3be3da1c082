/*
 * Static helpers shared across the SDK. The only mutable state is the last accepted click time,
 * held statically, which is why isFastClick is synchronized.
 */
package com.peldelia.gamelunesdk.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.peldelia.gamelunesdk.http.Request;
import com.peldelia.gamelunesdk.pojo.GLInitParam;
import com.peldelia.google.MLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Random;

public class Util {

	private static final String INIT_FILE = "gameluneinit";
	private static final long FAST_CLICK_INTERVAL = 500;
	private static long lastClickTime;
	private static final Random random = new Random();

	/**
	 * 读取 assets/gameluneinit
	 */
	public static void loadInitParams(Context context, GLInitParam param) throws IOException {
		Properties properties = new Properties();
		InputStream in = context.getAssets().open(INIT_FILE);
		// The stream is closed even when parsing fails. A missing asset makes open throw
		// IOException to the caller before any field of param is set, and absent keys are stored
		// as null.
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		param.setGameId(properties.getProperty("gameId"));
		param.setGameSecretKey(properties.getProperty("gameSecretKey"));
		param.setGooglePublicKey(properties.getProperty("googlePublicKey"));
		param.setGamePublicKey(properties.getProperty("gamePublicKey"));
		param.setKochavaAppGuid(properties.getProperty("kochavaAppGuid"));
	}

	/**
	 * 上传日志到SDK服务器
	 */
	public static void addLog(Context context, String gameId, String userId, String openId, String msg) {
		MLog.e(Constants.TAG, "addLog:" + msg);
		Request.getInstance().addLog(context, gameId, userId, openId, msg);
	}

	/**
	 * 两次调用间隔过短时返回 true
	 */
	public static synchronized boolean isFastClick() {
		long now = SystemClock.elapsedRealtime();
		// Zero means no click has been accepted yet. A rejected click does not move lastClickTime,
		// so taps at 1000, 1300 and 1600 ms give false, true, false: the third tap is 600 ms after
		// the accepted one.
		if (lastClickTime != 0 && now - lastClickTime < FAST_CLICK_INTERVAL) {
			return true;
		}
		lastClickTime = now;
		return false;
	}

	/**
	 * access token 已过期时返回 true
	 */
	public static boolean isAccessToken(long accessExpires) {
		// The argument must be in the same milliseconds as currentTimeMillis; reaching the expiry
		// time exactly already counts as expired.
		return System.currentTimeMillis() >= accessExpires;
	}

	/**
	 * refresh token 已过期时返回 true
	 */
	public static boolean isRefreshToken(long refreshExpires) {
		return System.currentTimeMillis() >= refreshExpires;
	}

	public static void savePara(Context context, String key, String value) {
		context.getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}

	public static int getStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// Returns zero when the platform defines no status_bar_height dimension.
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	/**
	 * [min, max] 内的随机数
	 */
	public static int generateRandom(int min, int max) {
		// Adding 1 makes max inclusive: min 3 and max 5 give nextInt(3), so 3, 4 or 5. A max below
		// min makes nextInt throw.
		return min + random.nextInt(max - min + 1);
	}

	public static void openLinkBySystem(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

}
