/*
 * Shows a report form whose grid and type spinners are filled from local tables, with types
 * fetched from the server on a worker thread when the local type table is empty and the connection
 * check returns 1 or 2. That reply reaches mhandler as message 5, which saves it and refills both
 * adapters on the handler's thread. submit checks the fields, then posts them from a worker thread
 * guarded by isSubmit, and closes the activity when the server returns code 0. Worker-thread
 * toasts use Looper.prepare followed by class_p.loop.
 */
package com.selvezo.selvezo;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class mdhj_new extends AppCompatActivity {

    /**
     * Set true just before the submit thread starts and cleared once the reply parses as JSON;
     * while true, submit sends nothing.
     */
    private boolean isSubmit; //防止重复提交
    private ArrayAdapter<menu> wg_adapter;
    /**
     * Both adapters are fields so mhandler can refill them after onCreate.
     */
    private ArrayAdapter<menu> type_adapter;

    /**
     * Pairs a database or server id (key) with its display text (value). ArrayAdapter shows each
     * item's toString, so spinners show value while submit reads key; key "0" marks the
     * placeholder row.
     */
    public class menu {
        public String key;
        public String value;

        public menu (String s1, String s2){
            key = s1;
            value = s2;
        }
        public String toString(){
            return value;
        }
    }

    /**
     * Built with no Looper argument, it binds to the thread that creates the activity, the main
     * thread, so the adapter updates in handleMessage run there.
     */
    private Handler mhandler = new Handler(){
        @Override
        public void handleMessage(Message msg){

            switch (msg.what){
                // Type list came from the server. It is saved through class_p, then both tables
                // are read again: the grid adapter is refilled after its placeholder, and the
                // type rows are appended to the type adapter, which held only its placeholder.
                case 5:
                    // Saved first, because the rows below are read back from the local tables
                    // rather than from msg.obj.
                    class_p.savetype(MainActivity.getcontext(),msg.obj);
                    //填充网格
                    wg_adapter.clear();
                    // Re-adding the placeholder first keeps index 0 as key "0", which submit
                    // treats as no grid chosen.
                    wg_adapter.add(new menu("0","选择网格"));
                    class_sql my_class_sql = new class_sql(MainActivity.getcontext());
                    Cursor row = my_class_sql.get("select * from #@__wg");
                    while (row.moveToNext()) {
                        wg_adapter.add(new menu(row.getString(row.getColumnIndex("id")),
                                row.getString(row.getColumnIndex("name"))));
                    }
                    wg_adapter.notifyDataSetChanged();
                    //调解类型
                    row = my_class_sql.get("select * from mdhjtype");
                    while (row.moveToNext()) {
                        type_adapter.add(new menu(row.getString(row.getColumnIndex("id")),
                                row.getString(row.getColumnIndex("name"))));
                    }
                    type_adapter.notifyDataSetChanged();
                    break;
                // Any other message code gets the base Handler behavior.
                default:
                    super.handleMessage(msg);
            }
        }
    };



    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mdhj_new);
        // A new activity starts with no submission in flight.
        isSubmit = false;
        //填充网格
        Spinner spinner = findViewById(R.id.wg);
        List<menu> wg_list = new ArrayList<menu>();
        class_sql my_class_sql = new class_sql(MainActivity.getcontext());
        Cursor row = my_class_sql.get("select * from #@__wg");
        // The placeholder goes first so the default selection, index 0, carries key "0".
        wg_list.add(new menu("0","选择网格"));
        while (row.moveToNext()) {
            wg_list.add(new menu(row.getString(row.getColumnIndex("id")),row.getString(row.getColumnIndex("name"))));
        }
        // 将可选内容与ArrayAdapter连接起来
        wg_adapter = new ArrayAdapter<menu>(MainActivity.getcontext(),
                android.R.layout.simple_spinner_item, wg_list);
        // 设置下拉列表的风格
        wg_adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        // 将adapter 添加到spinner中
        spinner.setAdapter(wg_adapter);
        //设置默认值
        spinner.setSelection(0, true);

        //填充矛盾类型
        spinner = findViewById(R.id.type);
        List<menu> org_list = new ArrayList<menu>();
        org_list.add(new menu("0", "请选择矛盾类别"));
        row = my_class_sql.get("select * from mdhjtype");
        // Local types win when present; with an empty table and a check result other than 1 or 2,
        // the type spinner holds only its placeholder.
        if(row.getCount()>0){
            //本地取值
            while (row.moveToNext()) {
                org_list.add(new menu(row.getString(row.getColumnIndex("id")),row.getString(row.getColumnIndex("name"))));
            }
        }else if (class_p.is3GorWifi(MainActivity.getcontext()) == 1 || class_p.is3GorWifi(MainActivity.getcontext()) == 2) {
            //获取网上的
            Log.i("TAG", "获取网上的");
            // The server request runs off the main thread; only code 0 is handed to mhandler, any
            // other code just shows a toast.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String restr;
                    try {
                        restr = class_p.posturlJson(MainActivity.getcontext(), "/diary/type");
                        JSONObject rejson = new JSONObject(new JSONTokener(restr));
                        Log.i("TAG", "restr：" + restr);
                        if (rejson.getInt("code") == 0) {
                            Message msg = Message.obtain();
                            // The whole JSON object travels as msg.obj and is handed to
                            // class_p.savetype.
                            msg.what = 5;msg.obj = rejson;
                            mhandler.sendMessage(msg);
                        } else if (rejson.getInt("code") == 3) {
                            // A toast needs a Looper on this worker thread. class_p.loop() serves
                            // it for the toast's time; then run() ends.
                            Looper.prepare();
                            class_p.Toast(MainActivity.getcontext(), "你的登陆已过期，请重新登陆", Toast.LENGTH_SHORT, 1);
                            class_p.loop();
                        } else {
                            Looper.prepare();
                            class_p.Toast(MainActivity.getcontext(), rejson.getString("msg"), Toast.LENGTH_SHORT, 1);
                            class_p.loop();
                        }
                    } catch (JSONException e) {
                        // A reply that is not valid JSON is only logged, and the type spinner
                        // keeps just its placeholder.
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        // 将可选内容与ArrayAdapter连接起来
        type_adapter = new ArrayAdapter<menu>(MainActivity.getcontext(),
                android.R.layout.simple_spinner_item, org_list);
        // 设置下拉列表的风格
        type_adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        // 将adapter 添加到spinner中
        spinner.setAdapter(type_adapter);
        //设置默认值
        spinner.setSelection(0, true);
    }

    //提交数据
    public void submit(View v){
        Log.i("TAG", "submit: 888888");
        final String name = ((EditText) findViewById(R.id.name)).getText().toString();
        final String tele = ((EditText) findViewById(R.id.tele)).getText().toString();
        //网格
        Spinner spinner = findViewById(R.id.wg);
        // The cast holds because both spinner adapters contain only menu items.
        menu m_wg = (menu) spinner.getSelectedItem();
        final String wg = m_wg.key;
        //类型
        spinner = findViewById(R.id.type);
        menu m_menu = (menu) spinner.getSelectedItem();
        final String type = m_menu.key;

        final String pid = ((EditText) findViewById(R.id.pid)).getText().toString();
        final String num = ((EditText) findViewById(R.id.num)).getText().toString();
        final String title = ((EditText) findViewById(R.id.title)).getText().toString();
        final String text = ((EditText) findViewById(R.id.text)).getText().toString();

        //数据验证
        if (wg.equals("0")) {
            class_p.Toast(getApplicationContext(), "请选择网格号", Toast.LENGTH_SHORT, 1);
        } else if (title.length() < 10) {
            class_p.Toast(getApplicationContext(), "标题至少输入10个字", Toast.LENGTH_SHORT, 1);
        } else if (text.length() < 10) {
            class_p.Toast(getApplicationContext(), "隐患地点和描述至少输入20个字", Toast.LENGTH_SHORT, 1);
        }  else if (isSubmit == false) {
            isSubmit = true;
            //提交矛盾
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String restr;
                    try {
                        // The contact name goes under key man; wg and type carry the selected
                        // keys, not the visible texts.
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("wg", wg);
                        params.put("man", name);
                        params.put("tele", tele);
                        params.put("pid", pid);
                        params.put("num", num);
                        params.put("title", title);
                        params.put("type", type);
                        params.put("text", text);

                        restr = class_p.postForm(MainActivity.getcontext(), "/md/new", params);
                        JSONObject rejson = new JSONObject(new JSONTokener(restr));
                        Log.i("TAG", "run: " + restr);
                        // Cleared before the code is checked, so after any parsed reply the form
                        // can be sent again; when parsing throws, the flag stays set.
                        isSubmit = false;
                        // On code 0 the server's msg is shown and the activity closes; code 3 gets
                        // a fixed login-expired toast, and other codes show the server's msg.
                        if (rejson.getInt("code") == 0) {
                            Looper.prepare();
                            class_p.Toast(MainActivity.getcontext(),rejson.getString("msg"),Toast.LENGTH_SHORT,1);
                            // finish() comes before class_p.loop(), which returns only after the toast's time.
                            finish();
                            class_p.loop();
                        } else if (rejson.getInt("code") == 3) {
                            Looper.prepare();
                            class_p.Toast(MainActivity.getcontext(), "你的登陆已过期，请重新登陆", Toast.LENGTH_SHORT, 1);
                            class_p.loop();
                        } else {
                            Looper.prepare();
                            class_p.Toast(MainActivity.getcontext(),rejson.getString("msg"),Toast.LENGTH_SHORT,1);
                            class_p.loop();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
    //返回上一界面
    public void goback(View v) {
        this.finish();
    }

}
