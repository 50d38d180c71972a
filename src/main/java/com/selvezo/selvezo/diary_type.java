/*
 * Shows the report types held in the local type table as a list. When that table is empty and the
 * device is on mobile data or Wi-Fi, it also fetches the types from the server on a worker thread.
 * A successful reply goes to mhandler as message 5, which stores it through class_p.savetype and
 * rebuilds the list from the table. A refused reply is shown as a toast from the worker thread. A
 * tapped row goes through the static open, which reads the row's columns from the Cursor it is
 * given.
 */
package com.selvezo.selvezo;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The "新上报" tab: the report types of the local type table, fetched from the server while the
 * table is empty. A tapped type opens the report form; a section title (oid 0) opens nothing.
 */
public class diary_type extends Fragment {
    private ListView lv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vi = inflater.inflate(R.layout.activity_diary_list, null);
        lv = vi.findViewById(R.id.lv);
        class_sql my_class_sql = new class_sql(MainActivity.getcontext());
        // The table is read before any fetch, so types stored earlier show at once and no request
        // is made.
        Cursor row = my_class_sql.get("select * from #@__type");
        lv.setAdapter(new search.myAdapter(row));
        // is3GorWifi answers 1 for mobile and 2 for Wi-Fi. Any other answer, such as 0 offline or
        // 4 for Ethernet, skips the fetch and leaves an empty list empty.
        if (row.getCount() == 0 && (class_p.is3GorWifi(MainActivity.getcontext()) == 1 || class_p.is3GorWifi(MainActivity.getcontext()) == 2)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String restr = class_p.posturlJson(MainActivity.getcontext(), "/diary/type");
                        JSONObject rejson = new JSONObject(new JSONTokener(restr));
                        Log.i("TAG", "restr：" + restr);
                        // Only code 0 hands the reply on. The list is touched only from mhandler,
                        // never from this worker thread.
                        if (rejson.getInt("code") == 0) {
                            Message msg = Message.obtain();
                            msg.what = 5;
                            msg.obj = rejson;
                            mhandler.sendMessage(msg);
                        } else {
                            // A toast needs a Looper on the calling thread, so one is prepared
                            // here before class_p shows it.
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
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(getActivity(), (Cursor) parent.getItemAtPosition(position));
            }
        });
        return vi;
    }

    /**
     * Handler() binds to the Looper of the thread that builds the fragment, and handleMessage runs
     * there.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    class_p.savetype(MainActivity.getcontext(), msg.obj);
                    class_sql my_class_sql = new class_sql(MainActivity.getcontext());
                    // The table is read again after the save, because the adapter built in
                    // onCreateView still holds the earlier, empty cursor.
                    lv.setAdapter(new search.myAdapter(my_class_sql.get("select * from #@__type")));
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Opens diary_new for the type row that item stands on: m_key its id, m_oid its unit and
     * m_value that unit's name from org2. A section title (oid 0) does nothing.
     */
    public static void open(Context context, Cursor item) {
        String oid = item.getString(item.getColumnIndex("oid"));
        // Writing "0".equals(oid) also turns a null oid into a normal opening instead of an
        // exception.
        if ("0".equals(oid)) {
            return;
        }
        String m_value = "";
        Cursor org = new class_sql(context).db().rawQuery("select name from org2 where id=?", new String[]{oid});
        // With no org2 row for the unit, m_value stays empty and the form still opens.
        if (org.moveToFirst()) {
            m_value = org.getString(0);
        }
        org.close();
        Intent it = new Intent(context, diary_new.class);
        it.putExtra("m_key", item.getString(item.getColumnIndex("id")));
        it.putExtra("m_oid", oid);
        it.putExtra("m_value", m_value);
        context.startActivity(it);
    }
}
