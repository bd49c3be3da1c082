package com.peldelia.google.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.peldelia.google.MLog;
import com.peldelia.google.billing.IabHelper;
import com.peldelia.google.billing.IabResult;
import com.peldelia.google.billing.Inventory;
import com.peldelia.google.billing.Purchase;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GoogleJPayDo implements GoogleApiClient.ConnectionCallbacks, 
GoogleApiClient.OnConnectionFailedListener {
	private String TAG = "GoogleJPayDo";
	
	/*
	 * --------------------------------------------------------------------------
	 * Google 
	 * --------------------------------------------------------------------------
	 */
	IabHelper mHelper;
	
	private ArrayList<String> skuList;
	private String sku_now;
	private String orderNo = "";
	private String md5_key = "YOUR_MD5_KEY";
	private String md5_extra = "";
	private String google_user_id = "";
	boolean mIsPremium = false;
	static final String SKU_PREMIUM = "premium";
	String purchaseData;
	String dataSignature;
	
	protected Context mContext = null;
	protected GoogleCallbackListener.GoogleJAuthCallbackListener mGoogleJAuthCallbackListener = null;
	protected GoogleCallbackListener.GooglePayCallbackListener mGooglePayCallbackListener = null;
	protected GooglePayParamBean mGooglePayParams = null;
	
	// Request code for the purchase flow
	static final int RC_REQUEST = 10001;
	
	/*
	 * --------------------------------------------------------------------------
	 * Google Login
	 * --------------------------------------------------------------------------
	 */
	public final int LOGIN_HANDLER = 1;
	private GoogleApiClient mGoogleApiClient;
	
	// Request code to use when launching the resolution activity
	private static final int RC_SIGN_IN = 9001;

	// Bool to track whether the app is already resolving an error
	private boolean mResolvingConnectionFailure = false;

	// Bool to track whether the user clicked on the sign-in button
	private boolean mSignInClicked = false;

	// Set to true to automatically start the sign in flow when the Activity
	// starts. Set to false to require the user to click the button in order to
	// sign in.
	private boolean mAutoStartSignInFlow = true;
	
	public GoogleJPayDo() {
		super();
	}

	/*
	 * --------------------------------------------------------------------------
	 * Google Billing
	 * --------------------------------------------------------------------------
	 */
	/**
	 * 海外谷歌支付初始化
	 */
	public void initOverseas(Context mContext,
			String base64EncodedPublicKey,
			ArrayList<String> google_skuList) {
		this.mContext = mContext;
		skuList = google_skuList;
		MLog.e(TAG, "读取base64EncodedPublicKey...： " + base64EncodedPublicKey);
		if (base64EncodedPublicKey.contains("CONSTRUCT_YOUR")) {
			throw new RuntimeException("Please put your app's public key in MainActivity.java. See README.");
		}

		// Create the helper, passing it our context and the public key to
		// verify signatures with
		MLog.e(TAG, "创建IAB helper...");
		mHelper = new IabHelper(mContext, base64EncodedPublicKey);

		MLog.e(TAG, "开始初始化数据...");
		mHelper.enableDebugLogging(true);
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(IabResult result) {
				MLog.e(TAG, "初化完成.");
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result, "");
					return;
				}

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				MLog.e(TAG, "初始化in-app biling成功. 查询我们已购买的物品..");
				try {
					mHelper.queryInventoryAsync(mGotInventoryListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
					e.printStackTrace();
				}
			}

		});
	}

	/**
	 * 海外谷歌支付
	 */
	public void payOverseas(Context mContext,
							GooglePayParamBean payParams,
							String google_sku_now,
							GoogleCallbackListener.GooglePayCallbackListener mJAPayCallbackListener) {
		this.mGooglePayParams = payParams;
		this.mGooglePayCallbackListener = mJAPayCallbackListener;
		if(mGooglePayParams != null && mGooglePayParams.paramsCheck()) {
			this.sku_now = google_sku_now;

			MLog.e(TAG, "---DragonSDK---pay"
							+ "[ProductId]:" + payParams.getProductId()
							+ ";[ProductName]:" + payParams.getProductName()
							+ ";[amount]:" + payParams.getAmount()
							+ ";[Extra]:" + payParams.getExtra()
			);
			// 得到自己的订单号
			this.orderNo = payParams.getExtra().split("_")[0];
			buyGas(mContext);
		} else {
			Toast.makeText(this.mContext, "支付参数有误!无法支付!", Toast.LENGTH_LONG).show();
			mGooglePayCallbackListener.onFailed("支付参数有误!无法支付!", google_sku_now);
		}
	}

	/** Starts the purchase flow for the current sku */
	public void buyGas(Context mContext) {
		MLog.e(TAG, "Buy gas button clicked.");

		// launch the gas purchase UI flow.
		// We will be notified of completion via mPurchaseFinishedListener
		MLog.e(TAG, "Launching purchase flow for gas.");

		// The order number is sent as developer payload
		try {
			mHelper.launchPurchaseFlow((Activity) mContext, sku_now, RC_REQUEST, mPurchaseFinishedListener, orderNo);
		} catch (IabHelper.IabAsyncInProgressException e) {
			e.printStackTrace();
		}
	}
	
	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result, "");
				return;
			}

			// Do we have the premium upgrade?
			mIsPremium = inventory.hasPurchase(SKU_PREMIUM);
			
			for(int i = 0; i < skuList.size(); i++) {
				if(inventory.hasPurchase(skuList.get(i))) {
					// Consume items that are still owned
					try {
						mHelper.consumeAsync(inventory.getPurchase(skuList.get(i)), mConsumeFinishedListener);
					} catch (IabHelper.IabAsyncInProgressException e) {
						e.printStackTrace();
					}
				}
			}
			MLog.e(TAG, "Initial inventory query finished; enabling main UI.");
		}
		
	};
	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			MLog.e(TAG, "购买操作完成: " + result + ", 购买的产品: " + purchase);

			if (result.isFailure()) {
				complain("Error purchasing: " + result, "");
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				complain("Faild: verification failed", "");
				return;
			}

			MLog.e(TAG, "购买成功.检查并消费...");

			MLog.e(TAG, "---【onIabPurchaseFinished】--- result:"
					+ "[Message]:" + result.getMessage()
					+ "[Response]:" + result.getResponse());
			MLog.e(TAG, "---【onIabPurchaseFinished】--- purchase:"
					+ "[DeveloperPayload]:" + purchase.getDeveloperPayload()
					+ "[OrderId]:" + purchase.getOrderId()
					+ "[OriginalJson]:" + purchase.getOriginalJson()
					+ "[PackageName]:" + purchase.getPackageName()
					+ "[PurchaseState]:" + purchase.getPurchaseState()
					+ "[PurchaseTime]:" + purchase.getPurchaseTime()
					+ "[Signature]:" + purchase.getSignature()
					+ "[Sku]:" + purchase.getSku()
					+ "[Token]:" + purchase.getToken()
					);
			
			for(int i = 0; i < skuList.size(); i++) {
				if(purchase.getSku().equals(skuList.get(i))) {
					MLog.e(TAG, "购买的产品是金币， 执行消耗操作。");
					
					try {
						mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					} catch (IabHelper.IabAsyncInProgressException e) {
						e.printStackTrace();
					}
				}
			}
			
		}
	};
	
	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			MLog.e(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (result.isSuccess()) {
				// 触发这个回调，接入方则自己负责对自己的服务器发送请求来处理
				if(mGooglePayCallbackListener != null) {
					mGooglePayCallbackListener.onSuccess(purchase.getSignature());
				}
				MLog.e(TAG, "Consumption successful. Provisioning.");

				MLog.e(TAG, "---【onConsumeFinished】--- result:"
						+ "[Message]:" + result.getMessage()
						+ "[Response]:" + result.getResponse());
				MLog.e(TAG, "---【onConsumeFinished】--- purchase:"
						+ "[DeveloperPayload]:" + purchase.getDeveloperPayload()
						+ "[OrderId]:" + purchase.getOrderId()
						+ "[OriginalJson]:" + purchase.getOriginalJson()
						+ "[PackageName]:" + purchase.getPackageName()
						+ "[PurchaseState]:" + purchase.getPurchaseState()
						+ "[PurchaseTime]:" + purchase.getPurchaseTime()
						+ "[Signature]:" + purchase.getSignature()
						+ "[Sku]:" + purchase.getSku()
						+ "[Token]:" + purchase.getToken()
						);

				// Log the purchase data
				httpSendOrderSuccToOurServer(mGooglePayParams);

			}
			else {
				complain("Error while consuming: " + result, purchase.getSku());
			}
			MLog.e(TAG, "End consumption flow.");
		}

	};
	
	// We're being destroyed. It's important to dispose of the helper here!
	public void onGoogleSDKDestroy() {

		// very important:
		MLog.d(TAG, "Destroying helper.");
		if (mHelper != null) {
			mHelper.disposeWhenFinished();
			mHelper = null;
		}
	}
	
	public void onGoogleSDKActivityResult(int requestCode, int resultCode, Intent data) {
		MLog.e(TAG, "---onActivityResultGooglePay---"
				+ "[requestCode]:" + requestCode
				+ "[resultCode]:" + resultCode
				+ "[data]:" + data
				);
		purchaseData = "";
		dataSignature = "";

		// Pass on the activity result to the helper for handling
		if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
			MLog.e(TAG, "onActivityResultGoogleJAuth handled by IABUtil.");
			if (data != null) {
				purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			}
			MLog.e(TAG, "---onActivityResultGoogleJAuth---"
					+ "[purchaseData]:" + purchaseData
					+ "[dataSignature]:" + dataSignature
					);
		}			
	}
	
	void complain(String message, String tip) {
		MLog.e(TAG, "**** Error: " + message);
		if(mGooglePayCallbackListener != null) {
			mGooglePayCallbackListener.onFailed(message, tip);
		}
		
	}

	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(mContext);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		MLog.e(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	/** Verifies the developer payload of a purchase. */
	private boolean verifyDeveloperPayload(Purchase p) {
		return orderNo.equalsIgnoreCase(p.getDeveloperPayload());
	}

	/**
	 * 记录购买数据
	 */
	private void httpSendOrderSuccToOurServer(GooglePayParamBean googlePayParams) {
		JSONObject purchase_info_JB = new JSONObject();
		try {
			purchase_info_JB.put("INAPP_PURCHASE_DATA", purchaseData);
			purchase_info_JB.put("INAPP_DATA_SIGNATURE", dataSignature);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		MLog.e(TAG, "---OverseasCallback---httpSendOrderSuccToOurServer :;"
				+ "[purchase_info_JB]:" + purchase_info_JB.toString());
	}
}
