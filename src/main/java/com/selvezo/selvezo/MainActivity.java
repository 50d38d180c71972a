/*
 * Hosts the main tabbed screen, built from parallel arrays of fragment classes, icons and labels.
 * Each tab carries a tip label that shows a count and is hidden when the tab is chosen. onCreate
 * stores the activity in a static field that other classes read through getcontext(), starts
 * MainActivity_service, registers a download-complete receiver and may schedule a daily update
 * check. Worker threads pass server replies to mhandler, which sets tab tips and offers a new
 * version. download queues the APK and keeps its id in SharedPreferences, and the receiver
 * installs it only if its signatures match this app's.
 */
package com.selvezo.selvezo;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends AppCompatActivity {
    /**
     * Set in onCreate and read through getcontext() by Login, this class and its callbacks. It
     * holds null until the first onCreate and afterwards the most recently created instance.
     */
    private static MainActivity context;
    private FragmentTabHost mTabHost;
    public static String home_url = "http://oa.example/app";
    public static String home_file = "http://oa.example/";
    /**
     * Kept static so the permission callback, which runs after the dialog has closed, can still
     * download the URL that the update reply gave.
     */
    public static String downurl;
    //    选项卡
    private LayoutInflater layoutInflater;
    /**
     * fragmentArray, mImageViewArray and mTextViewArray are read at the same index for one tab, so
     * they must keep the same length and order; the loop count comes from mTextViewArray alone.
     */
    private Class fragmentArray[] = {diary_main.class, tele.class, user.class, job_main.class, mdhj_main.class};
    private int mImageViewArray[] = {R.drawable.tab_2, R.drawable.tab_3, R.drawable.tab_4, R.drawable.tab_5, R.drawable.tab_6};
    private String mTextViewArray[] = {"民情", "队伍", "我的", "文件", "矛盾"};


    public static MainActivity getcontext() {
        return context;
    }              //返回

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // As on the login screen, the theme must come before super.onCreate and the no-title
        // request before setContentView.
        setTheme(R.style.AppTheme_Blu);
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);// 设置状态栏透明
            // Unlike the login screen, only the status bar is made transparent and drawn under;
            // the navigation bar keeps its own background.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_main);
//        获取状态栏高度
        int sys_status_height = 0; //状态栏的高度
        // getIdentifier returns 0 when the platform has no such dimension, which leaves the height
        // at 0 and collapses the placeholder view.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            sys_status_height = getResources().getDimensionPixelSize(resourceId);
        }
        //动态改变布局====
        View statusBar = findViewById(R.id.statusBarView);
        ViewGroup.LayoutParams layoutParams = statusBar.getLayoutParams();
        // The statusBarView placeholder gets the status bar's height, so with the fullscreen
        // layout flag above, the tab content starts below the transparent bar instead of under it.
        layoutParams.height = sys_status_height;
        // Assigned before anything else reads getcontext(), including the update check and the
        // delayed runnable below.
        context = this;
        //实例化布局对象
        layoutInflater = LayoutInflater.from(this);
        //实例化TabHost对象，得到TabHost
        mTabHost = findViewById(android.R.id.tabhost);
        // setup must run before addTab; each tab's fragment is placed in the R.id.content
        // container.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.content);
        //得到fragment的个数
        int count = mTextViewArray.length;
        // For tab i, the label is both the tab tag and the indicator text, and fragmentArray[i] is
        // the content class.
        for (int i = 0; i < count; i++) {
            //为每一个Tab按钮设置图标、文字和内容
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(mTextViewArray[i]).setIndicator(getTabItemView(i));
            //将Tab按钮添加进Tab选项卡中
            mTabHost.addTab(tabSpec, fragmentArray[i], null);
        }
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() { //选项卡改变时，消除提示信息
            @Override
            public void onTabChanged(String s) {
                // Hides the tip on the newly selected tab, so a count set by mhandler stays
                // visible only until that tab is opened.
                TextView imgv = mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab()).findViewById(R.id.tabtip);
                if (imgv.getVisibility() == View.VISIBLE) {
                    imgv.setVisibility(View.INVISIBLE);
                }
            }
        });
