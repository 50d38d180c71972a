/*
 * Shows a two-pane phone directory from the local tele table, where each row keys a JSON array of
 * name/phon/addr objects by oid. The left list holds 23 fixed labels. Tapping one loads the
 * matching contacts into the right list, and tapping a contact that has a number opens the dialer.
 * Left position p maps to oid p-1, so the first label shows the oid -1 set, which is also loaded
 * on start. If that set is not cached and the device reports network type 1 or 2, a worker thread
 * fetches /user/list and hands the reply to mhandler, which rebuilds the table. The top-right menu
 * can clear the cached table or call the activity's update(1).
 */
package com.selvezo.selvezo;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements the scroll and touch listener interfaces, but the callbacks below are empty and the
 * fragment never registers itself with any view.
 */
public class tele extends Fragment implements AbsListView.OnScrollListener, View.OnTouchListener {
    private ListView left_lv;
    private Left_adapter left_apt;
    private ListView right_lv;
    private Right_adapter right_apt;
    /**
     * Created only when the network fetch starts; it is dismissed either by the worker's error
     * paths or by mhandler once the reply is stored.
     */
    private ProgressDialog dialog2;
    /**
     * Rebuilt on every menu tap and kept in a field so the item listener, created inside the same
     * call, can dismiss it.
     */
    private class_popwindow menuWindow = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vi = inflater.inflate(R.layout.activity_tele, null);

        left_lv = vi.findViewById(R.id.left_list);
        // Label order matters: the click handler derives the oid from the position, not from the
        // text.
        ArrayList<String> left_List = new ArrayList<String>(){
            {
                add("各乡镇");add("区直A");add("区直B");add("城关镇");add("杨溪铺");add("胡家营");
                add("鲍峡镇");add("柳陂镇");add("刘洞镇");add("白桑关");add("谭家湾");add("梅铺镇");
                add("红岩背");add("叶大乡");add("青山镇");add("南化塘");add("安阳镇");add("青曲镇");
                add("大柳乡");add("谭山镇");add("白浪镇");add("茶店镇");add("五峰乡");
            }
        };
        left_apt = new Left_adapter(left_List);
        left_lv.setAdapter(left_apt);

