/*
 * Walks the SDK login screen through device, standard and Google-account logins and through its
 * floating ads. It checks what Lua hears, the stored user and the toasts shown. Each test opens
 * the screen with the game's login command and taps views found by resource name. Restarting
 * SdkServer invalidates every token it issued.
 */
package com.peldelia.gamelunesdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.cs.tank.Game;
import com.cs.tank.Launch;
import com.peldelia.gamelunesdk.bitmap.FileCache;
import com.peldelia.gamelunesdk.db.dao.AdImageDao;
import com.peldelia.gamelunesdk.db.dao.UserDao;
import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.GLApplication;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import stubs.SdkServer;

/** The login screen's ways in, and its ads. */
public class LoginScreensTest extends Game {

    /**
     * The last message Lua heard.
     */
    private static String lastLua() {
        return toLua().get(toLua().size() - 1);
    }

    @Test
    public void deviceLoginIsStoredAndOfferedAsShortcutOnTheNextStart() throws Exception {
        // Device login stores the user, so after a restart the enter button logs the same openId
        // in.
        String openId = login();
        assertEquals(openId, UserDao.getInstance(game).getLast().getOpenId());
        assertEquals("device", GLApplication.getInstance().getUser().getUserType());
        Launch.stop();
        Launch.start();
        lua("login,x");
        tap("peldelia_btn_enter");
        assertEquals("login,success," + openId, lastLua());
        Launch.stop();
        Launch.start();
        lua("login,x");
        SdkServer.stop(); // a new server knows no refresh token
        SdkServer.start(serverUrl());
        tap("peldelia_btn_enter");
        // A refused refresh token shows the overdue toast, and the screen offers device login
        // again.
        assertEquals(game.getString(com.peldelia.tankwars.R.string.peldelia_tips_login_token_overdue), ShadowToast.getTextOfLatestToast());
        assertNotNull(Launch.find("peldelia_btn_login_device"));
    }

    @Test
    public void standardLoginNeedsBothFieldsAndTheRightPassword() throws Exception {
        lua("login,x");
        // Leaves and reopens the form, so it is reached twice before use.
        tap("peldelia_btn_login_standard");
        tap("peldelia_btn_back");
        tap("peldelia_btn_login_standard");
        // With both fields empty, the input-empty toast appears.
        tap("peldelia_btn_login");
        assertEquals(Launch.top().getString(com.peldelia.tankwars.R.string.peldelia_tips_input_empty), ShadowToast.getTextOfLatestToast());
        ((android.widget.TextView) Launch.find("peldelia_et_account")).setText("commander");
        ((android.widget.TextView) Launch.find("peldelia_et_password")).setText("secret");
        // The stub server accepts this account with this password.
        tap("peldelia_btn_login");
        assertTrue(lastLua().startsWith("login,success,"));
        lua("login,x");
        // On the next login, switch and the image button reach the form again; a wrong password
        // shows the server's message and keeps the login screen.
        tap("peldelia_btn_switch");
        tap("peldelia_imgbtn_login_standard");
        ((android.widget.TextView) Launch.find("peldelia_et_account")).setText("commander");
        ((android.widget.TextView) Launch.find("peldelia_et_password")).setText("guess");
        tap("peldelia_btn_login");
        assertEquals("wrong password", ShadowToast.getTextOfLatestToast());
        assertTrue(Launch.top() instanceof LoginActivity);
    }

    @Test
    public void otherLoginOffersTheDevicesGoogleAccounts() throws Exception {
        lua("login,x");
        tap("peldelia_btn_login_other");
        tap("peldelia_btn_back");
        // With no accounts the other login toasts no-account; once a Google-type account exists,
        // tapping its name logs in with user type other.
        AccountManager accounts = AccountManager.get(game);
        shadowOf(accounts).removeAllAccounts();
        tap("peldelia_btn_login_other");
        assertEquals(game.getString(com.peldelia.tankwars.R.string.peldelia_tips_no_account), ShadowToast.getTextOfLatestToast());
        tap("peldelia_btn_back");
        shadowOf(accounts).addAccount(new Account("ally@gmail.com", "com.google"));
        tap("peldelia_imgbtn_login_other");
        tap("ally@gmail.com");
        assertTrue(lastLua().startsWith("login,success,"));
        assertEquals("other", GLApplication.getInstance().getUser().getUserType());
    }

    @Test
    public void adsFromTheServerFloatUpAndOpenTheirShop() throws Exception {
        // Three ad entries from the server are already stored at start.
        assertEquals(3, AdImageDao.getInstance(game).selectAll().size());
        ShadowView.setUseRealViewAnimations(true); // animations run as drawn, and nothing draws here
        try {
            lua("login,x");
            ViewGroup decor = (ViewGroup) Launch.top().getWindow().getDecorView();
            // The ad layer is the decor's first child, marked by id Integer.MAX_VALUE, and is
            // ready once its image is a decoded bitmap.
            await(() -> decor.getChildAt(0).getId() == Integer.MAX_VALUE
                    && ((ImageView) ((ViewGroup) decor.getChildAt(0)).getChildAt(0)).getDrawable() instanceof BitmapDrawable);
            String first = AdImageDao.getInstance(game).selectAll().get(0).getImgUrl();
            // The shown image was also saved in the file cache under its URL.
            assertTrue(new FileCache(game, Constants.IMAGE_CACHE).getFile(first).exists());
            ViewGroup layer = (ViewGroup) decor.getChildAt(0);
            View ad = layer.getChildAt(0);
            Animation run = ad.getAnimation();
            // The layer takes the press on the ad; the store page it opens is checked after the
            // finally.
            MotionEvent down = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, ad.getLeft() + 1, ad.getTop() + 1, 0);
            assertTrue(layer.dispatchTouchEvent(down));
            run.setStartTime(0);
            run.getTransformation(10000, new Transformation()); // its run ends
            // Runs the end work the animation posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(layer.getParent()); // and its layer leaves with it
        } finally {
            ShadowView.setUseRealViewAnimations(false);
        }
        // The ad opened a view intent for the advertised app's store page.
        Intent shop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertTrue(shop.getDataString().startsWith("https://play.google.com/store/apps/details?id=com.peldelia.ad"));
    }
}
