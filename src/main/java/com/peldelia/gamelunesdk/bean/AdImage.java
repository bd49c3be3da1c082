/*
 * Immutable value read and written by AdImageDao and built from the server's ad list in
 * Request.getAdConfig.
 */
package com.peldelia.gamelunesdk.bean;

/**
 * 登陆界面广告: 图片地址和点击跳转的商店地址
 */
public class AdImage {

	private final String imgUrl;
	private final String shopUrl;

	public AdImage(String imgUrl, String shopUrl) {
		this.imgUrl = imgUrl;
		this.shopUrl = shopUrl;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public String getShopUrl() {
		return shopUrl;
	}

}
