/*
 * Shows a paged list of records kept in the local table #@__mdhj_2. A pull-down header replaces
 * that table from the server path /md/list/2, and scrolling to the bottom pages further, first
 * from local rows and then from the server. Touch and scroll callbacks drive the header state and
 * the foot_isLoading flag, and they call Geturl. Geturl runs on a new thread, writes fetched rows
 * through insert_list and reports back only by posting messages to mhandler. The handler
 * re-queries the table with a row limit of page*15, swaps the cursor into myAdapter and hides the
 * indicator one second later. When the main table's oid is 1, two linked spinners add an organ
 * filter whose chosen id goes to the server as oid.
 */
package com.selvezo.selvezo;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ant.liao.GifView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Fragment that is also the list's own scroll and touch listener; both are registered at the end
 * of onCreateView.
 */
public class mdhj_list_2 extends Fragment implements AbsListView.OnScrollListener,View.OnTouchListener{
    private ListView lv;
    private myAdapter apt;
    private View foot_view;

    /**
     * True from the start of a bottom load until message 3 with arg1 0 clears it, so further
     * idle-at-bottom events start nothing meanwhile.
     */
    private boolean foot_isLoading;
    /**
     * Set by onScroll while the last adapter row is on screen; read by onScrollStateChanged when
     * scrolling stops.
     */
    private boolean foot_isLastRow;
    //导航view的布局参数
    private View header_View;
    private int header_Height;                      //导航的高度
    /**
     * Y of the last ACTION_DOWN, the origin for measuring how far the header is dragged.
     */
    private int header_downY;
    private int header_currentState = 0;            //0代表处于下拉刷新状态，1代表松开刷新数据，2代表正在刷新数据

    /**
     * Page counter used as a row limit of page*15; each handler reload reads it and then
     * increments it.
     */
    private int page = 1;
    /**
     * 1 when the first row of the main table has oid 1, which turns on the filter header; 0
     * otherwise, including an empty table.
     */
    private int if_oid = 0;
    /**
     * Organ id sent with every server request; stays 0 until a filter is applied.
     */
    private int oid=0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View vi = inflater.inflate(R.layout.activity_mdhj_list, null);
        lv = vi.findViewById(R.id.lv);
        View footerParent = LayoutInflater.from(getActivity()).inflate(R.layout.list_foot_more, null);
        foot_view = footerParent.findViewById(R.id.Parent);
        GifView gif0 = footerParent.findViewById(R.id.gif);
        //设置图片显示长宽(这2个属性可以在xml里面要显示gif的GifView标签添加)
        gif0.setShowDimension(30, 30);
        //设置图片资源
        gif0.setGifImage(R.drawable.loading);
        //设置图片显示类型，默认为居中显示，原始大小显示（GifImageType.COVER--适应控件大小,GifImageType.FIT_CENTER--原始大小显示）也可以用数字0-1表示
        gif0.setGifImageType(GifView.GifImageType.COVER);

        // The footer is added as not selectable, so taps on the loading row do nothing.
        lv.addFooterView(footerParent, null, false);


        //加载导航控件布局id用（没有id就自己添加一个）
        header_View = View.inflate(getContext(), R.layout.list_header_more, null);

        GifView gif = header_View.findViewById(R.id.gif);
        //设置图片显示长宽(这2个属性可以在xml里面要显示gif的GifView标签添加)
        gif.setShowDimension(30, 30);
        //设置图片资源
        gif.setGifImage(R.drawable.loading);
        //设置图片显示类型，默认为居中显示，原始大小显示（GifImageType.COVER--适应控件大小,GifImageType.FIT_CENTER--原始大小显示）也可以用数字0-1表示
        gif.setGifImageType(GifView.GifImageType.COVER);

        // measure(0, 0) passes UNSPECIFIED specs, so the header reports its natural height; a top
        // padding of minus that height, e.g. -60 for height 60, hides it fully.
        header_View.measure(0, 0);
        header_Height = header_View.getMeasuredHeight();
        header_View.setPadding(0, -header_Height, 0, 0);
        //给listView设置头文件
        lv.addHeaderView(header_View, null, false);


        // One helper for the setup queries; the spinner callback and the worker thread create
        // their own.
        class_sql my_class_sql = new class_sql(MainActivity.getcontext()); //创建mysql对象

