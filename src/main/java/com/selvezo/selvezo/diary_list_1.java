/*
 * Shows diary entries from a local SQLite table as a paged list, with pull-down refresh, load-more
 * at the bottom, and two linked spinners that filter by organization. onCreateView reads the first
 * rows through class_sql, or opens Login when the main table has no row. The touch and scroll
 * callbacks decide when to call Geturl, which runs on a background thread, fetches JSON through
 * class_p, stores rows with insert_list and reports back by posting numbered messages to mhandler.
 * mhandler may requery the table into myAdapter, and then hides the header or footer. page, oid,
 * header_currentState and foot_isLoading are shared by these paths.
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
import android.widget.ImageView;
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
 * Registers itself as both the scroll listener and the touch listener of the list: scrolling
 * drives load-more and touch drives pull-down refresh.
 */
public class diary_list_1 extends Fragment implements AbsListView.OnScrollListener,View.OnTouchListener{

    private ListView lv;

    /**
     * Wraps a Cursor on the local diary table; mhandler swaps in a new cursor after each reload.
     */
    private myAdapter apt;
    //底部刷新相关
    private View foot_view;
    /**
     * Set when a load-more starts and cleared only in message 3, so scrolling cannot start a
     * second load-more while one is running.
     */
    private boolean foot_isLoading;// 标记当前是否正在加载数据
    /**
     * Recomputed on every onScroll and read by onScrollStateChanged when scrolling stops.
     */
    private boolean foot_isLastRow;
    //顶部刷新相关
    private View header_View;
    /**
     * 0 means the header is hidden or partly pulled, 1 means it is fully pulled and a release will
     * refresh, and 2 means a refresh is running, which makes onTouch ignore drags.
     */
    private int header_currentState = 0 ;//当前状态
    /**
     * Measured height of the header; a top padding of minus this value hides the header exactly.
     */
    private int header_Height;
    /**
     * Y coordinate of the last ACTION_DOWN; each drag distance is measured from it.
     */
    private int header_downY;
    //菜单相关
    private ArrayAdapter<menu> menu_adapter1;

    /**
     * Number of 15-row pages the next local query will show; each query reads page*15 rows and
     * then increments page.
     */
    private int page=1;
    /**
     * Organization id sent to the server as the oid parameter; it is set from the spinners before
     * each pull-down refresh, and 0 is the value of the "all" entry.
     */
    private int oid=0;

    //view初始化 列表数据读取获得
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View vi = inflater.inflate(R.layout.activity_diary_list, null);

        lv = vi.findViewById(R.id.lv);

        // 3.加人尾布局列表
        //获得尾部布局的根布局和他下面的view(gif动画，和文字)
        View footerParent = LayoutInflater.from(getActivity()).inflate(R.layout.list_foot_more, null);
        // The footer's inner Parent view is kept so that its visibility can be toggled; the outer
        // layout stays attached to the list.
        foot_view = footerParent.findViewById(R.id.Parent);

        GifView gif =footerParent.findViewById(R.id.gif);
        gif.setShowDimension(30, 30);
        gif.setGifImage(R.drawable.loading);
        gif.setGifImageType(GifView.GifImageType.COVER);
        //给列表添加尾布局
        lv.addFooterView(footerParent, null,false);

        //顶部刷新
        header_View = View.inflate(getContext(), R.layout.list_header_more, null);
        //轮子动画
        GifView gif2 =header_View.findViewById(R.id.gif);
        gif2.setShowDimension(30, 30);
        gif2.setGifImage(R.drawable.loading);
        gif2.setGifImageType(GifView.GifImageType.COVER);
        //测量headview
        header_View.measure(0, 0);
        //得到测量headview的高
        header_Height = header_View.getMeasuredHeight();
        //默认隐藏
        header_View.setPadding(0, -header_Height, 0, 0);
        //给列表添加头布局
        lv.addHeaderView(header_View, null, false);
        // Second header holding the two filter spinners and the submit button; it is added after
        // the refresh header, so the list has two header views ahead of the data rows.
        final View top=View.inflate(getContext(), R.layout.activity_top_spinner2, null);
        lv.addHeaderView(top, null, true);

