package com.peldelia.google.sdk;

import android.text.TextUtils;

/**
 * Pay parameters for GoogleJPayDo.payOverseas; extra starts with the order number, then "_".
 */
public class GooglePayParamBean {
	private final String productId;
	private final String productName;
	private final String amount;
	private final String extra;

	public GooglePayParamBean(String productId, String productName, String amount, String extra) {
		this.productId = productId;
		this.productName = productName;
		this.amount = amount;
		this.extra = extra;
	}

	public String getProductId() {
		return productId;
	}

	public String getProductName() {
		return productName;
	}

	public String getAmount() {
		return amount;
	}

	public String getExtra() {
		return extra;
	}

	/** True when every field a pay needs is filled. */
	public boolean paramsCheck() {
		return !TextUtils.isEmpty(productId) && !TextUtils.isEmpty(productName) && !TextUtils.isEmpty(amount)
				&& !TextUtils.isEmpty(extra);
	}
}