//===获取新版本等============
        if (class_p.sessionId != null && (class_p.is3GorWifi(MainActivity.getcontext()) == 1 || class_p.is3GorWifi(MainActivity.getcontext()) == 2)){    //代表wifi或4g已联网状态
            class_sql my_class_sql = new class_sql(MainActivity.getcontext());
            Cursor tok = my_class_sql.db().rawQuery("select noupdata from main", null);
            String token_usr = null;
            if (tok.getCount() > 0) {
                if (tok.moveToFirst()) {
                    // noupdata receives the date when the user cancels the update dialog. A cancel
                    // earlier today leaves the same yyyy-MM-dd string here, so the check is
                    // skipped until the date changes. With no row, token_usr stays null, equals
                    // gives false and the check runs.
                    token_usr = tok.getString(tok.getColumnIndex("noupdata"));
                }
            }
            tok.close();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String dateNowStr = sdf.format(new Date());
            Log.i("TAG", "onCreate: 今天是否检查更新="+dateNowStr.equals(token_usr));
            if (!dateNowStr.equals(token_usr)) {
//每天第一次启动时延时10s检查是否需要更新
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        update(0);
                    }
                }, 10000);
            }
        }
//=============启动后台程序========
        Intent it = new Intent(this, MainActivity_service.class);
        // MainActivity_service sees "1" in this extra and then polls the server only while the app
        // process is in the background.
        it.putExtra("noauto", "1");
        startService(it);