        Cursor cursor = my_class_sql.get("select oid from main");
        // Reads only the first row; an empty main table leaves the filter off.
        if_oid = (cursor.getCount() > 0 && cursor.moveToFirst()) ? cursor.getInt(cursor.getColumnIndex("oid")) : 0;
        if(if_oid==1) {
            View top = View.inflate(getContext(), R.layout.activity_top_spinner2, null);
            // Added after header_View, so with the filter there are two headers and item positions
            // shift by two.
            lv.addHeaderView(top, null, true);
            final Spinner spinner1 = top.findViewById(R.id.menu1);

            List<menu> menu_list1 = new ArrayList<menu>();
            menu_list1.add(new menu("0", " 全 部 "));
            // Top-level choices are organ rows with grpid above 0; each menu keeps the row id as
            // key and the name as shown text.
            Cursor row0 = my_class_sql.get("select * from organ where grpid>0");
            if (row0.getCount() > 0) {
                while (row0.moveToNext()) {
                    menu_list1.add(new menu(row0.getString(row0.getColumnIndex("id")), row0.getString(row0.getColumnIndex("name"))));
                }
            }
            ArrayAdapter<menu> menu_adapter1 = new ArrayAdapter<menu>(MainActivity.getcontext(), android.R.layout.simple_spinner_item, menu_list1);
            menu_adapter1.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
            spinner1.setAdapter(menu_adapter1);
            // Each choice in the first spinner rebuilds the second from organ rows whose upid
            // equals the chosen key, so the all entry with key "0" lists rows with upid 0.
            spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    menu m_id = (menu) adapterView.getItemAtPosition(i);

                    final Spinner spinner2 = top.findViewById(R.id.menu2);

                    List<menu> menu_list2 = new ArrayList<menu>();
                    menu_list2.add(new menu("0", " 全 部 "));
                    //创建mysql对象
                    class_sql my_class_sql = new class_sql(MainActivity.getcontext());
                    Cursor row = my_class_sql.get("select * from organ where upid=" + m_id.key);
                    if (row.getCount() > 0) {
                        while (row.moveToNext()) {
                            menu_list2.add(new menu(row.getString(row.getColumnIndex("id")), row.getString(row.getColumnIndex("name"))));
                        }
                    }
                    ArrayAdapter<menu> menu_adapter2 = new ArrayAdapter<menu>(MainActivity.getcontext(), android.R.layout.simple_spinner_item, menu_list2);
                    menu_adapter2.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
                    spinner2.setAdapter(menu_adapter2);

                    // Puts the second spinner back on its all entry after each change of the
                    // first.
                    spinner2.setSelection(0, true);     //默认选中项目

                }

