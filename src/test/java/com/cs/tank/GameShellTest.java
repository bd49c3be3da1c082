/*
 * Drives the game shell end to end under Robolectric. Each test starts from the game that Game's
 * setup booted, sends Lua command strings and taps views, then checks what reached Lua, the
 * tracker log, the SDK's private fields, notifications, wake locks and the stub server's log. SDK
 * internals are read by reflection through field, so renaming such a private field breaks these
 * tests only at run time. A test that changes process-wide state, such as the default time zone,
 * restores it in finally.
 */
package com.cs.tank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.PowerManager;
import android.view.WindowManager;

import com.peldelia.gamelunesdk.PeldeLiaCallbackListener;
import com.peldelia.gamelunesdk.PeldeLiaSDK;
import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.GLApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class GameShellTest extends Game {

    @Test
    public void startInitialisesTheSdkAndStartsThePushService() throws Exception {
        // Boot alone must have applied portrait orientation, keep-screen-on, the "ar" language
        // (also saved in preferences), the tracker's init event and the SDK's purchase readiness.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, game.getRequestedOrientation());
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("ar", GLApplication.getInstance().getInitParam().getLan());
        assertEquals("ar", game.getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE).getString(Constants.SP_LAN, null));
        assertTrue(tracker().get(0).startsWith("init {kochava_app_id=kotank-android"));
        assertTrue((Boolean) field(PeldeLiaSDK.getInstance(), "readyToPurchase"));
        // The product map is filled at start: key "499_2" resolves to "pack2", which the recharge
        // test later sees inside the full item id.
        assertEquals("pack2", SdkAdapter.product_seqs_map.get("499_2"));
        assertEquals("0.0.0.0", AppActivity.getLocalIpAddress());
        assertNotNull(PushService.timer);
        // Keeps the timer from the boot-time service, then runs a second service through create
        // and destroy.
        Timer old = PushService.timer;
        Robolectric.buildService(PushService.class).create().destroy();
        try {
            // Timer.schedule throws IllegalStateException once a timer is cancelled, so reaching
            // the next line means destroy left the old timer running.
            old.schedule(new TimerTask() { public void run() {} }, 1);
            throw new AssertionError("the destroyed service's timer still runs");
        } catch (IllegalStateException cancelled) {
        }
    }

    @Test
    public void luaCommandsAreDispatched() throws Exception {
        // Each command is one comma-separated string whose first part picks the handler and whose
        // rest are arguments; the handler's return string goes straight back to Lua.
        assertEquals("xxx", lua("getPara,appId"));
        assertEquals("tank", lua("getPara,appName"));
        assertEquals("peldelia", lua("getPara,channel"));
        assertEquals("3001", lua("getPara,rechargeType"));
        assertEquals("android", lua("getPara,model"));
        assertEquals("0000", lua("getPara,imei"));
        assertEquals("serial not found", lua("getPara,serial"));
        assertEquals("1", lua("exitCB,x"));
        assertEquals("1", lua("showExitDialog,x"));
        // An unknown command answers -1 followed by a message that ends with the command's own
        // name.
        assertEquals("-1,cmd not found!nothing", lua("nothing"));
        // Clearing the flag first proves gameInitOk is what sets it; the command itself answers an
        // empty string.
        game.setInited(false);
        assertEquals("", lua("gameInitOk"));
        assertTrue(game.isInited());
    }

    @Test
    public void loginTellsLuaTheOpenId() throws Exception {
        // login answers 1 at once and opens the SDK login screen over the game; Lua hears the
        // result only after the tap.
        assertEquals("1", lua("login,x"));
        assertTrue(Launch.top() instanceof com.peldelia.gamelunesdk.ui.LoginActivity);
        tap("peldelia_btn_login_device");
        assertEquals("login,success," + GLApplication.getInstance().getUser().getOpenId(), toLua().get(0));
        assertTrue(Launch.top() instanceof AppActivity);
        // the SDK's callback thread hands the login to the GL thread
        ((PeldeLiaCallbackListener.PeldeLiaSDKCallbackListener) field(PeldeLiaSDK.getInstance(), "callbackListener"))
                .callback(1, "{\"openId\":\"o2\"}");
        // The callback only queues the hand-off, so Lua has heard nothing new until settle runs
        // the looper.
        assertEquals(1, toLua().size());
        Launch.settle();
        assertEquals("login,success,o2", toLua().get(1));
    }

    @Test
    public void rechargeStartsTheGooglePurchaseOfThePack() throws Exception {
        login();
        // recharge takes underscore-joined order fields and a price; last field 2 with 499 selects
        // pack2 through the product map.
        assertEquals("1", lua("recharge,a_b_c_d_e_2,499"));
        assertEquals("com.peldelia.tankwars.android.pack2", field(PeldeLiaSDK.getInstance(), "itemId"));
        assertTrue(tracker().get(tracker().size() - 1).contains("peldelia_start_pay {\"uid\":\"u"));
        // No sale is possible here, so the SDK's billing error ends up as the server's latest log
        // line.
        assertTrue(server().logs.get(server().logs.size() - 1).contains("onBillingError: errorCode=1"));
    }

    @Test
    public void gameInfoReachesTheTracker() throws Exception {
        login();
        // Counting first means only these three commands' events are checked.
        int before = tracker().size();
        assertEquals("1", lua("sendGameInfo,guideOver,r1,tanker,3,7,east"));
        assertEquals("1", lua("sendGameInfo,openRecharge,r1,tanker,3,7,east"));
        assertEquals("1", lua("sendGameInfo,levelUp,r1,tanker,4,7,east"));
        List<String> events = tracker().subList(before, tracker().size());
        // Three commands yield two events, guideOver then openRecharge; levelUp adds nothing to
        // the tracker.
        assertEquals(2, events.size());
        // The event carries the command's r1 as roleId and its 7 as serverId.
        assertTrue(events.get(0).startsWith("event peldelia_guide {\"uid\":\"u") && events.get(0).contains("\"roleId\":\"r1\" ,\"serverId\":\"7\""));
        assertTrue(events.get(1).startsWith("event peldelia_open_product_list"));
    }

    @Test
    public void userCenterLogoutTellsLua() throws Exception {
        login();
        // logoutCB answers 99 and opens the user center, whose logout button completes the flow.
        assertEquals("99", lua("logoutCB,x"));
        assertTrue(Launch.top() instanceof com.peldelia.gamelunesdk.ui.center.UserCenterActivity);
        tap("peldelia_btn_logout");
        assertEquals("logout", toLua().get(toLua().size() - 1));
        // Logging out clears the current user and returns to the game.
        assertNull(GLApplication.getInstance().getUser());
        assertTrue(Launch.top() instanceof AppActivity);
    }

    @Test
    public void notifyPostsNotificationsThatOpenTheGame() throws Exception {
        NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        // notify splits its argument on "|||" into title, text, sub text and badge number; a
        // shorter two-part argument still posts.
        assertEquals("1", lua("notify,Base|||Attack!|||in 3 minutes|||2"));
        assertEquals("1", lua("notify,Hi|||Body"));
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(2, posted.size());
        // Each notify takes the next id from MyUtil.notify_seq, so the first post has the previous
        // id and the brief one the current id.
        Notification full = shadowOf(manager).getNotification(MyUtil.notify_seq - 1);
        assertEquals("Base", shadowOf(full).getContentTitle());
        assertEquals("Attack!", shadowOf(full).getContentText());
        assertEquals("in 3 minutes", full.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
        assertEquals(2, full.number);
        Notification brief = shadowOf(manager).getNotification(MyUtil.notify_seq);
        assertEquals("Body", shadowOf(brief).getContentText());
        // The notification's pending intent opens the game activity.
        Intent opens = shadowOf(brief.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void screenLightHoldsOneWakeLockUntilReleased() throws Exception {
        lua("setScreenLight,true");
        // Keeps the first lock so the second "true" can be shown to reuse it instead of creating
        // another.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        lua("setScreenLight,true");
        assertTrue(lock == ShadowPowerManager.getLatestWakeLock() && lock.isHeld());
        lua("setScreenLight,false");
        assertFalse(lock.isHeld());
        lua("setScreenLight,true");
        // Destroying the activity while the light is on must release the held lock.
        Launch.activities.remove(0).pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void pushServicePostsTheScheduledNotificationsOfThisMinute() throws Exception {
        // The default zone is shared by every later test, so it is restored in finally.
        TimeZone zone = TimeZone.getDefault();
        try {
            SimpleDateFormat utc = new SimpleDateFormat("H:m");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            String[] now = utc.format(new Date()).split(":");
            // Picks an offset making local time exactly 12:00 now; at 09:30 UTC, for example, 720
            // - 570 = 150 minutes, giving a zone of UTC+2:30.
            int minutesToNoon = 12 * 60 - (Integer.parseInt(now[0]) * 60 + Integer.parseInt(now[1]));
            TimeZone.setDefault(new SimpleTimeZone(minutesToNoon * 60000, "noon"));
            // Calls checkNotifyEvent directly instead of waiting for the timer; only the entry at
            // index 0 is expected to be due at noon.
            Robolectric.buildService(PushService.class).create().get().checkNotifyEvent();
            NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
            assertEquals(1, shadowOf(manager).size());
            assertEquals(PushService.notifyEvents[0][1], shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentTitle());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void lifecycleReachesTheSdkAndBillingResultsGoToItFirst() throws Exception {
        login();
        lua("recharge,a_b_c_d_e_2,499");
        int logs = server().logs.size();
        // A cancelled result delivered to the game activity must reach the SDK, which adds exactly
        // one line to the server log.
        Intent cancelled = new Intent().putExtra("RESPONSE_CODE", 1);
        shadowOf((Activity) game).callOnActivityResult(32459, Activity.RESULT_CANCELED, cancelled);
        Launch.settle();
        assertEquals(logs + 1, server().logs.size());
        lua("login,x");
        Activity login = Launch.top();
        // Destroying the game must finish the SDK login screen still on top and leave the billing
        // processor uninitialised.
        Launch.activities.get(0).pause().stop().destroy();
        assertTrue(login.isFinishing());
        assertFalse(((com.anjlab.android.iab.v3.BillingProcessor) field(PeldeLiaSDK.getInstance(), "bp")).isInitialized());
        // That activity was destroyed above, so it leaves Launch's list here.
        Launch.activities.remove(0);
    }

    @Test
    public void installReferrerReachesTheTracker() throws Exception {
        // Sends the install-referrer broadcast to this package only; its referrer string must
        // reach the tracker unchanged.
        game.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(game.getPackageName())
                .putExtra("referrer", "utm_source=ads"));
        Launch.settle();
        assertEquals("referral utm_source=ads", tracker().get(tracker().size() - 1));
    }
}
