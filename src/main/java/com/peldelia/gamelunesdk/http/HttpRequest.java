/*
 * Posts a JSON body on a new thread and runs the listener on the main looper, turning the reply
 * into onSuccess with the data object's text and the time, or into onFailure. The pending counter
 * covers each request from post until its callback has run, so a caller driving the main looper
 * can wait until it reads zero.
 */
package com.peldelia.gamelunesdk.http;

import android.os.Handler;
import android.os.Looper;

import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.google.MLog;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 在子线程发送 POST(JSON), 在主线程回调。
 * 服务器应答: {"code":0,"time":毫秒,"data":{...}}, code 不为 0 时带 "message"。
 */
public class HttpRequest {

	/** 服务器拒绝请求, Error.res 为应答的 code (4: token 过期) */
	public static final int STATUS_REFUSED = 9777;
	/** 无应答或应答无法解析 */
	public static final int STATUS_UNKNOWN = 9999;

	private static final AtomicInteger pending = new AtomicInteger();

	public static class Error {
		public final int res;
		public final String message;

		public Error(int res, String message) {
			this.res = res;
			this.message = message;
		}
	}

	/**
	 * 已发出且回调尚未在主线程执行的请求数
	 */
	public static int pending() {
		return pending.get();
	}

	public static void post(final String url, final JSONObject body, final HttpCallbackListener listener) {
		// Counted before the thread starts, so pending() is already above zero when post returns.
		pending.incrementAndGet();
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Runnable answer = request(url, body, listener);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							answer.run();
						} finally {
							// In finally so a listener that throws still lowers the count.
							pending.decrementAndGet();
						}
					}
				});
			}
		}).start();
	}

	private static Runnable request(final String url, JSONObject body, final HttpCallbackListener listener) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// An HTTP error status makes getInputStream throw, which ends in the catch as
			// STATUS_UNKNOWN.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			// A reply that is not JSON or lacks an integer code also throws into the catch.
			final JSONObject answer = new JSONObject(bytes.toString("UTF-8"));
			final int code = answer.getInt("code");
			if (code != 0) {
				final Error error = new Error(code, answer.optString("message"));
				return new Runnable() {
					@Override
					public void run() {
						listener.onFailure(url, STATUS_REFUSED, error);
					}
				};
			}
			// With code 0, a missing data object or time likewise throws and becomes
			// STATUS_UNKNOWN.
			final String data = answer.getJSONObject("data").toString();
			final String time = String.valueOf(answer.getLong("time"));
			return new Runnable() {
				@Override
				public void run() {
					listener.onSuccess(url, data, time);
				}
			};
		} catch (final Exception e) {
			MLog.e(Constants.TAG, "request failed: " + url, e);
			// The failure carries res -1 and the exception text; the listener still runs on the
			// main thread.
			return new Runnable() {
				@Override
				public void run() {
					listener.onFailure(url, STATUS_UNKNOWN, new Error(-1, e.toString()));
				}
			};
		}
	}

}
