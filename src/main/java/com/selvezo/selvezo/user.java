/*
 * Profile screen that fills its header from the first row of the local main table and wires each
 * settings row to an action. The edit and password rows open user_edit and user_pass. The update
 * row calls the activity's update(1) only when the network type is 1 or 2, and quit opens Login.
 */
package com.selvezo.selvezo;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class user extends Fragment implements AbsListView.OnScrollListener, View.OnTouchListener{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vi = inflater.inflate(R.layout.activity_user, null);
        class_sql my_class_sql =new class_sql(MainActivity.getcontext());
        Cursor cursor = my_class_sql.get("select * from main");
        // With no row in main, the header text views keep their layout defaults.
        if(cursor.getCount()>0 && cursor.moveToFirst()) {
            ((TextView) vi.findViewById(R.id.organ)).setText(cursor.getString(cursor.getColumnIndex("organ")));
            ((TextView) vi.findViewById(R.id.uname)).setText(cursor.getString(cursor.getColumnIndex("user")));
            ((TextView) vi.findViewById(R.id.editinfo)).setText(cursor.getString(cursor.getColumnIndex("name")) + cursor.getString(cursor.getColumnIndex("tele")));
            ((TextView) vi.findViewById(R.id.version)).setText(class_p.getVersion());
        }
        // Closed here because the cursor is not used after the header is filled.
        cursor.close();

        RelativeLayout editme= vi.findViewById(R.id.editme);
        editme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it=new Intent(MainActivity.getcontext(), user_edit.class);
                startActivity(it);
            }
        });

        RelativeLayout editpass=vi.findViewById(R.id.editpass);
        editpass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it=new Intent(MainActivity.getcontext(), user_pass.class);
                startActivity(it);
            }
        });

        RelativeLayout deldate=vi.findViewById(R.id.deldate);
        deldate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This row only shows a toast and changes nothing.
                class_p.Toast(MainActivity.getcontext(), "暂无其他主题颜色", Toast.LENGTH_SHORT, 2);
            }
        });

        RelativeLayout update=vi.findViewById(R.id.update);
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Network types 1 and 2 allow the update check; anything else shows a toast asking
                // the user to connect.
                if (class_p.is3GorWifi(MainActivity.getcontext()) == 1 || class_p.is3GorWifi(MainActivity.getcontext()) == 2) { //wifi和3G
                    MainActivity.getcontext().update(1);
                }else {
                    class_p.Toast(MainActivity.getcontext(), "请连接到网络再检查更新",Toast.LENGTH_SHORT,1);
                }
            }
        });

        Button quit=vi.findViewById(R.id.quit);
        quit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the Login screen; nothing in this fragment clears stored data or finishes
                // the current activity.
                Intent it=new Intent(MainActivity.getcontext(), Login.class);
                startActivity(it);
            }
        });
        return vi;
    }

    //上下滚动
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}
    /**
     * The scroll and touch callbacks are empty; onTouch returning false would not consume events.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
    //点击
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {return false;}

}
