/*
 * Turns one signed purchase JSON into immutable fields in the constructor. It keeps the raw JSON
 * and signature unchanged beside the parsed values, so both can still be checked or passed on as
 * received.
 */
package com.peldelia.google.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, read from the purchase data that the billing service signed.
 */
public class Purchase {
	private final String originalJson;
	private final String signature;
	private final String orderId;
	private final String packageName;
	private final String sku;
	private final long purchaseTime;
	private final int purchaseState;
	private final String developerPayload;
	private final String token;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		// This parse is the only step that can throw: malformed JSON raises JSONException, while a
		// missing key below just yields optString's empty string or optLong/optInt's 0.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		orderId = o.optString("orderId");
		packageName = o.optString("packageName");
		sku = o.optString("productId");
		purchaseTime = o.optLong("purchaseTime");
		purchaseState = o.optInt("purchaseState");
		developerPayload = o.optString("developerPayload");
		// Prefers a "token" key and falls back to "purchaseToken"; with neither present the token
		// is an empty string.
		token = o.optString("token", o.optString("purchaseToken"));
	}

	public String getOrderId() {
		return orderId;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getSku() {
		return sku;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getToken() {
		return token;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		return "Purchase:" + originalJson;
	}
}
