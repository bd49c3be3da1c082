/*
 * Hosts the Cocos2d-x game on Android and connects it both to the game SDK and to the Lua scripts.
 * onCreate first stores the instance in a static field and registers itself as the Lua-call
 * handler. It then sets the orientation from the native side, initializes the SDK and SdkAdapter,
 * and starts PushService. Lua commands enter handleLuaCall as comma-separated strings, are
 * dispatched on their first field, and return a string result. SDK callbacks go the other way:
 * they are queued onto the GL thread and sent to Lua through callLua.
 */
package com.cs.tank;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import com.peldelia.gamelunesdk.PeldeLiaCallbackListener;
import com.peldelia.gamelunesdk.PeldeLiaSDK;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.HandleLuaCall;

/**
 * Cocos2d-x host activity. Lua commands arrive through handleLuaCall and go to SdkAdapter, and
 * PeldeLia SDK callbacks are passed back to Lua through callLua.
 */
public class AppActivity extends Cocos2dxActivity implements HandleLuaCall {
    static private final String TAG = "TANK-AppActivity";
    /**
     * Set at the start of onCreate and read by SdkAdapter, so it stays null until the first
     * onCreate runs.
     */
    public static AppActivity appActivity = null;
    /**
     * Filled from the SDK login message; it stays null until a login callback arrives.
     */
    public static String openId;


    /**
     * Native entry point wrapped by callLua; its string result is returned unchanged.
     */
    private static native String nativeCallLua(String cmd);

    private static native boolean nativeIsLandScape();

    private static native boolean nativeIsDebug();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the static instance is already set for anything the
        // base setup reaches.
        appActivity = this;
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.setHandleLuaCall(this);

        // The native side chooses the axis; either way the screen still follows the sensor within
        // landscape or portrait.
        if (nativeIsLandScape()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The order matters: the SDK is set up first, the Wi-Fi address is read once and cached
        // for getLocalIpAddress, and init fills the product table that recharge uses.
        initSDK();
        hostIPAdress = getHostIpAddress();
        sdkAdapter.init();

        //初始化service
        Log.i(TAG, "启动PushService");
        // The service keeps a single static timer, so starting it again on a later onCreate does
        // not add a second schedule.
        Intent intent = new Intent(this, PushService.class);
        intent.setAction("com.cs.tank.PushService");
        startService(intent);
    }