        left_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i("TAG", "onChildClick: "+left_apt.getItem(position));
                class_sql my_class_sql =new class_sql(MainActivity.getcontext());
                // Left_adapter.getItem returns the position, so the string parses back to an int;
                // tapping the fourth label (position 3) queries oid=2, and the first label queries
                // oid=-1.
                Cursor row=my_class_sql.get("select * from tele where oid="+(Integer.parseInt(left_apt.getItem(position).toString())-1));
                try {
                    ArrayList<teleinfo> sublist = new ArrayList<teleinfo>();
                    // If no row exists for that oid, the right list keeps whatever it showed
                    // before.
                    if(row.moveToFirst()) {
                        // The list column holds JSON array text; an element missing name, phon or
                        // addr throws, the loop stops and the right list is left unchanged.
                        JSONArray json = new JSONArray(new JSONTokener(row.getString(row.getColumnIndex("list"))));
                        for(int i = 0; i < json.length(); i++){
                            sublist.add(new teleinfo(json.getJSONObject(i).getString("name"), json.getJSONObject(i).getString("phon"),json.getJSONObject(i).getString("addr")));
                        }
                        right_apt = new Right_adapter(sublist);
                        right_lv.setAdapter(right_apt);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The parent's tag remembers the previously highlighted row, which is reset to
                // light grey before the tapped row is made white.
                if(parent.getTag()!=null)
                    ((View)parent.getTag()).setBackgroundColor(0xffefefef);
                parent.setTag(view);
                view.setBackgroundColor(Color.WHITE);
            }
        });

        right_lv = vi.findViewById(R.id.right_list);
        class_sql my_class_sql =new class_sql(MainActivity.getcontext());
        // oid -1 is the default set, the same one the first left label shows.
        Cursor row=my_class_sql.get("select * from tele where oid=-1");
        if(row.getCount()>0){
            try {
                ArrayList<teleinfo> sublist = new ArrayList<teleinfo>();
                if(row.moveToFirst()) {
                    JSONArray json = new JSONArray(new JSONTokener(row.getString(row.getColumnIndex("list"))));
                    for(int i = 0; i < json.length(); i++){
                        sublist.add(new teleinfo(json.getJSONObject(i).getString("name"), json.getJSONObject(i).getString("phon"),json.getJSONObject(i).getString("addr")));
                    }
                    right_apt = new Right_adapter(sublist);
                    right_lv.setAdapter(right_apt);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            // Only network types 1 and 2 start a fetch; otherwise the right list simply stays
            // empty with no message.
            if (class_p.is3GorWifi(MainActivity.getcontext()) == 1 || class_p.is3GorWifi(MainActivity.getcontext()) == 2) { //wifi和3G
                Log.i("TAG", "获取网上的");
                // The dialog blocks until the handler or an error path dismisses it.
                dialog2 = ProgressDialog.show(MainActivity.getcontext(), null, "正在获取新数据...");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The network call runs on this worker thread, so views are not
                            // touched here.
                            String restr = class_p.posturlJson(MainActivity.getcontext(), "/user/list");
                            JSONObject rejson = new JSONObject(new JSONTokener(restr));
                            Log.i("TAG", "restr：" + restr);
                            // Code 0 means success; the whole reply goes to mhandler as what=5 so
                            // the table and list are rebuilt on the handler's thread.
                            if (rejson.getInt("code") == 0) {
                                Message msg = Message.obtain();
                                msg.what = 5;
                                msg.obj = rejson;
                                mhandler.sendMessage(msg);
                            } else { //不成功
                                // Looper.prepare gives this worker thread a looper, which a Toast
                                // created off the main thread needs; each fetch uses a new thread,
                                // so it is prepared once per thread.
                                dialog2.dismiss();
                                Looper.prepare();
                                class_p.Toast(MainActivity.getcontext(), rejson.getString("msg"), Toast.LENGTH_SHORT, 1);
                                class_p.loop();
                            }
                        } catch (JSONException e) {
                            // A reply that is not JSON or lacks code ends here; the dialog closes
                            // and no message is shown.
                            e.printStackTrace();
                            dialog2.dismiss();
                        }
                    }
                }).start();
            }
        }

        right_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i("TAG", "onChildClick: "+right_apt.getItem(position));
                teleinfo fo = (teleinfo)right_apt.getItem(position);
                // Contacts with an empty number do nothing on tap.
                if(fo.tele.length()>0) {
                    // ACTION_VIEW with a tel: URI opens the dialer with the number filled in; it
                    // does not place the call.
                    Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + fo.tele));
                    startActivity(it);
                }
            }
        });

        View vmenu = vi.findViewById(R.id.menu);
        vmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("TAG", "menu0000");
                // Both menu item ids are routed to the single listener below, which switches on
                // the clicked view's id.
                menuWindow = new class_popwindow(MainActivity.getcontext(), R.layout.activity_tele_menu, new int[]{ R.id.menu_1,R.id.menu_2 }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.menu_1:
                                class_sql my_class_sql = new class_sql(MainActivity.getcontext());
                                // Deleting every row means the next onCreateView finds no oid -1
                                // row and fetches again, if the network allows it.
                                my_class_sql.delt("tele");
                                class_p.Toast(MainActivity.getcontext(), "队伍信息已清空，下次打开自动获取最新信息",Toast.LENGTH_SHORT,2);
                                menuWindow.dismiss();
                                break;
                            case R.id.menu_2:
                                // Delegates to the hosting activity's update with argument 1.
                                MainActivity.getcontext().update(1);
                                menuWindow.dismiss();
                                break;
                            default:
                                break;
                        }
                    }
                });
                Log.i("TAG", "menu111");
                menuWindow.showAtLocation(v, Gravity.RIGHT | Gravity.TOP, 0, 0);
            }
        });

        return vi;
    }

    //上下滚动
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}
    /**
     * Both scroll callbacks and onTouch are empty; onTouch returning false would leave touch
     * events unconsumed.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
    //点击
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {return false;}

    //左侧列表ADAPTER
    private class Left_adapter extends BaseAdapter {
        /**
         * Holds the label texts; its size sets the row count.
         */
        ArrayList<String> list;
        public Left_adapter(ArrayList<String> list){
            this.list=list;
        }
        @Override
        public int getCount() {
            return list.size();
        }
        @Override
        public Object getItem(int position) {
            // Returns the position rather than the label, and the click handler relies on this to
            // compute the oid.
            return position;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call; convertView is not used.
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.activity_tele_left_item, null);
            if(itemView!=null) {
                TextView textView = itemView.findViewById(R.id.text);
                textView.setText(list.get(position).toString());
            }
            return itemView;
        }
    }

    //右侧列表ADAPTER
    private class Right_adapter extends BaseAdapter {
        /**
         * Replaced with a new adapter each time a left label is tapped or the fetch completes.
         */
        ArrayList<teleinfo> sublist;
        public Right_adapter(ArrayList<teleinfo> sublist){
            this.sublist=sublist;
        }
        @Override
        public int getCount() {
            return sublist.size();
        }
        @Override
        public Object getItem(int position) {
            // Returns the teleinfo itself, which the right-list click handler casts back to read
            // the number.
            return sublist.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row each call and fills its name, number and address text views.
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.activity_tele_item, null);
            if(itemView!=null) {
                teleinfo fo = (teleinfo)getItem(position);
                Log.i("TAG5", fo.name);
                TextView tvname = itemView.findViewById(R.id.name);
                tvname.setText(fo.name);
                TextView tvele = itemView.findViewById(R.id.tele);
                tvele.setText(fo.tele);
                TextView tvaddr = itemView.findViewById(R.id.addr);
                tvaddr.setText(fo.addr);
            }
            return itemView;
        }
    }

    //数据对象
    public class teleinfo {
        /**
         * tele holds the value read from the JSON key phon, passed in as the phone argument.
         */
        public String name;
        public String tele;
        public String addr;
        public teleinfo(String name,String phone,String addr){
            this.name=name;
            this.tele=phone;
            this.addr=addr;
        }
    }

    /**
     * A no-argument Handler binds to the looper of the thread that creates the fragment, so
     * handleMessage runs there and may update the list views.
     */
    private Handler mhandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    try {
                        JSONObject rejson = (JSONObject) msg.obj;
                        JSONArray list = rejson.getJSONArray("list");
                        class_sql my_class_sql =new class_sql(MainActivity.getcontext());
                        // Deleting then inserting replaces the whole cache with the server's list,
                        // one row per entry, storing each entry's list as its JSON text.
                        my_class_sql.delt("tele");
                        for (int i = 0; i<list.length();i++) {
                            ContentValues cValue = new ContentValues();
                            cValue.put("oid", list.getJSONObject(i).getInt("oid"));
                            cValue.put("list",list.getJSONObject(i).getString("list"));
                            my_class_sql.inst("tele",cValue);
                        }
                        Cursor row=my_class_sql.get("select * from tele where oid=-1");
                        ArrayList<teleinfo> sublist = new ArrayList<teleinfo>();
                        // If the server sent no oid -1 entry, the empty array "[]" is parsed
                        // instead, so the right list shows no rows rather than failing.
                        JSONArray json = new JSONArray(new JSONTokener(row.getCount()>0 && row.moveToFirst() ? row.getString(row.getColumnIndex("list")) : "[]"));
                        for(int i = 0; i < json.length(); i++){
                            sublist.add(new teleinfo(json.getJSONObject(i).getString("name"), json.getJSONObject(i).getString("phon"),json.getJSONObject(i).getString("addr")));
                        }
                        // The dialog is closed before the new adapter is installed.
                        dialog2.dismiss();
                        right_apt = new Right_adapter(sublist);
                        right_lv.setAdapter(right_apt);
                    } catch (JSONException e) {
                        // A malformed entry stops the loop after the delete, so the table may hold
                        // only the entries inserted before it.
                        e.printStackTrace();
                        dialog2.dismiss();
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

}
