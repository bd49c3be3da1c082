/*
 * Drives a game SDK session from one host activity: initialisation loads config, starts Kochava
 * tracking, picks a language and requests ad config. Login hands off to LoginActivity and comes
 * back through startGame. Payment runs through token checks, a server pay-check, server order
 * creation, Google Play billing and a server completion call with resends. Results reach the game
 * through callbackListener with code 1 for login, 2 for payment and 3 for logout. A draggable
 * overlay button opens the user center and fades after a few idle seconds. GLInit must run first
 * because most methods read the activity, application and init params it sets, and GoogleInit
 * creates the billing processor that googlePay uses.
 */
package com.peldelia.gamelunesdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseData;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.db.dao.UserDao;
import com.peldelia.gamelunesdk.http.HttpCallbackListener;
import com.peldelia.gamelunesdk.http.HttpRequest;
import com.peldelia.gamelunesdk.http.Request;
import com.peldelia.gamelunesdk.pojo.GLInitParam;
import com.peldelia.gamelunesdk.ui.LoginActivity;
import com.peldelia.gamelunesdk.ui.PaidActivity;
import com.peldelia.gamelunesdk.ui.center.UserCenterActivity;
import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.CrashHandler;
import com.peldelia.gamelunesdk.util.CustomProgressBar;
import com.peldelia.gamelunesdk.util.GLApplication;
import com.peldelia.gamelunesdk.util.PeldeliaManager;
import com.peldelia.gamelunesdk.util.JSONUtils;
import com.peldelia.google.MLog;
import com.peldelia.gamelunesdk.util.Resource;
import com.peldelia.gamelunesdk.util.Util;
import com.kochava.android.tracker.EventParameters;
import com.kochava.android.tracker.EventType;
import com.kochava.android.tracker.Feature;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses expose the protected GL* methods; all state is per instance except the static debug
 * flags.
 */
public abstract class PeldeLiaSDKDo {

	/**
	 * Read only by createFloatButton; setting it false suppresses the overlay button.
	 */
	private boolean isFloat = true;// 默认显示浮标
	/**
	 * Becomes true in onBillingInitialized; googlePay refuses to open a Play purchase until then.
	 */
	private boolean readyToPurchase = false;
	private String floatButtonStyle = FloatButtonStyle_Black;
	/**
	 * Product id requested by the latest GLPay; onProductPurchased drops any purchase whose id
	 * differs.
	 */
	private String itemId;
	/**
	 * Server order id from the pay call; sent back with the completion request and cleared after
	 * the purchase event is tracked.
	 */
	private String orderNo;
	/**
	 * Resends left for completePayment on unknown failures; set to 3 per purchase and zeroed on
	 * success.
	 */
	private int pollPurchases;

	/**
	 * Codes stored as the lan parameter: GLLanguage maps "ch" to Locale.CHINA and "zh" to
	 * Locale.TAIWAN.
	 */
	public static final String Lan_Arabic = "ar";
	public static final String Lan_English = "en";
	public static final String Lan_Chinese = "ch";
	public static final String Lan_Chinese_TW = "zh";

	/**
	 * Drawable resource names that createFloatView looks up through Resource.getDrawable.
	 */
	public static final String FloatButtonStyle_Black = "peldelia_float_black";
	public static final String FloatButtonStyle_White = "peldelia_float_white";

	/**
	 * Source-retention parameter markers with no members; they are not kept in class files and
	 * enforce nothing at run time.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@Target(ElementType.PARAMETER)
	public @interface GLFloatButtonStyle {
	}

	@Retention(RetentionPolicy.SOURCE)
	@Target(ElementType.PARAMETER)
	public @interface GLLan {
	}

	/**
	 * When true, every eventMonitor method returns without logging or sending anything to Kochava.
	 */
	protected static boolean isDebug = false;// debug

	public static boolean isDebug() {
		return isDebug;
	}

	/**
	 * Passed to Kochava's debug and error-debug switches in KochavaInit.
	 */
	protected static boolean isDebugLog = false;// 打印日志

	/**
	 * 配置初始化参数
	 */
	protected GLInitParam glInitParam;
	/**
	 * 回调接口
	 */
	protected PeldeLiaCallbackListener.PeldeLiaSDKCallbackListener callbackListener;
	/**
	 * 在application存储信息
	 */
	private GLApplication application;
	private Activity activity;
	private BillingProcessor bp;// goolge支付

	/**
	 * 浮标
	 */
	private WindowManager mWindowManager;
	/**
	 * Window position of the overlay; x and y count from the top-left because of the gravity set
	 * in createFloatView, and drags update them.
	 */
	private WindowManager.LayoutParams wmParams;
	private ImageView mFloatView;
	/**
	 * Subtracted from raw touch y while dragging, since raw coordinates include the status bar.
	 */
	private int statusHeight;
	/** 拖动的时候离屏幕左边有多远 */

