/*
 * Changes the user's password. It checks the two new entries locally, then hashes the old and both
 * new passwords with the username from the main table. The three hashes are sent as query
 * parameters to /user/pass on a worker thread. Success shows a toast and closes the screen;
 * failure shows the server's msg.
 */
package com.selvezo.selvezo;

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

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class user_pass extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 透明状态栏
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Same transparent status bar setup as the profile edit screen, with statusBarView sized
        // to the system bar height, or 0 if the dimension is not found.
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
        setContentView(R.layout.activity_user_pass);
        int sys_status_height = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            sys_status_height = getResources().getDimensionPixelSize(resourceId);
        }
        View statusBar =findViewById(R.id.statusBarView);
        ViewGroup.LayoutParams layoutParams = statusBar.getLayoutParams();
        layoutParams.height = sys_status_height;
    }

    //保存资料
    public void saveedit(View view) {
        final String ypwd = ((EditText) findViewById(R.id.ypwd)).getText().toString();
        final String xpwd1 = ((EditText) findViewById(R.id.xpwd1)).getText().toString();
        final String xpwd2 = ((EditText) findViewById(R.id.xpwd2)).getText().toString();
        // Checks run in order: mismatch first, then minimum length, then the character pattern,
        // each with its own toast.
        if(!xpwd1.equals(xpwd2)) { //两次输入的新密码不一致
            class_p.Toast(MainActivity.getcontext(),"两次输入的新密码不一致",Toast.LENGTH_SHORT,3);
        }else if(xpwd1.length()<6) { //新密码少于6个字符
            class_p.Toast(MainActivity.getcontext(),"新密码至少6位必须是字母加数字",Toast.LENGTH_LONG,3);
        }else {
            // Requires 6 to 16 ASCII letters or digits, and the lookaheads reject all-digit or
            // all-letter input: abc123 passes, while 123456, abcdef or a 17-character string
            // fails.
            Pattern t = Pattern.compile("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,16}$"); //密码
            Log.i("TAG", "saveedit: "+t.matcher(xpwd1).matches());
            if (!t.matcher(xpwd1).matches()) { //新密码格式不正确
                class_p.Toast(MainActivity.getcontext(), "新密码必须是字母加数字至少6位", Toast.LENGTH_SHORT, 3);
            } else { //新密码格式正确
                // Stays empty when main has no row; the hashes are still computed with an empty
                // name after the separator.
                String user = "";
                class_sql my_class_sql =new class_sql(MainActivity.getcontext());
                Cursor tok=my_class_sql.get("select user from main");
                if(tok.getCount()>0 && tok.moveToFirst()) {
                    user = tok.getString(tok.getColumnIndex("user"));
                }
                tok.close();
                // Each password is hashed as md5(md5(password) + "|" + user); the old password is
                // not checked locally, only sent for the server to compare.
                final String upass1 = class_p.md5(class_p.md5(ypwd) + "|" + user);
                final String upass2 = class_p.md5(class_p.md5(xpwd1) + "|" + user);
                final String upass3 = class_p.md5(class_p.md5(xpwd2) + "|" + user);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The three hashes are concatenated into the query string of the
                            // request path.
                            String restr=class_p.posturlJson(MainActivity.getcontext(),"/user/pass?upass1="+upass1+"&upass2="+upass2+"&upass3="+upass3);
                            Log.i("TAG", "run: "+restr);
                            JSONObject rejson = new JSONObject(new JSONTokener(restr));
                            if (rejson.getInt("code") == 0) {
                                // Looper.prepare lets this worker thread show a Toast; a JSON
                                // error in the reply is only logged, with no message to the user.
                                Looper.prepare();
                                class_p.Toast(MainActivity.getcontext(), "修改成功,请牢记新密码", Toast.LENGTH_SHORT, 2);
                                user_pass.this.finish();
                                class_p.loop();
                            } else { //密码修改不成功
                                Looper.prepare();
                                class_p.Toast(MainActivity.getcontext(), rejson.getString("msg"), Toast.LENGTH_SHORT, 1);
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
        user_pass.this.finish();
    }
}
