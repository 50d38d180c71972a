/*
 * Shows one record from a numbered local table chosen by the "n" and "id" intent extras, then lets
 * the user send one of two forms about it. onCreate fills the basic fields from the local row.
 * When class_p.is3GorWifi returns 1 or 2, it fetches the remaining fields from "/md/show/<id>" on
 * a worker thread and hands the JSON to mhandler. mhandler renders the JSON, reveals a panel
 * according to "verf" and writes the fields back into the same row. Otherwise those fields come
 * from the cached row. submitqp and submitre post their forms on worker threads and share the
 * isSubmit flag.
 */
package com.selvezo.selvezo;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class mdhj_show extends AppCompatActivity {
    /**
     * Row id string from the intent, kept as a field because the worker threads and both form
     * posts send it as the record id.
     */
    private String id;
    /**
     * Set true when either form starts a post and cleared once the reply has been parsed; while it
     * is true, taps on submitqp or submitre send nothing.
     */
    private boolean isSubmit;
    private int imgfile_n;
    ArrayAdapter<menu> arr_adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mdhj_show);
        imgfile_n=0;
        this.isSubmit=false;

        Intent it=this.getIntent();
        this.id=it.getStringExtra("id");
        final String n=it.getStringExtra("n");
        Log.i("TAG", "onCreate:");
        final int tableNo;
        final int rowId;
        // Both extras must be integers because they are spliced into the SQL text below, so a
        // non-numeric value ends the activity instead of querying; a missing extra takes the same
        // path, since Integer.parseInt(null) also throws NumberFormatException.
        try {
            tableNo = Integer.parseInt(n);
            rowId = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            finish();
            return;
        }
        class_sql my_class_sql=new class_sql(MainActivity.getcontext());
        // For n="2" and id="15" this runs select * from #@__mdhj_2 where id=15; using the parsed
        // ints means only digits and a sign can reach the query.
        Cursor cursor = my_class_sql.get("select * from #@__mdhj_" + tableNo+" where id="+rowId);
        Log.i("TAG", "onCreate:6666");
        // With no matching row nothing is filled and the screen keeps its layout defaults; the
        // cursor is still closed at the end of onCreate.
        if (cursor.getCount() > 0) {
            if(cursor.moveToFirst()){
                ((TextView) findViewById(R.id.title)).setText(cursor.getString(cursor.getColumnIndex("title")));
                ((TextView) findViewById(R.id.id)).setText(cursor.getString(cursor.getColumnIndex("id")));
                ((TextView) findViewById(R.id.organ)).setText(cursor.getString(cursor.getColumnIndex("organ")));
                ((TextView) findViewById(R.id.text)).setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("text"))) );
                ((LinearLayout)findViewById(R.id.balay)).setVisibility(View.GONE);
                ((LinearLayout)findViewById(R.id.relay)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.date)).setText( Html.fromHtml(" "+cursor.getString(cursor.getColumnIndex("date"))) );
                // Both panels have just been hidden, and only the online path can reveal one, in
                // mhandler; a result of 1 or 2 selects the online path, and any other value falls
                // back to the cached columns.
                if(class_p.is3GorWifi(MainActivity.getcontext())==1||class_p.is3GorWifi(MainActivity.getcontext())==2){
                    Log.i("TAG", "获取网上的");
                    // The request runs off the main thread, and its result reaches the views only
                    // through mhandler, which was created with the activity and so runs on the
                    // main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String url1 = "/md/show/" + id;
                            try {
                                String restr = class_p.posturlJson(MainActivity.getcontext(), url1);
                                final JSONObject rejson = new JSONObject(new JSONTokener(restr));
                                Log.i("TAG", "restr：" + restr);
                                if (rejson.getInt("code") == 0) {
                                    Message msg = Message.obtain();
                                    msg.what = 5;
                                    // arg1 and arg2 carry the table number and row id so the
                                    // handler can write the fetched fields back to the same row;
                                    // both strings were already checked as integers in onCreate.
                                    msg.arg1 = Integer.parseInt(n);
                                    msg.arg2 = Integer.parseInt(id);
                                    msg.obj = rejson;
                                    mhandler.sendMessage(msg);
                                } else if (rejson.getInt("code") == 3) {
                                    // Showing a toast from this worker thread needs a Looper,
                                    // hence Looper.prepare before class_p.Toast and class_p.loop
                                    // after it; code 3 gets a fixed message, and other codes get
                                    // the server's msg.
                                    Looper.prepare();
                                    class_p.Toast(MainActivity.getcontext(), "你的登陆已过期，请重新登陆", Toast.LENGTH_SHORT, 1);
                                    class_p.loop();
                                }else {
                                    Looper.prepare();
                                    class_p.Toast(getApplicationContext(), rejson.getString("msg"), Toast.LENGTH_SHORT, 1);
                                    class_p.loop();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }else{
                    // Offline path: the remaining fields come from the columns mhandler last
                    // saved, so they are empty until one online load has succeeded; the name is
                    // shown without the head-count suffix the online path adds.
                    Log.i("TAG", "获取本地");
                    ((TextView) findViewById(R.id.wg)).setText(cursor.getString(cursor.getColumnIndex("wg")));
                    ((TextView) findViewById(R.id.name)).setText(cursor.getString(cursor.getColumnIndex("man")));
                    ((TextView) findViewById(R.id.pid)).setText(cursor.getString(cursor.getColumnIndex("pid")));
                    ((TextView) findViewById(R.id.tele)).setText(cursor.getString(cursor.getColumnIndex("tele")));
                    ((TextView) findViewById(R.id.type)).setText(cursor.getString(cursor.getColumnIndex("type")));
                    // The list column holds the JSON array text that mhandler stores; a null
                    // column adds no entries, and a malformed value is only logged.
                    if(cursor.getString(cursor.getColumnIndex("list"))!=null){
                        try {
                            Log.i("TAG", "kkkkk"+cursor.getString(cursor.getColumnIndex("list")));
                            JSONArray  re=new JSONArray(cursor.getString(cursor.getColumnIndex("list")));
                            for (int i = 0; i < re.length(); i++) {
                                // Each array element becomes one inflated activity_mdhj_show_re
                                // view appended to the R.id.re container in array order; each
                                // element needs title, date and text keys, and text is rendered as
                                // HTML.
                                View subView = View.inflate(MainActivity.getcontext(), R.layout.activity_mdhj_show_re, null);
                                LinearLayout mLin = findViewById(R.id.re);
                                ((TextView) subView.findViewById(R.id.title)).setText(re.getJSONObject(i).getString("title"));
                                ((TextView) subView.findViewById(R.id.date)).setText(re.getJSONObject(i).getString("date"));
                                ((TextView) subView.findViewById(R.id.re)).setText(Html.fromHtml(re.getJSONObject(i).getString("text")));
                                mLin.addView(subView);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }

        }
        // Closing here does not affect the online path, because the worker thread uses only n and
        // id, never the cursor.
        cursor.close();
    }
    /**
     * Handles only what == 5, posted by the fetch thread in onCreate with the reply in obj and the
     * table number and row id in arg1 and arg2.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case 5:
                    try {
                        JSONObject rejson=(JSONObject)msg.obj;
                        ((TextView) findViewById(R.id.wg)).setText(rejson.getString("wg"));
                        ((TextView) findViewById(R.id.name)).setText(rejson.getString("man")+"(共"+rejson.getString("num")+"人)");
                        ((TextView) findViewById(R.id.pid)).setText(rejson.getString("pid"));
                        ((TextView) findViewById(R.id.tele)).setText(rejson.getString("tele"));
                        ((TextView) findViewById(R.id.type)).setText(rejson.getString("type"));
                        // Builds the entry rows the same way as the offline path, but from the
                        // fetched array; a missing key jumps to the catch, which skips the panel
                        // update and the database write below.
                        JSONArray  re=rejson.getJSONArray("list");
                        for (int i = 0; i < re.length(); i++) {
                            View subView = View.inflate(MainActivity.getcontext(), R.layout.activity_mdhj_show_re, null);
                            LinearLayout mLin = findViewById(R.id.re);
                            ((TextView) subView.findViewById(R.id.title)).setText(re.getJSONObject(i).getString("title"));
                            ((TextView) subView.findViewById(R.id.date)).setText(re.getJSONObject(i).getString("date"));
                            ((TextView) subView.findViewById(R.id.re)).setText(Html.fromHtml(re.getJSONObject(i).getString("text")));
                            mLin.addView(subView);
                        }
                        // A verf of 1 reveals balay, and 2 or 3 reveals relay; any other value
                        // leaves both hidden as onCreate set them.
                        if(rejson.getInt("verf")==1){
                            ((LinearLayout)findViewById(R.id.balay)).setVisibility(View.VISIBLE);
                        }else if(rejson.getInt("verf")==2||rejson.getInt("verf")==3){
                            ((LinearLayout)findViewById(R.id.relay)).setVisibility(View.VISIBLE);
                        }
                        // Caches the fetched fields so the offline path can show them later; list
                        // is stored as JSON text, the form onCreate parses back. For example,
                        // arg1=2 and arg2=15 update #@__mdhj_2 where id=15.
                        class_sql my_class_sql=new class_sql(MainActivity.getcontext());
                        ContentValues cValue = new ContentValues();
                        cValue.put("wg", rejson.getString("wg"));
                        cValue.put("man", rejson.getString("man"));
                        cValue.put("pid", rejson.getString("pid"));
                        cValue.put("tele", rejson.getString("tele"));
                        cValue.put("type", rejson.getString("type"));
                        cValue.put("list", rejson.getString("list"));
                        my_class_sql.updt("#@__mdhj_"+msg.arg1, cValue , "id="+msg.arg2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Checks the three fields in order and reports only the first failure; each needs at least 2
     * characters, so "A" is rejected and "Li" passes.
     */
    public void submitqp(View v){
        EditText baman=findViewById(R.id.baman);
        final String baman1=baman.getText().toString();
        final EditText bapost=findViewById(R.id.bapost);
        final String bapost1=bapost.getText().toString();
        final EditText batele=findViewById(R.id.batele);
        final String batele1=batele.getText().toString();
        if(baman1==null||baman1.length()<2){
            class_p.Toast(getApplicationContext(),"请填写包案人姓名", Toast.LENGTH_SHORT, 1);
        }else if(bapost1==null||bapost1.length()<2){
            class_p.Toast(getApplicationContext(),"请填写包案人b职务", Toast.LENGTH_SHORT, 1);
        }else if(batele1==null||batele1.length()<2){
            class_p.Toast(getApplicationContext(),"请填写包案人手机号码", Toast.LENGTH_SHORT, 1);
        }else if(this.isSubmit==false){
            this.isSubmit=true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String url = "/md/qp";
                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("id",id);
                        params.put("baman",baman1);
                        params.put("bapost",bapost1);
                        params.put("batele",batele1);
                        // Sends id and the three values as a form to /md/qp; isSubmit is cleared
                        // only after the reply has parsed as JSON.
                        String restr = class_p.postForm(MainActivity.getcontext(), url, params);
                        final JSONObject rejson = new JSONObject(new JSONTokener(restr));
                        Log.i("TAG", "run: " + restr);
                        isSubmit=false;
                        // Only code 0 closes the activity, after showing the server's msg; code 3
                        // shows a fixed message, and any other code shows msg and keeps the screen
                        // open.
                        if (rejson.getInt("code") == 0) {
                            Looper.prepare();
                            class_p.Toast(MainActivity.getcontext(), rejson.getString("msg"), Toast.LENGTH_SHORT, 1);
                            finish();
                            class_p.loop();
                        } else if (rejson.getInt("code") == 3) {
                            Looper.prepare();
                            class_p.Toast(MainActivity.getcontext(), "你的登陆已过期，请重新登陆", Toast.LENGTH_SHORT, 1);
                            class_p.loop();
                        } else {
                            Looper.prepare();
                            class_p.Toast(MainActivity.getcontext(), rejson.getString("msg"), Toast.LENGTH_SHORT, 1);
                            class_p.loop();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }


    /**
     * One click handler serves several buttons: ok3 sends ok="3", ok4 sends ok="4", and any other
     * view sends an empty ok. The text needs at least 10 characters, so a 9-character entry only
     * raises a toast.
     */
    public void submitre(View v){
        EditText r=findViewById(R.id.retext);
        final String retext=r.getText().toString();
        final String ok;
        if(v.getId()==R.id.ok3){
            ok="3";
        }else if(v.getId()==R.id.ok4){
            ok="4";
        }else{
            ok="";
        }
        if(retext==null||retext.length()<10){
            class_p.Toast(getApplicationContext(),"内容不能少于10个字", Toast.LENGTH_SHORT, 1);
        }else if(this.isSubmit==false){
            this.isSubmit=true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String url = "/md/re";
                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("id",id);
                        params.put("re",retext);
                        params.put("ok",ok);
                        // Same request and reply handling as submitqp, but posted to /md/re with
                        // the fields id, re and ok.
                        String restr = class_p.postForm(MainActivity.getcontext(), url, params);
                        final JSONObject rejson = new JSONObject(new JSONTokener(restr));
                        Log.i("TAG", "run: " + restr);
                        isSubmit=false;
                        if (rejson.getInt("code") == 0) {
                            Looper.prepare();
                            class_p.Toast(MainActivity.getcontext(), rejson.getString("msg"), Toast.LENGTH_SHORT, 1);
                            finish();
                            class_p.loop();
                        } else if (rejson.getInt("code") == 3) {
                            Looper.prepare();
                            class_p.Toast(MainActivity.getcontext(), "你的登陆已过期，请重新登陆", Toast.LENGTH_SHORT, 1);
                            class_p.loop();
                        } else {
                            Looper.prepare();
                            class_p.Toast(MainActivity.getcontext(), rejson.getString("msg"), Toast.LENGTH_SHORT, 1);
                            class_p.loop();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
    public void goback(View v){
        finish();
    }
    /**
     * Key/value pair whose toString returns value, so an ArrayAdapter of these, such as
     * arr_adapter, displays value while key travels with it.
     */
    public class menu{
        public String value;
        public String key;
        public menu(String key,String value){
            this.key=key;
            this.value=value;
        }
        @Override
        public  String  toString(){
            return this.value;
        }
    }
}
