/*
 * Shows one document from the local database and lets the user open its file, view or upload a
 * sign-off photo, and copy a share link. onCreate fills the header, title and text from the local
 * doc table using the id from the intent, then fetches the sign-off list on a worker thread.
 * Worker threads hand their results to mhandler as Messages, and it updates views on the main
 * thread: what 1 builds the sign-off rows, what 2 shows the downloaded photo, and what 3 asks the
 * user to take one. The camera result returns through onActivityResult, which uploads the photo
 * and then links it to this document by id.
 */
package com.selvezo.selvezo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class doc_show extends AppCompatActivity {

    /**
     * Set to true by mhandler when the sign-off list message arrives.
     */
    private boolean          isGet=false;
    /**
     * Filled by down as MainActivity.home_file plus the row's file column, then opened as a URI.
     */
    private String           doc_url=null;
    /**
     * Kept as a field so the menu click listener can dismiss it; showmenu creates a new one on
     * each call.
     */
    private class_popwindow  menuWindow=null;     //自定义的弹出框类
    /**
     * Shown in onActivityResult before the upload starts; the upload thread dismisses it in every
     * outcome, including a JSON failure.
     */
    ProgressDialog prsdlg;

    /**
     * App Indexing API 客户端
     */
    private GoogleApiClient client;
    /**
     * Document id from the intent extra "id"; the SQL queries, the request paths and the copied
     * share link are all built from it.
     */
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the framework throws, so
        // this call comes first.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);//隐藏标题
        //透明状态栏-------------------
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_doc_show);
        //-----设置状态栏高度-------

        int sys_status_height = 0;
        // Looks up the platform's status bar height resource; if it is not found, the height stays
        // 0 and the placeholder view collapses.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            sys_status_height = getResources().getDimensionPixelSize(resourceId);
        }
        View statusBar = findViewById(R.id.statusBarView);
        ViewGroup.LayoutParams layoutParams = statusBar.getLayoutParams();
        // The params object is changed in place before the first layout pass, so the placeholder
        // reserves exactly the status bar's height under the transparent bar.
        layoutParams.height = sys_status_height;
        Intent it= getIntent();  //获得由其他地方传来的信息
        id=it.getStringExtra("id");
        //------从本地数据库读取文件信息-----------------------
        class_sql my_class_sql =new class_sql(this);
        // sqlEscapeString quotes the id; with no "id" extra, String.valueOf gives "null", so the
        // query compares against 'null'.
        Cursor mycursor = my_class_sql.get("select * from #@__doc where id="+DatabaseUtils.sqlEscapeString(String.valueOf(id)));

        Log.i("TAG", "onCreate:"+mycursor);

        // With no matching row, the header, title and text keep whatever the layout defines.
        if (mycursor.getCount()>0) {
            if(mycursor.moveToFirst()) {
                // The job column is read as text and parsed; a non-numeric value throws
                // NumberFormatException out of onCreate.
                int job = Integer.valueOf( mycursor.getString(mycursor.getColumnIndex("job")) ).intValue();
                String tit= mycursor.getString(mycursor.getColumnIndex("title"));
                String tex= mycursor.getString(mycursor.getColumnIndex("text"));
                //------------------------------
                TextView htiv=findViewById(R.id.header_title);
                // Job values 1, 2 and 3 each pick one fixed header text; any other value leaves
                // the header empty.
                htiv.setText(job==1?"\u653f\u6cd5\u7efc\u6cbb\u6587\u4ef6":(job==2?"\u7cbe\u51c6\u6276\u8d2b\u6587\u4ef6":(job==3?"\u7ec4\u7ec7\u515a\u5efa\u6587\u4ef6":"")));
                TextView titv=findViewById(R.id.doc_title);
                titv.setText(tit);
                TextView titd=findViewById(R.id.down_title);
                // The download label is the title with ".pdf" appended, for example "Plan" becomes
                // "Plan.pdf".
                titd.setText(tit + ".pdf");
                TextView texv=findViewById(R.id.doc_text);
                texv.setText(tex);
            }
        }

        //------后台获取签收列表------------------------------------
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The request runs off the main thread, because Android rejects network calls
                    // made on it.
                    String str=class_p.posturlJson(MainActivity.getcontext(),"/doc/sgt/" + id);
                    JSONObject json = new JSONObject(new JSONTokener(str));
                    Message msg=Message.obtain();
                    msg.what=1;
                    // Only the "list" array is passed on; if it or the reply is not valid JSON,
                    // the JSONException is only logged, no message is sent and no rows appear.
                    msg.obj=json.getJSONArray("list");
                    mhandler.sendMessage(msg);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // Built here but connected only in onStart and released in onStop.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }


    //点击图标下载文件----------------------------
    public void down(View view) {
        // Queries the file column again on every call, so the URL reflects the database at the
        // time of the click.
        class_sql my_class_sql =new class_sql(MainActivity.getcontext());
        Cursor mycursor = my_class_sql.get("select file from #@__doc where id="+DatabaseUtils.sqlEscapeString(String.valueOf(id)));
        // With a row whose file is "a/b.pdf" the URL is home_file + "a/b.pdf"; with no row it is
        // home_file alone.
        doc_url= MainActivity.home_file + ((mycursor.getCount() > 0 && mycursor.moveToFirst())?
                mycursor.getString(mycursor.getColumnIndex("file")):"");
        Log.i("TAG", "getimg: doc_url="+doc_url);

        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(doc_url);
        intent.setData(content_url);
        // Any installed app that accepts ACTION_VIEW for this URI opens it; if none matches,
        // startActivity throws.
        startActivity(intent);
    }


    //显示菜单
    public void showmenu(View anchor){
        Log.i("TAG", "menu0000");
        //实例化弹出菜单
        menuWindow = new class_popwindow(MainActivity.getcontext(), R.layout.activity_doc_show_menu,
                new int[]{R.id.menu_1,R.id.menu_2,R.id.menu_3}, new View.OnClickListener() {
            public void onClick(View v) {
                //菜单项点击处理，处理后关闭弹出框--------------------------------------------

                switch (v.getId()) {
                    case R.id.menu_1:
                        // Menu items reuse the same handlers as the on-screen buttons, then close
                        // the popup.
                        down(v);
                        menuWindow.dismiss();
                        break;
                    case R.id.menu_2:
                        up(v);
                        menuWindow.dismiss();
                        break;
                    case R.id.menu_3:
                        //复制内容到剪切板
                        ClipboardManager myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        // The share link is a fixed prefix followed by this document's id.
                        String text = "http://oa.example/s/dc/show/"+id;
                        ClipData myClip = ClipData.newPlainText("text", text);
                        assert myClipboard != null;
                        myClipboard.setPrimaryClip(myClip);
                        class_p.Toast(doc_show.this, "\u5df2\u7ecf\u590d\u5236\u6210\u529f", Toast.LENGTH_SHORT, 2);
                        menuWindow.dismiss();
                        break;
                }

            }
        });
        Log.i("TAG", "menu111");
        //显示窗口
        //设置layout在PopupWindow中显示的位置,第一个是要依附的控件，Gravity表示放在控件的位置（右上）
        menuWindow.showAtLocation(anchor,Gravity.RIGHT|Gravity.TOP,0,0);
    }

    //上传文件照片-------------------------------
    public void up(View view) {
        // Only when is3GorWifi returns 1 or 2 is the request made; any other value makes the tap
        // do nothing.
        if(class_p.is3GorWifi(doc_show.this)==1||class_p.is3GorWifi(doc_show.this)==2){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // With no file parameter, the reply's img field decides whether to show
                        // the existing photo or ask for one.
                        String restr=class_p.posturlJson(doc_show.this,"/doc/up/"+id);
                        Log.i("TAG", "run: " + restr);
                        JSONObject rejson = new JSONObject(new JSONTokener(restr));
                        if(rejson.getInt("code")==0){
                            // An img value longer than 5 characters is treated as an uploaded
                            // image path; shorter or empty values lead to the upload prompt.
                            if(rejson.getString("img").length()>5){
                                try {
                                    //下载已上传的签批图片--------------------------
                                    Log.i("TAG", "handleMessage: "+ MainActivity.home_file + rejson.getString("img"));
                                    URL url = new URL( MainActivity.home_file + rejson.getString("img"));
                                    BitmapFactory.Options bmpop = new BitmapFactory.Options();
                                    // A sample size of 4 keeps every fourth pixel in each
                                    // direction, so a 1200x1600 image decodes as 300x400, using
                                    // 1/16 of the memory.
                                    bmpop.inSampleSize=4;//采样率
                                    Bitmap bmp = BitmapFactory.decodeStream(url.openStream(),null,bmpop);
                                    Message msg=Message.obtain();
                                    msg.what=2;
                                    msg.obj=bmp;
                                    if (bmp != null) mhandler.sendMessage(msg); //内容无法解码时没有图片可显示
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }else{
                                //需要提交图片-------------------------------
                                Message msg=Message.obtain();
                                msg.what=3;
                                mhandler.sendMessage(msg);

                            }

                        }else {
                            // Code 3 shows a fixed login-expired message; any other nonzero code
                            // shows the server's msg text.
                            if (rejson.getInt("code")==3){
                                // This worker thread has no Looper, so one is prepared before
                                // class_p.Toast and class_p.loop are called here.
                                Looper.prepare();
                                class_p.Toast(doc_show.this, "\u4f60\u7684\u767b\u9646\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u767b\u9646", Toast.LENGTH_SHORT, 1);
                                class_p.loop();
                            }else {
                                Looper.prepare();
                                class_p.Toast(doc_show.this, rejson.getString("msg"), Toast.LENGTH_SHORT, 1);
                                class_p.loop();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }).start();
        }

    }

    /**
     * Created without a Looper argument during activity construction, so it is bound to the main
     * thread and may touch views in handleMessage.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    isGet=true;
                    JSONArray list = (JSONArray) msg.obj;
                    Log.i("TAG", "handleMessage: "+list.toString());
                    for(int i=0;i<list.length();i++){
                        //--每一行内容---------------------------------------------
                        try {
                            final View subView = View.inflate(MainActivity.getcontext(), R.layout.activity_doc_show_item, null);
                            // Rows are appended to this container and nothing here clears it.
                            LinearLayout mLin = findViewById(R.id.getlist);
                            // An ifapp of 0 hides the icon but keeps its space (INVISIBLE); any
                            // other value shows it.
                            int imgif=list.getJSONObject(i).getInt("ifapp");
                            ((ImageView)subView.findViewById(R.id.image)).setVisibility((imgif==0)?View.INVISIBLE:View.VISIBLE);
                            ((TextView)subView.findViewById(R.id.organ)).setText(list.getJSONObject(i).getString("organ"));
                            ((TextView)subView.findViewById(R.id.user)).setText(list.getJSONObject(i).getString("user"));
                            ((TextView)subView.findViewById(R.id.verf)).setText(Html.fromHtml(list.getJSONObject(i).getString("verf")));

                            mLin.addView(subView);
                            //--每一行内容-----------------------
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 2://顶图片
                    //显示签批图片，宽度铺满屏幕--------------------------
                    Bitmap bmp=(Bitmap)msg.obj;
                    Log.i("TAG", "handleMessage: bmp="+bmp);
                    ImageView mimg=findViewById(R.id.upimg);
                    mimg.setImageBitmap(bmp);
                    ViewGroup.LayoutParams params=mimg.getLayoutParams();
                    DisplayMetrics dm=getResources().getDisplayMetrics();
                    int w_screen=dm.widthPixels;
                    params.width=w_screen;
                    // Scales the height so the image keeps its aspect ratio at full screen width:
                    // a 300x400 bitmap on a 1080-pixel-wide screen gets height 400*1080/300 =
                    // 1440.
                    params.height=bmp.getHeight() * w_screen / bmp.getWidth();
                    mimg.setLayoutParams(params);

                    break;
                case 3:
                    //需要提交图片-------------------------------
                    AlertDialog.Builder builder=new AlertDialog.Builder(doc_show.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                    builder.setTitle("\u90e7\u9633\u7f51\u683c");
                    builder.setMessage("\u8be5\u6587\u4ef6\u7b7e\u6279\u56fe\u7247\u6ca1\u6709\u4f20\uff0c\u73b0\u5728\u4e0a\u4f20\u5417\uff1f");
                    builder.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent it = new Intent("android.media.action.IMAGE_CAPTURE");
                            startActivityForResult(it,100);    //拍照的requestCode为100
                        }
                    });
                    builder.setNegativeButton("\u53d6\u6d88",null);
                    builder.show();
                    break;

                default:
                    super.handleMessage(msg);
            }

        }

    };


    //进行照相返回的处理-------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both the OK result and request code 100 are required; a cancelled capture or any other
        // request shows the no-photo toast instead.
        if(resultCode== RESULT_OK && requestCode == 100){
                Log.i("TAG", "run: 666666" );

                //打开加载界面---------------------------------------------------------
                prsdlg=new ProgressDialog(this);
                prsdlg.setProgressStyle(ProgressDialog. STYLE_SPINNER );
                // Not cancelable, so the user cannot back out while the upload thread still holds
                // the bitmap.
                prsdlg.setCancelable(false);// 设置是否可以通过点击Back键取消
                prsdlg.setMessage("\u6b63\u5728\u4e0a\u4f20\u56fe\u7247\u00b7\u00b7\u00b7");
                prsdlg.show();
                //等待动画中····
                //---取图片
                final Bitmap bm=(Bitmap) data.getExtras().get("data");   //获得返回的照片，强制为图片类型
                //--上传照片
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            //----上传照片
                            String restr=class_p.postImg(doc_show.this,bm,"/user/upimg");
                            JSONObject rejson = new JSONObject(new JSONTokener(restr));
                            Log.i("TAG", "run: "+restr);
                            if(rejson.getInt("code")==0) {

                                //---把上传的图片关联到该文件-------
                                String restr2=class_p.posturlJson(doc_show.this,"/doc/up/" + id +"?file="+ rejson.getString("img"));
                                JSONObject rejson2 = new JSONObject(new JSONTokener(restr2));
                                if(rejson2.getInt("code")==0) {
                                    // Every branch recycles the bitmap and dismisses the dialog
                                    // before the toast, and the bitmap is not used after that.
                                    Looper.prepare();
                                    bm.recycle();//释放图片----------------------------------
                                    prsdlg.dismiss();
                                    class_p.Toast(doc_show.this, rejson2.getString("msg"), Toast.LENGTH_SHORT, 1);
                                    class_p.loop();
                                }else {
                                    Looper.prepare();
                                    bm.recycle();//释放图片----------------------------------
                                    prsdlg.dismiss();
                                    class_p.Toast(doc_show.this, rejson2.getString("msg"), Toast.LENGTH_SHORT, 1);
                                    class_p.loop();
                                }

                            }else {
                                // Code 3 gets the fixed login-expired text; any other failure code
                                // shows the server's msg.
                                if (rejson.getInt("code")==3){
                                    Looper.prepare();
                                    bm.recycle();//释放图片----------------------------------
                                    prsdlg.dismiss();
                                    class_p.Toast(doc_show.this, "\u4f60\u7684\u767b\u9646\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u767b\u9646", Toast.LENGTH_SHORT, 1);
                                    class_p.loop();
                                }else {
                                    Looper.prepare();
                                    bm.recycle();//释放图片----------------------------------
                                    prsdlg.dismiss();
                                    class_p.Toast(doc_show.this, rejson.getString("msg"), Toast.LENGTH_SHORT, 1);
                                    class_p.loop();
                                }
                            }


                        } catch (JSONException e) {
                            // On a JSON parse failure the bitmap and dialog are still released,
                            // but no message is shown.
                            e.printStackTrace();
                            bm.recycle();
                            prsdlg.dismiss();
                        }
                    }
                }).start();

        }else {
            // Shown for any result other than a successful capture with request code 100.
            class_p.Toast(this, "\u6ca1\u6709\u62cd\u5230\u7167\u7247", Toast.LENGTH_LONG,1);
        }
    }

    //返回上一页
    public void goback(View view) {
        finish();
    }


    /**
     * App Indexing API 使用的页面动作
     */
    public Action getIndexApiAction() {
        // Describes this page as a completed VIEW action for App Indexing; onStart and onStop each
        // build a new one.
        Thing object = new Thing.Builder()
                .setName("doc_show Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The client is connected before the indexing start call; onStop reverses the order,
        // ending the action before disconnecting.
        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }
}
