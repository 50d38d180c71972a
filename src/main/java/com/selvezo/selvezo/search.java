/*
 * Runs a keyword search and lists the results from the local database. serch reads the kwd field
 * and posts it to "/sch" on a worker thread, but only when class_p.is3GorWifi returns 1 or 2. A
 * code-0 reply goes to mhandler, which passes it to class_p.savetype and then loads every row of
 * #@__type into a new myAdapter. Tapping a row hands the cursor, moved to that row, to
 * diary_type.open.
 */
package com.selvezo.selvezo;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class search extends AppCompatActivity {
    private ListView lv;
    private myAdapter apt;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        this.lv = this.findViewById(R.id.list);
        this.lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // getItem returns the adapter's one shared cursor moved to pos, not a separate row
                // object, so diary_type.open sees whatever position the cursor was last moved to.
                final Cursor item = (Cursor) apt.getItem(pos);
                diary_type.open(search.this, item);

            }
        });

    }
    public  void serch(View v){
        // With any other result the tap does nothing, not even a toast.
        if(class_p.is3GorWifi(MainActivity.getcontext())==1||class_p.is3GorWifi(MainActivity.getcontext())==2){
            Log.i("TAG", "获取网上的");

            final EditText kwd = this.findViewById(R.id.kwd);
            // The keyword is read on the main thread before the worker starts; an empty keyword is
            // still sent.
            final String keyword = kwd.getText().toString();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String url = "/sch";
                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("kwd", keyword);
                        String restr = class_p.postForm(MainActivity.getcontext(), url, params);
                        final JSONObject rejson = new JSONObject(new JSONTokener(restr));
                        Log.i("TAG", "restr：" + restr);
                        if (rejson.getInt("code") == 0) {
                            Message msg = Message.obtain();
                            msg.what = 5;
                            msg.obj = rejson;
                            mhandler.sendMessage(msg);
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

    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case 5:
                    // The list shows #@__type after class_p.savetype has processed the reply, not
                    // the reply itself; each search builds a fresh cursor and adapter.
                    class_p.savetype(MainActivity.getcontext(),msg.obj);
                    class_sql my_class_sql=new class_sql(MainActivity.getcontext());
                    Cursor row = my_class_sql.get("select * from #@__type");
                    apt = new search.myAdapter(row);
                    lv.setAdapter(apt);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };



    /**
     * Wraps one cursor, and positions map one-to-one to cursor rows; getItem and getView both move
     * that cursor, so its position is the last one either was asked for.
     */
    static class myAdapter extends BaseAdapter {
        Cursor row;

        public myAdapter(Cursor mrow) {
            this.row = mrow;
        }

        public int getCount() {
            return row.getCount();
        }

        public void changeCursor(Cursor mrow) {
            this.row = mrow;
        }

        public Object getItem(int position) {
            row.moveToPosition(position);
            return row;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new view on every call without reusing convertView; oid picks the layout, and
         * both layouts show the title column in typetext.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            row.moveToPosition(position);
            View view;
            int oid = row.getInt(row.getColumnIndex("oid"));
            // rows with oid 0 are section titles
            if (oid == 0) {
                view = LayoutInflater.from(MainActivity.getcontext()).inflate(R.layout.activity_search_title, null);
            } else {
                view = LayoutInflater.from(MainActivity.getcontext()).inflate(R.layout.activity_search_item, null);
            }
            ((TextView) view.findViewById(R.id.typetext)).setText(row.getString(row.getColumnIndex("title")));
            return view;
        }
    }
}