                public void onNothingSelected(AdapterView<?> adapterView) {
                }

            });
            Button submit=top.findViewById(R.id.submit);
            submit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The spinners are found through the list, which searches inside the filter
                    // header.
                    menu m_id1 = (menu) ((Spinner) lv.findViewById(R.id.menu1)).getSelectedItem();
                    menu m_id2 = (menu) ((Spinner) lv.findViewById(R.id.menu2)).getSelectedItem();

                    // The narrower choice wins: a second key of 12 gives oid 12, a second key of 0
                    // falls back to the first key, and 0 in both sends oid 0.
                    oid = Integer.valueOf(m_id2.key) > 0 ? Integer.valueOf(m_id2.key) : Integer.valueOf(m_id1.key);
                    header_View.setPadding(0, 0, 0, 0); //显示下拉刷新的控件
                    // State 2 makes onTouch ignore drags until message 3 sets it back to 0.
                    header_currentState=2;
                    Geturl(true);
                }
            });
        }


        Log.i("TAG","class_p.token()=");
        // The limit grows with page. Page 1 shows the newest 15 rows by id and leaves page at 2.
        Cursor row = my_class_sql.get("select _id,id,title,organ,man,date from #@__mdhj_2 order by id desc limit " + (page++*15));
        // The adapter keeps this cursor; later reloads swap it through changeCursor, which closes
        // the old one.
        apt = new myAdapter(row);
        lv.setAdapter(apt);
        if(row.getCount()==0){
            // With an empty table, the footer path finds 0 > 15 false and goes to the network.
            Geturl(false);
        }



        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,int pos, long id) {
                if (pos < lv.getHeaderViewsCount()) return; //点击的是头部（如筛选栏），不是列表项
                // getItem returns the shared cursor moved to this row, so its values must be read
                // before anything moves it again.
                Cursor cursor = (Cursor)apt.getItem(pos-lv.getHeaderViewsCount());
                Log.i("TAG","传过去的id"+cursor.getString(cursor.getColumnIndex("title")));
                Intent it = new Intent(MainActivity.getcontext(),mdhj_show.class);

                //传送
                it.putExtra("id", cursor.getString(cursor.getColumnIndex("id")));
                // Passes the record id and a fixed n of "2" to mdhj_show.
                it.putExtra("n","2");
                startActivity(it);
            }

        });
        lv.setOnScrollListener(this);
        lv.setOnTouchListener(this);
        return vi;
    }

    /**
     * Carries out view changes for Geturl's worker thread: what 1 shows an indicator, 2 ends a
     * load, 3 hides it, and 4 reports an expired login. arg1 1 marks a pull-down, and arg2 0 asks
     * for a reload from the table.
     */
    private Handler mhandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1: //显示刷新
                    if (msg.arg1 == 1) {
                        header_View.setPadding(0, 0, 0, 0);//要显示出来
                    } else {
                        foot_view.setVisibility(View.VISIBLE);
                        Log.i("TAG","显示底部,Visibility="+foot_view.getVisibility());
                    }
                    break;
                case 2://等待
                    //把本地数据调出来显示
                    if(msg.arg2==0){
                        //创建mysql对象
                        class_sql my_class_sql = new class_sql(MainActivity.getcontext());
                        // Uses the current page and then increments it. Page 2 loads 30 rows and
                        // leaves page at 3. A pull-down undoes the increment below, so a refresh
                        // never advances paging.
                        Cursor row = my_class_sql.get("select _id,id,title,organ,man,date from #@__mdhj_2 order by id desc limit "+(page++ * 15));
                        // changeCursor closes the previous cursor before the swap, and
                        // notifyDataSetChanged makes the list redraw from the new one.
                        apt.changeCursor(row);
                        apt.notifyDataSetChanged();
                        if(msg.arg1==1){
                            page--;
                        }
                    }

                    Log.i("TAG","case 2:msg.arg2=="+msg.arg2+"msg.arg1=="+msg.arg1);
                    if(msg.arg1==1){    //表明是下拉更新
                        //显示text文字
                        GifView gif = header_View.findViewById(R.id.gif);
                        gif.setVisibility(View.GONE);
                        TextView tex = header_View.findViewById(R.id.header_text);
                        // Replaces the spinner with the result text the worker put in obj.
                        tex.setText(msg.obj.toString());
                    }

                    Message msg3 = Message.obtain();
                    msg3.what = 3;  //隐藏刷新
                    msg3.arg1 = msg.arg1;
                    // Message 3 follows one second later with the same arg1, so the result text
                    // stays visible that long.
                    mhandler.sendMessageDelayed(msg3, 1000); //message传递多值

                    break;
                case 3://隐藏刷新
                    if(msg.arg1==1){   //下拉
                        // Restores the hidden header and its loading text and returns the state to
                        // 0, which allows dragging again.
                        header_View.setPadding(0, -header_Height, 0, 0);//把头部刷新的控件隐藏掉
                        //显示刷新前的状态
                        GifView gif = header_View.findViewById(R.id.gif);
                        gif.setVisibility(View.VISIBLE);
                        TextView tex = header_View.findViewById(R.id.header_text);
                        tex.setText("正在加载更多...");
                        header_currentState = 0;
                    }else{
                        foot_view.setVisibility(View.GONE);
                        // Clearing the flag here is what allows the next bottom load.
                        foot_isLoading = false;
                    }
                    break;
                case 4:
                    // Reached when the server answers code 3.
                    class_p.Toast(MainActivity.getcontext(), "你的登陆已过期，请重新登陆", Toast.LENGTH_SHORT, 1);

                    Message msg4 = Message.obtain();
                    msg4.what = 3;  //隐藏刷新
                    msg4.arg1 = msg.arg1;
                    // Hides the indicator almost at once with the same arg1, since no list was
                    // loaded.
                    mhandler.sendMessageDelayed(msg4,1); //message传递多值
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

        ;
    };

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // totalItemCount includes the header and footer views; e.g. first 5, visible 10 and total
        // 15 sets the flag, and a total of 0 never does.
        if(firstVisibleItem+visibleItemCount>=totalItemCount&&totalItemCount>0){
            foot_isLastRow = true;
            Log.i("TAG", "firstVisibleItem="+firstVisibleItem
                    +"\nvisibleItemCount="+visibleItemCount
                    +"\ntotalItemCount"+totalItemCount
            );
        }else{
            foot_isLastRow = false;
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView adapter, int scrollState) {

        Log.i("TAG", "scrollState="+scrollState
        );
        // A bottom load starts only when scrolling comes to rest with the last row visible and no
        // bottom load is running.
        if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
            if(foot_isLastRow){
                if(!foot_isLoading){
                    Log.i("TAG", "拉到最底部,isLoading"+foot_isLoading);
                    // Set before the thread starts, so a quick second idle event is ignored.
                    foot_isLoading = true;
                    Geturl(false);
                }
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                header_downY = (int)event.getY();
                Log.i("TAG","下拉"+header_downY);
                break;
            case MotionEvent.ACTION_MOVE:
                // While a refresh runs, moves are ignored and the header stays open.
                if(header_currentState==2){//正在更新
                }else{//其他2种
                    int deltaY = (int)(event.getY() - header_downY);
                    // The header follows a third of the finger travel: with a height of 60, a 90
                    // px drag gives -30 and a 180 px drag gives 0, the fully shown point.
                    int paddingTop =-header_Height+deltaY/3;
                    // Only a downward drag while the list shows its first item moves the header;
                    // upward drags or a scrolled list leave it alone.
                    if(paddingTop>-header_Height && lv.getFirstVisiblePosition()==0){
                        header_View.setPadding(0, paddingTop, 0, 0);

                        // Reaching padding 0 arms release-to-refresh, and dragging back above that
                        // point disarms it.
                        if(paddingTop>=0&&header_currentState==0){
                            header_currentState = 1;//表示现在状态松开刷新
                            return false;
                        }
                        if(paddingTop<0&&header_currentState==1){
                            header_currentState = 0;//表示现在状态下拉刷新
                        }
                        // Returning false lets the list keep its own touch handling as well.
                        return false;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Released before the threshold, so the header snaps back out of view.
                if(header_currentState==0){
                    header_View.setPadding(0, -header_Height, 0, 0);
                }else if(header_currentState==1){
                    header_View.setPadding(0, 0, 0, 0);//显示出来，并且确保显示完整
                    header_currentState=2;
                    // With the filter shown, a pull refresh reads the current spinner choices the
                    // same way the submit button does.
                    if(if_oid==1){
                        menu m_id1 = (menu) ((Spinner) lv.findViewById(R.id.menu1)).getSelectedItem();
                        menu m_id2 = (menu) ((Spinner) lv.findViewById(R.id.menu2)).getSelectedItem();
                        oid = Integer.valueOf(m_id2.key) > 0 ? Integer.valueOf(m_id2.key) : Integer.valueOf(m_id1.key);
                    }
                    Geturl(true);
                }
                break;
        }
        Log.i("TAG","onTouch");
        return false;
    }

    /**
     * With up true, this is a pull-down refresh that asks the server for a fresh list and replaces
     * the table. With up false, it pages further, from local rows when the table holds more than
     * the rows already shown, else from the server.
     */
    public void Geturl(final boolean up){
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Each call starts its own thread and helper; results reach the views only through
                // mhandler.
                class_sql my_class_sql = new class_sql(MainActivity.getcontext());
                String url = null;
                if(up){
                    url = "/md/list/2?oid="+oid; //新闻
                    //更新数据
                    Message msg1 = Message.obtain();
                    msg1.what = 1;
                    msg1.arg1 = up?1:0; //是否是下拉更新，是：1，不是：0
                    mhandler.sendMessage(msg1); //message传递多值
                    // is3GorWifi values 1 and 2 count as connected; any other value sends the
                    // no-network message and ends the thread.
                    if(class_p.is3GorWifi(MainActivity.getcontext())==1 || class_p.is3GorWifi(MainActivity.getcontext())==2) {

                    }else{
                        //提示没连接网络
                        Message msg2 = Message.obtain();
                        // This message has arg2 0, so the handler still reloads the local table
                        // before showing the text.
                        msg2.what = 2;
                        msg2.arg1 = up?1:0; //是否是下拉更新，是：1，不是：0
                        msg2.obj = "无法连接网络";
                        mhandler.sendMessage(msg2);
                        return;
                    }
                    try {
                        String str = class_p.posturlJson(MainActivity.getcontext(),url);
                        Log.i("TAG","get:url=/md/list/2?token=");
                        // The body must parse as a JSON object with an int code; a parse failure
                        // or missing key goes to the catch.
                        JSONObject json = new JSONObject(new JSONTokener(str));
                        int list_n = 0;
                        // Code 3 leads to the expired-login message, code 0 carries a list, and
                        // any other code reports 0 rows.
                        if(json.getInt("code")==3){
                            Message msg2 = Message.obtain();
                            msg2.what = 4;
                            msg2.arg1 = up?1:0; //是否是下拉更新，是：1，不是：0
                            mhandler.sendMessage(msg2);
                        }else{
                            if(json.getInt("code")==0){
                                JSONArray list = json.getJSONArray("list");
                                //先清空本地数据表
                                if(up){
                                    // The table is emptied only after a code 0 answer, so a
                                    // refresh that fails earlier keeps the old rows.
                                    my_class_sql.delt("#@__mdhj_2");
                                }
                                //循环写入本地数据库中
                                for(int i=0;i<list.length();i++){
                                    // Each element needs id, organ, title, text, man and date; a
                                    // missing key throws and skips the rest, but rows already
                                    // inserted stay.
                                    insert_list(list.getJSONObject(i).getInt("id"),list.getJSONObject(i).getString("organ"),list.getJSONObject(i).getString("title"),list.getJSONObject(i).getString("text"),list.getJSONObject(i).getString("man"),list.getJSONObject(i).getString("date"));
                                }
                                list_n = list.length();
                            }
                            //调用本地数据库的数据，显示出来
                            Message msg2 = Message.obtain();
                            msg2.what = 2;
                            msg2.arg1 = up?1:0; //是否是下拉更新，是：1，不是：0
                            msg2.obj = "获取了"+list_n+"条信息";
                            mhandler.sendMessage(msg2);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // arg2 1 tells the handler not to reload, so the list keeps its current
                        // cursor.
                        mhandler.obtainMessage(2, up?1:0, 1, "获取数据失败").sendToTarget();
                    }
                }else{
                    //更新数据
                    //首先检查数据库中是否已经存在了数据，如果存在了，就调用，不用从服务器中调用
                    Cursor if1 = my_class_sql.get("select count(*) from #@__mdhj_2");
                    int ifc = 0;
                    // ifc stays 0 when the count query returns no row.
                    if(if1.getCount() > 0){
                        if(if1.moveToFirst()){
                            ifc = if1.getInt(0);
                        }
                    }

                    Log.i("TAG","本地数据库中查询总数："+ifc+"=="+(page*15-15));


                    // Local rows cover the next page when the count exceeds the rows already
                    // shown. At page 3 the bound is 30, so 31 or more rows reload locally with a
                    // limit of 45, while exactly 30 fetches from the server.
                    if(ifc > (page*15-15)){
                        Log.i("TAG","本地已经找到");
                        //本地已经有数据
                        Message msg2 = Message.obtain();
                        msg2.what = 2;
                        msg2.arg1 = up?1:0; //是否是下拉更新，是：1，不是：0
                        msg2.arg2 = 0; //本地
                        msg2.obj = "本地已经有数据";
                        mhandler.sendMessage(msg2);


                        return;
                    }else{
                        if(class_p.is3GorWifi(MainActivity.getcontext())==1 || class_p.is3GorWifi(MainActivity.getcontext())==2) {

                        }else{
                            Log.i("TAG","111111111");
                            //提示没连接网络
                            Message msg2 = Message.obtain();
                            msg2.what = 2;
                            msg2.arg1 = up?1:0; //是否是下拉更新，是：1，不是：0
                            // arg2 1 skips the reload, so for a bottom load only the footer is
                            // hidden and the loading flag cleared.
                            msg2.arg2 = 1; //网络
                            msg2.obj = "无法连接到网络";
                            mhandler.sendMessage(msg2);
                            return;
                        }
                        try {
                            // The smallest stored id is sent as lid together with the filter; lid
                            // stays 0 if the query returns no row.
                            Cursor minv = my_class_sql.get("select min(id) from #@__mdhj_2");
                            int lid = 0;
                            if(minv.getCount() > 0) {
                                if(minv.moveToFirst()){
                                    lid = minv.getInt(0);
                                }
                            }
                            url = "/md/list/2?lid="+lid+"&oid="+oid;
                            String str = class_p.posturlJson(MainActivity.getcontext(),url);
                            Log.i("TAG","get:url=/md/list/2?lid="+lid+"&token=");
                            JSONObject json = new JSONObject(new JSONTokener(str));
                            Log.i("TAG","posturlJson="+str);
                            int list_n = 0;
                            if(json.getInt("code")==3){
                                Message msg2 = Message.obtain();
                                msg2.what = 4;
                                msg2.arg1 = up?1:0; //是否是下拉更新，是：1，不是：0
                                mhandler.sendMessage(msg2);
                            }else{
                                // Unlike the pull path, new rows are added to the existing table
                                // without clearing it.
                                if(json.getInt("code")==0){
                                    JSONArray list = json.getJSONArray("list");
                                    Log.i("TAG","posturlJson="+list.toString());
                                    //循环写入本地数据库中
                                    for(int i=0;i<list.length();i++){
                                        insert_list(list.getJSONObject(i).getInt("id"),list.getJSONObject(i).getString("organ"),list.getJSONObject(i).getString("title"),list.getJSONObject(i).getString("text"),list.getJSONObject(i).getString("man"),list.getJSONObject(i).getString("date"));
                                    }
                                    list_n = list.length();
                                }
                                //调用本地数据库的数据，显示出来
                                Message msg2 = Message.obtain();
                                msg2.what = 2;
                                msg2.arg1 = up?1:0; //是否是下拉更新，是：1，不是：0
                                // arg2 0 reloads with the next page limit, so page advances even
                                // when the server returned no rows.
                                msg2.arg2 = 0;
                                msg2.obj = "更新了"+list_n+"条数据";
                                mhandler.sendMessage(msg2);
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                            mhandler.obtainMessage(2, up?1:0, 1, "获取数据失败").sendToTarget();
                        }
                    }
                }
            }
        }).start();
    }

    private void insert_list(int id,String organ,String title,String text,String man,String date){
        ContentValues cValue = new ContentValues();
        cValue.put("id", id);
        cValue.put("organ", organ);
        cValue.put("title", title);
        cValue.put("text", text);
        cValue.put("man", man);
        cValue.put("date", date);
        //创建mysql对象
        class_sql my_class_sql = new class_sql(MainActivity.getcontext());
        my_class_sql.inst("#@__mdhj_2",cValue);
    }
    /**
     * Adapter over a single cursor; row positions match list positions once the click handler
     * subtracts the headers.
     */
    class myAdapter extends BaseAdapter {
        Cursor row;
        public myAdapter(Cursor mrow) {
            row = mrow;
        }
        public int  getCount(){
            return row.getCount();
        }
        /**
         * Closes the old cursor before taking the new one, so callers must pass an open cursor and
         * drop the old one.
         */
        public void changeCursor(Cursor mrow){
            row.close();
            row = mrow;
        }
        @Override
        public Object getItem(int position) {

            // Moves the shared cursor and returns that same cursor.
            row.moveToPosition(position);
            return row;
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, not record ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row view only when no recycled one is offered; the tag records the
            // position the view was first made for.
            if(convertView == null){
                convertView = LayoutInflater.from(MainActivity.getcontext()).inflate(R.layout.activity_mdhj_list_item, null);
                convertView.setTag("tag:"+position+"  ");

            }
            // Every call re-reads the cursor at this position, so recycled views get fresh text.
            row.moveToPosition(position);
            TextView title = convertView.findViewById(R.id.title);
            title.setText(row.getString(row.getColumnIndex("title")));
            TextView organ = convertView.findViewById(R.id.organ);
            organ.setText(row.getString(row.getColumnIndex("organ")));
            TextView man = convertView.findViewById(R.id.man);
            man.setText(row.getString(row.getColumnIndex("man")));
            TextView date = convertView.findViewById(R.id.date);
            // The date text goes through Html.fromHtml, so markup in it is rendered.
            date.setText(Html.fromHtml(row.getString(row.getColumnIndex("date"))));


            return convertView;

        }

    }
    /**
     * Spinner entry pairing an organ id with its name.
     */
    public class menu
    {
        public String key;
        public String value;
        public menu(String key,String value)
        {
            this.key = key;
            this.value = value;
        }
        @Override
        public String toString() {
            // ArrayAdapter shows toString, so the spinners display value, while key is read back
            // from the selected item.
            return value;
        }
    };
}
