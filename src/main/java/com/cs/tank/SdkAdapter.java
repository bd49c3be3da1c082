/*
 * Carries out the Lua commands routed from AppActivity against the game SDK and answers
 * configuration queries. Most methods return "1" at once and hand the SDK call to another thread:
 * recharge runs on the UI thread and login on the GL thread. recharge relies on the static
 * price-to-product table filled by init; AppActivity calls init in onCreate, and recharge calls it
 * too if the table is still null. Keys that getPara does not recognize fall through to the
 * AppActivity instance, so that instance must already exist.
 */
package com.cs.tank;

import android.os.Looper;
import android.util.Log;

import com.peldelia.gamelunesdk.PeldeLiaSDK;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class SdkAdapter {
    public static final String channel = "peldelia";
    public static final String appName = "tank";
    public static final String appId = "xxx";
    public static final String rechargeType = "3001";

    public final static String lua_cmd_login = "login";
    public final static String lua_cmd_recharge = "recharge";
    public final static String lua_cmd_get_para = "getPara";
    public final static String lua_cmd_send_game_info = "sendGameInfo";
    public final static String lua_cmd_logout_cb = "logoutCB";
    public final static String lua_cmd_exit_cb = "exitCB";
    public final static String lua_cmd_show_exit_dialog = "showExitDialog";


    public String getPara(String key) {
        if ("appId".equals(key))
            return appId;
        else if ("appName".equals(key))
            return appName;
        else if ("channel".equals(key))
            return channel;
        else if ("rechargeType".equals(key))
            return rechargeType;
        return AppActivity.appActivity.getPara(key);
    }

    public void init() {
        Log.i("peldelia-pay", "初始化SdkAdapter");
        // Each key is the price in cents, an underscore and the product type taken from the order
        // id; each value is a product suffix. Calling init again rebuilds the whole table.
        product_seqs_map = new HashMap<String, String>();
        product_seqs_map.put("99_2", "pack1");
        product_seqs_map.put("499_2", "pack2");
        product_seqs_map.put("999_2", "pack3");
        product_seqs_map.put("2999_2", "pack4");
        product_seqs_map.put("4999_2", "pack5");
        product_seqs_map.put("6999_2", "pack6");
        product_seqs_map.put("9999_2", "pack7");

        product_seqs_map.put("599_1", "monthly");

        product_seqs_map.put("99_3", "limited1");
        product_seqs_map.put("499_3", "limited2");
        product_seqs_map.put("999_3", "limited3");

    }

    /**
     * Static, so it outlives any single activity instance; it is null until init runs.
     */
    static Map<String, String> product_seqs_map = null;

    public String recharge(final String oid, final String pri) {  //orderId, price
        if (product_seqs_map == null) {
            init();
        }
        AppActivity.appActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                // The order id is split on '_'. Field 5 is the product type, so the id needs at
                // least six fields. Order "a_b_c_d_e_2" with price "499" gives
                // com.peldelia.tankwars.android.pack2. A pair with no mapping gives the suffix
                // "null".
                String[] arr = oid.split("_");
                String productId = arr[5];
                Log.i("peldelia-pay", "调用充值：" + oid);
                String itemId = "com.peldelia.tankwars.android."+product_seqs_map.get(pri + "_"+ productId);
                Log.i("peldelia-pay", "itemId：" + itemId);
                Map<String, Object> order = new HashMap<String, Object>();
                order.put("itemId", itemId);
                Map<String, String> extra = new HashMap<String, String>();
                extra.put("currency", "USD");
                int price = Integer.parseInt(pri);
                // Price is given in cents: 499 gives 4.99 and 9999 gives 99.99.
                String priceStr = (price / 100) + "." + (price % 100);
                Log.i("peldelia-pay", "priceStr：" + priceStr);
                extra.put("price", priceStr);
                extra.put("other", oid);
                extra.put("orderId", oid);
                order.put("extra", extra);
                PeldeLiaSDK.getInstance().GLPay(AppActivity.appActivity, itemId, order);
            }
        });
        return "1";
    }

    public String login(String uname) {
        // The SDK login runs on the GL thread and uname is not read. The outcome arrives later
        // through the callback registered in AppActivity.
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            public void run() {
                PeldeLiaSDK.getInstance().GLLogin();
            }
        });
        return "1";
    }

    /**
     * 游戏内用户信息提交
     *
     * @param cmd
     * @param roleId
     * @param roleName
     * @param roleLevel
     * @param serverId
     * @param serverName
     * @param money
     * @return
     */
    public String sendGameInfo(String cmd, String roleId, String roleName, int roleLevel, int serverId, String serverName, int money) {
        // Only these two command names trigger SDK events; any other name is accepted and still
        // returns 1.
        if ("guideOver".equals(cmd)){
            PeldeLiaSDK.getInstance().GLEventMonitorForGuide(roleId, serverId+"", null);
        }else if ("openRecharge".equals(cmd)){
            PeldeLiaSDK.getInstance().GLEventMonitorForOpenProductList();
        }
        return "1";
    }

    public String logoutCB(String notused) {
        // Opens the SDK user center and returns 99 instead of the 1 that the other methods return.
        PeldeLiaSDK.getInstance().GLUserCenter();
        return "99"; 
    }

    /**
     * Both exit handlers only return 1.
     */
    public String exitCB(String data) {
        return "1";
    }

    public String showExitDialog(String data) {
        return "1";
    }

}