//            =============注册下载完成广播=====
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }


    //    处理返回
    private Handler mhandler = new Handler() {
        // The handler is created on the main thread together with the activity, so handleMessage
        // runs there even though worker threads send the messages. what 5 carries an update reply
        // object, and what 6 carries a notification text.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    try {
                        JSONObject rejson = (JSONObject) msg.obj;
                        // The m1 count goes on the tip of tab 0 and the m2 count on the tip of tab
                        // 2; a zero or negative value leaves that tip as it was.
                        if (rejson.getInt("m1") > 0) {
                            TextView tv1 = mTabHost.getTabWidget().getChildAt(0).findViewById(R.id.tabtip);
                            tv1.setText(rejson.getString("m1"));
                            tv1.setVisibility(View.VISIBLE);
                        }
                        if (rejson.getInt("m2") > 0) {
                            TextView tv1 = mTabHost.getTabWidget().getChildAt(2).findViewById(R.id.tabtip);
                            tv1.setText(rejson.getString("m2"));
                            tv1.setVisibility(View.VISIBLE);
                        }
                        // Saved before the dialog is shown, so the download can still use it after
                        // a permission prompt.
                        downurl = rejson.getString("down");
                        Log.i("TAG", "handleMessage: " + class_p.vercomp(rejson.getString("version"), class_p.getVersion()));
                        // A positive class_p.vercomp result of the server version against the
                        // installed one is treated as newer and opens the dialog.
                        if (class_p.vercomp(rejson.getString("version"), class_p.getVersion()) > 0) {  //是否新版
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getcontext(), AlertDialog.THEME_DEVICE_DEFAULT_DARK); //第二个参数，西安背景不透明
                            builder.setTitle("郧阳网格");
                            builder.setMessage(rejson.getString("msg"));
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Without write-storage permission, the request goes out with
                                    // code 0x56 and the download resumes in
                                    // onRequestPermissionsResult; with the permission, it starts
                                    // at once.
                                    if (ContextCompat.checkSelfPermission(MainActivity.getcontext(),
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        Log.i("TAG", "getimg: 是否有读取相册的权限=没有");
                                        Log.i("TAG", "getimg: 准备申请权限");
                                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0x56);  //写存储权限
                                    } else {
                                        download(downurl);
                                    }
                                }
                            });
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancelling stores today's date in noupdata of the row with
                                    // _id 1, which the check in onCreate compares with to skip
                                    // further checks today.
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                    String dateNowStr = sdf.format(new Date());
                                    class_sql my_class_sql = new class_sql(MainActivity.getcontext());
                                    ContentValues cValue = new ContentValues();
                                    cValue.put("noupdata", dateNowStr);
                                    my_class_sql.updt("main", cValue, "_id=1");
                                }
                            });
                            builder.show();
                        } else {
                            // arg1 carries update's isShowmsg, so the up-to-date toast appears
                            // only for a check started with a positive value, never for the daily
                            // one.
                            if (msg.arg1 > 0) {
                                class_p.Toast(MainActivity.getcontext(), "已经是最新版本", Toast.LENGTH_SHORT, 2);
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 6:
                    // Tapping the notification opens MainActivity. notify id 0 makes each new
                    // notification replace the previous one.
                    Notification notify = new Notification.Builder(MainActivity.getcontext())
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setTicker("郧阳网格有新信息需要处理")
                            .setContentTitle("郧阳网格")
                            .setContentText(msg.obj.toString())
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setContentIntent(PendingIntent.getActivity(MainActivity.getcontext(), 0, new Intent(MainActivity.getcontext(), MainActivity.class), 0))
                            .setNumber(1)
                            .getNotification();

                    notify.flags |= Notification.FLAG_AUTO_CANCEL; // FLAG_AUTO_CANCEL表明当通知被用户点击时，通知将被清除。
                    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // 通过通知管理器来发起通知。ID区分通知
                    manager.notify(0, notify);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0x56) {
            Log.i("TAG", "onRequestPermissionsResult: 申请权限");
            // Only the first permission and result are read, matching the single permission
            // requested with 0x56. A denial, or an empty result from an interrupted prompt, shows
            // a toast instead of downloading.
            if (permissions.length > 0 && grantResults.length > 0 && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                download(downurl);
            } else {
                class_p.Toast(MainActivity.getcontext(), "你没有允许存储APK", Toast.LENGTH_SHORT, 1);
            }
        }
    }

    //=========下载新版=============================
    public void download(String downurl) {
        // The APK goes to the public Downloads directory as selvezo.apk, with a notification
        // during the download and after it completes.
        DownloadManager manager = (DownloadManager) getcontext().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downurl));
        request.setDescription("更新郧阳网格");
        request.allowScanningByMediaScanner();
        request.setVisibleInDownloadsUi(true);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "selvezo.apk");
        long reference = manager.enqueue(request);
        SharedPreferences sPreferences = getcontext().getSharedPreferences("downloadplato", Context.MODE_PRIVATE);
        // commit writes the id at once; the receiver later reads it from the same file and key to
        // find this download.
        sPreferences.edit().putLong("plato", reference).commit();
    }

    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //停止监听
            context.unregisterReceiver(this);

            DownloadManager downloadManager = (DownloadManager) MainActivity.getcontext().getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            // With no stored id the filter uses 0. Together with the success-status filter, a
            // failed or unknown download yields no row, and filePath stays "".
            query.setFilterById(MainActivity.getcontext().getSharedPreferences("downloadplato", Context.MODE_PRIVATE).getLong("plato", 0));
            query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
            Cursor c = downloadManager.query(query);
            String filePath = "";
            if (c.moveToFirst()) {
                filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            }
            c.close();
            Log.i("TAG", "======文件名称=====" + filePath);
            if (!isSignedLikeThisApp(filePath.replace("file://", ""))) {
                class_p.Toast(MainActivity.getcontext(), "安装包校验失败", Toast.LENGTH_SHORT, 1);
                return;
            }
            Intent i1 = new Intent(Intent.ACTION_VIEW);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                Uri apkUri = FileProvider.getUriForFile(MainActivity.getcontext(), MainActivity.getcontext().getPackageName() + ".provider", new File(filePath.replace("file://", "")));
                i1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i1.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                i1.setDataAndType(Uri.parse(filePath), "application/vnd.android.package-archive");
            }
            MainActivity.this.startActivity(i1);
        }
    };

    /**
     * Returns true only when the archive parses, has at least one signature, declares this app's
     * package name and has a signature array equal to the installed app's, element by element in
     * order. For example, an APK with this package name but signed with another key gives unequal
     * arrays and false.
     */
    private boolean isSignedLikeThisApp(String apkPath) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    //    监听网络是否连接
    private BroadcastReceiver Netlinknow = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("TAG", "onReceive: 收到网络变化通知");
            if (class_p.is3GorWifi(MainActivity.getcontext()) == 1 || class_p.is3GorWifi(MainActivity.getcontext()) == 2){    //代表wifi或4g已联网状态
                boolean isBackground = false;
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    if (appProcess.processName.equals(context.getPackageName())) {
                        if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                            Log.i("后台", appProcess.processName);
                            isBackground = true;
                        }
                    }
                }
                Log.i("TAG", "onReceive: 是滞在后台" + isBackground);
                if (isBackground) {   //是否后台转前台
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String restr = class_p.posturlJson(MainActivity.getcontext(), "/usr/tip");
                                Log.i("TAG", "run: " + restr);
                                JSONObject rejson = new JSONObject(new JSONTokener(restr));
                                if (rejson.getInt("code") == 0) {   //返回成功
                                    if (rejson.getString("msg").length() > 5) {
                                        Message msg = Message.obtain();
                                        msg.what = 6;
                                        msg.obj = rejson.getString("msg");
                                        mhandler.sendMessage(msg);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        }
    };

    //    开机自启
    public static class BootReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Starts MainActivity when the device finishes booting; FLAG_ACTIVITY_NEW_TASK is
            // needed because a receiver's context is not an activity.
            if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
                Intent intent2 = new Intent(context, MainActivity.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent2);
            }
        }
    }

    /**
     * Inflates one tab indicator from the icon and label at index; the tabtip view inside it is
     * what mhandler and the tab-change listener show and hide.
     */
    private View getTabItemView(int index) {
        View view = layoutInflater.inflate(R.layout.activity_tabhost_item, null);
        ImageView imageview = view.findViewById(R.id.tabimage);
        imageview.setImageResource(mImageViewArray[index]);
        TextView textview = view.findViewById(R.id.textview);
        textview.setText(mTextViewArray[index]);
        return view;
    }

    public void user(View v) {
        Intent it = new Intent(getApplicationContext(), user.class);
        startActivity(it);
    }

    public void tele(View v) {
        Intent it = new Intent(getApplicationContext(), tele.class);
        startActivity(it);
    }

    public void serch(View v) {
        Intent it = new Intent(getApplicationContext(), search.class);
        startActivity(it);
    }


    /**
     * isShowmsg decides whether failure messages and the up-to-date toast reach the user: the
     * daily check passes 0, and any positive value shows both.
     */
    public void update(final int isShowmsg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String restr = class_p.posturlJson(MainActivity.getcontext(), "/user/update");
                    Log.i("TAG", "run: " + restr);
                    JSONObject rejson = new JSONObject(new JSONTokener(restr));
                    // Code 0 hands the whole reply to mhandler as message 5 with isShowmsg in
                    // arg1. Other codes stay on this worker thread, which gets a Looper so the
                    // toast can be made off the main thread.
                    if (rejson.getInt("code") == 0) {
                        Message msg = Message.obtain();
                        msg.what = 5;
                        msg.arg1 = isShowmsg;
                        msg.obj = rejson;
                        mhandler.sendMessage(msg);
                    } else {
                        Looper.prepare();
                        if (isShowmsg > 0) {
                            class_p.Toast(MainActivity.getcontext(), rejson.getString("msg"), Toast.LENGTH_SHORT, 1);
                        }
                        class_p.loop();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Wrapped in try because the receiver may already have unregistered itself after a
        // completed download, and a second unregister throws.
        try {
            unregisterReceiver(downloadCompleteReceiver);  //取消下载完成监听

        } catch (Exception e) {
        }
    }
}
