package com.peldelia.gamelunesdk.util;

public class Constants {

	public static final String TAG = "PeldeLiaSDK";

	public static final String SDK_VERSION = "1.0.0";

	/** Google 商户ID; null 时不校验订单号前缀 */
	public static final String MERCHANT_ID = null;

	/** SharedPreferences 文件名 */
	public static final String SP_NAME = "peldelia_sdk";

	/** 语言设置的 key */
	public static final String SP_LAN = "peldelia_lan";

	/** 广告图片缓存目录 */
	public static final String IMAGE_CACHE = "peldelia_image_cache";

}