    /**
     * isSdkInit guards this, so the listener and settings are registered once per activity
     * instance; a recreated activity starts with the flag false and registers again.
     */
    protected void initSDK(){
        if(!isSdkInit) {
            super.setInited(true);
            // Callback codes: 1 is login, 2 is recharge and 3 is logout. Login is reported to Lua
            // as "login,success,<openId>". Both login and logout are queued onto the GL thread.
            PeldeLiaSDK.getInstance().GLInit(this, new PeldeLiaCallbackListener.PeldeLiaSDKCallbackListener() {
                @Override
                public void callback(int what, String msg) {
                    Log.d(TAG, what + "=====" + msg);
                    if (1 == what) {  //登陆回调
                        openId = MyUtil.getJsonPara2(msg,"openId");
                        Log.i(TAG, "get openId = " + openId);
                        final String login = "login,success," + openId;
                        // callLua must run on the GL thread, so the SDK callback only queues the
                        // work.
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            public void run() {
                                callLua(login); //登陆成功，通知游戏
                            }
                        });
                    }else if (3 == what ) {              //退出游戏回调
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            public void run() {
                                callLua("logout");
                            }
                        });
                    } else if (2 == what) {         //充值回调
                        // Recharge results are only logged; nothing is sent to Lua.
                        Log.i(TAG, "收到充值callback");
                    }
                }
            });
            PeldeLiaSDK.getInstance().GLIsFloatButton(false);
            PeldeLiaSDK.getInstance().GLLanguage("ar");
            PeldeLiaSDK.getInstance().GoogleInit();

            isSdkInit = true;
        }
    }

    boolean isSdkInit = false;

    @Override
    protected void onResume() {
        super.onResume();
        // The SDK resume hook runs only when the active network is Wi-Fi, or Ethernet where the
        // platform defines it; mobile data does not count.
        if(isNetworkConnected()) PeldeLiaSDK.getInstance().onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseWakeLock();
        PeldeLiaSDK.getInstance().onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The SDK gets the result first; results it reports as handled never reach the base
        // activity.
        if (PeldeLiaSDK.getInstance().handleActivityResult(requestCode, resultCode, data)) {
            return ;
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // 可接受的网络类型：WIFI，以及（如存在）以太网
            ArrayList<Integer> networkTypes = new ArrayList<Integer>();
            networkTypes.add(ConnectivityManager.TYPE_WIFI);
            // 通过反射取出以太网类型
            try {
                // The Ethernet type constant is read by reflection. If the field is absent, only
                // Wi-Fi is accepted; an access failure is rethrown unchecked.
                Field f = ConnectivityManager.class.getDeclaredField("TYPE_ETHERNET");
                networkTypes.add(f.getInt(null));
            } catch (NoSuchFieldException nsfe) {
            }
            catch (IllegalAccessException iae) {
                throw new RuntimeException(iae);
            }
            if (networkInfo != null && networkTypes.contains(networkInfo.getType())) {
                return true;
            }
        }
        return false;
    }

    static SdkAdapter sdkAdapter = new SdkAdapter();

    /**
     * Placeholder value until onCreate stores the Wi-Fi address.
     */
    static String hostIPAdress = "0.0.0.0";

    public String getHostIpAddress() {
        WifiManager wifiManager = (WifiManager) this.getSystemService(WIFI_SERVICE);
        // The int holds the first octet in its low byte, so the octets are taken from the lowest
        // byte to the highest: 0x0100A8C0 gives 192.168.0.1.
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        return (ipAddress & 0xFF) + "." +
                ((ipAddress >> 8) & 0xFF) + "." +
                ((ipAddress >> 16) & 0xFF) + "." +
                (ipAddress >> 24 & 0xFF);
    }

    public static String getLocalIpAddress() {
        return hostIPAdress;
    }

    public static String callLua(String cmd) {
        return nativeCallLua(cmd);
    }


    @Override
    public String handleLuaCall(String message) {
        Log.d(TAG, "在java中处理lua的调用：" + message);
        // Fields are split on plain commas with the command name first, so arguments cannot
        // contain commas; each branch reads its arguments by fixed position.
        String[] arr = message.split(",");
        String cmd = arr[0];
        Log.d(TAG, "收到lua命令：" + cmd);
        String result = "";
        if (SdkAdapter.lua_cmd_recharge.equals(cmd)) {
            result = sdkAdapter.recharge(arr[1], arr[2]);
        } else if (SdkAdapter.lua_cmd_login.equals(cmd)) {
            result = sdkAdapter.login(arr[1]);
        } else if (SdkAdapter.lua_cmd_get_para.equals(cmd)) {
            result = sdkAdapter.getPara(arr[1]);
        } else if (SdkAdapter.lua_cmd_send_game_info.equals(cmd)) {
            // Fields 4 and 5 must parse as integers (level and server id); money is always passed
            // as 0.
            result = sdkAdapter.sendGameInfo(arr[1],arr[2],arr[3],Integer.parseInt(arr[4]),Integer.parseInt(arr[5]),arr[6],0);
        } else if (SdkAdapter.lua_cmd_logout_cb.equals(cmd)) {
            result = sdkAdapter.logoutCB(arr[1]);
        } else if (SdkAdapter.lua_cmd_exit_cb.equals(cmd)) {
            result = sdkAdapter.exitCB(arr[1]);
        } else if (SdkAdapter.lua_cmd_show_exit_dialog.equals(cmd)) {
            result = sdkAdapter.showExitDialog(arr[1]);
        }else if ("gameInitOk".equals(cmd)) {
            // Only marks the base activity as initialized and returns an empty string.
            super.setInited(true);
        }else if ("notify".equals(cmd)) { // 消息推送
            // parseNotify gets the whole message rather than the split fields, because notify text
            // uses its own separator and may contain commas.
            result = this.parseNotify(message);
        }else if("setScreenLight".equals(cmd)){
            Log.d(TAG, "setScreenLight:" + arr[1]);
            // Any value other than "true" releases the lock.
            if("true".equals(arr[1]))  this.acquireWakeLock();
            else this.releaseWakeLock();
        } else {
            // Unknown commands return "-1,cmd not found!" followed by the command name.
            result = "-1,cmd not found!" + cmd;
        }
        return result;
    }

    /**
     * Fallback for keys that SdkAdapter.getPara does not handle: model and imei get fixed answers,
     * and any other key gets "<key> not found".
     */
    public String getPara(String key) {
        if ("model".equals(key)) {
            return "android";
        } else if ("imei".equals(key)) {
            return "0000";
        }
        return key + " not found";
    }

    /**
     * Non-null only while this activity holds a lock it created; releaseWakeLock clears it, so a
     * later acquire creates a new lock.
     */
    private PowerManager.WakeLock wakeLock = null;
    public void acquireWakeLock() {
        Log.d(TAG, "acquireWakeLock");
        // A second acquire while a lock is held does nothing, so calls do not stack.
        if (wakeLock == null) {
            Log.d(TAG, "acquireWakeLock 2222 ");
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

            wakeLock = powerManager.newWakeLock(
                    PowerManager.ON_AFTER_RELEASE |
                            PowerManager.FULL_WAKE_LOCK,
                    "TagTankGame");
            wakeLock.acquire();
        }
    }

    public void releaseWakeLock() {
        Log.d(TAG, "releaseWakeLock");
        // The field is cleared only after a held lock has been released.
        if (wakeLock != null && wakeLock.isHeld()) {
            Log.d(TAG, "releaseWakeLock 222");
            wakeLock.release();
            wakeLock = null;
        }
    }

    //______________________notify___________begin__________________

    public String parseNotify(String notifyJson) {
        // Drops the 7 characters of "notify," and splits the rest on "|||" into title, content,
        // subtext and count. For example, "notify,Hi|||Body|||Sub|||3" posts the title Hi with
        // count 3. Missing parts become null, and a non-numeric count stays 0.
        String msg = notifyJson.substring(7);
        String[] arry = msg.split("\\|\\|\\|");
        String title = (arry.length>0)? arry[0]:null;
        String content = (arry.length>1)?arry[1]:null;
        String subText = (arry.length>2)?arry[2]:null;
        int number = 0;
        if(arry.length>3){
            try{
               number = Integer.parseInt(arry[3]);
            }catch(NumberFormatException e){
               e.printStackTrace();
            }
        }

        MyUtil.pushNotify(this, title, content ,subText,number);
        return "1";
    }

    //______________________notify___________end__________________

}
