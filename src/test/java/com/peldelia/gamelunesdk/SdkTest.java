/*
 * Checks SDK rules on their own: init settings, language codes chosen from the device locale,
 * tracker silence in debug builds, and the float button's drag, dimming and lifetime. It also
 * covers token expiry, fast-click timing, pay goods lookups, and how HttpRequest turns refusals
 * and failures into error codes. Static state a test changes, such as isDebug or the default
 * uncaught-exception handler, is restored in finally.
 */
package com.peldelia.gamelunesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cs.tank.Game;
import com.cs.tank.Launch;
import com.peldelia.gamelunesdk.http.HttpCallbackListener;
import com.peldelia.gamelunesdk.http.HttpRequest;
import com.peldelia.gamelunesdk.pay.goods.PayGoods;
import com.peldelia.gamelunesdk.pojo.GLInitParam;
import com.peldelia.gamelunesdk.ui.center.UserCenterActivity;
import com.peldelia.gamelunesdk.util.GLApplication;
import com.peldelia.gamelunesdk.util.Util;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** SDK settings, language, tracking, the float button and pay goods, and the rules they rest on: token expiry, fast clicks, HTTP errors. */
public class SdkTest extends Game {

    @Test
    public void settingsComeFromGameluneinit() {
        GLInitParam param = GLApplication.getInstance().getInitParam();
        assertEquals("10001", param.getGameId());
        assertEquals("tank-secret", param.getGameSecretKey());
        assertEquals("tank-public", param.getGamePublicKey());
        assertEquals("kotank-android", param.getKochavaAppGuid());
        assertFalse(param.getGooglePublicKey().isEmpty());
    }

    @Test
    public void languageFollowsTheDeviceOrTheGivenCode() {
        PeldeLiaSDK sdk = PeldeLiaSDK.getInstance();
        Configuration config = game.getResources().getConfiguration();
        // Each case is language, country and expected code: zh-CN gives ch, zh-TW gives zh, ar
        // stays ar, and fr-FR falls back to en.
        String[][] cases = { { "zh", "CN", "ch" }, { "zh", "TW", "zh" }, { "ar", "", "ar" }, { "fr", "FR", "en" } };
        for (String[] c : cases) {
            config.locale = new Locale(c[0], c[1]);
            // An empty code means the SDK follows the device locale.
            sdk.GLLanguage("");
            assertEquals(c[2], GLApplication.getInstance().getInitParam().getLan());
        }
        // An unknown explicit code is kept as given, while the app locale falls back to English.
        sdk.GLLanguage("xx");
        assertEquals(Locale.ENGLISH, game.getResources().getConfiguration().locale);
        assertEquals("xx", GLApplication.getInstance().getInitParam().getLan());
        // A known code sets its matching locale and is saved in the SDK's preferences.
        sdk.GLLanguage("ch");
        assertEquals(Locale.CHINA, game.getResources().getConfiguration().locale);
        assertEquals("ch", game.getSharedPreferences("peldelia_sdk", 0).getString("peldelia_lan", null));
    }

    @Test
    public void debugBuildsReportNothingToTheTracker() throws Exception {
        login();
        int before = tracker().size();
        // isDebug is static, so it is reset in finally; while it is on, game info must add no
        // tracker events.
        PeldeLiaSDKDo.isDebug = true;
        try {
            lua("sendGameInfo,guideOver,r1,tanker,3,7,east");
        } finally {
            PeldeLiaSDKDo.isDebug = false;
        }
        assertEquals(before, tracker().size());
    }

    /**
     * Returns the first ImageView window, which is the float button, or null when none is showing.
     */
    private static View floatButton() {
        for (View window : Launch.windows()) {
            if (window instanceof ImageView) return window;
        }
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        event.setLocation(x, y);
        view.dispatchTouchEvent(event);
    }

