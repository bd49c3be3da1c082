/*
 * Stand-in for the game engine's Lua side: a Robolectric shadow of AppActivity's natives
 * (listed in robolectric.properties). Each message that reaches Lua is printed and kept.
 */
package stubs;

import com.cs.tank.AppActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity {
    public static final List<String> toLua = new CopyOnWriteArrayList<String>();

    @Implementation
    protected static String nativeCallLua(String cmd) {
        System.out.println("lua <- " + cmd);
        toLua.add(cmd);
        return "";
    }

    @Implementation
    protected static boolean nativeIsLandScape() {
        return false;
    }

    @Implementation
    protected static boolean nativeIsDebug() {
        return false;
    }
}
