/*
 * Edits the user's name and phone number. It pre-fills both fields from the local main table,
 * validates the input and posts it to /user/edit on a worker thread. On success it writes the same
 * values to the main row with _id 1 and closes; on failure it shows the server's msg text.
 */
package com.selvezo.selvezo;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class user_edit extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 透明状态栏
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // From Lollipop on, the content is drawn behind a transparent status bar, so a placeholder
        // view is sized below to keep the layout clear of it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            //取消状态栏透明
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS|WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            //添加Flag把状态栏设为可绘制模式
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE );
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //设置状态栏背景色
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_user_edit);
        int sys_status_height = 0;
        // getIdentifier returns 0 when the resource is missing, in which case the placeholder
        // height stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            sys_status_height = getResources().getDimensionPixelSize(resourceId);
        }
        View statusBar =findViewById(R.id.statusBarView);
        ViewGroup.LayoutParams layoutParams = statusBar.getLayoutParams();
        // The height is changed on the existing params object during onCreate, before the first
        // layout pass.
        layoutParams.height = sys_status_height;

        String name = null, tele = null;
        class_sql my_class_sql =new class_sql(MainActivity.getcontext());
        Cursor tok=my_class_sql.get("select name,tele from main");
        // Both values come from the first row; with no row both stay null, and setText(null)
        // leaves the fields empty.
        if(tok.getCount()>0 && tok.moveToFirst()) {
            name = tok.getString(tok.getColumnIndex("name"));
        }
        if(tok.getCount()>0 && tok.moveToFirst()) {
            tele = tok.getString(tok.getColumnIndex("tele"));
        }
        tok.close();
        EditText etname = findViewById(R.id.name);
        etname.setText(name);
        EditText ettele = findViewById(R.id.tele);
        ettele.setText(tele);
    }

    //保存资料
    public void saveedit(View view) {
        final String name = ((EditText) findViewById(R.id.name)).getText().toString();
        final String tele = ((EditText) findViewById(R.id.tele)).getText().toString();
        // length() counts characters, so any two characters pass this check, not only Chinese
        // ones.
        if(name.length()<2) { //用户汉字少于2个
            class_p.Toast(MainActivity.getcontext(),"姓名不能少于2个汉字",Toast.LENGTH_SHORT,3);
        }else {
            // Requires exactly 11 digits starting with 1 and then 3 to 9: 13912345678 passes,
            // while 12912345678 or a number with spaces or a country prefix fails.
            Pattern t = Pattern.compile("^1[3-9]\\d{9}$"); //电话
            if (!t.matcher(tele).matches()) { //电话号码格式不正确
                class_p.Toast(MainActivity.getcontext(), "手机号码填写不正确", Toast.LENGTH_SHORT, 3);
            } else { //电话号码格式正确
                // The request runs off the main thread; name and tele are final so the Runnable
                // can capture them.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("name", name);
                            params.put("tele", tele);
                            String restr= class_p.postForm(MainActivity.getcontext(),"/user/edit", params);
                            Log.i("TAG", "run: "+restr);
                            JSONObject rejson = new JSONObject(new JSONTokener(restr));
                            if(rejson.getInt("code")==0){
                                class_sql my_class_sql =new class_sql(MainActivity.getcontext());
                                ContentValues cValue =new ContentValues();
                                cValue.put("name",name);
                                cValue.put("tele",tele);
                                // The local copy is updated only after the server reports code 0,
                                // and only for the row with _id 1.
                                my_class_sql.updt("main",cValue,"_id=1");
                                // Looper.prepare lets this worker thread create a Toast; the
                                // activity is finished before the looper call.
                                Looper.prepare();
                                class_p.Toast(getApplicationContext(), "资料修改成功", Toast.LENGTH_SHORT, 2);
                                user_edit.this.finish();
                                class_p.loop();
                            } else { //资料修改不成功
                                Looper.prepare();
                                class_p.Toast(getApplicationContext(), rejson.getString("msg"), Toast.LENGTH_SHORT, 1);
                                class_p.loop();
                            }
                        } catch (JSONException e) {e.printStackTrace();}
                    }
                }).start();
            }
        }
    }

    //返回上一页
    public void goback(View view) {
        user_edit.this.finish();
    }
}
