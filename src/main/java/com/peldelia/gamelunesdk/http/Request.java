/*
 * Builds each SDK server call as a map of parameters, posts it through HttpRequest to the server
 * address plus a path, and handles some replies itself. Login replies go through loginListener,
 * which parses a User, makes it the current user and the last saved one, then calls startGame.
 * Payment calls add the current user's id and access token through auth, so they need a logged-in
 * user; every call gets the init parameters' gameId unless it already has one.
 */
package com.peldelia.gamelunesdk.http;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.widget.Toast;

import com.peldelia.gamelunesdk.PeldeLiaSDK;
import com.peldelia.gamelunesdk.bean.AdImage;
import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.db.dao.AdImageDao;
import com.peldelia.gamelunesdk.db.dao.UserDao;
import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.CustomProgressBar;
import com.peldelia.gamelunesdk.util.GLApplication;
import com.peldelia.gamelunesdk.util.JSONUtils;
import com.peldelia.gamelunesdk.util.Resource;
import com.peldelia.google.MLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SDK 服务器接口; 服务器地址为字符串资源 peldelia_server_url
 */
public class Request {

	private static final Request instance = new Request();

	public static Request getInstance() {
		return instance;
	}

	private void post(Context context, String path, Map<String, Object> params, HttpCallbackListener listener) {
		// Adds gameId to the caller's own map, which is changed in place; addLog supplies gameId
		// itself, so its value is kept.
		if (!params.containsKey("gameId")) {
			params.put("gameId", GLApplication.getInstance().getInitParam().getGameId());
		}
		// The path is appended with no separator, so the resource value must end where a path may
		// follow.
		HttpRequest.post(Resource.getString(context, "peldelia_server_url") + path, JSONUtils.fromObject(params),
				listener);
	}

	/** 带设备ID的参数 */
	private Map<String, Object> device(Context context) {
		Map<String, Object> params = new HashMap<String, Object>();
		// The device id is the secure ANDROID_ID setting, sent with the auth-code request and the
		// device login.
		params.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		return params;
	}

	/** 带当前用户 token 的参数 */
	private Map<String, Object> auth(Map<String, Object> params) {
		// Copies params so the caller's map gains no userId or accessToken; the copy is what post
		// then fills with gameId.
		Map<String, Object> body = new HashMap<String, Object>(params);
		// Requires a current user; a null user makes the next line throw NullPointerException.
		User user = GLApplication.getInstance().getUser();
		body.put("userId", user.getUserId());
		body.put("accessToken", user.getAccessToken());
		return body;
	}

	/**
	 * 广告配置, 存入 AdImageDao
	 */
	public void getAdConfig(final Activity activity) {
		post(activity, "ad/config", new HashMap<String, Object>(), new HttpCallbackListener() {
			@Override
			public void onSuccess(String url, String data, String time) {
				try {
					// A reply without an ads array, or with an ad lacking either field, only
					// prints the exception and leaves the stored ads unchanged.
					JSONArray ads = new JSONObject(data).getJSONArray("ads");
					List<AdImage> list = new ArrayList<AdImage>();
					for (int i = 0; i < ads.length(); i++) {
						JSONObject ad = ads.getJSONObject(i);
						list.add(new AdImage(ad.getString("imgUrl"), ad.getString("shopUrl")));
					}
					// Opened and closed around the one write, as AdImageDao expects.
					AdImageDao adImageDao = AdImageDao.getInstance(activity);
					adImageDao.replaceAll(list);
					adImageDao.close();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String url, int statusCode, HttpRequest.Error error) {
				MLog.e(Constants.TAG, "getAdConfig: " + statusCode + " " + error.message);
			}
		});
	}

	/**
	 * 设备登陆第一步: 取授权码 {"authCode"}
	 */
	public void getAuthCode(Activity activity, HttpCallbackListener listener) {
		post(activity, "auth/code", device(activity), listener);
	}

	/**
	 * 设备(游客)登陆
	 */
	public void deviceLogin(Activity activity, CustomProgressBar progressBar, String authCode) {
		Map<String, Object> params = device(activity);
		params.put("authCode", authCode);
		// Device, account and third-party logins share this reply handling.
		post(activity, "login/device", params, loginListener(activity, progressBar));
	}

	/**
	 * 账号密码登陆
	 */
	public void standardLogin(Activity activity, CustomProgressBar progressBar, String account, String password) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("account", account);
		params.put("password", password);
		post(activity, "login/standard", params, loginListener(activity, progressBar));
	}