	private float mDownInScreenX = 15;
	/** 拖动的时候离屏幕上部有多高 */
	private float mDownInScreenY;
	/**
	 * SKU details of the purchased product, read by completePayment and
	 * eventMonitorForCompletePay, then reset to null after tracking.
	 */
	private SkuDetails purchaseListingDetails;

	/**
	 * Shared by every payment step; each success or failure path calls cancelProBar so the spinner
	 * does not stay up.
	 */
	private CustomProgressBar progressBar;
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void dispatchMessage(Message msg) {

			switch (msg.what) {
			case 2:
				if (mFloatView != null) mFloatView.setAlpha(0.4f);
				isLock = false;
				break;

			default:
				break;
			}
			super.dispatchMessage(msg);
		}
	};

	/**
	 * True while a fade countdown is running; stops idleFloatView from scheduling a second timer.
	 */
	private boolean isLock;
	/**
	 * Ticks left before the fade; idleFloatView sets it to 5 before the first tick, so the
	 * starting 4 is never counted down.
	 */
	private int second = 4;// 浮标消失时间
	private Timer timerFloat;

	/**
	 * 初始化配置
	 */
	@SuppressWarnings("deprecation")
	protected void GLInit(Activity activity,
			PeldeLiaCallbackListener.PeldeLiaSDKCallbackListener callbackListener) {

		this.application = GLApplication.getInstance();

		// Every later call uses this activity, and initFloatViewPoint below reads its display
		// size.
		this.activity = activity;
		// The progress bar belongs to the activity given here; a new activity gets a new one.
		progressBar = null;

		initFloatViewPoint();

		// On an uncaught exception the crash handler first removes the overlay button.
		CrashHandler.getInstance().init(activity, new CrashHandler.OncrashHandler() {
			@Override
			public void onCrashHandler(Throwable ex) {

				destoryFloatButton();
			}
		});

		this.callbackListener = callbackListener;
		try {
			glInitParam = new GLInitParam();
			// If loading the init file throws IOException, Kochava, language and ad config below
			// are all skipped and only the stack trace is printed.
			Util.loadInitParams(activity, glInitParam);// 加载gameluneinit
			application.setInitParam(glInitParam);
			KochavaInit();
			// An empty code makes GLLanguage choose from the device locale without changing the
			// configuration.
			GLLanguage("");
			
			//每次初始化都请求广告相关的接口
            Request.getInstance().getAdConfig(activity);
            
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private Feature kTracker;

	private void KochavaInit() {

		// The Kochava app id comes from the loaded init params, so KochavaInit must follow
		// loadInitParams; currency is fixed to USD.
		HashMap<String, Object> datamap = new HashMap<String, Object>();
		datamap.put("kochava_app_id", application.getInitParam().getKochavaAppGuid());
		datamap.put("currency", "USD");
		kTracker = new Feature(activity, datamap);

		Feature.enableDebug(isDebugLog);
		Feature.setErrorDebug(isDebugLog);

	}

	/**
	 * 登陆
	 */
	protected void GLLogin() {

		// 跳转到登陆界面
		activity.startActivity(new Intent(activity, LoginActivity.class));

	}

	/**
	 * 注销
	 */
	protected void GLLogout() {

		// The overlay is removed and its start point reset, so after the next login it appears at
		// the default spot again.
		destoryFloatButton();
		initFloatViewPoint();

		// openId is read before clearUser below and inserted as is into the JSON sent with
		// callback code 3.
		String msg = "{\"openId\":\"" + application.getUser().getOpenId() + "\"}";

		callbackListener.callback(3, msg);

		// 清除用户信息
		application.clearUser();
		// 清空所有activity
		PeldeliaManager.getPeldeliaManager().finishAllActivity();

	}

	/**
	 * 是否显示浮标
	 * 
	 * @param isFloat
	 *            默认显示
	 */
	protected void GLIsFloatButton(boolean isFloat) {

		// Only read when createFloatButton runs, so turning it off does not remove a button
		// already shown.
		this.isFloat = isFloat;

	}

	/**
	 * 设置浮标样式(提供两种样式)
	 * 
	 * @param floatButtonStyle
	 */
	protected void GLSetFloatButtonStyle(String floatButtonStyle) {

		this.floatButtonStyle = floatButtonStyle;

	}

	/**
	 * 进入用户中心
	 */
	protected void GLUserCenter() {
		
		// The overlay is removed while the user center is open; it comes back only when
		// createFloatButton is called again.
		activity.startActivity(new Intent(activity, UserCenterActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		destoryFloatButton();

	}

	/**
	 * sdk语言设置
	 * 
	 * @param lan:en,ch,zh,ar
	 */
	protected void GLLanguage(String lan) {

		// Empty input derives the code from the device locale and only stores it; non-empty input
		// also rewrites the configuration locale.
		Configuration config = activity.getResources().getConfiguration();
		
		if (TextUtils.isEmpty(lan)) {

			String language = config.locale.getLanguage();

			// Example: device locale zh_CN stores "ch", zh_TW stores "zh", any ar locale stores
			// "ar", and every other language stores "en".
			if (language.equals(Lan_Chinese_TW)) {

				if (config.locale.getCountry().equals("CN")) {
					setParamLan(Lan_Chinese);
				} else {
					setParamLan(Lan_Chinese_TW);

				}
			} else if (language.equals(Lan_Arabic)) {

				setParamLan(Lan_Arabic);
			} else {
				setParamLan(Lan_English);
			}
		} else {
			
			// An unrecognised code such as "fr" gets the English locale but is still stored as
			// given by setParamLan.
			if (lan.equals(Lan_Chinese)) {
				config.locale = Locale.CHINA;
			}else if (lan.equals(Lan_Arabic)) {
				config.locale = new Locale(Lan_Arabic);
			} else if (lan.equals(Lan_Chinese_TW)) {
				config.locale = Locale.TAIWAN;
			} else {
				config.locale = Locale.ENGLISH;
			}
			setParamLan(lan);
			
			// Applies the chosen locale to the activity's resources so later string lookups use
			// it.
			activity.getResources().updateConfiguration(config,
					activity.getResources().getDisplayMetrics());

		}

	}

	/**
	 * google支付初始化
	 */
	protected void GoogleInit() {

		// Unavailable billing only shows a toast; the processor is still built below.
		if (!BillingProcessor.isIabServiceAvailable(activity)) {
			showToast("In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16");
		}

		bp = new BillingProcessor(activity, application.getInitParam().getGooglePublicKey(), Constants.MERCHANT_ID,
				new BillingProcessor.IBillingHandler() {

					@Override
					public void onProductPurchased(String productId, TransactionDetails details) {
						// The spinner is shown again because googlePay cancelled it before opening
						// the Play purchase screen.
						showProBar();// 打开滚动条

						MLog.i(Constants.TAG,
								"onProductPurchased: productId=" + productId + "; parseResponseData="
										+ details.purchaseInfo.parseResponseData() + ";details=" + details);
						// The product is consumed at once so the same SKU can be bought again; a
						// failed consume is only logged.
						boolean consumed = bp.consumePurchase(productId);// 消耗订单
						if (!consumed) {
							Util.addLog(activity, application.getInitParam().getGameId(),
									application.getUser().getUserId(), application.getUser().getOpenId(),
									"onProductPurchased:（商品消耗失败）" + "productId=" + productId + "; parseResponseData="
											+ details.purchaseInfo.parseResponseData() + ";details=" + details);
						}
					
						// A purchase for any product other than the one GLPay requested is logged
						// and never reported to the server.
						if (!itemId.equals(productId)) {

							cancelProBar();
							Log.e(Constants.TAG, "orderProductId 错误");
							Util.addLog(activity, application.getInitParam().getGameId(),
									application.getUser().getUserId(), application.getUser().getOpenId(),
									"onProductPurchased:（orderProductId 错误）" + "orderProductId=" + productId
											+ ";productId=" + productId + "; parseResponseData="
											+ details.purchaseInfo.parseResponseData() + ";details=" + details);

							return;

						}

						// Price and currency for the completion call come from the Play listing;
						// if Play returns no details the flow stops here with a toast.
						purchaseListingDetails = bp.getPurchaseListingDetails(productId);

						MLog.i(Constants.TAG, "SkuDetails:" + purchaseListingDetails);
						if (purchaseListingDetails == null) {
							cancelProBar();
							Toast.makeText(activity, Resource.getString(activity, "peldelia_google_getsku_fail"),
									Toast.LENGTH_LONG).show();

							return;
						} else {

							// Builds the completion request: orderId plus a payment object with
							// amount, currency, pay type, Play order id, purchase time in
							// milliseconds, and the parsed purchase data under payVerify.
							Map<String, Object> params = new HashMap<String, Object>();
							params.put("orderId", orderNo);// 请求创建订单的orderId
							Map<String, Object> payment = new HashMap<String, Object>();
							payment.put("amount", purchaseListingDetails.priceValue);
							payment.put("currency", purchaseListingDetails.currency);
							payment.put("payType", "google");
							payment.put("paySn", details.orderId);
							payment.put("payTime", details.purchaseTime.getTime());

							PurchaseData purchaseData = details.purchaseInfo.parseResponseData();

							Map<String, Object> payVerify = new HashMap<String, Object>();
							payVerify.put("packageName", purchaseData.packageName);
							payVerify.put("productId", purchaseData.productId);
							payVerify.put("purchaseTime", purchaseData.purchaseTime);
							payVerify.put("purchaseState", purchaseData.purchaseState);
							payVerify.put("developerPayload", purchaseData.developerPayload);
							payVerify.put("purchaseToken", purchaseData.purchaseToken);
							payVerify.put("autoRenewing", purchaseData.autoRenewing);

							payment.put("payVerify", payVerify);

							params.put("payment", payment);

							MLog.i(Constants.TAG, params.toString());

							// Allows three resends after this first call when the server answers
							// with an unknown error.
							pollPurchases = 3;
							completePayment(params);

						}

					}

					@Override
					public void onBillingError(int errorCode, Throwable error) {
						// Billing errors are only logged with the game and user ids; no callback
						// or toast reaches the game.
						String msg = "onBillingError: " + "errorCode=" + Integer.toString(errorCode);

						if (error != null) {
							msg += ",Throwable=" + error.toString();
						}
						Util.addLog(activity, application.getInitParam().getGameId(), application.getUser().getUserId(),
								application.getUser().getOpenId(), msg);
					}

					@Override
					public void onBillingInitialized() {
						readyToPurchase = true;
						MLog.i(Constants.TAG, "onBillingInitialized");
					}

					@Override
					public void onPurchaseHistoryRestored() {

						MLog.i(Constants.TAG, "onPurchaseHistoryRestored");
						// Restored managed products are consumed so the same SKUs can be bought
						// again; subscriptions are only logged.
						for (String sku : bp.listOwnedProducts()) {
							bp.consumePurchase(sku);
							MLog.i(Constants.TAG, "onPurchaseHistoryRestored:Owned Managed Product: " + sku);
						}

						for (String sku : bp.listOwnedSubscriptions()) {
							MLog.i(Constants.TAG, "onPurchaseHistoryRestored:Owned Subscription: " + sku);

						}

					}
				});

	}

	protected void onResume() {

	}

	protected void onNewIntent(Intent intent) {
		// Keeps the activity's intent current so later getIntent calls return the new one.
		activity.setIntent(intent);
	}

	/**
	 * Tears down the overlay, the billing connection and all tracked activities; bp stays null if
	 * GoogleInit never ran.
	 */
	protected void onDestroy() {
		MLog.i(Constants.TAG, "PeldeliaSDKDo=onDestroy");
		destoryFloatButton();

		if (bp != null) {
			bp.release();
		}
		PeldeliaManager.getPeldeliaManager().finishAllActivity();
	}

	/**
	 * Must be forwarded from the host activity's onActivityResult so the billing library can
	 * deliver purchase results; returns false when billing was never set up.
	 */
	protected boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

		if (bp == null)
			return false;

		return bp.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Creates at most one overlay: an existing view or a false isFloat makes this do nothing;
	 * isLock is cleared so idleFloatView can start the fade countdown.
	 */
	public void createFloatButton() {
		if (isFloat) {
			MLog.i(Constants.TAG, "PeldeliaSDKDo=createFloatButton");
			if (mFloatView == null) {
				isLock = false;
				createFloatView();
				idleFloatView();
			}

		}
	}

	/**
	 * Does nothing when no overlay exists; otherwise removes it, drops the window manager and
	 * cancels any pending fade timer.
	 */
	public void destoryFloatButton() {
		if (mFloatView != null) {
			MLog.i(Constants.TAG, "PeldeliaSDKDo=destoryFloatButton");

			mWindowManager.removeView(mFloatView);
			mWindowManager = null;
			mFloatView = null;
			if (timerFloat != null) {
				timerFloat.cancel();
				timerFloat = null;
			}
		}

	}

	/**
	 * 设置语言参数
	 * 
	 * @param lan
	 */
	private void setParamLan(String lan) {
		// Keeps the code on the in-memory init params and also persists it through Util.savePara
		// under Constants.SP_LAN.
		application.getInitParam().setLan(lan);
		Util.savePara(activity, Constants.SP_LAN, lan);
	}

	/**
	 * 完成支付(检测订单)
	 */
	private void completePayment(Map<String, Object> params) {

		// Confirms the Play purchase with the server: res true sends code 2 to the game, res false
		// shows only a toast.
		Request.getInstance().completePayment(activity, params, new HttpCallbackListener() {

			@Override
			public void onSuccess(String url, String data, String time) {

				cancelProBar();// 进度条关闭
				// Zeroing the counter means a late failure reply from an earlier send no longer
				// triggers a resend.
				pollPurchases = 0;

				try {
					JSONObject jsonObject = new JSONObject(data);
					boolean res = jsonObject.getBoolean("res");
					if (res) {
						// 支付成功回调
						String msg = "{\"orderId\":\"" + orderNo + "\",\"productId\":\""
								+ purchaseListingDetails.productId + "\",\"payType\":\"" + "google"
								+ "\",\"price\":\"" + purchaseListingDetails.priceValue + "\",\"currency\":\""
								+ purchaseListingDetails.currency + "\"}";

						callbackListener.callback(2, msg);

						// This runs after the message is built because, outside debug, it resets
						// orderNo and purchaseListingDetails that the message reads.
						eventMonitorForCompletePay(orderNo, purchaseListingDetails.productId,
								"google");
					} else {
						Toast.makeText(activity, Resource.getString(activity, "peldelia_pay_fail"), Toast.LENGTH_SHORT)
								.show();
					}
				} catch (JSONException e) {

					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(String url, int statusCode, HttpRequest.Error error) {
				// A refused request shows the server message; an unknown failure resends while
				// pollPurchases is above zero, so 3 gives three resends after the first request;
				// any other failure just hides the spinner.
				if (statusCode == HttpRequest.STATUS_REFUSED) {
					// 请求响应错误回调
					cancelProBar();// 进度条
					Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show();
				} else if (statusCode == HttpRequest.STATUS_UNKNOWN && pollPurchases > 0) {
					// 未知异常回调(轮询三次)
					completePayment(params);
					pollPurchases--;

				} else {
					cancelProBar();// 进度条
				}
			}
		});

	}

	/**
	 * 
	 * 发起支付
	 * 
	 * @param context
	 *            上下文
	 * @param productId
	 *            平台商品ID
	 */
	protected void GLPay(Context context, String productId, Map<String, Object> extra) {

		// A rapid repeated tap returns before any state changes.
		if (Util.isFastClick())
			return;

		showProBar();// 进度条
		// itemId is kept for the Play purchase and for matching in onProductPurchased; a null
		// extra is sent as an empty map.
		itemId = productId;
		Map<String, Object> body = new HashMap<>();
		body.put("itemId", productId);
		body.put("extra", extra == null ? new HashMap<String, Object>() : extra);

		GLPay(context, body);
	}

	private void GLPay(final Context context, final Map<String, Object> params) {

		// 验证中访问token是否过期,过期则重新登陆获取token
		User user = application.getUser();

		// When Util.isAccessToken flags the access expiry, a flagged refresh expiry deletes the
		// stored user and logs out, otherwise the token is refreshed and this method runs again;
		// when not flagged, the server pay-check decides the next step.
		if (Util.isAccessToken(application.getUser().getAccessExpires())) {

			if (Util.isRefreshToken(application.getUser().getRefreshExpires())) {// 判断refresh token是否过期

				cancelProBar();
				Toast.makeText(activity, Resource.getString(activity, "peldelia_tips_login_token_overdue"),
						Toast.LENGTH_LONG).show();
				UserDao userDao = UserDao.getInstance(context);
				userDao.deleteById(application.getUser().getUserId());
				userDao.close();
				GLLogout();
			} else {

				reflushTokenLogin(context, params, user);

			}

		} else {// 判断是否是最后一笔订单
			
			Request.getInstance().payCheck(activity, params, new HttpCallbackListener() {

				@Override
				public void onSuccess(String url, String data, String time) {
					try {
						JSONObject jsonObject = new JSONObject(data);
						// res 0 pays directly, 1 opens the dialog with only Google pay active, and
						// 2 also enables the other-payment button.
						int check = jsonObject.getInt("res");// 0 未有订单，1
																// 还有订单未处理，2最后一笔订单
						if (check == 0) {
							// 未有订单 发起支付
							googlePay(context, params);
						} else if (check == 1) {
							// 还有订单未处理
							cancelProBar();
							showPayDialog(context, params, false);
						} else if (check == 2) {
							// 最后一笔订单,跳转其他支付渠道
							cancelProBar();
							showPayDialog(context, params, true);
						}

					} catch (JSONException e) {
						e.printStackTrace();
						cancelProBar();
					}
				}

				@Override
				public void onFailure(String url, int statusCode, HttpRequest.Error error) {
					// A refused request with server code 4 is treated as an expired token and
					// triggers a refresh and retry.
					if (statusCode == HttpRequest.STATUS_REFUSED && error.res == 4) {
						// 返回token过期,刷新token
						reflushTokenLogin(context, params, application.getUser());

					} else {
						// 请求响应错误回调
						cancelProBar();

					}
				}
			});

		}

	}

	/**
	 * 刷新token
	 */
	private void reflushTokenLogin(final Context context, final Map<String, Object> params, User user) {
		// On success the refreshed user is saved and the whole GLPay check runs again with the
		// same params; a refused code 4 deletes the local account and logs out, and other failures
		// only hide the spinner.
		Request.getInstance().reflushTokenLogin(activity, user.getRefreshToken(), user.getUserId(),
				new HttpCallbackListener() {

					@Override
					public void onSuccess(String url, String data, String time) {

						try {
							User reflushUser = Request.getInstance().paresJsonForUser(data, time);
							Request.getInstance().changeUserDB(reflushUser, activity);
							GLPay(context, params);
						} catch (JSONException e) {
							e.printStackTrace();
							cancelProBar();
						}

					}

					@Override
					public void onFailure(String url, int statusCode, HttpRequest.Error error) {
						cancelProBar();
						if (statusCode == HttpRequest.STATUS_REFUSED && error.res == 4) {

							Toast.makeText(activity, error.message, Toast.LENGTH_LONG).show();
							// 对本地账号登陆的账号刷新TOKEN失败,则清除其账户信息。
							UserDao userDao = UserDao.getInstance(context);
							userDao.deleteById(application.getUser().getUserId());
							userDao.close();

							GLLogout();
						}

					}
				});

	}

	/**
	 * Shows a dialog from the peldelia_pay_dialog layout; the Google button always works, while
	 * the other button opens PaidActivity with params as JSON only when isOtherPayClick is true
	 * and is otherwise dimmed with no listener.
	 */
	private void showPayDialog(final Context context, final Map<String, Object> params,
			boolean isOtherPayClick) {

		LayoutInflater inflater = LayoutInflater.from(context);
		View dialogView = inflater.inflate(Resource.getLayout(context, "peldelia_pay_dialog"), null);
		Button btn_google_pay = (Button) dialogView.findViewById(Resource.getId(context, "peldelia_btn_google_pay"));
		Button btn_other_pay = (Button) dialogView.findViewById(Resource.getId(context, "peldelia_btn_other_pay"));
		AlertDialog.Builder builder = new AlertDialog.Builder(context,
				Resource.getStyle(activity, "peldelia_dialog"));
		// 在自定义的dialog中，如果想要dialog小一点，只需要修改布局文件的大小为你想要的大小。
		builder.setView(dialogView);
		final AlertDialog dialog = builder.show();// 必须先show出来。所以弹框的时候大小已经确定了不能被修改

		btn_google_pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProBar();
				googlePay(context, params);
				dialog.cancel();
			}
		});
		if (isOtherPayClick) {
			btn_other_pay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String requestData = JSONUtils.fromObject(params).toString();
					Intent intent = new Intent(context, PaidActivity.class);
					intent.putExtra("requestData", requestData);
					context.startActivity(intent);
					dialog.cancel();
				}
			});
		} else {
			btn_other_pay.setBackgroundResource(Resource.getColor(activity, "peldelia_btn_dim"));
		}
	}

	/**
	 * google支付
	 * @param context
	 * @param params
	 */
	private void googlePay(final Context context, final Map<String, Object> params) {
		// Owned managed products are consumed before a new order so Play allows buying the same
		// SKU again.
		for (String sku : bp.listOwnedProducts()) {
			bp.consumePurchase(sku);
			MLog.i(Constants.TAG, "***********googlePay:Owned Managed Product: " + sku);
		}

		// Creates the server order; its orderId is kept in orderNo and sent back with the
		// completion request after the Play purchase.
		Request.getInstance().pay(context, params, new HttpCallbackListener() {
			@Override
			public void onSuccess(String url, String data, String time) {

				cancelProBar();
				try {
					JSONObject jsonObject = new JSONObject(data);
					orderNo = jsonObject.getString("orderId");
					// 进度条消失,发起购买
					if (!readyToPurchase) {

						Toast.makeText(activity, Resource.getString(activity, "peldelia_google_init_error"),
								Toast.LENGTH_SHORT).show();

						return;
					}
					// The start-pay event is tracked only once billing is ready, right before the
					// Play purchase screen opens for itemId.
					eventMonitorForStartPay(orderNo, "google");
					bp.purchase(activity, itemId);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String url, int statusCode, HttpRequest.Error error) {
				// Only a refused code 4 deletes the local account and logs out; other failures
				// just hide the spinner.
				cancelProBar();

				if (statusCode == HttpRequest.STATUS_REFUSED && error.res == 4) {

					Toast.makeText(activity, error.message, Toast.LENGTH_LONG).show();

					// 对本地账号登陆的账号刷新TOKEN失败,则清除其账户信息。

					UserDao userDao = UserDao.getInstance(context);
					userDao.deleteById(application.getUser().getUserId());
					userDao.close();
					GLLogout();

				}
			}
		});
	}

	/**
	 * Creates the spinner lazily for the current activity and skips show when it is already
	 * visible.
	 */
	private void showProBar() {

		if (progressBar == null) {
			progressBar = new CustomProgressBar(activity);
		}
		if (!progressBar.isShowing()) {
			progressBar.show();
		}
	}

	/**
	 * Does nothing before the first showProBar.
	 */
	private void cancelProBar() {
		if (progressBar != null) {
			progressBar.cancel();
		}
	}

	// 以下是自定义事件监听接口
	/**
	 * 启动支付监听:点击去支付时监听
	 * @param orderId 平台订单号
	 * @param payType 支付方式(google)
	 */
	protected void eventMonitorForStartPay(String orderId, String payType) {
		if (!isDebug) {
			MLog.i(Constants.TAG, "eventMonitorForStartPay:" + "{" + "\"uid\"" + ":\"" + application.getUser().getUserId()
					+ "\"" + " ," + "\"orderId\"" + ":\"" + orderId + "\"" + "," + "\"payType\"" + ":\"" + payType
					+ "\"" + "}");// 打印事件
			kTracker.event("peldelia_start_pay",
					 "{" +
			         "\"uid\":\"" + application.getUser().getUserId() + "\" ," +
			         "\"orderId\":\"" + orderId + "\" ," +
			         "\"payType\":\"" + payType + "\"" +
			         "}"
					);

		}

	}

	/**
	 * 上报订单监听:google支付完成,上报订单数据  
	 * @param orderId 平台订单号
	 * @param productId 
	 * @param payType 支付方式(google)
	 */
	protected void eventMonitorForCompletePay(String orderId, String productId, String payType) {

		if (!isDebug) {
			MLog.i(Constants.TAG,
					"eventMonitorForCompletePay,oredrId=" + orderNo 
					+ ",orderProductPrice=" + purchaseListingDetails.priceValue
					+ ",orderCurrency=" + purchaseListingDetails.currency
					+ ",orderProductId=" + purchaseListingDetails.productId
					+ ",userId=" + application.getUser().getUserId());

			// Sent as a standard Kochava purchase: the price passes through its decimal string
			// into a float, e.g. 0.99 becomes 0.99f; productId goes in as the receipt id and
			// payType as the referral source.
			EventParameters eventParameters = new EventParameters(EventType.Purchase);
			eventParameters.userId(application.getUser().getUserId());
			eventParameters.currency(purchaseListingDetails.currency);
			eventParameters.price(Float.valueOf(Double.toString(purchaseListingDetails.priceValue.doubleValue())));
			eventParameters.orderId(orderId);//平台订单号
			eventParameters.receiptId(productId);//商品id(google参数)
			eventParameters.referralFrom(payType);
			kTracker.eventStandard(eventParameters);
			// Because these fields are cleared here, callers must read them first; in debug mode
			// they are left unchanged.
			orderNo = "";
			purchaseListingDetails = null;

		}

	}

	/**
	 * 登陆监听:登陆成功时监听
	 * @param loginType 登陆方式
	 */
	private void eventMonitorForLogin(String loginType) {
		// Called from startGame with the user type as the login type.
		if (!isDebug) {
			MLog.i(Constants.TAG, "eventMonitorForLogin:" + "{" + "\"loginType\"" + ":\""
					+ loginType + "\"" + " ," + "\"uid\"" + ":\"" + application.getUser().getUserId() + "\"" + "}");// 打印事件
			kTracker.event("peldelia_login",
					 "{" +
			         "\"loginType\":\"" + loginType + "\" ," +
			         "\"uid\":\"" + application.getUser().getUserId() + "\"" +
			         "}" );

		}

	}

	/**
	 * 打开商品列表监听
	 */
	protected void eventMonitorForOpenProductList() {
		if (!isDebug) {
			MLog.i(Constants.TAG, "eventMonitorForOpenProductList:" + "{" + "\"uid\"" + ":\""
					+ application.getUser().getUserId() + "\"" + "}");// 打印事件
			kTracker.event("peldelia_open_product_list",
					 "{" +
			         "\"uid\":\"" + application.getUser().getUserId() + "\"" +
			         "}"
					);

		}

	}
	
	/**
	 * 游戏引导监听
	 * @param roleId 角色ID
	 * @param serverId 服务器ID
	 * @param extra 进度
	 */
	protected void eventMonitorForGuide(String roleId, String serverId, String extra) {
		if (!isDebug) {
			MLog.i(Constants.TAG, "eventMonitorForGuide:" + "{" + "\"uid\"" + ":\""
					+ application.getUser().getUserId() + "\""+ " ," + "\"roleId\"" + ":\"" + roleId 
					+ "\""+ " ," + "\"serverId\"" + ":\"" + serverId + "\"" + " ," + "\"extra\"" + ":\""
					+ extra + "\"" + "}");// 打印事件
			kTracker.event("peldelia_guide",
					 "{" +
			         "\"uid\":\"" + application.getUser().getUserId() +"\" ," +
					 "\"roleId\":\"" + roleId + "\" ," +
					 "\"serverId\":\"" + serverId + "\" ," +
			         "\"extra\":\"" +extra+"\""+
			         "}");

		}

	}
	
	/**
	 * 游客账号升级监听：游客用户升级登陆。
	 */
	protected void eventMonitorForAccountUpgrade() {
		if (!isDebug) {
			MLog.i(Constants.TAG, "eventMonitorForAccountUpgrade:" + "{" + "\"uid\"" + ":\""
					+ application.getUser().getUserId() + "\"" + "}");// 打印事件
			kTracker.event("peldelia_account_upgrade",
					 "{" +
			         "\"uid\":\"" + application.getUser().getUserId() + "\"" +
			         "}"
					);

		}

	}

	/**
	 * 游戏启动
	 */
	public void startGame(User data) {

			// Runs after a successful login: tracks it, shows the overlay, closes the login
			// screens, then sends code 1 with openId, the JSON-quoted nickname and the access
			// token read from the application user.
			eventMonitorForLogin(data.getUserType());// 登陆事件

			createFloatButton();// 显示浮标

			PeldeliaManager.getPeldeliaManager().finishAllActivity();// 关闭登陆界面

			if (callbackListener != null) {// 成功之后返回OPENID,NICKNAME,TOKEN

				String msg = "{\"openId\":\"" + data.getOpenId() + "\",\"userName\":" + JSONObject.quote(data.getNickName())
						+ ",\"token\":\"" + application.getUser().getAccessToken() + "\"}";

				MLog.i(Constants.TAG, "responseLogin=" + "callbackListener.callback=" + "openId=" + "\t"
						+ data.getOpenId());

				callbackListener.callback(1, msg);

				// The log request is sent only when a listener is set.
				Request.getInstance().log(activity);
			}

	}

	private void showToast(String message) {

		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}

	@SuppressLint("ClickableViewAccessibility")
	private void createFloatView() {

		// Cached here for the drag math in the touch listener below.
		statusHeight = Util.getStatusBarHeight(activity);

		wmParams = new WindowManager.LayoutParams();
		mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		// TYPE_APPLICATION attaches the overlay to the activity window, and FLAG_NOT_FOCUSABLE
		// keeps key input going to the game.
		wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		wmParams.format = PixelFormat.RGBA_8888;
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		wmParams.gravity = Gravity.LEFT | Gravity.TOP;
		// Starts at the stored point: the default from initFloatViewPoint, or where the last drag
		// ended.
		wmParams.x = (int) mDownInScreenX;
		wmParams.y = (int) mDownInScreenY;
		wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		mFloatView = new ImageView(activity);

		mWindowManager.addView(mFloatView, wmParams);
		mFloatView.setImageResource(Resource.getDrawable(activity, floatButtonStyle));
		mFloatView.setAlpha(100f);
		// Measured with unspecified specs so the image's own size is known.
		mFloatView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		mFloatView.setOnTouchListener(new View.OnTouchListener() {
			boolean isDragged;

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// 拖动过则消费事件,不触发点击
				boolean consumed = false;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					// On down these fields hold the touch offset inside the button, not a screen
					// position; the drag math subtracts that offset from raw coordinates.
					mDownInScreenX = event.getX();
					mDownInScreenY = event.getY();
					isDragged = false;

					v.setAlpha(10);
					break;
				case MotionEvent.ACTION_MOVE:
					// A move counts as a drag only beyond 10 px from the down point, so small
					// jitter still allows a click.
					if (Math.abs(event.getX() - mDownInScreenX) > 10 || Math.abs(event.getY() - mDownInScreenY) > 10) {
						isDragged = true;

						wmParams.x = (int) (event.getRawX() - mDownInScreenX);
						// Example: raw y 900, touch offset 30 and status bar 60 put the window at
						// y 810.
						wmParams.y = (int) (event.getRawY() - mDownInScreenY - statusHeight);

						mWindowManager.updateViewLayout(mFloatView, wmParams);
						consumed = isDragged;
					}
					break;
				case MotionEvent.ACTION_UP:
					// On release the window position is copied back so a recreated button opens
					// where it was left, and the fade countdown restarts.
					mDownInScreenX = wmParams.x;
					mDownInScreenY = wmParams.y;
					idleFloatView();
					// Returning true after a drag consumes the up event so the click listener does
					// not open the user center.
					consumed = isDragged;

					break;
				default:
					break;
				}

				return consumed;
			}

		});

		mFloatView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Opening the user center also removes this overlay.
				GLUserCenter();
			}
		});
	}

	@SuppressLint("NewApi")
	private void initFloatViewPoint() {
		// The default spot is 20 px from the left and 240 px above the display bottom; a display
		// height of 1920 gives y 1680.
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point displayPoint = new Point();
		display.getSize(displayPoint);

		mDownInScreenY = displayPoint.y - 240;
		mDownInScreenX = 20;

	}

	/**
	 * Synchronized because both the touch listener and createFloatButton call it, and it must not
	 * start two timers.
	 */
	private synchronized void idleFloatView() {

		if (!isLock && mFloatView != null) {

			isLock = true;
			mFloatView.setAlpha(10f);

			// The timer runs on its own thread, so the fade is posted to mHandler on the main
			// thread.
			timerFloat = new Timer();
			timerFloat.schedule(new TimerTask() {
				@Override
				public void run() {

					second--;
					// With second set to 5 the ticks count 4, 3, 2, 1, 0, -1, so the button fades
					// about six seconds after the last release.
					if (second < 0 && mFloatView != null) {
						Message message = new Message();
						message.what = 2;
						mHandler.sendMessage(message);

						if (timerFloat != null) {
							timerFloat.cancel();
							timerFloat = null;
						}

					}

				}

			}, 1000, 1000);
		}
		// Reset even while a countdown is locked, so a release during a countdown restarts it at
		// five.
		second = 5;

	}

}
