/*
 * Runs in the background and listens for connectivity changes from onCreate until onDestroy. On a
 * change where class_p.is3GorWifi reports 1 or 2, it checks whether the app's process is in the
 * background. Depending on noauto, it then starts a thread that reads the largest document id from
 * the local database, sends it to the server and posts a notification when the reply carries a
 * long enough message. noauto comes from the start intent; MainActivity starts the service with it
 * set to "1".
 */
package com.selvezo.selvezo;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity_service extends Service {
    /**
     * Once set to true it is never reset while this instance lives; true means poll only while the
     * app is in the background.
     */
    private boolean noauto = false;   //是否自动推送消息

    @Override
    public IBinder onBind(Intent intent) {
        Log.v("TAG", "ServiceDemo onBind");
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        Log.v("TAG", "ServiceDemo onCreate");
        super.onCreate();
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the service.
        registerReceiver(Netlinknow, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v("TAG", "ServiceDemo onStartCommand");
        // The try covers a null intent, which the system passes when it restarts a sticky service;
        // noauto then keeps its current value.
        try {
            if ("1".equals(intent.getStringExtra("noauto"))) {  //只有手动自动的时候才"始终"接收
                noauto = true; //不自动推送信息
            }
        } catch (Exception e) {
        }
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(Netlinknow);
    }

    private BroadcastReceiver Netlinknow = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            Log.i("TAG", "onReceive: 收到网络变化通知");
            if (class_p.is3GorWifi(context) == 1 || class_p.is3GorWifi(context) == 2){    //代表wifi或4g已联网状态
                boolean isBackground = false;
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
                // Only the entry whose process name equals the package name counts; if none
                // matches, isBackground stays false.
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    Log.i("TAG", "onReceive: 进程" + appProcess.processName);
                    if (appProcess.processName.equals(context.getPackageName())) {
                        if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                            Log.i("后台", appProcess.processName);
                            isBackground = true;
                        }
                    }
                }
                Log.i("TAG", "onReceive: 是滞在后台" + isBackground);
                // With noauto false, every qualifying change polls; with noauto true, as
                // MainActivity starts it, polling happens only while the process is in the
                // background.
                if (!noauto || isBackground) {   //是否后台转前台，手动更新的时候一直更新
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                int fid = 0;
                                class_sql my_class_sql = new class_sql(context);
                                // fid stays 0 when the query returns no row, and it is then sent
                                // as the last path segment of the tip request.
                                Cursor maxv = my_class_sql.get("select max(id) from #@__doc");
                                if (maxv.getCount() > 0) {
                                    if (maxv.moveToFirst()) {
                                        fid = maxv.getInt(0);
                                    }
                                }
                                maxv.close();
                                String restr = class_p.posturlJson(context, "/user/tip/" + fid);
                                Log.i("TAG", "run: " + restr);
                                JSONObject rejson = new JSONObject(new JSONTokener(restr));
                                if (rejson.getInt("code") == 0) {   //返回成功
                                    // A message of five characters or fewer is ignored. A longer
                                    // one becomes a notification that opens MainActivity, and
                                    // notify id 0 makes each one replace the last.
                                    if (rejson.getString("msg").length() > 5) {           //发条通知
                                        Notification notify = new Notification.Builder(context)
                                                .setSmallIcon(R.mipmap.ic_launcher)
                                                .setTicker("郧阳网格有新信息:" + rejson.getString("msg"))
                                                .setContentTitle("郧阳网格")
                                                .setContentText(rejson.getString("msg"))
                                                .setDefaults(Notification.DEFAULT_ALL)
                                                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0))
                                                .setNumber(1)
                                                .getNotification();

                                        notify.flags |= Notification.FLAG_AUTO_CANCEL; // FLAG_AUTO_CANCEL表明当通知被用户点击时，通知将被清除。
                                        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                                        // 通过通知管理器来发起通知。ID区分通知
                                        manager.notify(0, notify);
                                    }
                                }
                            } catch (JSONException e) {
                                // A malformed reply is only logged, and the next qualifying
                                // connectivity change tries again.
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        }
    };
}
