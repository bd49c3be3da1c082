/*
 * Runs in the background and posts fixed daily notifications. The first onStartCommand creates one
 * static timer, which fires after 10 seconds and then every 60 seconds. Each tick formats the
 * current hour and minute and posts every notifyEvents row whose time matches. Repeated starts
 * reuse the timer, and onDestroy cancels and clears it.
 */
package com.cs.tank;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/*
 每分钟检查一次 notifyEvents，到点推送通知；由 AppActivity onCreate 启动。
 */

public class PushService extends Service{
    static private final String TAG = "TANK-PushService";
    /**
     * Shared across service instances; null means no schedule is running.
     */
    static Timer timer = null;


    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG,"onBind(Intent intent)");
        // Returning null means the service cannot be bound; it runs only when started.
        return null;
    }
    @Override
    public void onCreate() {
        Log.i(TAG,"onCreate()");
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId){
        Log.i(TAG,"onStartCommand(final Intent intent, int flags, int startId)");
        if(PushService.timer == null){
            PushService.timer = new Timer();
            PushService.timer.schedule(new TimerTask() {
                public void run() {
                    Log.i(TAG,"=========== PushService run ===========");
                    PushService.this.checkNotifyEvent();
                }
            }, 10000, 60000);
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    public void onDestroy(){
        Log.i(TAG,"onDestroy()");
        // The timer stops with the service; clearing the field lets the next onStartCommand
        // create a timer again.
        if(PushService.timer != null) PushService.timer.cancel();
        PushService.timer = null;
        super.onDestroy();
    }

    public void checkNotifyEvent() {
        Date date = new Date();
        // The match is made at minute granularity in local time, so a row fires on every tick that
        // falls within its minute.
        SimpleDateFormat sf = new SimpleDateFormat("HH:mm");
        String curTime = sf.format(date);
        for(String[] pair : PushService.notifyEvents){
            if( pair[0].equals(curTime)) {
                Log.i(TAG,"推送消息:"+pair[1]);
                // The count is always 0; an empty fourth field gives an empty subtext.
                MyUtil.pushNotify(this, pair[1], pair[2],pair[3],0);
            }
        }
    }

    // 时间, 标题, 内容, 副标题
    static String[][] notifyEvents = {
            { "12:00", "قوة الجنرال", "إعلان القيادة، وصول خطوط الإمداد تم الإرسال فلتقم بإستلامها!","" },
            { "18:00", "قوة الجنرال", "إعلان القيادة، وصول خطوط الإمداد تم الإرسال فلتقم بإستلامها!","" },
            { "14:00", "زعيم العالم", "إجمع القوات وأستعد للحرب!","" },
            { "21:00", "زعيم العالم", "إجمع القوات وأستعد للحرب!","" },
            { "12:27", "فعالية س و ج", "سوف تبداء فعالية س وج إثبت جدارتك و كن صاحب العقل المدبر الأول ذو الحنكة العسكرية", "المتبقي من الوقت 3 دقائق لا تتأخر" },
            { "19:27", "ملك السيطرة", "حرب السيطرة سوف تبداء! حرب من أجل الفوز بلقب ملك السيطرة", "المتبقي من الوقت 3 دقائق لا تتأخر" }
    };

}
