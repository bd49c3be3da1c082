package com.peldelia.gamelunesdk;

/**
 * 游戏接入方实现的回调接口
 */
public class PeldeLiaCallbackListener {

	/**
	 * SDK回调: 1 登陆, 2 支付, 3 注销; msg 为 JSON 文本
	 */
	public interface PeldeLiaSDKCallbackListener {
		public void callback(int what, String msg);
	}

	/**
	 * 支付回调(GooglePay.pay 接收, 尚无调用的成员)
	 */
	public interface GameMoonPayCallbackListener {
	}

}