	/**
	 * 第三方账号登陆
	 */
	public void otherLogin(Activity activity, CustomProgressBar progressBar, String account) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("account", account);
		post(activity, "login/other", params, loginListener(activity, progressBar));
	}

	/**
	 * 登陆应答: 保存用户并进入游戏; 服务器拒绝时提示其信息
	 */
	public HttpCallbackListener loginListener(final Activity activity, final CustomProgressBar progressBar) {
		return new HttpCallbackListener() {
			@Override
			public void onSuccess(String url, String data, String time) {
				// Cancelled first on both paths, so the progress bar closes even when parsing
				// fails.
				progressBar.cancel();
				try {
					User user = paresJsonForUser(data, time);
					// Saved before startGame, so the game starts with GLApplication already
					// holding this user.
					changeUserDB(user, activity);
					PeldeLiaSDK.getInstance().startGame(user);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String url, int statusCode, HttpRequest.Error error) {
				progressBar.cancel();
				// Only a server refusal shows its message; a network or parse failure closes the
				// progress bar silently.
				if (statusCode == HttpRequest.STATUS_REFUSED) {
					Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * 用 refresh token 换新的 token
	 */
	public void reflushTokenLogin(Activity activity, String refreshToken, String userId,
			HttpCallbackListener listener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("refreshToken", refreshToken);
		params.put("userId", userId);
		post(activity, "token/refresh", params, listener);
	}

	/**
	 * 登陆应答转 User; 过期时间 = 服务器时间 + 有效秒数
	 */
	public User paresJsonForUser(String data, String time) throws JSONException {
		JSONObject json = new JSONObject(data);
		// Both expiry times are absolute: time 1700 with accessExpiresIn 60 gives accessExpires
		// 1700 + 60000 = 61700.
		long serverTime = Long.parseLong(time);
		return new User(json.getString("userId"), json.getString("openId"), json.getString("nickName"),
				json.getString("userType"), json.getString("accessToken"),
				serverTime + json.getLong("accessExpiresIn") * 1000, json.getString("refreshToken"),
				serverTime + json.getLong("refreshExpiresIn") * 1000);
	}

	/**
	 * 保存为当前用户和最后登陆的本地用户
	 */
	public void changeUserDB(User user, Activity activity) {
		GLApplication.getInstance().setUser(user);
		UserDao userDao = UserDao.getInstance(activity);
		userDao.save(user);
		userDao.close();
	}

	/**
	 * 支付检查 {"res":0|1|2}
	 */
	public void payCheck(Activity activity, Map<String, Object> params, HttpCallbackListener listener) {
		// auth hands post a copy, so the caller's map is left without the token fields and gameId.
		post(activity, "pay/check", auth(params), listener);
	}

	/**
	 * 创建订单 {"orderId"}
	 */
	public void pay(Context context, Map<String, Object> params, HttpCallbackListener listener) {
		post(context, "pay/order", auth(params), listener);
	}

	/**
	 * 完成支付 {"res":true|false}
	 */
	public void completePayment(Activity activity, Map<String, Object> params, HttpCallbackListener listener) {
		post(activity, "pay/complete", auth(params), listener);
	}

	/**
	 * 登陆日志
	 */
	public void log(Activity activity) {
		// Needs a current user, read for its id, openId and type; the message becomes login:
		// followed by the user type.
		User user = GLApplication.getInstance().getUser();
		addLog(activity, GLApplication.getInstance().getInitParam().getGameId(), user.getUserId(), user.getOpenId(),
				"login:" + user.getUserType());
	}

	public void addLog(Context context, String gameId, String userId, String openId, String msg) {
		// Puts gameId in explicitly, so post keeps this value instead of the init parameter's.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("gameId", gameId);
		params.put("userId", userId);
		params.put("openId", openId);
		params.put("msg", msg);
		post(context, "log", params, new HttpCallbackListener() {
			// Success needs no action; only a failure is logged.
			@Override
			public void onSuccess(String url, String data, String time) {
			}

			@Override
			public void onFailure(String url, int statusCode, HttpRequest.Error error) {
				MLog.e(Constants.TAG, "log: " + statusCode + " " + error.message);
			}
		});
	}

}
