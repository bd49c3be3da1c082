/*
 * Gives the game one shared SDK object, created on first use by getInstance. Every overridden GL
 * method, GoogleInit, the lifecycle calls and handleActivityResult pass straight to the same
 * method of PeldeLiaSDKDo, so the behaviour lives there; the two event-monitor methods forward to
 * inherited eventMonitor methods.
 */
package com.peldelia.gamelunesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * 游戏调用的SDK入口(单例)
 */
public class PeldeLiaSDK extends PeldeLiaSDKDo {

	private static PeldeLiaSDK instance;

	private PeldeLiaSDK() {
	}

	/**
	 * Synchronized so two threads calling at once still share one instance; the private
	 * constructor leaves this as the only way to get one.
	 */
	public static synchronized PeldeLiaSDK getInstance() {
		if (instance == null) {
			instance = new PeldeLiaSDK();
		}
		return instance;
	}

	@Override
	public void GLInit(Activity activity, PeldeLiaCallbackListener.PeldeLiaSDKCallbackListener callbackListener) {
		super.GLInit(activity, callbackListener);
	}

	@Override
	public void GLLogin() {
		super.GLLogin();
	}

	@Override
	public void GLLogout() {
		super.GLLogout();
	}

	@Override
	public void GLIsFloatButton(boolean isFloat) {
		super.GLIsFloatButton(isFloat);
	}

	@Override
	public void GLUserCenter() {
		super.GLUserCenter();
	}

	@Override
	public void GLLanguage(String lan) {
		super.GLLanguage(lan);
	}

	@Override
	public void GoogleInit() {
		super.GoogleInit();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return super.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void GLPay(Context context, String productId, Map<String, Object> extra) {
		super.GLPay(context, productId, extra);
	}

	/**
	 * 游戏引导监听
	 */
	public void GLEventMonitorForGuide(String roleId, String serverId, String extra) {
		eventMonitorForGuide(roleId, serverId, extra);
	}

	/**
	 * 打开商品列表监听
	 */
	public void GLEventMonitorForOpenProductList() {
		eventMonitorForOpenProductList();
	}

}
