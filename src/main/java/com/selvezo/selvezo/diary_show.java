/*
 * Shows one diary entry with its replies, and lets the user attach images, post a reply and run
 * share or admin actions. onCreate fills the views from a local SQLite row in the table picked by
 * the "n" extra. When online, a worker fetches the entry and hands the JSON to mhandler (what 6),
 * which fills fields, builds the admin menu, caches fields back into that row, and starts download
 * threads that post each image as what 4. Offline, replies come from the cached "list" column.
 * Picking an image goes getimg, then the permission callback, then onActivityResult 101, which
 * uploads it, records it in file_list and posts what 5. submit later sends those names with the
 * reply text.
 */
package com.selvezo.selvezo;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class diary_show extends AppCompatActivity {
    /**
     * Recreated on every showmenu call and kept in a field so the item click listener can dismiss
     * it.
     */
    private class_popwindow menuWindow = null;
    /**
     * Stays null until a what-6 message arrives. showmenu treats null and empty the same way: no
     * actions available.
     */
    private List<menu> adminmenu_list = null;
    /**
     * Set on the main thread before the reply worker starts, so extra taps on a submit button
     * start no second post. The worker resets it once the response is parsed.
     */
    private boolean isSubmit;
    private String id;
    /**
     * Server-side names of uploaded images, in upload order. A worker appends to it after each
     * successful upload, and submit joins it into the "img" parameter.
     */
    private List <imgfile> file_list;
    /**
     * Created fresh for each upload in onActivityResult. It is dismissed by handler case 5 on
     * success, or by the upload worker or the read-failure branch otherwise.
     */
    ProgressDialog prsdlg;
    /**
     * Sequence counter that gives each uploaded image an imgid, starting at 0 and rising by one
     * for each successful upload.
     */
    private int imgfile_n;
    ArrayAdapter < menu > arr_adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestFeature must run before setContentView adds content, or the framework throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // From Lollipop on, the layout extends under a transparent status bar. The statusBarView
        // spacer, sized below, fills that strip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(Integer.MIN_VALUE);
            window.setStatusBarColor(Color.TRANSPARENT);

        }
        setContentView(R.layout.activity_diary_show);
        //获取状态栏高度
        int sys_status_height = 0;
        // Looks up the platform's status bar height resource by name. A result of 0 means not
        // found, so the height stays 0 and the spacer collapses.
        int resourceId=getResources().getIdentifier("status_bar_height","dimen","android");
        if(resourceId>0){
            sys_status_height=getResources().getDimensionPixelSize(resourceId);
        }
        View statusBar = findViewById(R.id.statusBarView);
        ViewGroup.LayoutParams layoutParams = statusBar.getLayoutParams();
        // The existing params object is changed in place before the first layout pass, so the
        // spacer takes this height when it is laid out.
        layoutParams.height = sys_status_height;
        //上传的图片
        file_list=new ArrayList();
        imgfile_n=0;
        isSubmit=false;
        Intent it=getIntent();
        // Both extras go through Integer.parseInt. A missing or non-numeric value throws
        // NumberFormatException here. For example, n "3" and id "42" read row 42 of table
        // #@__diary_3.
        id=it.getStringExtra("id");
        final String n=it.getStringExtra("n");
        Log.i("TAG", "onCreate:");
        class_sql my_class_sql = new class_sql(MainActivity.getcontext());
        Cursor cursor=my_class_sql.get("select * from #@__diary_" + Integer.parseInt(n) + " where id=" + Integer.parseInt(id));
        Log.i("TAG", "onCreate:6666");
        // Everything, including the network fetch, is inside this branch. With no matching row,
        // the views keep their layout defaults and nothing is fetched.
        if(cursor.getCount()>0 && cursor.moveToFirst()){
            ((TextView)findViewById(R.id.title)).setText(cursor.getString(cursor.getColumnIndex("title")));
            ((TextView)findViewById(R.id.id)).setText(cursor.getString(cursor.getColumnIndex("id")));
            ((TextView)findViewById(R.id.organ)).setText(cursor.getString(cursor.getColumnIndex("organ")));
            ((TextView)findViewById(R.id.text)).setText(cursor.getString(cursor.getColumnIndex("text")));
            ((TextView)findViewById(R.id.wg)).setText(cursor.getString(cursor.getColumnIndex("wg")));
            ((TextView)findViewById(R.id.name)).setText(cursor.getString(cursor.getColumnIndex("man")));
            ((TextView)findViewById(R.id.tele)).setText(cursor.getString(cursor.getColumnIndex("tele")));
            ((TextView)findViewById(R.id.date)).setText(Html.fromHtml(" "+cursor.getString(cursor.getColumnIndex("date"))));
            // The reply box (relay) starts hidden. Case 6 shows it only when the server sends ifre
            // 1.
            RelativeLayout lay=findViewById(R.id.adminlay);
            lay.setVisibility(View.GONE);
            LinearLayout lay2=findViewById(R.id.relay);
            lay2.setVisibility(View.GONE);
            // A result of 1 or 2 counts as online. Any other value falls back to the cached reply
            // list.
            if(class_p.is3GorWifi(MainActivity.getcontext())==1 || class_p.is3GorWifi(MainActivity.getcontext())==2){//连网从网络获取
                Log.i("TAG", "获取网上的");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                try
                {
                // Runs on a worker because Android forbids network calls on the main thread.
                String restr=class_p.posturlJson(MainActivity.getcontext(), "/diary/show/" + id);
                JSONObject rejson =new JSONObject(new JSONTokener(restr));
                Log.i("TAG", "restr："+restr);
                    // Code 0 is success, 3 means the login has expired, and any other code shows
                    // the server's own msg.
                    if (rejson.getInt("code") == 0) {
                        Message msg=Message.obtain();
                        msg.what=6;
                        // n and id travel in arg1 and arg2 so the handler can write the cache back
                        // to this exact table and row.
                        msg.arg1=Integer.parseInt(n);
                        msg.arg2=Integer.parseInt(id);
                        msg.obj=rejson;
                        mhandler.sendMessage(msg);
                    }
                    else
                    {
                        if(rejson.getInt("code")==3)//注册失效
                        {
                            // Looper.prepare and class_p.loop let this worker thread show a toast.
                            // The loop quits once the toast's time has passed, and the thread ends.
                            Looper.prepare();
                            class_p.Toast (MainActivity.getcontext(), "你的登陆已过期，请重新登陆", Toast.LENGTH_SHORT, 1);
                            class_p.loop();
                        }else{
                            Looper.prepare();
                            class_p.Toast  ( getApplicationContext(), rejson.getString("msg"), Toast.LENGTH_SHORT, 1);
                            class_p.loop();
                        }
                    }

                        }
                        catch (JSONException e){ e.printStackTrace(); }
                        }
                }).start();

            }else{
                Log.i("TAG", "获取本地");
                // The offline path shows only title, date and text for each reply, with no images.
                // A null list column skips replies entirely.
                if (cursor.getString(cursor.getColumnIndex("list")) != null) {
                    try {
                        Log.i("TAG", "kkkkk"+cursor.getString(cursor.getColumnIndex("list")));
                        JSONArray re = new JSONArray(cursor.getString(cursor.getColumnIndex("list")));
                        for(int index=0;index<re.length();index++) {
                            View subView = View.inflate(MainActivity.getcontext(), R.layout.activity_diary_show_re, null);
                            LinearLayout mLin=findViewById(R.id.re);
                            ((TextView) subView.findViewById(R.id.title)).setText(re.getJSONObject(index).getString("title"));
                            ((TextView) subView.findViewById(R.id.date)).setText(re.getJSONObject(index).getString("date"));
                            ((TextView) subView.findViewById(R.id.re)).setText(Html.fromHtml(re.getJSONObject(index).getString("text")));
                            mLin.addView(subView);
                        }
                    }
                    catch (JSONException e){ e.printStackTrace(); }
                }
            }
        }
        // Closed after both branches. The network worker never touches the cursor; it captures
        // only n and id.
        cursor.close();
    }
    /**
     * Created without a Looper argument, so it binds to the main thread that builds the activity,
     * and all view changes from workers go through here. what 6 shows the fetched detail, 4 adds a
     * downloaded image, and 5 adds an uploaded thumbnail.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 6://显示详情
                    try
                    {
                    // Any missing key throws JSONException and ends this case at that point. Later
                    // steps such as the admin menu, reply box and cache write are then skipped.
                    // Title, text and date stay as read from the local row.
                    JSONObject rejson = (JSONObject)msg.obj;
                    ((TextView)findViewById(R.id.wg)).setText(rejson.getString("wg"));
                    ((TextView)findViewById(R.id.name)).setText(rejson.getString("man"));
                    ((TextView)findViewById(R.id.tele)).setText(rejson.getString("tele"));
                    // split takes a regex, so the pipe is escaped. "a.jpg|b.jpg" gives two
                    // downloads. An empty string gives one empty element, so one request goes to
                    // the bare home_file prefix.
                    final String[] img=rejson.getString("img").split("\\|");
                        Log.i("TAG5", "onCreate_WebView: "+rejson.getString("img"));
                        final LinearLayout imggrp=findViewById(R.id.imggroup);
                        // One worker downloads the entry's images in sequence and posts each as
                        // what 4, so they appear in img order.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                            for(int i=0;i<img.length;i++){
                                Message msg=Message.obtain();
                                msg.what=4;
                                msg.obj=new imgviewandbm(imggrp,class_p.geturlBitmap(MainActivity.home_file+img[i]));
                                mhandler.sendMessage(msg);
                            }

                            }
                        }).start();
                    //回复部分
                        final LinearLayout mLin=findViewById(R.id.re);
                    JSONArray re=rejson.getJSONArray("list");
                    for(int reIndex=0;reIndex<re.length();reIndex++) {
                        View subView = View.inflate(MainActivity.getcontext(), R.layout.activity_diary_show_re, null);
                        ((TextView) subView.findViewById(R.id.title)).setText(re.getJSONObject(reIndex).getString("title"));
                        ((TextView) subView.findViewById(R.id.date)).setText(re.getJSONObject(reIndex).getString("date"));
                        ((TextView) subView.findViewById(R.id.re)).setText(Html.fromHtml(re.getJSONObject(reIndex).getString("text")));
                        // Each reply gets its own image group and its own download thread.
                        // Replies' images load in parallel, but in order within each reply.
                        final LinearLayout reimggrp=subView.findViewById(R.id.reimggroup);
                        final String[] reimg=re.getJSONObject(reIndex).getString("img").split("\\|");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for(int i=0;i<reimg.length;i++){
                                    Message msg=Message.obtain();
                                    msg.what=4;
                                    msg.obj=new imgviewandbm(reimggrp,class_p.geturlBitmap(MainActivity.home_file+reimg[i]));
                                    mhandler.sendMessage(msg);
                                }

                            }
                        }).start();
                        // The row is added in this same handler call, so it is attached before any
                        // what-4 message for its images is handled.
                        mLin.addView(subView);
                    }
                        //可用操作
                        adminmenu_list = new ArrayList<menu>();
                        JSONArray editlist=rejson.getJSONArray("edit");
                        for(int editIndex=0;editIndex<editlist.length();editIndex++) {
                            adminmenu_list.add(new menu(editlist.getJSONObject(editIndex).getString("url"), editlist.getJSONObject(editIndex).getString("text")));
                        }
                        if(rejson.getInt("ifre")==1){
                            LinearLayout lay=findViewById(R.id.relay);
                            lay.setVisibility(View.VISIBLE);
                        }
                        //缓存
                        class_sql my_class_sql = new class_sql(MainActivity.getcontext());
                        ContentValues cValue = new ContentValues();
                        cValue.put("wg", rejson.getString("wg"));
                        cValue.put("man", rejson.getString("man"));
                        cValue.put("tele", rejson.getString("tele"));
                        cValue.put("list", rejson.getString("list"));
                        my_class_sql.updt("#@__diary_" + msg.arg1, cValue, "id=" + msg.arg2);
                    }

                    catch (JSONException e){ e.printStackTrace(); }
                    break;
                case 4://显示图片
                    imgviewandbm mobj=(imgviewandbm)msg.obj;
                    // A failed download arrives as a null bitmap and is skipped, leaving no empty
                    // slot.
                    if(mobj.mBitmap!=null) {
                        ImageView m_img = new ImageView(diary_show.this);
                        m_img.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT));
                        // Keeps the image's aspect ratio, so its height follows the width it gets.
                        m_img.setAdjustViewBounds(true);
                        m_img.setPadding(10,2,10,2);
                        m_img.setImageBitmap(mobj.mBitmap);
                        mobj.mLin.addView(m_img);
                    }
                    break;
                case 5://绘制上传的图片
                    prsdlg.setMessage("图片上传成功");
                    Bitmap bm=(Bitmap) msg.obj;
                    // Each upload becomes a 70x70 dp tile, with 5 dp side padding, in imggrp.
                    LinearLayout lout=findViewById(R.id.imggrp);
                    RelativeLayout relout=new RelativeLayout(MainActivity.getcontext());
                    RelativeLayout.LayoutParams outParams=new RelativeLayout.LayoutParams(class_p.dp2pix(diary_show.this,70),class_p.dp2pix(diary_show.this,70));
                    relout.setLayoutParams(outParams);
                    ImageView img1=new ImageView(MainActivity.getcontext());
                    LinearLayout.LayoutParams out2Params=new LinearLayout.LayoutParams(class_p.dp2pix(diary_show.this,70),class_p.dp2pix(diary_show.this,70));
                    img1.setLayoutParams(out2Params);
                    img1.setPadding(class_p.dp2pix(diary_show.this,5),0,class_p.dp2pix(diary_show.this,5),0);
                    img1.setImageBitmap(class_p.thumbitmap(bm,70,70));
                    relout.addView(img1);
                    lout.addView(relout);
                    Log.i("TAG", "onClick: "+file_list.size());
                    // file_list already holds this image, because the worker adds it before
                    // posting. The add button hides once size reaches 4, so a fourth upload is the
                    // last one offered.
                    if(file_list.size()>3){
                        ImageView imgmore=findViewById(R.id.upimg);
                        imgmore.setVisibility(View.GONE);
                    }
                    // Recycled only after the thumbnail is built from it. The upload worker is
                    // done with it by the time it posts this message.
                    bm.recycle();
                    prsdlg.dismiss();
                    break;
                default: super.handleMessage(msg);
            }
        }
    };
    public void showmenu(View v)
    {
        Log.i("TAG", "menu0000");
        // A two-item popup: menu_1 copies a share link, and menu_2 lists server-provided admin
        // actions.
        menuWindow = new class_popwindow(MainActivity.getcontext(), R.layout.activity_diary_show_menu, new int[] {R.id.menu_1,R.id.menu_2}, new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // This local id is the clicked view's id and hides the field, so the entry id must
                // be read as diary_show.this.id.
                int id = v.getId();
                switch (id)
                {
                    case R.id.menu_1:
                        ClipboardManager myClipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                        // The share link ends with this entry's id.
                        ClipData myClip = ClipData.newPlainText("text", "http://diary.example/s/dr/show/"+diary_show.this.id);
                        assert myClipboard != null;
                        myClipboard.setPrimaryClip(myClip);
                        class_p.Toast(diary_show.this,"已经复制成功",Toast.LENGTH_SHORT,2);
                        menuWindow.dismiss();
                        break;
                    case R.id.menu_2:
                        // Null when the detail never arrived, for example offline or on a failed
                        // fetch.
                        if(adminmenu_list==null || adminmenu_list.size()==0){
                            class_p.Toast(MainActivity.getcontext(),"没有可用操作",Toast.LENGTH_SHORT,1);
                        }else {
                            // Labels are built in the same order as adminmenu_list, so the chosen
                            // index i maps back to that action's key.
                            String[] menu_array = new String[adminmenu_list.size()];
                            for (int i = 0; i < adminmenu_list.size(); i++) {
                                menu_array[i] = adminmenu_list.get(i).value;
                            }
                            new AlertDialog.Builder(diary_show.this).setTitle("请选择")
                                    .setSingleChoiceItems(menu_array, -1,
                                            new DialogInterface.OnClickListener() {
                                                // Choosing an item posts its url at once, without
                                                // confirmation. The toast style is 2 for code 0 and
                                                // 1 otherwise, and the activity finishes whatever
                                                // the code.
                                                public void onClick(final DialogInterface dialog, final int i) {
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                String restr = class_p.posturlJson(diary_show.this, adminmenu_list.get(i).key);
                                                                Log.i("TAG", "adminedit" + restr);
                                                                JSONObject rejson = new JSONObject(new JSONTokener(restr));
                                                                Looper.prepare();
                                                                class_p.Toast(diary_show.this, rejson.getString("msg"), Toast.LENGTH_SHORT, rejson.getInt("code") == 0 ? 2 : 1);
                                                                diary_show.this.finish();
                                                                dialog.dismiss();
                                                                class_p.loop();
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }).start();
                                                }
                                            }
                                    ).show();
                            // The popup closes while the choice dialog stays open. This break
                            // leaves the switch, so the one below runs only on the no-actions
                            // branch.
                            menuWindow.dismiss();
                            break;
                        }
                        break;
                }

            }

        });
        Log.i("TAG", "menu111");
        menuWindow.showAtLocation(v, Gravity.TOP | Gravity.RIGHT, 0, 0);
    }
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //如果按的是返回键，则不处理
        if (resultCode!=RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // 101 is the request code that getimg and onRequestPermissionsResult use to launch the
            // picker.
            case 101:
                try {
                    prsdlg = new ProgressDialog(diary_show.this);
                    prsdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    prsdlg.setCancelable(false);// 设置是否可以通过点击Back键取消
                    prsdlg.setMessage("正在上传图片···");
                    prsdlg.show();
                    Log.i("TAG", "onActivityResult: 1111111");
                    // The full image is decoded on the main thread. A null result is turned into
                    // an IOException so that it shares the read-failure branch below.
                    final Bitmap bm = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                    if (bm == null) throw new IOException("图片无法解码");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                        try
                        {
                            // On code 0, the server's image name is stored with the next
                            // imgfile_n, and the bitmap goes to case 5, which dismisses the dialog
                            // and recycles it. Every failure path recycles and dismisses here
                            // instead.
                            String restr= class_p.postImg(MainActivity.getcontext(), bm, "/user/upimg");
                            JSONObject rejson =new JSONObject(new JSONTokener(restr));
                            Log.i("TAG", "run: "+restr);
                            if (rejson.getInt("code") == 0) {
                                file_list.add(new imgfile(rejson.getString("img"),imgfile_n++));
                                Message msg=Message.obtain();
                                msg.what=5;
                                msg.obj=bm;
                                mhandler.sendMessage(msg);
                            }
                            else {
                                if(rejson.getInt("code")==3)//注册失效
                                {
                                    Looper.prepare();
                                    bm.recycle();
                                    prsdlg.dismiss();
                                    class_p.Toast (MainActivity.getcontext(), "你的登陆已过期，请重新登陆", Toast.LENGTH_SHORT, 1);
                                    class_p.loop();
                                }else{
                                    Looper.prepare();
                                    bm.recycle();
                                    prsdlg.dismiss();
                                    class_p.Toast  ( MainActivity.getcontext(), rejson.getString("msg"), Toast.LENGTH_SHORT, 1);
                                    class_p.loop();
                                }
                            }

                        }
                            catch (JSONException e){ e.printStackTrace(); bm.recycle(); prsdlg.dismiss(); }

                        }
                    }).start();
                } catch (IOException e) {
                    e.printStackTrace();
                    // The dialog was shown before the read, so this path must dismiss it too.
                    prsdlg.dismiss();
                    class_p.Toast(diary_show.this, "图片读取失败", Toast.LENGTH_SHORT, 1);
                }
                break;

        }
    }
    /**
     * Shared by several buttons. The pressed one sets the ok code: ok1 gives 1, ok8 gives 8, ok9
     * gives 9, and any other view gives 0.
     */
    public void submit(View v)
    {

        final String retext=((EditText)findViewById(R.id.retext)).getText().toString();
        final int ok;
        if(v.getId()==R.id.ok1){
            ok=1;
        }else if(v.getId()==R.id.ok8){
            ok=8;
        }else if(v.getId()==R.id.ok9){
            ok=9;
        }else{
            ok=0;
        }
        // Checked before any network call. The length counts UTF-16 units, so "hello" (5) is
        // rejected, while ten Chinese characters pass.
        if(retext==null || retext.length()<10){
            class_p.Toast(this,"内容不能少于10个字",Toast.LENGTH_SHORT,1);
            return;
        }
        if(isSubmit==false) {
            isSubmit=true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        Map<String, String> params = new HashMap<String,String>();
                        params.put("id", id);
                        params.put("re", retext);
                        params.put("ok", String.valueOf(ok));
                        String img = "";
                        // Each name is followed by a pipe. Names a and b give "a|b|", and an empty
                        // list gives "".
                        for (int i = 0; i < file_list.size(); i++) {
                            img = img + file_list.get(i).img + "|";
                        }
                        params.put("img", img);
                        String restr = class_p.postForm(MainActivity.getcontext(), "/diary/savere", params);
                        JSONObject rejson =new JSONObject(new JSONTokener(restr));
                        Log.i("TAG", "run: "+restr);
                        // Reset before the code is checked, so a reply the server rejected can be
                        // sent again.
                        isSubmit=false;
                        if (rejson.getInt("code") == 0) {
                            Looper.prepare();
                            class_p.Toast(diary_show.this, rejson.getString("msg"), Toast.LENGTH_SHORT, 1);
                            // On success the page closes after the toast is queued.
                            diary_show.this.finish();
                            class_p.loop();
                        }
                        else
                        {
                            if(rejson.getInt("code")==3)//注册失效
                            {
                                Looper.prepare();
                                class_p.Toast (diary_show.this, "你的登陆已过期，请重新登陆", Toast.LENGTH_SHORT, 1);
                                class_p.loop();
                            }else{
                                Looper.prepare();
                                class_p.Toast  ( diary_show.this, rejson.getString("msg"), Toast.LENGTH_SHORT, 1);
                                class_p.loop();
                            }
                        }

                    }
                    catch (JSONException e){ e.printStackTrace(); }

                }
            }).start();
        }
    }
    /**
     * Without read permission, this requests it with code 86 and returns.
     * onRequestPermissionsResult then opens the picker if permission is granted.
     */
    public void getimg(View v)
    {
        int cont=0;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.i("TAG", "getimg: 是否有读取相册的权限=没有");
            cont=1;
        }
        if (cont==1) {
            Log.i("TAG", "getimg: 准备申请权限");
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},86);
            return;
        }
        // The chosen image comes back to onActivityResult with request code 101.
        Intent it=new Intent(Intent.ACTION_GET_CONTENT);
        it.setType("image/*");
        startActivityForResult(it, 101);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 86) {
            Log.i("TAG", "onRequestPermissionsResult: 申请权限");
            // Only the first entry is checked, matching the single permission asked for in getimg.
            if(permissions.length > 0 && grantResults.length > 0 && permissions[0].equals("android.permission.READ_EXTERNAL_STORAGE") && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                Intent it = new Intent(Intent.ACTION_GET_CONTENT);
                it.setType("image/*");
                startActivityForResult(it, 101);
            }else{
                class_p.Toast(diary_show.this, "你没有打开读取图片的权限", Toast.LENGTH_SHORT, 1);
            }
        }
    }
    public void goback(View v)
    {
        finish();
    }
    /**
     * Pairs a server-side image name with its upload sequence number. submit joins only img.
     */
    public  class imgfile
    {
        public String img; public int imgid;
        public imgfile(String img,int imgid)
        {
            this.img=img;this.imgid=imgid;
        }
    }
    /**
     * key is the url posted when the action is chosen, and value is its label. toString returns
     * the label, which is what list-based widgets such as ArrayAdapter display.
     */
    public class menu
    {
        public menu(String key,String value)
        {
            this.key=key;this.value=value;
        }
        public String key;
        public String value;
        @Override
        public String toString() { return value; }
     }
    /**
     * Carries a target layout and a downloaded bitmap from a worker to handler case 4. The bitmap
     * may be null.
     */
    public class imgviewandbm
    {
        public LinearLayout mLin;
        public Bitmap mBitmap;
        public imgviewandbm(LinearLayout mLin,Bitmap mBitmap)
        {
            this.mLin=mLin;
            this.mBitmap=mBitmap;
        }
    }
}
