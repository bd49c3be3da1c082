package com.peldelia.gamelunesdk.http;

/**
 * 网络请求回调, 在主线程执行
 */
public interface HttpCallbackListener {

	/**
	 * @param data 服务器返回的数据(JSON)
	 * @param time 服务器时间(毫秒)
	 */
	void onSuccess(String url, String data, String time);

	/**
	 * @param statusCode HttpRequest.STATUS_REFUSED(9777) 服务器拒绝, HttpRequest.STATUS_UNKNOWN(9999) 未知错误
	 */
	void onFailure(String url, int statusCode, HttpRequest.Error error);

}
