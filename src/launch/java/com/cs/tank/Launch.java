package com.cs.tank;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.peldelia.gamelunesdk.PeldeLiaSDK;
import com.peldelia.gamelunesdk.http.HttpRequest;
import com.peldelia.gamelunesdk.util.GLApplication;
import com.peldelia.gamelunesdk.util.Util;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.PlayBillingService;
import stubs.SdkServer;

/**
 * The start command: runs the game under Robolectric, its host, from a terminal. Each line read
 * from standard input is a Lua command for AppActivity.handleLuaCall, or, when it begins with "@",
 * a device action on a view named by id name, text or class: @tap <view>, @type <view> <text>,
 * @drag <view> <dx> <dy>, @back, @screen (the windows on screen, top first), @sleep <seconds>,
 * @crash (an uncaught exception on the main thread), @restart (the game again, its data kept).
 * Messages to Lua, tracker events, toasts, notifications and the wake lock are
 * printed as they come.
 * It is also the host that tests start the game through. Not a test: surefire skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /** The activities on screen, bottom first. */
    public static final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
    public static PlayBillingService store;
    private static int logsShown, toastsShown, notificationsShown;
    private static boolean screenLight;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launch.class);
        // what ended the run, as a crash shows on a device
        for (Failure failure : result.getFailures()) failure.getException().printStackTrace();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null;) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.startsWith("@")) {
                try {
                    device(line.substring(1).trim());
                } catch (NotOnScreen e) {
                    System.out.println(e.getMessage());
                }
            } else {
                System.out.println("return: " + Cocos2dxHelper.handleLuaCall(line));
            }
            settle();
        }
        stop();
    }

    /** Boots the device: the SDK server, the billing service, then the manifest's launcher activity. */
    public static void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkServer.start(app.getString(com.peldelia.tankwars.R.string.peldelia_server_url));
        store = PlayBillingService.install(app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + app.getPackageName());
        shadowOf(AccountManager.get(app)).addAccount(new Account("player@gmail.com", "com.google"));
        // The SDK's statics outlive a Robolectric test, and SystemClock starts again with each one.
        GLApplication.getInstance().clearUser();
        Field lastClick = Util.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        lastClick.setLong(null, 0);
        activities.clear();
        logsShown = toastsShown = notificationsShown = 0;
        screenLight = false;
        open(launcher());
        // The store sells what the game sells: "<price in cents>_<type>" -> pack
        for (Map.Entry<String, String> product : SdkAdapter.product_seqs_map.entrySet()) {
            store.addProduct("com.peldelia.tankwars.android." + product.getValue(), product.getValue(),
                    Long.parseLong(product.getKey().split("_")[0]) * 10000, "USD");
        }
        // -Dlaunch.floatButton=true: the SDK's float button, which the game turns off
        if (Boolean.getBoolean("launch.floatButton")) PeldeLiaSDK.getInstance().GLIsFloatButton(true);
        settle();
    }

    /** Closes every activity, top first. */
    public static void stop() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            activities.get(i).pause().stop().destroy();
        }
        activities.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The manifest's launcher intent. */
    private static Intent launcher() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @SuppressWarnings("unchecked")
    private static void open(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("[device] opens " + type.getSimpleName());
        if (!activities.isEmpty()) activities.get(activities.size() - 1).pause();
        activities.add(Robolectric.buildActivity(type, intent).setup());
    }

    public static Activity top() {
        return activities.get(activities.size() - 1).get();
    }

    /**
     * Lets time pass (one second), runs the main looper and the HTTP answers until nothing is
     * pending, opens the activities and services that were started, closes finished activities
     * and lets the billing service's buy screen answer.
     */
    public static void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = HttpRequest.pending() > 0;
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; busy = true) {
                ComponentName name = intent.getComponent();
                if (name != null && name.getPackageName().equals(app.getPackageName())) {
                    open(intent);
                } else {
                    System.out.println("[device] opens outside the game: " + intent);
                }
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                    System.out.println("[device] starts service " + intent.getComponent().getShortClassName());
                    Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Service.class), intent).create().startCommand(0, 1);
                }
            }
            ActivityController<? extends Activity> topBefore = activities.isEmpty() ? null : activities.get(activities.size() - 1);
            for (int i = activities.size() - 1; i >= 0; i--) {
                if (activities.get(i).get().isFinishing()) {
                    activities.remove(i).pause().stop().destroy();
                    busy = true;
                }
            }
            if (!activities.isEmpty() && !activities.contains(topBefore)) activities.get(activities.size() - 1).resume();
            if (!activities.isEmpty() && store.answer(top()) != null) busy = true;
            if (busy) Thread.sleep(10);
        }
        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (; notificationsShown < notifications.size(); notificationsShown++) {
            Notification n = notifications.get(notificationsShown);
            System.out.println("[notification] " + n.extras.get(Notification.EXTRA_TITLE) + ": " + n.extras.get(Notification.EXTRA_TEXT));
        }
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        if (lock != null && lock.isHeld() != screenLight) {
            screenLight = lock.isHeld();
            System.out.println("[device] wake lock " + (screenLight ? "held" : "released"));
        }
        for (; toastsShown < ShadowToast.shownToastCount(); toastsShown++) {
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(com.kochava.android.tracker.Feature.TAG);
        for (; logsShown < logs.size(); logsShown++) {
            System.out.println("[tracker] " + logs.get(logsShown).msg);
        }
    }

    /** The root views of the windows on screen, top first. */
    public static List<View> windows() {
        List<View> windows = new ArrayList<View>();
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            if (root.isShown()) windows.add(0, root);
        }
        return windows;
    }

    /** The first view, top window first, whose id name or text is key. */
    public static View find(String key) {
        for (View window : windows()) {
            View view = find(window, key);
            if (view != null) return view;
        }
        throw new NotOnScreen("no view " + key + " on screen");
    }

    /** A device action's view is not on screen: the run goes on. */
    private static class NotOnScreen extends IllegalArgumentException {
        NotOnScreen(String message) {
            super(message);
        }
    }

    private static View find(View view, String key) {
        if (key.equals(idName(view)) || key.equals(view.getClass().getSimpleName())
                || view instanceof TextView && key.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), key);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String idName(View view) {
        try {
            return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static void device(String action) throws Exception {
        String[] words = action.split(" ", 3);
        switch (words[0]) {
            case "tap":
                find(action.substring(4)).performClick();
                break;
            case "type":
                ((TextView) find(words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "back":
                top().onBackPressed();
                break;
            case "drag": // @drag <key> <dx> <dy>: a finger at the view's corner presses, moves by dx, dy, releases
                View view = find(words[1]);
                String[] by = words[2].split(" ");
                float dx = Float.parseFloat(by[0]), dy = Float.parseFloat(by[1]);
                // The finger's place on the screen: on a device the app's windows lie below the
                // status bar, which Robolectric's screen leaves out.
                int[] screen = new int[2];
                view.getLocationOnScreen(screen);
                screen[1] += Util.getStatusBarHeight(view.getContext());
                int[] move = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
                for (int i = 0; i < move.length; i++) {
                    float x = 1 + (i > 0 ? dx : 0), y = 1 + (i > 0 ? dy : 0);
                    MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), move[i], screen[0] + x, screen[1] + y, 0);
                    event.setLocation(x, y); // the view's own coordinates; the raw ones stay
                    view.dispatchTouchEvent(event);
                }
                break;
            case "crash": // as the runtime hands an uncaught exception of the main thread on
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("@crash"));
                break;
            case "restart": // the game is closed and launched again; the app's data stays
                stop();
                open(launcher());
                break;
            case "sleep":
                Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
                break;
            case "screen":
                for (View window : windows()) {
                    WindowManager.LayoutParams at = (WindowManager.LayoutParams) window.getLayoutParams();
                    System.out.println("-- window at " + at.x + "," + at.y);
                    print(window, "");
                }
                break;
            default:
                System.out.println("unknown device action: " + action);
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        System.out.println(indent + idName(view) + " " + view.getClass().getSimpleName()
                + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "")
                + (view.getAlpha() != 1 ? " alpha=" + view.getAlpha() : ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