    @Test
    public void floatButtonShowsDragsDimsOpensTheUserCenterAndGoes() throws Exception {
        // Enabled before login so that login shows the button.
        PeldeLiaSDK.getInstance().GLIsFloatButton(true);
        login();
        View button = floatButton();
        assertNotNull(button);
        // Drags from (5, 5) to (80, 200): x ends at 75, and y at 195 minus the status bar height.
        touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        touch(button, MotionEvent.ACTION_MOVE, 80, 200);
        touch(button, MotionEvent.ACTION_UP, 80, 200);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        assertEquals(75, params.x);
        assertEquals(195 - Util.getStatusBarHeight(game), params.y);
        // Left idle, the button dims to 0.4 alpha from work off the main thread, so await keeps
        // running the looper until it does.
        await(() -> button.getAlpha() == 0.4f);
        button.performClick();
        Launch.settle();
        assertTrue(Launch.top() instanceof UserCenterActivity);
        // Opening the user center removes the button, and going back brings it again.
        assertNull(floatButton());
        Launch.top().onBackPressed();
        Launch.settle();
        assertNotNull(floatButton());
        // The recording handler is installed before GLInit so the SDK's handler sits in front of
        // it. A crash must then remove the button and still be handed on.
        List<Throwable> handedOn = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        try {
            PeldeLiaSDK.getInstance().GLInit(game, (what, msg) -> { });
            RuntimeException crash = new RuntimeException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertNull(floatButton());
            assertEquals(crash, handedOn.get(0));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // Recreates the button to prove logout removes it too.
        PeldeLiaSDK.getInstance().createFloatButton();
        PeldeLiaSDK.getInstance().GLLogout();
        assertNull(floatButton());
        // Leaves the flag off for later tests.
        PeldeLiaSDK.getInstance().GLIsFloatButton(false);
    }

    @Test
    public void tokensExpireAtTheirTime() {
        long now = System.currentTimeMillis();
        // Each check returns true once the given expiry time has passed and false while it lies
        // ahead.
        assertTrue(Util.isAccessToken(now - 1));
        assertFalse(Util.isAccessToken(now + 60000));
        assertTrue(Util.isRefreshToken(now - 1));
        assertFalse(Util.isRefreshToken(now + 60000));
    }

    @Test
    public void aSecondClickWithinHalfASecondIsFast() {
        // The first call records the click time. A call at once counts as fast, but one after 500
        // ms of looper time does not.
        Util.isFastClick();
        assertTrue(Util.isFastClick());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(Util.isFastClick());
    }

    @Test
    public void payGoodsPricesBySku() {
        // Eight SKUs in order, each priced in three currencies; every lookup gives 0 for an
        // unknown or null SKU.
        assertEquals(8, PayGoods.getGoodsSKU().size());
        assertEquals(PayGoods.SKU_1, PayGoods.getGoodsSKU().get(0));
        assertEquals(15, PayGoods.matchProdectUSD(PayGoods.SKU_2));
        assertEquals(5000, PayGoods.matchProdectMolPoint(PayGoods.SKU_7));
        assertEquals(3250, PayGoods.matchProdectMycardPoint(PayGoods.SKU_8));
        assertEquals(0, PayGoods.matchProdectUSD("com.bestkirin.sg.coins7"));
        assertEquals(0, PayGoods.matchProdectMolPoint(null));
        assertEquals(0, PayGoods.matchProdectMycardPoint(null));
    }

    /**
     * Posts through HttpRequest and runs the looper until either callback answers, giving "ok
     * data" or "status res message".
     */
    private static String post(String url, JSONObject body) throws Exception {
        List<String> answer = new ArrayList<String>();
        HttpRequest.post(url, body, new HttpCallbackListener() {
            public void onSuccess(String url, String data, String time) {
                answer.add("ok " + data);
            }

            public void onFailure(String url, int statusCode, HttpRequest.Error error) {
                answer.add(statusCode + " " + error.res + " " + error.message);
            }
        });
        await(() -> !answer.isEmpty());
        return answer.get(0);
    }

    @Test
    public void refusalsAre9777AndUnreadableOrMissingAnswers9999() throws Exception {
        // A server refusal comes back as status 9777 with the server's own code and message.
        assertEquals("9777 4 token expired", post(serverUrl() + "token/refresh", new JSONObject().put("refreshToken", "none")));
        // An answer that isn't JSON, here an image path, gives 9999 with res -1.
        assertTrue(post(serverUrl() + "ad/img/0.png", new JSONObject()).startsWith("9999 -1 "));
        assertTrue(post(serverUrl() + "log", new JSONObject("{\"msg\":\"hi\"}")).startsWith("ok {}"));
        Launch.stop();
        stubs.SdkServer.stop();
        // With no server listening, the connection error also gives 9999 and res -1, with the
        // exception as message.
        assertTrue(post(serverUrl() + "log", new JSONObject()).startsWith("9999 -1 java.net.ConnectException"));
    }
}
