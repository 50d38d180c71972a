/*
 * Shows the login screen, prefilling the user name from the first row of the local main table.
 * Login sends the name and a hashed password to the server off the main thread. A reply with code
 * 0 is copied into the single main row: it is inserted when the table is empty and otherwise
 * written over the row with _id 1. Then class_p.sessionId is set, MainActivity is started and this
 * screen finishes. Any other code shows the server's msg text as a toast. Both paths reach the
 * database and server through MainActivity.getcontext(), so MainActivity must have been created
 * first, or that static is still null.
 */
package com.selvezo.selvezo;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Login extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate, and the title feature requested before
        // setContentView, or the window is already built without them.
        setTheme(R.style.AppTheme_Blu);
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);// 设置状态栏透明
            // These layout flags let the content draw under the now transparent status and
            // navigation bars. Only API 21 and up have setStatusBarColor and
            // setNavigationBarColor, hence the version check.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_login);
        class_sql my_class_sql = new class_sql(MainActivity.getcontext());
        Cursor cursor = my_class_sql.get("select user from main");
        // Only the first row's user column is used; with an empty table the field keeps its layout
        // default.
        if (cursor.getCount() > 0) {
            String user = null;
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    user = cursor.getString(cursor.getColumnIndex("user"));
                }
            }
            EditText user_edit = findViewById(R.id.login__user);
            user_edit.setText(user);
        }
        cursor.close();
    }

    public void login(View v) {
        // Each call starts a new thread, so two quick calls send two requests and may write the
        // row twice.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final TextView userv = findViewById(R.id.login__user);
                final String user = userv.getText().toString();
                final TextView passv = findViewById(R.id.login__pass);
                // Only the class_p.md5 result of the password is used below, both in the request
                // and in the stored row.
                final String pass = class_p.md5(passv.getText().toString());
                try {
                    String restr = class_p.posturlJson(MainActivity.getcontext(), "/user/login?uname=" + user + "&pass=" + pass);
                    JSONObject rejson = new JSONObject(new JSONTokener(restr));
                    // Code 0 is the success case. Every profile field below is read with
                    // getString, so a reply lacking any of them throws JSONException before the
                    // insert or update, and nothing is stored or opened.
                    if (rejson.getInt("code") == 0) {
                        class_sql my_class_sql = new class_sql(MainActivity.getcontext());
                        Cursor cursor = my_class_sql.db().rawQuery("select * from main", null);
                        Log.i("TAG", "cursor.getCount()=" + cursor.getCount());
                        // An empty table gets a fresh row; otherwise the row with _id 1 is
                        // overwritten, which keeps one saved login even when a different user
                        // signs in.
                        if (cursor.getCount() == 0) {
                            ContentValues cValue = new ContentValues();
                            cValue.put("user", user);
                            cValue.put("pass", pass);
                            cValue.put("name", rejson.getString("name"));
                            cValue.put("tele", rejson.getString("tele"));
                            cValue.put("oid", rejson.getString("oid"));
                            cValue.put("organ", rejson.getString("oname"));
                            cValue.put("level", rejson.getString("level"));
                            // The server field token2 is stored under the column name token.
                            cValue.put("token", rejson.getString("token2"));
                            my_class_sql.db().insert("main", null, cValue);
                            // MainActivity.onCreate runs its daily update check only when
                            // class_p.sessionId is not null, and this assignment satisfies that.
                            class_p.sessionId = "appstart";
                        } else {
                            ContentValues cValue = new ContentValues();
                            cValue.put("user", user);
                            cValue.put("pass", pass);
                            cValue.put("name", rejson.getString("name"));
                            cValue.put("tele", rejson.getString("tele"));
                            cValue.put("oid", rejson.getString("oid"));
                            cValue.put("organ", rejson.getString("oname"));
                            cValue.put("level", rejson.getString("level"));
                            cValue.put("token", rejson.getString("token2"));
                            my_class_sql.updt("main", cValue, "_id=1");
                            class_p.sessionId = "appstart";
                        }
                        cursor.close();
                        Log.i("TAG", "finish()");
                        Intent it = new Intent(MainActivity.getcontext(), MainActivity.class);
                        startActivity(it);
                        // finish removes the login screen, so Back from MainActivity does not
                        // return to it.
                        finish();
                    } else {
                        // Looper.prepare gives this worker thread a message queue, which a Toast
                        // needs when it is shown off the main thread.
                        Looper.prepare();
                        class_p.Toast(getApplicationContext(), rejson.getString("msg"), Toast.LENGTH_SHORT, 1);
                        class_p.loop();
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged; the user gets no message and stays on this
                    // screen.
                    e.printStackTrace();
                }
            }
        }).start();

    }
}
