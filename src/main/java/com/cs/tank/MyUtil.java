/*
 * Posts a notification that reopens AppActivity, and pulls single values out of JSON text by
 * string search rather than by parsing. pushNotify is called both by AppActivity for Lua-requested
 * notices and by the PushService timer.
 */
package com.cs.tank;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.peldelia.tankwars.R;

public class MyUtil {
    static private final String TAG = "TANK-MyUtil";
    /**
     * Incremented before each post, so every notification gets a new id and none replaces an
     * earlier one; the first id used is 9866.
     */
    public static int notify_seq = 9865;

    public static void pushNotify(Context context,String title, String content ,String subText,int pushCount) {
        Log.i(TAG, "推送通知");
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.icon);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setSubText(subText);
        builder.setNumber(pushCount);
        builder.setAutoCancel(true);
        Intent intent = new Intent(context,AppActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one pending
        // intent, which is updated in place.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        //Attach pendingIntent to your builder object;
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        notificationManager.notify(++notify_seq,notification);
    }

    // 取 "key":value 形式的值，截至下一个 ',' 或 '}'
    public static String getJsonPara1(String json,String key) {
        // Skips the key, its closing quote and the colon. For {"lv":5,"x":1} and the key lv, the
        // value starts at 6 and ends at the comma, giving 5. If the key is absent, indexOf returns
        // -1 and the check below returns an empty string.
        int idx2 = json.indexOf(key) + key.length() + 2;
        if (idx2 < key.length() + 2) return "";
        int end = json.indexOf(",", idx2);
        String val = "";
        // With no later comma, the value runs up to the closing brace.
        if(end == -1) {
            int end2 = json.indexOf("}", idx2);
            val = json.substring(idx2, end2);
        } else {
            val = json.substring(idx2, end);
        }
        val = val.replaceAll("\"", "");
        return val;
    }

    // 取 "key":"value" 形式的字符串值
    public static String getJsonPara2(String json,String key) {
        // Skips the key, its closing quote, the colon and the opening quote: {"openId":"abc"}
        // gives a start of 11 and ends at the next quote, yielding abc. Spaces around the colon
        // break the offset.
        int idx2 = json.indexOf(key) + key.length() + 3;
        if (idx2 < key.length() + 3) return "";
        int end = json.indexOf("\"", idx2);
        String val = json.substring(idx2, end);
        val = val.replaceAll("\"", "");
        return val;
    }

}
