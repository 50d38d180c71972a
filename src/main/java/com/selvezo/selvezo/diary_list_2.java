/*
 * Shows a pull-to-refresh, load-more list of diary rows that are cached in a local table and
 * refreshed from a server, with two cascading spinners that choose the organ filter sent as oid.
 * The ListView's touch and scroll callbacks decide when to call Geturl. Geturl runs on a new
 * thread, reads and writes the local table and reaches the views only through mhandler messages.
 * The handler does all view work: it re-queries the table into myAdapter, updates the header or
 * footer and, a second later, hides them again. The fields page, oid, header_currentState and
 * foot_isLoading are shared between the gesture code, the worker thread's messages and the
 * handler.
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
 * Acts as its own scroll and touch listener, so one set of fields sees both the drag gesture and
 * the end-of-list position.
 */
public class diary_list_2  extends Fragment implements AbsListView.OnScrollListener, View.OnTouchListener
{
    /**
     * Pull-down header state: 0 while hidden or dragged too short, 1 once dragged far enough to
     * refresh on release, 2 while a refresh runs; message 3 returns it to 0.
     */
    private int header_currentState=0;
    private myAdapter apt;
    private ListView lv;
    /**
     * Set by onScroll when the last item, footer included, is on screen, and read when scrolling
     * stops.
     */
    private boolean foot_isLastRow;
    /**
     * Blocks a second bottom load; it is set before Geturl(false) and cleared only by message 3
     * with arg1 0.
     */
    private  boolean foot_isLoading;
    private View foot_view;

    /**
     * Measured header height, used as the negative top padding that hides the header.
     */
    private int header_Height;
    private View header_View;
    /**
     * Y of the last ACTION_DOWN; the drag distance is measured from here.
     */
    private int  header_downY;
    /**
     * Each local re-query uses page*15 as its limit and then advances page, so page is always one
     * past the number of pages shown.
     */
    private int page=1;
    /**
     * Organ id sent as oid; it stays 0 until the submit button or a pull refresh reads the
     * spinners.
     */
    private int oid=0;
    private ArrayAdapter<menu> menu_adapter1;
    /**
     * Created on the fragment's thread, so the worker thread in Geturl uses it for every view
     * change. Codes: 1 show header or footer, 2 load done, 3 hide header or footer, 4 login
     * expired, 5 add fetched organs to the first spinner. arg1 is 1 for a pull-down refresh and 0
     * for a bottom load.
     */
    private android.os.Handler mhandler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (msg.arg1 == 1) {
                        // 向上拉，顶部显示
                        header_View.setPadding(0, 0, 0, 0);
                    } else {
                        // 向下拉，底部显示
                        foot_view.setVisibility(View.VISIBLE);
                        Log.i("TAG", "显示底部,Visibility=" + foot_view.getVisibility());
                    }
                    break;
                // With arg2 0 the list is rebuilt from the local table at page*15 rows; arg2 1
                // marks a failed fetch, and the current cursor is kept.
                case 2:
                    //加载完毕
                    if(msg.arg2==0) {
                        class_sql my_class_sql = new class_sql(MainActivity.getcontext());
                        // After the first screen page is 2, so a bottom load shows 30 rows and
                        // moves page to 3.
                        Cursor row = my_class_sql.get("select _id,id,imgif,title,organ,verf,tip,img,date from #@__diary_2 order by id desc limit " + page++ * 15);
                        apt.changeCursor(row);
                        apt.notifyDataSetChanged();
                        // A pull refresh re-reads the same number of rows, so the increment is
                        // undone: with page 2 the limit is 30 and page stays 2.
                        if (msg.arg1 == 1) page--;
                    }

                     Log.i("TAG","case 2:msg.arg2=="+msg.arg2+"msg.arg1=="+msg.arg1);
                    // Only the header carries a status text; it shows msg.obj, such as the fetched
                    // count or an error, in place of the loading gif.
                    if(msg.arg1==1){
                        GifView gif= header_View.findViewById(R.id.gif);
                        gif.setVisibility(View.GONE);
                        TextView tex= header_View.findViewById(R.id.header_text);
                        tex.setText(msg.obj.toString());
                    }
                    //更新完毕，隐藏底部
                    Message msg3 = Message.obtain();
                    msg3.what = 3;
                    msg3.arg1 = msg.arg1;
                    // The one-second delay keeps the status text on screen before message 3 hides
                    // the header or footer.
                    mhandler.sendMessageDelayed(msg3, 1000);

