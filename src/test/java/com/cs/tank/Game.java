package com.cs.tank;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.kochava.android.tracker.Feature;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.SdkServer;
import stubs.ShadowAppActivity;

/** Shared helper: every test starts the game through the launcher's host, as the start command does. */
@RunWith(RobolectricTestRunner.class)
public abstract class Game {
    protected AppActivity game;

    @Before
    public void boot() throws Exception {
        ShadowAppActivity.toLua.clear();
        SdkServer.stop(); // each test has a server of its own
        Launch.start();
        game = (AppActivity) Launch.activities.get(0).get();
    }

    @After
    public void shutDown() {
        Launch.stop();
    }

    /** A Lua command, then the device settles. */
    protected static String lua(String command) throws Exception {
        String result = Cocos2dxHelper.handleLuaCall(command);
        Launch.settle();
        return result;
    }

    protected static void tap(String key) throws Exception {
        Launch.find(key).performClick();
        Launch.settle();
    }

    /** The SDK server's address, the app's setting. */
    protected static String serverUrl() {
        return RuntimeEnvironment.getApplication().getString(com.peldelia.tankwars.R.string.peldelia_server_url);
    }

    /** The SDK server of this test. */
    protected static SdkServer server() throws Exception {
        return SdkServer.start(serverUrl());
    }

    protected static List<String> toLua() {
        return ShadowAppActivity.toLua;
    }

    protected static List<String> tracker() {
        List<String> events = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Feature.TAG)) {
            events.add(item.msg);
        }
        return events;
    }

    /** Device login from the game's login command; returns the openId Lua hears. */
    protected static String login() throws Exception {
        lua("login,x");
        tap("peldelia_btn_login_device");
        String last = toLua().get(toLua().size() - 1);
        return last.substring("login,success,".length());
    }

    /** Runs the main looper until condition holds, for work on other threads; fails after 10 s. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static Object field(Object target, String name) throws Exception {
        for (Class<?> type = target.getClass();; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) throw e;
            }
        }
    }
}
