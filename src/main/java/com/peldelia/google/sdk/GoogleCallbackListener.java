package com.peldelia.google.sdk;

public class GoogleCallbackListener {

	/********************************************************************
	 * 
	 * Google支付回调接口
	 * 
	 ********************************************************************/
	public interface GooglePayCallbackListener {

		/**
		 * Google支付接口调用失败的回调
		 * 
		 * @param error
		 * @param error_sku
		 */
		public void onFailed(String error, String error_sku);

		/**
		 * 消耗成功时的回调
		 * 
		 * @param signature
		 */
		public void onSuccess(String signature);
	}

	/********************************************************************
	 * 
	 * Google授权登录接口
	 * 
	 ********************************************************************/
	public interface GoogleJAuthCallbackListener {

		/**
		 * Google登录授权成功的回调
		 * 
		 * @param data
		 * @param Extra
		 */
		public void onSuccess(String data, String Extra);

		/**
		 * Google登录授权接口调用失败的回调
		 * 
		 * @param message
		 */
		public void onFailed(String message);
	}

}