                    break;
                case 3:
                    // Restores the header's idle look and state 0, so the next drag can start
                    // another refresh.
                    if (msg.arg1 == 1) {
                        //隐藏顶部
                        header_View.setPadding(0, -header_Height, 0, 0);
                        GifView gif= header_View.findViewById(R.id.gif);
                        gif.setVisibility(View.VISIBLE);
                        TextView tex= header_View.findViewById(R.id.header_text);
                        tex.setText("正在加载更多...");
                        header_currentState = 0;
                    } else {
                        //隐藏底部
                        foot_view.setVisibility(View.GONE);
                        // Clearing this lets onScrollStateChanged start another bottom load.
                        foot_isLoading=false;

                    }
                    break;
                // An expired login still has to close the header or footer, so message 3 follows
                // with the same arg1.
                case 4://你的登陆已过期，请重新登陆
                    class_p.Toast(MainActivity.getcontext(), "你的登陆已过期，请重新登陆", Toast.LENGTH_SHORT, 1);
                    Message msg4 = Message.obtain();
                    msg4.what = 3;
                    msg4.arg1 = msg.arg1;
                    mhandler.sendMessageDelayed(msg4, 1);
                    break;
                case 5://选择器
                    // Sent after Geturl has stored fetched organ types; the rows are appended
                    // after the items the adapter already holds from onCreateView.
                    class_sql my_class_sql = new class_sql(MainActivity.getcontext());
                    Cursor row = my_class_sql.get("select * from organ where grpid>0");
                    while (row.moveToNext()) { menu_adapter1.add(new menu(row.getString(row.getColumnIndex("id")),row.getString(row.getColumnIndex("name")))); }
                    menu_adapter1.notifyDataSetChanged();break;
                default:
                    super.handleMessage(msg);
                    break;
            }

        }
    };
    /**
     * Builds the list with a hidden pull-down header, a filter header and a loading footer, shows
     * the first page from the local table and wires the listeners; a fetch starts here only when
     * the table is empty.
     */
    @Override
    //1.填充布局 2.加载数据
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vi= inflater.inflate(R.layout.activity_diary_list, null);
        lv = vi.findViewById(R.id.lv);
        View footerParent = LayoutInflater.from(getActivity()).inflate(R.layout.list_foot_more, null);
        foot_view = footerParent.findViewById(R.id.Parent);

        GifView gif= footerParent.findViewById(R.id.gif);
        gif.setShowDimension(30, 30);
        gif.setGifImage(R.drawable.loading);
        gif.setGifImageType(GifView.GifImageType.COVER);
        // The footer is added with isSelectable false, so it takes no clicks; messages 1 and 3
        // toggle its inner Parent view rather than the footer itself.
        lv.addFooterView(footerParent, null, false);


        header_View = View.inflate(getContext(), R.layout.list_header_more, null);
        GifView gif1= header_View.findViewById(R.id.gif);
        gif1.setShowDimension(30, 30);
        gif1.setGifImage(R.drawable.loading);
        gif1.setGifImageType(GifView.GifImageType.COVER);



        header_View.measure(0, 0); // 第一个参数：该视图的子视图希望的宽度是什么（有时候也未必完全符合我们的预想，就像这里，并没有获取到宽度，即子视图都没有建立起来，也就不可能获得宽度）；第二个参数：该视图的子视图希望的高度是什么
        header_Height = header_View.getMeasuredHeight();// 获取头视图的高度（此高度没有缓存，每次获取都是重新测量）

        header_View.setPadding(0, -header_Height, 0, 0);// 设置数值为该头视图高度的负值，可以隐藏该头视图
        // Added before the filter header, so it sits above it; both headers count in
        // getHeaderViewsCount, which the click handler subtracts.
        lv.addHeaderView(header_View, null, false);

        View  top = View.inflate(getContext(), R.layout.activity_top_spinner2, null);
        lv.addHeaderView(top, null, true);
        final Spinner spinner1 = top.findViewById(R.id.menu1);
        final List<menu> menu_list1=new ArrayList<menu>();
        // Key 0 is the all entry; the filter code treats a second-spinner key of 0 as falling back
        // to the first spinner.
        menu_list1.add(new menu("0"," 全 部 "));
        class_sql my_class_sql = new class_sql(MainActivity.getcontext());
        // First-level organs are the rows with grpid above 0; each gives its id as the key and its
        // name as the display text.
        Cursor row0 = my_class_sql.get("select * from organ where grpid>0");
       if( row0.getCount()>0) {
            while (row0.moveToNext()) {
                menu_list1.add(new menu(row0.getString(row0.getColumnIndex("id")),row0.getString(row0.getColumnIndex("name"))));
            }
        }
        // This adapter is kept in a field because message 5 adds to it later.
        menu_adapter1 = new ArrayAdapter<menu>(MainActivity.getcontext(), android.R.layout.simple_spinner_item, menu_list1);
        menu_adapter1.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);//设置展开后的列表样式
        spinner1.setAdapter(menu_adapter1);
        // Choosing a first-level organ rebuilds the second spinner from organs whose upid equals
        // its key, always with the all entry at position 0.
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            //选中事件发生
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                menu m_id = (menu) adapterView.getItemAtPosition(i);
                final Spinner spinner2 = top.findViewById(R.id.menu2);
                final List<menu> menu_list2=new ArrayList<menu>();
                menu_list2.add(new menu("0"," 全 部 "));
                class_sql my_class_sql = new class_sql(MainActivity.getcontext());
                Cursor row = my_class_sql.get("select * from organ where upid="+ m_id.key);
                if( row.getCount()>0) {
                    while (row.moveToNext()) {
                        menu_list2.add(new menu(row.getString(row.getColumnIndex("id")),row.getString(row.getColumnIndex("name"))));
                    }
                }
                ArrayAdapter<menu> menu_adapter2 = new ArrayAdapter<menu>(MainActivity.getcontext(), android.R.layout.simple_spinner_item, menu_list2);
                menu_adapter2.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);//设置展开后的列表样式
                spinner2.setAdapter(menu_adapter2);
                // A new adapter is set and position 0 is selected, so a child of an earlier parent
                // is never left selected.
                spinner2.setSelection(0, true);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                //未选中时候的处理
            }
        });

        Button submit= top.findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                menu m_id1 = (menu) ((Spinner) lv.findViewById(R.id.menu1)).getSelectedItem();
                menu m_id2 = (menu) ((Spinner) lv.findViewById(R.id.menu2)).getSelectedItem();
                // The more specific filter wins: keys 3 and 7 give oid 7, while keys 3 and 0 give
                // oid 3.
                oid=Integer.valueOf(m_id2.key) > 0?Integer.valueOf(m_id2.key) : Integer.valueOf(m_id1.key);
                // The header is opened and state set to 2 before the fetch, so drags are ignored
                // until message 3 resets the state.
                header_View.setPadding(0, 0, 0, 0);
                header_currentState = 2;
                Geturl(true);
                }
        });



        // The first screen shows page*15 rows, 15 with page at 1, and advances page to 2 as message 2 does.
        Log.i("TAG", "class_p.token()=");
        //选择数据库
        Cursor row = my_class_sql.get("select _id,id,imgif,title,organ,verf,tip,img,date from #@__diary_2 order by id desc limit " + page++ * 15);

        //3.创建数据适配器
        apt = new myAdapter(row);
        //4.给listview 绑定适配器
        lv.setAdapter(apt);

        //5.本地没有数据时
        if (row.getCount() == 0) {
            //初始化数据
            Geturl(false);
        }

        //7.item被单击事件
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Positions include the two header views, so subtracting getHeaderViewsCount maps a
            // tap to a cursor row; position 2 becomes row 0.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // 点击第一个条的时候，pos==0，header view 也会占一个坐标
                if (pos < lv.getHeaderViewsCount()) return; //点击的是头部（如筛选栏），不是列表项
                // getItem returns the shared cursor moved to that row, so its columns are read
                // right away.
                Cursor cursor = (Cursor) apt.getItem(pos - lv.getHeaderViewsCount());
                Log.i("TAG", "传过去的id" + cursor.getString(cursor.getColumnIndex("title")));

                Intent it = new Intent(MainActivity.getcontext(), diary_show.class);
                // The server id column is passed, not the local _id, together with n set to 2.
                it.putExtra("id", cursor.getString(cursor.getColumnIndex("id")));
                it.putExtra("n", "2");
                Log.i("TAG", "传过去的id2123456789");
                startActivity(it);
            }
        });

        //6.添加滚动条 滚动事件
        lv.setOnScrollListener(this);
        // onTouch returns false, so the ListView still scrolls while the header is being dragged.
        lv.setOnTouchListener(this);
        return vi;

    }

    /**
     * The counts include headers and footer: with first 10, visible 7 and total 17 the end is
     * reached. A total of 0 keeps the flag false.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        //当listview 滚动时调用  第一个可见是个序号  可视条目数  当前总的条目数     只要有一条就调用多次
        //当滚动到最后一条可见时，才把布尔值改为true
        if (firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount > 0) {
            foot_isLastRow = true;
            Log.i("TAG", "firstVisibleItem=" + firstVisibleItem + "\nvisibleItemCount=" + visibleItemCount + "\ntotalItemCount" + totalItemCount);
        } else {
            foot_isLastRow = false;
        }

    }

    /**
     * A bottom load starts only when the list comes to rest at its end and no bottom load is
     * already running.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 当listview 的滚动状态发生变化时调用   三杰状态  SCROLL_STATE_FLING 飞滚    SCROLL_STATE_IDLE 静止   SCROLL_STATE_TOUCH_SCROLL手动拖动
        Log.i("TAG", "scrollState=" + scrollState);
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (foot_isLastRow && (foot_isLoading == false)) {
                Log.i("TAG", "拉到最底部,isLoading" + foot_isLoading);
                foot_isLoading = true;
                Geturl(false);
            }
        }

    }

    //按下拉
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Moves the hidden header with a downward drag at the top of the list, and on release
        // either snaps it back or starts a refresh with the current filter.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                header_downY = (int) motionEvent.getY();
                Log.i("TAG", "下拉" + header_downY);
                break;
            case MotionEvent.ACTION_MOVE:
                // While a refresh runs, a drag does nothing to the header.
                if (header_currentState == 2) {
                    // 正在刷新，不干别的

                } else {
                    int deltaY = (int) (motionEvent.getY() - header_downY);
                    // Dividing by three adds resistance: with a header height of 120, a 390-pixel
                    // drag gives padding 10, which arms the refresh, while any drag under 360
                    // keeps the padding negative.
                    int paddingTop = -header_Height + deltaY / 3;
                    // Only a downward drag while the first item is at the top moves the header;
                    // any other move falls through to normal scrolling.
                    if (paddingTop > -header_Height && lv.getFirstVisiblePosition() == 0) {
                        // 在正常滚动的时候，不希望头部出现拖动空间
                        header_View.setPadding(0, paddingTop, 0, 0);

                        // The state goes to 1 once the header is fully shown and back to 0 if the
                        // drag shrinks again, so the finger's last position decides what release
                        // does.
                        if (paddingTop >= 0 && header_currentState == 0) {
                            //完全显示，但没有拉
                            header_currentState = 1;
                        } else if (paddingTop < 0 && header_currentState == 1) {
                            //完全隐藏，刷新完毕
                            header_currentState = 0;
                        }

                        return false;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // On release a short drag hides the header again, while an armed one locks it open
                // and starts a refresh.
                if (header_currentState == 0) {
                    // 完全隐藏
                    header_View.setPadding(0, -header_Height, 0, 0);
                } else if (header_currentState == 1) {
                    // 完全显示
                    header_View.setPadding(0, 0, 0, 0);
                    // State 2 blocks further drags until message 3 resets it.
                    header_currentState = 2;
                    menu m_id1 = (menu) ((Spinner) lv.findViewById(R.id.menu1)).getSelectedItem();
                    menu m_id2 = (menu) ((Spinner) lv.findViewById(R.id.menu2)).getSelectedItem();
                    // Same filter rule as the submit button: a non-zero second-spinner key wins
                    // over the first.
                    oid=Integer.valueOf(m_id2.key) > 0?Integer.valueOf(m_id2.key) : Integer.valueOf(m_id1.key);
                    Geturl(true);


                }
                break;
        }
        Log.i("TAG", "onTouch");

        return false;
    }


    /**
     * Starts a new worker thread on each call. With up true the local table is replaced by the
     * newest server list for oid. With up false older rows come from the table when it has enough,
     * or from the server otherwise. Each branch ends by sending message 2 or 4, so the handler
     * gets to message 3, which hides the header or footer.
     */
    public void Geturl(final boolean up)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                class_sql my_class_sql = new class_sql(MainActivity.getcontext());
                //up拉到最顶部
                if(up){
                    // Message 1 opens the header; after a submit or a release it is already open.
                    Message msg1 = Message.obtain();
                    msg1.what = 1;
                    msg1.arg1 = up ? 1 : 0;
                    mhandler.sendMessage(msg1);

                    // The values 1 and 2 from is3GorWifi count as online; any other value reports
                    // no network.
                    if (class_p.is3GorWifi(MainActivity.getcontext()) == 1 || class_p.is3GorWifi(MainActivity.getcontext()) == 2) {
                        String str ="";
                        try {
                            str = class_p.posturlJson(MainActivity.getcontext(),"/diary/list/2?oid="+oid);
                            Log.i("TAG", "get:url=/diary/list/2?token=");
                            // A response without a code field throws JSONException, which sends
                            // the failure message.
                            JSONObject json = new JSONObject(new JSONTokener(str));
                            //json.getInt("code")  0表示数据请求成功,  3表示登陆过期
                            if(json.getInt("code")==3)
                            {
                                Message msg2 = Message.obtain();
                                msg2.what = 4;
                                msg2.arg1 = up?1:0;
                                mhandler.sendMessage(msg2);
                            }
                            else
                            {
                                int list_n=0;
                                // Only code 0 replaces data: the table is emptied, then every item
                                // is inserted, so the cache holds just the latest list. Any other
                                // code leaves the table as it is and reports 0 items.
                                if(json.getInt("code")==0){
                                    JSONArray list = json.getJSONArray("list");
                                    my_class_sql.delt("#@__diary_2");
                                    for(int i=0;i<list.length();i++){
                                        insert_list(list.getJSONObject(i).getInt("id"),list.getJSONObject(i).getString("organ"),list.getJSONObject(i).getInt("imgif"),list.getJSONObject(i).getString("title"),list.getJSONObject(i).getString("text"),list.getJSONObject(i).getString("img"),list.getJSONObject(i).getString("verf"),list.getJSONObject(i).getInt("tip"),list.getJSONObject(i).getString("date"));
                                    }
                                    list_n=list.length();
                                }
                                //判断活动分类
                                Cursor row = my_class_sql.get("select * from organ where grpid>0");
                                // Organ types are fetched only when the local organ table has no
                                // first-level rows; message 5 then fills the first spinner.
                                if(row.getCount()==0){
                                    String restr = class_p.posturlJson(MainActivity.getcontext(),"/diary/type");
                                    JSONObject rejson = new JSONObject(new JSONTokener(restr));
                                    Log.i("TAG", "restr：" + restr);
                                    if(rejson.getInt("code")==0){
                                        class_p.savetype(MainActivity.getcontext(),rejson);
                                        Message msg2 = Message.obtain();
                                        msg2.what = 5;
                                        msg2.obj = rejson;
                                        mhandler.sendMessage(msg2);
                                    }
                                }
                                // arg2 is left at 0, so the handler re-reads the table with the
                                // current page limit.
                                Message msg2 = Message.obtain();
                                msg2.what = 2;
                                msg2.arg1 = up?1:0;
                                msg2.obj ="获取了"+list_n+"条信息";
                                mhandler.sendMessage(msg2);

                            }
                         } catch (JSONException e) {
                            e.printStackTrace();
                            // arg2 1 tells the handler to keep its cursor and only show the error
                            // and close the header or footer.
                            mhandler.obtainMessage(2, up?1:0, 1, "获取数据失败").sendToTarget();
                        }

                    }else{
                        // With no network arg2 stays 0, so the cached rows are still re-read while
                        // the header shows the message.
                        Message msg2 = Message.obtain();
                        msg2.what = 2;
                        msg2.arg1 = up?1:0;
                        msg2.obj ="无法连接网络";
                        mhandler.sendMessage(msg2);
                    }
                }
                else
                {
                    //首先检查本地数据库是否足够
                    Cursor if1 = my_class_sql.get("select count(*) from #@__diary_2");
                    // ifc starts at 0 and takes the count from the first row of the count query.
                    int ifc = 0;
                    if (if1.getCount() > 0) {
                        if (if1.moveToFirst()) ifc = if1.getInt(0);
                    }
                    Log.i("TAG", "本地数据库中查询总数：" + ifc + "==" + (page * 15 - 15));
                    // 判断是否本地库中是否已经有的数据
                    if (ifc > page * 15 - 15) {
                        Log.i("TAG", "本地已经找到");
                        Message msg2 = Message.obtain();
                        msg2.what = 2;
                        msg2.arg1 = up?1:0;
                        msg2.arg2 = 0;
                        msg2.obj ="本地已经有数据";
                        mhandler.sendMessage(msg2);
                    }
                    else{
                        //判断网络情况
                        if (class_p.is3GorWifi(MainActivity.getcontext()) == 1 || class_p.is3GorWifi(MainActivity.getcontext()) == 2) {
                            String str="";
                            try {
                                // lid is the smallest cached id and is sent together with oid; it
                                // stays 0 if the cursor has no first row.
                                Cursor minv = my_class_sql.get("select min(id) from #@__diary_2");
                                int lid = 0;
                                if (minv.getCount() > 0) {
                                    if (minv.moveToFirst()) lid = minv.getInt(0);
                                }
                                str = class_p.posturlJson(MainActivity.getcontext(),"/diary/list/2?lid="+lid+"&oid="+oid);
                                Log.i("TAG", "get:url=/diary/list/2?lid="+lid+"&token=");
                                JSONObject json = new JSONObject(new JSONTokener(str));
                                Log.i("TAG", "posturlJson="+str);
                                //json.getInt("code")  0表示数据请求成功,  3表示登陆过期
                                if(json.getInt("code")==3)
                                {
                                    Message msg2 = Message.obtain();
                                    msg2.what = 4;
                                    msg2.arg1 = up?1:0;
                                    mhandler.sendMessage(msg2);
                                }
                                else
                                {
                                    int list_n=0;
                                    if(json.getInt("code")==0){
                                        JSONArray list = json.getJSONArray("list");
                                        Log.i("TAG", "posturlJson="+list.toString());
                                        // Rows are appended without clearing the table; the
                                        // handler's re-query with the next page limit then shows
                                        // them.
                                        for(int i=0;i<list.length();i++){
                                            insert_list(list.getJSONObject(i).getInt("id"),list.getJSONObject(i).getString("organ"),list.getJSONObject(i).getInt("imgif"),list.getJSONObject(i).getString("title"),list.getJSONObject(i).getString("text"),list.getJSONObject(i).getString("img"),list.getJSONObject(i).getString("verf"),list.getJSONObject(i).getInt("tip"),list.getJSONObject(i).getString("date"));
                                        }
                                        list_n=list.length();
                                    }
                                    Message msg2 = Message.obtain();
                                    msg2.what = 2;
                                    msg2.arg1 = up?1:0;
                                    msg2.arg2 = 0;
                                    msg2.obj ="更新了"+list_n+"条数据";
                                    mhandler.sendMessage(msg2);

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                mhandler.obtainMessage(2, up?1:0, 1, "获取数据失败").sendToTarget();
                            }

                        }else{
                            Log.i("TAG", "111111111");
                            Message msg2 = Message.obtain();
                            msg2.what = 2;
                            msg2.arg1 = up?1:0;
                            // With no network on a bottom load arg2 is 1, so the list keeps its
                            // cursor and only the footer is hidden.
                            msg2.arg2 = 1;
                            msg2.obj ="无法连接到网络";
                            mhandler.sendMessage(msg2);
                        }
                    }
                }



            }
        }
        ).start();
    }

    // 将内容插入本地数据表
    private void insert_list(int id,String organ,int imgif,String title,String text,String img,String verf,int tip,String date) {
        // Copies one server item into a row of the diary table; text is stored even though the
        // list query does not read it. A new class_sql is made for each row.
        ContentValues cValue = new ContentValues();
        cValue.put("id", id);
        cValue.put("organ", organ);
        cValue.put("imgif", imgif);
        cValue.put("title", title);
        cValue.put("text", text);
        cValue.put("img", img);
        cValue.put("verf", verf);
        cValue.put("tip", tip);
        cValue.put("date", date);
        class_sql my_class_sql = new class_sql(MainActivity.getcontext());
        my_class_sql.inst("#@__diary_2", cValue);
    }


    /**
     * Spinner item: key is the organ id as text, parsed with Integer.valueOf when a filter is
     * applied; toString returns value, which ArrayAdapter shows as the label.
     */
    public class menu
    {
        public String key;
        public String value;
        public menu(String key,String value){
            this.key=key;
            this.value = value;
        }
        @Override
        public String toString(){
            return value;
        }

    }
    /**
     * Reads rows straight from one cursor, so the list length follows the query limit, or fewer
     * rows when the table holds fewer.
     */
    class myAdapter extends BaseAdapter {
        Cursor row;
        public myAdapter(Cursor mrow) {
            row = mrow;
        }
        @Override
        public int getCount() {
            return row.getCount();
        }
        /**
         * The old cursor is closed before the new one is taken; a cursor obtained from getItem
         * earlier must not be used afterwards.
         */
        public void changeCursor(Cursor mrow) {
            row.close();
            row = mrow;
        }
        @Override
        public Object getItem(int position) {
            // Moves the shared cursor and returns it, so the caller must read its columns before
            // anything moves it again.
            row.moveToPosition(position);
            return row;    // 直接返回 row
        }
        @Override
        public long getItemId(int position) {
            // Ids are list positions, not table ids.
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows reuse convertView; the tag is set only when a view is first inflated, so it
            // records the position it was created for.
            if (convertView == null) {
                //列表项布局填充成一个视图对象，在ListView中每列中显示的内容
                convertView = LayoutInflater.from(MainActivity.getcontext()).inflate(R.layout.activity_diary_list_item, null);
                convertView.setTag("tag:" + position + "  ");
            }
            // Every field is set on each call, because a reused view still holds the previous
            // row's values; tip above 0 shows the tip icon and any non-zero imgif shows the image
            // icon.
            row.moveToPosition(position);
            int tip=row.getInt(row.getColumnIndex("tip"));
            ((ImageView) convertView.findViewById(R.id.tip)).setVisibility((tip>0)?View.VISIBLE : View.GONE);
            int imgif=row.getInt(row.getColumnIndex("imgif"));
            ((ImageView) convertView.findViewById(R.id.image)).setVisibility((imgif != 0)?View.VISIBLE : View.GONE);
            ((TextView) convertView.findViewById(R.id.title)).setText(row.getString(row.getColumnIndex("title")));
            ((TextView) convertView.findViewById(R.id.verf)).setText(row.getString(row.getColumnIndex("verf")));
            ((TextView) convertView.findViewById(R.id.organ)).setText(row.getString(row.getColumnIndex("organ")));
            ((TextView) convertView.findViewById(R.id.date)).setText(Html.fromHtml(row.getString(row.getColumnIndex("date"))));
            return convertView;
        }
    }
}
