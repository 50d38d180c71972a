/*
 * Composes and submits a new report. onCreate reads m_key, m_value and m_oid from the launching
 * intent, fills a grid spinner from the local #@__wg table, and fills a unit spinner from fixed
 * entries plus the passed unit. Image picking runs from getimg, through permission request 86 when
 * needed, to picker request 101 handled in onActivityResult. That handler uploads on a worker
 * thread and posts message 5 to mhandler, which adds a thumbnail. Image names returned by the
 * server collect in file_list, which submit joins into the form it posts to /diary/new on another
 * worker thread, guarded by isSubmit.
 */
package com.selvezo.selvezo;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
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
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class diary_new extends AppCompatActivity{
    /**
     * Recreated for each upload; shown and dismissed from the main thread, the upload thread and
     * mhandler.
     */
    ProgressDialog prsdlg;
    /**
     * Category key from the intent, sent as the "type" form field in submit.
     */
    private String m_key;
    /**
     * Image names returned by the server, in upload order; its size decides when the add-image
     * button is hidden.
     */
    private List<imgfile> file_list;
    /**
     * Running counter stored as each imgfile's imgid and incremented after every successful
     * upload.
     */
    private int imgfile_n;
    /**
     * Set while a submit request is in flight so a second tap does not start another one.
     */
    private boolean isSubmit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature must come before setContentView, or the window rejects it.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // On API 21 and later the layout is drawn behind a transparent status bar, so the
        // statusBarView placeholder below is sized to the status bar height to keep content
        // beneath it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            //清除透明状态栏和透明导航栏
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            //直接设置透明效果
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_diary_new);
        int sys_status_height = 0;
        // Looks up the platform's status_bar_height dimen; if it is not found the height stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            sys_status_height = getResources().getDimensionPixelSize(resourceId);
        }
        View statusBar = findViewById(R.id.statusBarView);
        ViewGroup.LayoutParams layoutParams = statusBar.getLayoutParams();
        layoutParams.height = sys_status_height;
        file_list = new ArrayList<imgfile>();
        imgfile_n = 0;
        isSubmit = false;
        Intent it = getIntent();
        m_key = it.getStringExtra("m_key");
        String m_value = it.getStringExtra("m_value");
        String m_oid = it.getStringExtra("m_oid");
        Log.i("TAG", "onCreate: "+m_key+m_value+m_oid);
        Spinner spinner = findViewById(R.id.wg);
        List<menu> wg_list = new ArrayList<menu>();
        class_sql my_class_sql = new class_sql(MainActivity.getcontext());
        // Each cursor row's id and name columns become a menu key and display value.
        Cursor row = my_class_sql.get("select * from #@__wg");
        // Placeholder with key "0", which submit rejects as "no grid chosen".
        wg_list.add(new menu("0","选择网格"));
        while (row.moveToNext()){
            wg_list.add(new menu(row.getString(row.getColumnIndex("id")),row.getString(row.getColumnIndex("name"))));
        }
        ArrayAdapter<menu> wg_adapter = new ArrayAdapter<menu>(MainActivity.getcontext(),R.layout.spinner_input_text,wg_list);
        wg_adapter.setDropDownViewResource(R.layout.spinner_item_menu);
        spinner.setAdapter(wg_adapter);
        spinner.setSelection(0,true);
        Spinner spinner2 = findViewById(R.id.organ);
        List<menu> org_list = new ArrayList<menu>();
        Log.i("TAG", "onCreate: "+m_oid);
        // Key "-1" is the placeholder submit rejects. The "1" entry is added only when the passed
        // oid is not "1", so that key never appears twice. For example, m_oid "1" gives three
        // entries (-1, 1, 0), while m_oid "7" gives four (-1, 7, 1, 0).
        org_list.add(new menu("-1","选择受理单位"));
        org_list.add(new menu(m_oid,m_value));
        if(!m_oid.equals("1")){
            org_list.add(new menu("1","所在乡镇受理"));
        }
        org_list.add(new menu("0","纯信息不受理"));
        ArrayAdapter<menu> org_adapter = new ArrayAdapter<menu>(MainActivity.getcontext(),R.layout.spinner_input_text,org_list);
        org_adapter.setDropDownViewResource(R.layout.spinner_item_menu);
        spinner2.setAdapter(org_adapter);
        spinner2.setSelection(0,true);
    }
    /**
     * Spinner item pair: ArrayAdapter displays toString, so value is the shown text, and submit
     * reads key back from the selected item.
     */
    public class menu{
        public String key;

        @Override
        public String toString() {
            return value;
        }

        public String value;
        public menu(String k,String v){
            key = k;
            value = v;
        }
    }
    /**
     * One uploaded image: the server's name for it and its upload index.
     */
    public class imgfile{
        public String img;
        public int imgid;
        public imgfile(String i,int index){
            img = i;
            imgid = index;
        }
    }
    /**
     * Created as a field while the activity is built on the main thread, so handleMessage runs
     * there. Message 5 carries the uploaded bitmap to turn into a thumbnail.
     */
    private Handler mhandler=new Handler() {
        //重写消息处理的方法
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 5: // 在这里可以进行UI操作
                    prsdlg.setMessage("图片上传成功");
                    Bitmap bm = (Bitmap)msg.obj;
                    LinearLayout lout = findViewById(R.id.imggrp);
                    RelativeLayout relout = new RelativeLayout(MainActivity.getcontext());
                    // Each thumbnail sits in a 70dp square RelativeLayout as a 70dp ImageView with
                    // 5dp padding left and right, appended to the imggrp row.
                    RelativeLayout.LayoutParams outParams = new RelativeLayout.LayoutParams(class_p.dp2pix(diary_new.this,70),class_p.dp2pix(diary_new.this,70));
                    relout.setLayoutParams(outParams);
                    ImageView img1 = new ImageView(MainActivity.getcontext());
                    LinearLayout.LayoutParams out2Params = new LinearLayout.LayoutParams(class_p.dp2pix(diary_new.this,70),class_p.dp2pix(diary_new.this,70));
                    img1.setLayoutParams(out2Params);
                    img1.setPadding(class_p.dp2pix(diary_new.this,5),0,class_p.dp2pix(diary_new.this,5),0);
                    img1.setImageBitmap(class_p.thumbitmap(bm,70,70));

                    relout.addView(img1);
                    lout.addView(relout);
                    Log.i("TAG", "onClick: "+file_list.size());
                    // The new image was added to file_list before the message was sent, so after
                    // the fourth successful upload the size is 4 and the add button is hidden,
                    // capping a report at four images.
                    if(file_list.size()>3)
                    {
                        ImageView iv = findViewById(R.id.upimg);
                        iv.setVisibility(View.GONE);
                    }
                    // The source bitmap is recycled on this success path; the failure branches in
                    // onActivityResult recycle it themselves.
                    bm.recycle();
                    prsdlg.dismiss();
                     break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for picker request 101 is handled; other codes and
        // cancellations fall through untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 101:
                    try {
                        prsdlg = new ProgressDialog(this);
                        //设置进度条风格为圆形
                        prsdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        //设置ProgressDialog 不可取消
                        prsdlg.setCancelable(false);
                        //设置ProgressDialog 的提示信息并显示
                        prsdlg.setMessage("正在上传图片···");
                        prsdlg.show();
                        Log.i("TAG", "onActivityResult: 1111111");
                        // The picked image is decoded here on the main thread; a null bitmap is
                        // turned into an IOException so it takes the same read-failure path.
                        final Bitmap bm = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                        if (bm == null) throw new IOException("图片无法解码");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    // Reply code 0 means success and carries the stored name in
                                    // "img"; code 3 means the login has expired; any other code
                                    // shows the server's "msg".
                                    String restr = class_p.postImg(MainActivity.getcontext(),bm,"/user/upimg");
                                    JSONObject rejson = new JSONObject(new JSONTokener(restr));
                                    Log.i("TAG", "run: "+restr);
                                    if(rejson.getInt("code")==0) {
                                        file_list.add(new imgfile(rejson.getString("img"),imgfile_n++));
                                        Message msg = Message.obtain();
                                        msg.what = 5;
                                        msg.obj = bm;
                                        mhandler.sendMessage(msg);
                                    }else if(rejson.getInt("code")==3){
                                        // Looper.prepare gives this worker thread a looper so a
                                        // Toast can be created off the main thread; class_p.loop
                                        // is then called after it.
                                        Looper.prepare();
                                        bm.recycle();
                                        prsdlg.dismiss();
                                        class_p.Toast(MainActivity.getcontext(),"你的登陆已过期，请重新登陆",Toast.LENGTH_SHORT,1);
                                        class_p.loop();
                                    }else{
                                        Looper.prepare();
                                        bm.recycle();
                                        prsdlg.dismiss();
                                        class_p.Toast(MainActivity.getcontext(),rejson.getString("msg"),Toast.LENGTH_SHORT,1);
                                        class_p.loop();
                                    }
                                }catch(JSONException e) {
                                    e.printStackTrace();
                                    bm.recycle();
                                    prsdlg.dismiss();
                                }
                            }
                        }).start();
                        break;
                    } catch (IOException e) {
                        e.printStackTrace();
                        prsdlg.dismiss();
                        class_p.Toast(getApplicationContext(),"图片读取失败",Toast.LENGTH_SHORT,1);
                    }
            }

        }
    }
    public void submit(View v){
        // Name and phone are read without checks; only grid, unit, title and text are validated
        // below.
        String name = ((EditText)findViewById(R.id.name)).getText().toString();
        String tele = ((EditText)findViewById(R.id.tele)).getText().toString();
        menu m_wg = (menu)((Spinner)findViewById(R.id.wg)).getSelectedItem();
        final String wg = m_wg.key;
        menu m_menu = (menu)((Spinner)findViewById(R.id.organ)).getSelectedItem();
        final String oid = m_menu.key;
        final String title = ((EditText)findViewById(R.id.title)).getText().toString();
        final String text = ((EditText)findViewById(R.id.text)).getText().toString();
        // Checks run in order and stop at the first failure: grid chosen, unit chosen, title at
        // least 10 characters, text at least 20 characters. For example, a 9-character title shows
        // the title toast even if the text is also too short.
        if(wg.equals("0"))
            class_p.Toast(getApplicationContext(),"请选择网格号",Toast.LENGTH_SHORT,3);
        else if(oid.equals("-1"))
            class_p.Toast(getApplicationContext(),"请选择受理单位",Toast.LENGTH_SHORT,3);
        else if(title.length()<10)
            class_p.Toast(getApplicationContext(),"标题至少输入10个字",Toast.LENGTH_SHORT,3);
        else if(text.length()<20)
            class_p.Toast(getApplicationContext(),"内容至少输入20个字",Toast.LENGTH_SHORT,3);
        else if(!isSubmit){
            isSubmit = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        Map<String,String> params = new HashMap<String, String>();
                        params.put("wg", wg);
                        params.put("man", name);
                        params.put("tele", tele);
                        params.put("type",m_key);
                        params.put("title",title);
                        params.put("oid", oid);
                        params.put("text",text);
                        String img = "";
                        // Names are joined with a trailing separator: images a and b give "a|b|",
                        // and no images give "".
                        for(int i = 0;i<file_list.size();i++){
                            img = img + file_list.get(i).img + "|";
                        }
                        params.put("img",img);
                        String restr = class_p.postForm(MainActivity.getcontext(),"/diary/new",params);
                        JSONObject rejson = new JSONObject(new JSONTokener(restr));
                        Log.i("TAG", "run: "+restr);
                        // Cleared once the reply has been parsed, so a failed request still allows
                        // another submit attempt.
                        isSubmit = false;
                        if(rejson.getInt("code")==0){
                            Looper.prepare();
                            class_p.Toast(MainActivity.getcontext(),rejson.getString("msg"),Toast.LENGTH_SHORT,2);
                            // On success the activity is finished before the worker's loop is
                            // entered, so the toast is shown over the previous screen.
                            finish();
                            class_p.loop();
                        }else if(rejson.getInt("code")==3){
                            Looper.prepare();
                            class_p.Toast(MainActivity.getcontext(),"你的登陆已过期，请重新登陆",Toast.LENGTH_SHORT,1);
                            class_p.loop();
                        }else{
                            Looper.prepare();
                            class_p.Toast(MainActivity.getcontext(),rejson.getString("msg"),Toast.LENGTH_SHORT,1);
                            class_p.loop();
                        }
                    }catch(JSONException e) {
                        e.printStackTrace();
                    }
                }}).start();
        }
    }
    /**
     * Request code 86 pairs with onRequestPermissionsResult, and 101 pairs with onActivityResult;
     * with permission already granted the picker opens directly.
     */
    public void getimg(View v){
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
        {
            Log.i("TAG", "getimg: 是否有读取相册的权限=没有");
            Log.i("TAG", "getimg: 准备申请权限");
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},86);
        }else {
            Intent it = new Intent(Intent.ACTION_GET_CONTENT);
            it.setType("image/*");
            startActivityForResult(it, 101);
        }
    }
    @Override

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode ==86)
        {
            Log.i("TAG", "onRequestPermissionsResult: 申请权限");
            // The picker opens only if the first returned permission is READ_EXTERNAL_STORAGE and
            // it was granted; any other outcome shows a toast instead.
            if(permissions.length > 0 && grantResults.length > 0 && permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                Intent it = new Intent(Intent.ACTION_GET_CONTENT);
                it.setType("image/*");
                startActivityForResult(it, 101);
            }
            else
                class_p.Toast(MainActivity.getcontext(),"你没有打开读取图片的权限",Toast.LENGTH_SHORT,1);
        }
    }
    /**
     * Click handler that closes the screen without submitting anything.
     */
    public void goback(View v){
        finish();
    }
}