        Spinner spinner1 = top.findViewById(R.id.menu1);
        List<menu> menu_list1 = new ArrayList<>();
        // Entry with key "0" comes first in both spinners; that key makes the oid choice below
        // fall back to the other spinner.
        menu_list1.add(new menu("0", " 全 部 "));
        //写入列表


        class_sql my_class_sql=new class_sql(MainActivity.getcontext());
        //token信息
        Cursor cursor=my_class_sql.get("select drn,lgn,aqn,fen,jbn from main");
        Log.i("TAG", "onCreateView: "+cursor.getCount());
        // An empty main table means no login is stored: Login is started in a fresh task that
        // clears this one, and the list is not set up, although vi is still returned.
        if(cursor.getCount()<1){
            Intent it = new Intent(MainActivity.getcontext(), Login.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(it);
        }else {
            //组织列表
            Cursor row=my_class_sql.get("select * from organ where grpid>0");
            // Fills the first spinner with the rows of organ whose grpid is above zero, after the
            // "all" entry.
            if (row.getCount()>0){
                while(row.moveToNext()) {
                    menu_list1.add(new menu(row.getString(row.getColumnIndex("id")), row.getString(row.getColumnIndex("name"))));
                }

            }
            // menu.toString returns the label, so ArrayAdapter shows the names while the spinner
            // keeps the whole menu object with its key.
            menu_adapter1 = new ArrayAdapter<menu>(MainActivity.getcontext(),android.R.layout.simple_spinner_item, menu_list1);
            menu_adapter1.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
            spinner1.setAdapter(menu_adapter1);


            // On every pick in the first spinner, the second spinner is rebuilt with the organ
            // rows whose upid equals the picked key, headed by its own "all" entry. Picking "all"
            // queries upid=0.
            spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    menu m_id = (menu)parent.getItemAtPosition(position);
                    Spinner spinner2 = top.findViewById(R.id.menu2);
                    List<menu> menu_list2 = new ArrayList<>();
                    menu_list2.add(new menu("0", " 全 部 "));
                    //写入列表
                    class_sql my_class_sql=new class_sql(MainActivity.getcontext());
                    Cursor row=my_class_sql.get("select * from organ where upid="+ m_id.key);
                    if (row.getCount()>0){
                        while(row.moveToNext()) {
                            menu_list2.add(new menu(row.getString(row.getColumnIndex("id")),row.getString(row.getColumnIndex("name"))));
                        }
                    }
                    ArrayAdapter<menu> menu_adapter2 = new ArrayAdapter<menu>(MainActivity.getcontext(), android.R.layout.simple_spinner_item, menu_list2);
                    menu_adapter2.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
                    spinner2.setAdapter(menu_adapter2);
                    // Resets the second spinner to "all" so that a stale child selection cannot
                    // outlive a change of parent.
                    spinner2.setSelection(0,true);

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            Button btn = top.findViewById(R.id.submit);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The spinners are found through the list, because they live in a list header
                    // view.
                    Spinner spinner3 = lv.findViewById(R.id.menu1);
                    menu m_id1 = (menu) spinner3.getSelectedItem();
                    Spinner spinner4 = lv.findViewById(R.id.menu2);
                    menu m_id2 = (menu) spinner4.getSelectedItem();
                    // The child choice wins when its key is above 0; otherwise the parent key is
                    // used. For example, parent "12" with child "0" gives oid 12, and parent "12"
                    // with child "31" gives oid 31.
                    oid=Integer.valueOf(m_id2.key)>0?Integer.valueOf(m_id2.key):Integer.valueOf(m_id1.key);
                    // Shows the header and sets state 2 by hand, so the button starts the same
                    // refresh a pull-down release would, and onTouch ignores drags until message 3
                    // resets the state.
                    header_View.setPadding(0, 0, 0, 0);
                    header_currentState = 2;
                    Geturl(true);

                }
            });

            Log.i("TAG", "class_p.token()=");
            // The first screen shows 15 rows and advances page to 2, as message 2 does after each
            // reload, so the first load-more shows the next 15.
            Cursor row2=my_class_sql.get("select _id,id,imgif,title,organ,verf,tip,img,date from #@__diary_1 order by id desc limit "+page++*15);
            apt=new myAdapter(row2);
            lv.setAdapter(apt);
            //本地没有数据时去加载
            if (row2.getCount() == 0) {
                // With an empty local table, the network load runs at once; at this point page is
                // already 2, so Geturl compares the local count of 0 with 15 and goes to the
                // server.
                Geturl(false);
            }
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Positions count the two header views, so data row 0 arrives as position 2,
                    // and position minus getHeaderViewsCount gives the cursor row.
                    if (position < lv.getHeaderViewsCount()) return; //点击的是头部（如筛选栏），不是列表项
                    // getItem only moves the shared cursor and returns it, so the values must be
                    // read before anything else moves that cursor.
                    Cursor   cursor = (Cursor) apt.getItem(position - lv.getHeaderViewsCount());
                    Log.i("TAG", "传过去的id" + cursor.getString(cursor.getColumnIndex("title")));

                    Intent it = new Intent(MainActivity.getcontext(), diary_show.class);
                    // Passes the row's server id as a string; "n" is set to "1" for diary_show.
                    it.putExtra("id",cursor.getString(cursor.getColumnIndex("id")));
                    it.putExtra("n","1");

                    Log.i("TAG", "传过去的id2123456789");
                    startActivity(it);
                }
            });
            //设置列表滑动监听
            lv.setOnScrollListener(this);
            //此处只是给了父级view设置了触摸监听，你肯定想，子view呢，ListView会将事件冒泡，不必每个子View都要做这个设置
            lv.setOnTouchListener(this);
        }



        return vi;
    }
    //滑动监听代码
    // 2.顶部和滑动状态布局需要添加滑动监听,添加一次即可
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // totalItemCount includes the header and footer views, so the footer coming into view
        // counts as reaching the last row. Example: first 10 plus visible 8 with total 18 sets the
        // flag.
        if (firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount > 0 ) {// 总数大于0，避免空集合
            foot_isLastRow = true;
            Log.i("TAG", "firstVisibleItem="+firstVisibleItem+"\nvisibleItemCount="+visibleItemCount+"\ntotalItemCount" + totalItemCount);
        }else{
            foot_isLastRow=false;
        }
    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        Log.i("TAG", "scrollState="+scrollState);
        // Load-more starts only once a fling or drag has ended at the last row and no load-more is
        // running; foot_isLoading is set before the thread starts, which blocks repeat triggers.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && foot_isLastRow && !foot_isLoading) {
            Log.i("TAG", "拉到最底部,isLoading"+foot_isLoading);
            foot_isLoading=true;
            Geturl(false);
        }
    }

    // 4.触摸监听,处理下拉刷新
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 1.按下,2.滑动,3.松开
        switch (event.getAction()) {// 获取当前的事件类型
            case MotionEvent.ACTION_DOWN:// 按下状态，记录按下坐标
                header_downY = (int) event.getY();
                Log.i("TAG", "下拉" + header_downY);
                break;

            case MotionEvent.ACTION_MOVE:// 滑动状态
                // While a refresh runs (state 2), drags leave the header alone.
                if (header_currentState != 2) {// 如果头部已经完整显示，则不需要做下拉刷新的逻辑判断。
                    // 求出实际的拖动位移
                    int deltaY = (int) (event.getY() - header_downY);

                    // Only a third of the finger travel moves the header. With a 60 px header, a
                    // 90 px drag gives -60+30 = -30, so it is half shown; a 240 px drag gives
                    // -60+80 = 20, which is fully shown with 20 px of extra space.
                    int paddingTop = -header_Height + deltaY / 3;// 设置padding时添加阻尼效果，paddingTop 设置大于-headerheight
                    // 而且是在item 在listview顶部的完全显示状态下,在进行上拉刷新的padding变换。
                    if (paddingTop > -header_Height && lv.getFirstVisiblePosition() == 0) {//第一项的位置为0
                        // 动态的每次改变padding的值
                        header_View.setPadding(0, paddingTop, 0, 0);

                        // 此处增加状态判断防止waringview闪烁
                        if (paddingTop >= 0 && header_currentState == 0) {
                            //当前完整显示  状态改变为显示状态
                            header_currentState = 1;
                            // Returning false lets the ListView keep handling the same event, so
                            // normal scrolling still works during the pull.
                            return false;

                        } else if (paddingTop < 0 && header_currentState == 1) {
                            //如果header没有完整显示，则切换回隐藏状态。
                            header_currentState = 0;
                        }
                        return false;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:// 松开

                // A release before the header was fully shown snaps it back out of view with no
                // refresh.
                if (header_currentState == 0) {//隐藏状态
                    header_View.setPadding(0, -header_Height, 0, 0);

                } else if (header_currentState == 1) {//显示状态
                    // A release in state 1 pins the header fully open, marks a refresh as running,
                    // reads the filter exactly as the submit button does, and starts a network
                    // reload.
                    header_View.setPadding(0, 0, 0, 0);
                    header_currentState = 2;

                    Spinner spinner3 = lv.findViewById(R.id.menu1);
                    menu m_id1 = (menu) spinner3.getSelectedItem();
                    Spinner spinner4 = lv.findViewById(R.id.menu2);
                    menu m_id2 = (menu) spinner4.getSelectedItem();
                    oid=Integer.valueOf(m_id2.key)>0?Integer.valueOf(m_id2.key):Integer.valueOf(m_id1.key);

                    Geturl(true);
                }
                break;

            default:
                break;
        }

        Log.i("TAG", "onTouch");
        // Always false, so the ListView's own touch handling is never consumed.
        return false;
    }
    /**
     * Handler created with the fragment; Geturl's thread posts to it so that every view change
     * runs on the handler's thread. Message codes: 1 shows the header, 2 delivers a result, 3
     * hides the header or footer, 4 reports expired login, and 5 adds organizations to the first
     * spinner. arg1 is 1 for pull-down and 0 for load-more.
     */
    private Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:// 显示loding
                    // arg1 1 means pull-down, so the header is opened; otherwise the footer is
                    // shown.
                    if(msg.arg1==1){
                        header_View.setPadding(0, 0, 0, 0);
                    }else {
                        foot_view.setVisibility(View.VISIBLE);
                        Log.i("TAG", "显示底部,Visibility=" + foot_view.getVisibility());
                    }
                    break;
                case 2: //获取数据
        	/*2模式
        	1，本地存在，并加载到列表里
        	2，本地不存在，去网络获取，存入本地数据库，然后从本地获取加载在列表上*/
                    if (msg.arg2 == 0) {//加载本地数据
                        //加载本地数据
                        class_sql my_class_sql=new class_sql(MainActivity.getcontext());
                        // Reloads all pages so far plus one more. On load-more with page 2, this
                        // reads 30 rows and leaves page at 3. On pull-down, the decrement below
                        // takes page back, so page 3 reads 45 rows and stays at 3.
                        Cursor row=my_class_sql.get("select _id,id,imgif,title,organ,verf,tip,img,date from #@__diary_1 order by id desc limit "+page++*15);
                        // changeCursor closes the old cursor before taking the new one, so no old
                        // cursor is read after this.
                        apt.changeCursor(row);
                        apt.notifyDataSetChanged();
                        if (msg.arg1 == 1) { //下拉刷新
                            page--;
                        }
                    }
                    // arg2 1 (a JSON error, or no network during load-more) skips the reload, but
                    // the header text and the delayed cleanup below still run.
                    Log.i("TAG", "case 2:msg.arg2=="+msg.arg2+"msg.arg1=="+msg.arg1);
                    if (msg.arg1 == 1) { //下拉刷新

                        //headerview的动画关闭
                        GifView gif =header_View.findViewById(R.id.gif);
                        // For pull-down, the spinner is hidden and the result text from msg.obj is
                        // shown in the header.
                        gif.setVisibility(View.GONE);
                        //获取headerview的文字控件
                        TextView  tex = header_View.findViewById(R.id.header_text);
                        //更改显示的文案
                        tex.setText(msg.obj.toString());

                    }
                    // Delays the cleanup by one second so that the result text stays readable
                    // before the header or footer goes away.
                    Message msg3=Message.obtain();
                    msg3.what = 3;
                    msg3.arg1=msg.arg1;
                    mhandler.sendMessageDelayed(msg3, 1000);
                    break;
                case 3:
                    // Puts the header back to its hidden, idle look and sets state 0 so that a new
                    // pull can start.
                    if(msg.arg1==1){
                        // 隐藏headerview
                        header_View.setPadding(0, -header_Height, 0, 0);
                        //最后将刷新转台还原。
                        //将轮子动画重新显示
                        GifView gif =header_View.findViewById(R.id.gif);
                        gif.setVisibility(View.VISIBLE);
                        //获取headerview的文字控件
                        TextView  tex = header_View.findViewById(R.id.header_text);
                        //更改显示的文案
                        tex.setText("正在加载更多...");

                        header_currentState = 0;
                    }else {
                        // 影藏
                        foot_view.setVisibility(View.GONE);
                        // Clearing the flag lets onScrollStateChanged start the next load-more.
                        foot_isLoading = false;
                    }
                    break;
                // Expired login shows a toast and then runs the same cleanup as message 3, because
                // no message 2 follows on this path.
                case 4:// 登陆过期
                    class_p.Toast(MainActivity.getcontext(), "你的登陆已过期，请重新登陆", Toast.LENGTH_SHORT, 1);
                    Message msg4=Message.obtain();
                    msg4.what = 3;
                    msg4.arg1=msg.arg1;
                    mhandler.sendMessageDelayed(msg4, 1);
                    break;
                // Sent after class_p.savetype has stored the organization types; the organ rows
                // are appended to the first spinner's adapter, after whatever it already lists.
                case 5:// 筛选条件
                    //写入列表
                    class_sql my_class_sql=new class_sql(MainActivity.getcontext());
                    Cursor row=my_class_sql.get("select * from organ where grpid>0");
                    while(row.moveToNext()){
                        menu_adapter1.add(new menu(row.getString(row.getColumnIndex("id")),row.getString(row.getColumnIndex("name"))));
                    }
                    menu_adapter1.notifyDataSetChanged();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }

        }
    };
    //获取网络数据
    public void Geturl(final boolean up) {
        // Network and database work runs here, off the handler's thread; the UI is changed only
        // through mhandler messages.
        new Thread(new Runnable() {
            @Override
            public void run() {
                class_sql my_class_sql=new class_sql(MainActivity.getcontext());
                // The pull-down branch asks the server for the newest list and replaces the local
                // table; the other branch serves load-more from local rows or asks the server for
                // older rows.
                if (up) {//是否是下拉加载更多，否就是上拉
                    //同时发送msg，用arg传递参数
                    Message msg1=Message.obtain();
                    msg1.what = 1;
                    msg1.arg1 = up ? 1 : 0;
                    mhandler.sendMessage(msg1);
                    // A network call is made only when is3GorWifi returns 1 or 2; any other value
                    // leads to a "no network" message 2.
                    if(class_p.is3GorWifi(MainActivity.getcontext())==1||class_p.is3GorWifi(MainActivity.getcontext())==2){
                        try {

                            String result = class_p.posturlJson(MainActivity.getcontext(),"/diary/list/1?oid="+oid);
                            Log.i("TAG", "get:url=/diary/list/1?token=");
                            JSONObject json = new JSONObject(new JSONTokener(result));//返回的数据
                            int list_n=0;
                            // Code 3 is handled as an expired login: message 4 is sent and the
                            // table is left unchanged.
                            if (json.getInt("code")==3) {
                                Message msg2=Message.obtain();
                                msg2.what = 4;
                                msg2.arg1 = up ? 1 : 0;
                                mhandler.sendMessage(msg2);
                            }else{
                                if (json.getInt("code")==0){
                                    JSONArray list = json.getJSONArray("list");
                                    // The local table is emptied only when the server returns code
                                    // 0, so a pull-down swaps the cached list for the server's
                                    // list. Any other code leaves the table as it was and reports
                                    // 0 rows.
                                    my_class_sql.delt("#@__diary_1");
                                    for(int i=0;i<list.length();i++){
                                        insert_list(list.getJSONObject(i).getInt("id"),list.getJSONObject(i).getString("organ"),list.getJSONObject(i).getInt("imgif"),list.getJSONObject(i).getString("title"),list.getJSONObject(i).getString("text"),list.getJSONObject(i).getString("img"),list.getJSONObject(i).getString("verf"),list.getJSONObject(i).getInt("tip"),list.getJSONObject(i).getString("date"));
                                    }
                                    list_n=list.length();
                                }
                                // When organ has no row with grpid above zero, the types are
                                // fetched once from /diary/type, stored, and added to the first
                                // spinner through message 5.
                                Cursor row=my_class_sql.get("select * from organ where grpid>0");
                                if(row.getCount()==0){
                                    String restr = class_p.posturlJson(MainActivity.getcontext(),"/diary/type");
                                    JSONObject rejson = new JSONObject(new JSONTokener(restr));
                                    Log.i("TAG", "restr："+restr);
                                    if(rejson.getInt("code")==0){
                                        class_p.savetype(MainActivity.getcontext(),rejson);
                                        Message msg2=Message.obtain();
                                        msg2.what = 5;
                                        msg2.obj = rejson;
                                        mhandler.sendMessage(msg2);
                                    }
                                }
                                // arg2 stays 0 from Message.obtain, so mhandler reloads the list
                                // from the local table after this refresh.
                                Message msg2=Message.obtain();
                                msg2.what = 2;
                                msg2.arg1=up?1:0;
                                msg2.obj="获取了"+list_n+"条信息";
                                mhandler.sendMessage(msg2);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // arg2 1 tells mhandler not to requery; only the failure text and
                            // cleanup follow.
                            mhandler.obtainMessage(2, up?1:0, 1, "获取数据失败").sendToTarget();
                        }
                    }else{
                        // arg2 is 0 here, so even without a network the local list is requeried.
                        Message msg2=Message.obtain();
                        msg2.what = 2;
                        msg2.arg1=up?1:0;
                        msg2.obj="无法连接网络";
                        mhandler.sendMessage(msg2);
                    }

                }else{
                    //获得本地数据库数量
                    Cursor if1=my_class_sql.get("select count(*) from #@__diary_1");
                    int ifc=0;
                    if (if1.getCount()>0) {
                        // count(*) returns one row; ifc keeps 0 if the cursor cannot move to it.
                        if(if1.moveToFirst()) ifc=if1.getInt(0);
                    }
                    Log.i("TAG", "本地数据库中查询总数："+ifc+"=="+(page*15-15));
                    // page*15-15 is the number of rows already shown. With page 2 that is 15: a
                    // local count of 40 is served from the table, and a count of 15 goes to the
                    // server for more.
                    if(ifc>(page*15-15)){
                        Log.i("TAG", "本地已经找到");
                        Message msg2=Message.obtain();
                        msg2.what = 2;
                        msg2.arg1=up?1:0;
                        msg2.arg2=0;
                        msg2.obj="本地已经有数据";
                        mhandler.sendMessage(msg2);
                    }else{

                        if(class_p.is3GorWifi(MainActivity.getcontext())==1||class_p.is3GorWifi(MainActivity.getcontext())==2){
                            try {
                                //获取本地最小的id

                                int lid=0;
                                // The smallest local id is sent as lid so the server can return
                                // entries older than those already stored; min(id) on an empty
                                // table reads as 0.
                                Cursor minv = my_class_sql.get("select min(id) from #@__diary_1");
                                if (minv.getCount()>0) {
                                    if(minv.moveToFirst()) lid=minv.getInt(0);
                                }

                                String result = class_p.posturlJson(MainActivity.getcontext(),"/diary/list/1?lid="+lid+"&oid="+oid);
                                Log.i("TAG", "get:url=/diary/list/1?lid="+lid+"&token=");
                                JSONObject json = new JSONObject(new JSONTokener(result));
                                Log.i("TAG", "posturlJson="+result);
                                int list_n=0;
                                if (json.getInt("code")==3) {
                                    Message msg2=Message.obtain();
                                    msg2.what = 4;
                                    msg2.arg1 = up ? 1 : 0;
                                    mhandler.sendMessage(msg2);
                                }else{
                                    if (json.getInt("code")==0){
                                        JSONArray list = json.getJSONArray("list");
                                        Log.i("TAG", "posturlJson="+list.toString());

                                        // New rows are added without deleting, so load-more
                                        // extends the cached list, and message 2 then reads one
                                        // more page from it.
                                        for (int i=0;i<list.length();i++){
                                            insert_list(list.getJSONObject(i).getInt("id"),list.getJSONObject(i).getString("organ"),list.getJSONObject(i).getInt("imgif"),list.getJSONObject(i).getString("title"),list.getJSONObject(i).getString("text"),list.getJSONObject(i).getString("img"),list.getJSONObject(i).getString("verf"),list.getJSONObject(i).getInt("tip"),list.getJSONObject(i).getString("date"));
                                        }
                                        list_n=list.length();
                                    }
                                    Message msg2=Message.obtain();
                                    msg2.what = 2;
                                    msg2.arg1=up?1:0;
                                    msg2.arg2=0;
                                    msg2.obj="更新了"+list_n+"条数据";
                                    mhandler.sendMessage(msg2);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                mhandler.obtainMessage(2, up?1:0, 1, "获取数据失败").sendToTarget();
                            }
                        }else{
                            Log.i("TAG", "111111111");
                            Message msg2=Message.obtain();
                            msg2.what = 2;
                            msg2.arg1=up?1:0;
                            msg2.arg2=1;
                            msg2.obj="无法连接到网络";
                            mhandler.sendMessage(msg2);
                        }
                    }
                }
            }
        }).start();

    }

    /**
     * Writes one diary row into the local table, including the text field, which the list query
     * does not select.
     */
    private void insert_list(int id,String organ,int imgif,String title,String text,String img,String verf,int tip,String date){

        ContentValues cValue = new ContentValues();
        cValue.put("id",id);
        cValue.put("organ",organ);
        cValue.put("imgif",imgif);
        cValue.put("title",title);
        cValue.put("text",text);
        cValue.put("img",img);
        cValue.put("verf",verf);
        cValue.put("tip",tip);
        cValue.put("date",date);
        class_sql my_class_sql=new class_sql(MainActivity.getcontext());
        my_class_sql.inst("#@__diary_1",cValue);
    }
    /**
     * Spinner entry: key is an organ id as a string, or "0" for all, and value is the label shown.
     */
    public class menu{

        public String key;
        public String value;

        public menu(String key,String value){
            this.key=key;
            this.value=value;
        }
        public String toString(){
            // ArrayAdapter displays toString, so the spinner shows value and not the object.
            return value;
        }
    }
    /**
     * List adapter over a single shared cursor; the view for each position is filled by moving
     * that cursor to the position.
     */
    class myAdapter extends BaseAdapter{

        Cursor row;
        public myAdapter(Cursor mrow) {
            row=mrow;
        }
        @Override
        public int getCount() {

            return row.getCount();
        }
        /**
         * Closes the current cursor before replacing it; callers must then notifyDataSetChanged so
         * that the list reads the new one.
         */
        public void changeCursor(Cursor mrow){
            row.close();
            row=mrow;
        }

        @Override
        public Object getItem(int position) {
            // Returns the shared cursor moved to position, not a copy, so the caller reads the
            // row's values from it.
            row.moveToPosition(position);
            return row;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView==null){
                convertView=LayoutInflater.from(MainActivity.getcontext()).inflate(R.layout.activity_diary_list_item, null);
                // The tag records only the position at which the view was first inflated; reused
                // views keep that old tag.
                convertView.setTag("tag:"+position+"  ");
            }
            row.moveToPosition(position);
            // A tip above 0 shows the pin icon, and a non-zero imgif shows the image icon. Both
            // views are set to VISIBLE or GONE every time, because recycled views keep their last
            // state.
            int tip=row.getInt(row.getColumnIndex("tip"));
            //置顶否
            ((ImageView)convertView.findViewById(R.id.tip)).setVisibility(tip>0?View.VISIBLE:View.GONE);
            //图标显示
            int imgif=row.getInt(row.getColumnIndex("imgif"));
            ((ImageView)convertView.findViewById(R.id.image)).setVisibility(imgif!=0?View.VISIBLE:View.GONE);

            ((TextView)convertView.findViewById(R.id.title)).setText(row.getString(row.getColumnIndex("title")));
            ((TextView)convertView.findViewById(R.id.verf)).setText(row.getString(row.getColumnIndex("verf")));
            ((TextView)convertView.findViewById(R.id.organ)).setText(row.getString(row.getColumnIndex("organ")));
            ((TextView)convertView.findViewById(R.id.date)).setText(Html.fromHtml(row.getString(row.getColumnIndex("date"))));
            // The date string is passed through Html.fromHtml, so markup in the stored date is
            // rendered, not shown as text.
            return convertView;
        }

    }

}
