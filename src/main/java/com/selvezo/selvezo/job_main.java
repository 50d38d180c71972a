/*
 * Shows a pull-to-refresh, scroll-to-load list of documents that it reads from a local table and
 * fetches from a server on worker threads. onCreateView builds two headers and a footer and wires
 * the cursor adapter. Touch events drive a small header state machine, and reaching the last row
 * starts a footer load. Geturl runs on a new thread, stores fetched rows through insert_list and
 * reports through mhandler messages 1 to 5; these update the views, reload the cursor with a limit
 * of page times 15, and hide the indicators shortly after. The page counter and the loading and
 * state flags are shared by all of these paths.
 */
package com.selvezo.selvezo;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ant.liao.GifView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as the list's own scroll and touch listener, so all pull and load state lives in the fields
 * below.
 */
public class job_main extends Fragment implements AbsListView.OnScrollListener ,View.OnTouchListener {

    /**
     * Adapter over the current document cursor; every reload swaps in a new cursor through
     * changeCursor.
     */
    private myAdapter apt;
    private ListView lv;
    /**
     * Set when a bottom load starts and cleared only by handler case 3 with arg1 0, so just one
     * bottom load runs at a time.
     */
    private boolean foot_isLoading;
    /**
     * True while the last adapter item is on screen, with headers and footer counted; set in
     * onScroll.
     */
    private boolean foot_isLastRow;
    private View foot_view;
    private View header_View;
    private View doc_hd;
    /**
     * Measured height of the pull header; a top padding of minus this value hides the header above
     * the list.
     */
    private int header_Height;
    private int header_downY;
    /**
     * 0 means hidden or pulled short, 1 means pulled far enough to refresh on release, and 2 means
     * refreshing; handler case 3 resets it to 0.
     */
    private int header_currentState = 0;
    /**
     * Counts the 15-row pages shown; SQL limits use page*15, and each load moves it forward.
     */
    private int page  = 1;
    /**
     * Created with the default constructor, so it runs on the looper of the thread that builds the
     * fragment; the worker threads send it messages so that all view changes happen there.
     */
    private Handler mhandler = new Handler() {
        public void handleMessage(android.os.Message msg)
        {
            switch (msg.what) {
                case 1://显示顶部或者底部的状态信息
                    // arg1 1 marks a pull-down refresh; a zero top padding shows the whole header.
                    if (msg.arg1 == 1) {
                        header_View.setPadding(0, 0, 0, 0);
                    } else {
                        foot_view.setVisibility(View.VISIBLE);
                        Log.i("TAG", "显示底部,Visibility=" + foot_view.getVisibility());

                    }
                    break;

                case 2:

                    // arg2 is 0 when the list should be reloaded from the table; the footer path
                    // sets it to 1 on a parse failure or when there is no network, and the list is
                    // left unchanged.
                    if (msg.arg2 == 0 ) {
                        class_sql my_class_sql = new class_sql(MainActivity.getcontext());
                        // page++ yields the old value, so with page 2 this loads 30 rows and
                        // leaves page at 3 for the next footer load; a pull-down refresh (arg1 1)
                        // steps page back so the row count stays the same.
                        Cursor row = my_class_sql.get("select _id,id,title,jobs,tip,date from #@__doc order by id desc limit " + page++ * 15);
                        apt.changeCursor(row);
                        apt.notifyDataSetChanged();
                        if (msg.arg1 == 1) page--;
                    }
                    // obj always holds two strings: the status text and the raw server response,
                    // which is empty when nothing was fetched.
                    String[] str = (String[])msg.obj;
                    Log.i("TAG", "case 2:msg.arg2==" + msg.arg2 + "msg.arg1==" + msg.arg1);
                    if (msg.arg1 == 1) {
                        GifView g = header_View.findViewById(R.id.gif);
                        g.setVisibility(View.GONE);

                        TextView tex = header_View.findViewById(R.id.header_text);
                        tex.setText(str[0]);
                    }

                    // A response longer than five characters is parsed; the empty second string
                    // from the local and failure messages skips this block.
                    if(str[1].length() > 5){
                        try {
                            JSONObject json = new JSONObject(new JSONTokener(str[1]));
                            TextView tview = doc_hd.findViewById(R.id.dh_drn);
                            tview.setText(json.getString("drn") + "条");
                            TextView tview2 = doc_hd.findViewById(R.id.dh_lgn);
                            tview2.setText(json.getString("lgn") + "次");
                            TextView tview3 = doc_hd.findViewById(R.id.dh_aqn);
                            tview3.setText(json.getString("aqn") + "条");

                            // The counts are also written to the main row with _id 1, which
                            // onCreateView reads to fill the summary. If any of the five keys is
                            // missing, getString throws and nothing is saved, but any texts
                            // already set stay.
                            class_sql my_class_sql = new class_sql(MainActivity.getcontext());
                            ContentValues cValue = new ContentValues();
                            cValue.put("drn",json.getString("drn"));
                            cValue.put("aqn",json.getString("aqn"));
                            cValue.put("lgn",json.getString("lgn"));
                            cValue.put("fen",json.getString("fen"));
                            cValue.put("jbn",json.getString("jbn"));
                            my_class_sql.updt("main",cValue,"_id=1");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    // Hides the indicator after one second; arg1 is passed on so case 3 knows
                    // whether to hide the header or the footer.
                    android.os.Message msg3 = android.os.Message.obtain();
                    msg3.what = 3;
                    msg3.arg1 = msg.arg1;
                    mhandler.sendMessageDelayed(msg3, 1000);
                    break;


                case 3://隐藏顶部或者底部的状态信息
                    if (msg.arg1 == 1) {
                        // Hides the header again and restores its animation and text; state 0 lets
                        // a new pull start.
                        header_View.setPadding(0, -header_Height, 0, 0);
                        GifView g = header_View.findViewById(R.id.gif);
                        g.setVisibility(View.VISIBLE);

                        TextView tex = header_View.findViewById(R.id.header_text);
                        tex.setText("正在加载更多...");
                        header_currentState = 0;
                    } else {
                        // Clearing foot_isLoading here is what allows the next scroll-to-bottom
                        // load.
                        foot_view.setVisibility(View.GONE);
                        foot_isLoading = false;
                    }
                    break;

                case 4://登陆过期提示，然后隐藏状态信息
                    // Sent when the server answers with code 3; the indicator is hidden almost at
                    // once through case 3.
                    class_p.Toast(MainActivity.getcontext(), "你的登陆已过期，请重新登陆", Toast.LENGTH_SHORT, 1);
                    android.os.Message msg4 = android.os.Message.obtain();
                    msg4.what = 3;
                    msg4.arg1 = msg.arg1;
                    mhandler.sendMessageDelayed(msg4, 1);
                    break;

                case 5://从本地数据库重新加载列表
                    // Sent by docget after a document's tip changes; it reloads the same row
                    // count, e.g. page 3 gives limit 45 and page returns to 3.
                    class_sql my_class_sql = new class_sql(MainActivity.getcontext());
                    Cursor row = my_class_sql.get("select _id,id,title,jobs,tip,date from #@__doc order by id desc limit " + page++ * 15);
                    apt.changeCursor(row);
                    apt.notifyDataSetChanged();
                    page--;
                    break;

                default:
                    super.handleMessage(msg);
                    break;

            }
        }
    };



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no session, the login screen is started with flags that clear the task; the list is
        // not set up and the bare view is returned.
        View vi = inflater.inflate(R.layout.activity_doc_list, null);

        Log.i("TAG","class_p.token()=");
        if(class_p.sessionId == null ) {
           Intent it = new Intent(MainActivity.getcontext(), Login.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(it);
        }else {

            lv = vi.findViewById(R.id.lv);

            View Footerparent = LayoutInflater.from(getActivity()).inflate(R.layout.list_foot_more, null);
            foot_view = Footerparent.findViewById(R.id.Parent) ;
            GifView gif0 = Footerparent.findViewById(R.id.gif);
            gif0.setShowDimension(30, 30);
            gif0.setGifImage(R.drawable.loading);
            // 设置动画类型
            gif0.setGifImageType(GifView.GifImageType.COVER);
            // The footer is added as not selectable, so taps on it never reach the item click
            // listener.
            lv.addFooterView(Footerparent, null, false);

            header_View = View.inflate(getContext(), R.layout.list_header_more, null);
            GifView gif = header_View.findViewById(R.id.gif);
            gif.setShowDimension(30, 30);
            gif.setGifImage(R.drawable.loading);
            // 设置动画类型
            gif.setGifImageType(GifView.GifImageType.COVER);

            // measure(0, 0) passes unspecified specs, so the header reports its natural height
            // before it is laid out.
            header_View.measure(0, 0);
            header_Height = header_View.getMeasuredHeight();
            header_View.setPadding(0, -header_Height, 0, 0);
            // The pull header takes position 0 and cannot be selected.
            lv.addHeaderView(header_View, null, false);

            doc_hd = View.inflate(getContext(), R.layout.activity_doc_header, null);

            // The summary header takes position 1 and can be selected, which is why the click
            // handler treats pos 1 specially.
            lv.addHeaderView(doc_hd, null, true);
            class_sql my_class_sql = new class_sql(MainActivity.getcontext());
            // Fills the summary counts from the cached main row; only the first row is read.
            Cursor cursor = my_class_sql.get("select drn,lgn,aqn,fen,jbn from main");
            Log.i("TAG", "onCreateView: " + cursor.getCount());
            if (cursor.getCount() > 0) {
                TextView tview = doc_hd.findViewById(R.id.dh_drn);
                String drn = "";
                if (cursor.moveToFirst()) drn = cursor.getString(cursor.getColumnIndex("drn"));
                tview.setText(drn + "条");
                TextView tview2 = doc_hd.findViewById(R.id.dh_lgn);
                String lgn = "";
                if (cursor.moveToFirst()) lgn= cursor.getString(cursor.getColumnIndex("lgn"));
                tview2.setText(lgn + "次");
                TextView tview3 = doc_hd.findViewById(R.id.dh_aqn);
                String aqn = "";
                if (cursor.moveToFirst()) aqn = cursor.getString(cursor.getColumnIndex("aqn"));
                tview3.setText(aqn + "条");
            }

            // First load: page 1 gives limit 15 and leaves page at 2.
            Cursor row = my_class_sql.get("select _id,id,title,jobs,tip,date from #@__doc order by id desc limit " + page++ * 15);
            apt = new myAdapter(row);
            lv.setAdapter(apt);
            // With an empty table, Geturl(false) finds a count of 0, which is not above the
            // threshold 15 (page 2), so it fetches from the network with lid 0.
            if (row.getCount()==0) Geturl(false);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                    Log.i("TAG", "onItemClick: " + pos);
                    if (pos == 1){
                        Intent it = new Intent(MainActivity.getcontext(), doc_top.class);
                        startActivity(it);
                    }else{
                        // Subtracting the two headers maps list positions to cursor rows, e.g. pos
                        // 2 is row 0; getItem returns the shared cursor already moved there.
                        Cursor cursor = (Cursor) apt.getItem(pos - lv.getHeaderViewsCount());
                        int verf = cursor.getInt(cursor.getColumnIndex("tip"));
                        // tip 1 marks an unsigned document, which must be signed through docget
                        // before it can be opened.
                        if (verf == 1) {
                            docget(cursor.getInt(cursor.getColumnIndex("id")));
                        } else {
                            Intent it = new Intent(MainActivity.getcontext(), doc_show.class);
                            it.putExtra("id", cursor.getString(cursor.getColumnIndex("id")));
                            it.putExtra("id2","123456789");
                            startActivity(it);
                        }
                    }
                }
            });
            lv.setOnScrollListener(this);
            lv.setOnTouchListener(this);
        }
        return vi;
    }

    /**
     * Asks whether to sign document id; on confirmation the server request runs on a new thread,
     * and a cancel only shows a toast.
     */
    public void docget(final int id)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getcontext(),4);
        builder.setTitle("郧阳网格");// 设置标题
        builder.setMessage("该文件没有签收，你需要签收吗？");// 设置内容
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {// 设置确定按钮

            @Override
            public void onClick(DialogInterface dialog, int which) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String restr = class_p.posturlJson(MainActivity.getcontext(), "/doc/get/" + id);
                            Log.i("TAG", "run: " + restr);
                            JSONObject rejson = new JSONObject(new JSONTokener(restr));
                            // Code 0 means the signing succeeded; any other code shows the
                            // server's msg text.
                            if(rejson.getInt("code") == 0)
                            {
                                class_sql my_class_sql = new class_sql(MainActivity.getcontext());
                                ContentValues cValue = new ContentValues();
                                // Clearing tip locally removes the row's icon and lets the next
                                // tap open the document directly.
                                cValue.put("tip",0);
                                my_class_sql.updt("#@__doc",cValue,"id="+id);
                                android.os.Message msg = android.os.Message.obtain();
                                // The list reload goes through handler case 5, because the cursor
                                // and views must change on the handler's thread.
                                msg.what = 5;
                                mhandler.sendMessage(msg);
                                // A looper is prepared on this worker thread before class_p.Toast
                                // is called, and class_p.loop() follows. Each confirmation starts
                                // a new thread, so prepare runs once per thread.
                                Looper.prepare();
                                class_p.Toast(MainActivity.getcontext(), rejson.getString("msg") + ",请及时打印传阅", Toast.LENGTH_SHORT, 1);
                                Intent it = new Intent(MainActivity.getcontext(), doc_show.class);
                                it.putExtra("id", String.valueOf(id));
                                startActivity(it);
                                class_p.loop();

                            }else{
                                Looper.prepare();
                                class_p.Toast(MainActivity.getcontext(), rejson.getString("msg") , Toast.LENGTH_SHORT, 1);
                                class_p.loop();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                class_p.Toast(MainActivity.getcontext(),"只有签收后才能查看内容",Toast.LENGTH_SHORT,1);
            }
        });
        builder.show();
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: first 10, visible 8, total 18 gives 18 >= 18, so the last row counts as
        // reached; an empty list never does.
        if (firstVisibleItem+visibleItemCount>=totalItemCount&&totalItemCount>0) {
            foot_isLastRow = true;
            Log.i("TAG","firstVisibleItem="+firstVisibleItem+"\nvisibleItemCount="+visibleItemCount+"\ntotalItemCount"+totalItemCount);
        }else{
            foot_isLastRow = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        Log.i("TAG","scrollState="+scrollState);
        // Loads only once scrolling stops at the bottom, and never while a load is running.
        if (scrollState == SCROLL_STATE_IDLE) {
            if(foot_isLastRow==true&&foot_isLoading==false) {
                Log.i("TAG", "拉到最底部,isLoading" + foot_isLoading);
                foot_isLoading = true;
                Geturl(false);
            }
        }
    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction())
        {
            case MotionEvent.ACTION_DOWN://记录按下下拉的Y轴坐标值
                // Drag distance is measured from this point for the whole gesture.
                header_downY = (int)motionEvent.getY();
                Log.i("TAG", "下拉" + header_downY);
                break;
            case MotionEvent.ACTION_UP://松开的时候可能有不同状态要处理
                // A release before state 1 hides the header again; a release in state 2 changes
                // nothing.
                if (header_currentState == 0) {
                    header_View.setPadding(0, -header_Height, 0, 0);
                }else if(header_currentState == 1){
                    // Releasing past the threshold shows the full header, locks state 2 and starts
                    // a refresh.
                    header_View.setPadding(0,0,0,0);
                    header_currentState = 2;
                    Geturl(true);
                }
                break;
            case MotionEvent.ACTION_MOVE://出现下拉状态时需要处理下拉头部的动画和隐藏显示信息
                // While refreshing, further moves do not change the header.
                if (header_currentState == 2) {//出现了加载中状态，不需要拉头部动画了
                    break;
                }

                int deltaY = (int)(motionEvent.getY() - header_downY);

                // Drag is damped by three; with a header height of 60, a 120 px drag gives -20
                // (still state 0) and a 180 px drag gives 0 (state 1).
                int paddingTop = -header_Height + deltaY/3;
                // The header moves only when deltaY/3 is positive (a drag of at least 3 px down)
                // and the list is at its top.
                if(paddingTop > -header_Height && lv.getFirstVisiblePosition()==0)
                {
                    header_View.setPadding(0, paddingTop, 0, 0);

                    if (paddingTop >=0 && header_currentState == 0) {//松开刷新的动画提示
                        header_currentState = 1;
                    } else if (paddingTop <0 && header_currentState == 1) {//下拉刷新的动画提示

                        header_currentState = 0;
                    }
                    // Returning false lets the ListView still handle the scroll.
                    return false;
                }

            // A move that does not pull the header falls through to here and also returns false.
            default:
                break;
        }
        Log.i("TAG","onTouch");
        return false;
    }

    /**
     * up true refreshes newer documents for the pull header; up false loads older or cached rows
     * for the footer. Either way the result reaches the UI as handler messages.
     */
    public void Geturl(final boolean up)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int fid =0;
                int lid =0;
                String docstr;
                class_sql my_class_sql = new class_sql(MainActivity.getcontext());

                if (up == true){
                    android.os.Message msg1 = android.os.Message.obtain();
                    msg1.what = 1;
                    msg1.arg1 = up? 1 : 0;
                    // Case 1 with arg1 1 shows the full header while the request runs.
                    mhandler.sendMessage(msg1);

                    // Only the values 1 and 2 from is3GorWifi lead to a request; anything else
                    // reports no network.
                    if (class_p.is3GorWifi(MainActivity.getcontext()) == 1 || class_p.is3GorWifi(MainActivity.getcontext()) == 2) {
                        try {
                            // fid is the largest local id, or 0 when no row comes back; it is sent
                            // to ask for documents after it.
                            Cursor maxv = my_class_sql.get("select max(id) from #@__doc");
                            fid = 0;
                            if (maxv.getCount() > 0) {
                                if(maxv.moveToFirst()) {
                                    fid = maxv.getInt(0);
                                }
                            }
                            docstr = class_p.posturlJson(MainActivity.getcontext(), "/doc/list?fid=" + fid);
                            Log.i("TAG", "get:url=/doc/list?lid=" + fid + "&token=");

                            JSONObject docjson = new JSONObject(new JSONTokener(docstr));
                            int list_n=0;
                            if(docjson.getInt("code") == 3)
                            {
                                android.os.Message msg = android.os.Message.obtain();
                                msg.what = 4;
                                msg.arg1 = up? 1 : 0;
                                mhandler.sendMessage(msg);
                            }
                            else{
                                // Only code 0 stores the list; other codes except 3 still send
                                // case 2, with a count of 0.
                                if(docjson.getInt("code") == 0) {
                                    JSONArray doclist = docjson.getJSONArray("list");
                                    for (int i = 0; i < doclist.length(); i++) {
                                        insert_list(doclist.getJSONObject(i).getInt("id"), doclist.getJSONObject(i).getInt("job"), doclist.getJSONObject(i).getString("jobs"), doclist.getJSONObject(i).getString("title"), doclist.getJSONObject(i).getString("text"), doclist.getJSONObject(i).getString("file"), doclist.getJSONObject(i).getInt("tip"), doclist.getJSONObject(i).getString("date"));
                                    }
                                    list_n = doclist.length();
                                }
                                android.os.Message msg2 = android.os.Message.obtain();
                                msg2.what = 2;
                                msg2.arg1 = up? 1 : 0;
                                // The raw response is passed on so case 2 can update the summary
                                // counts.
                                msg2.obj = new String[]{"获取了" + list_n + "条信息",docstr};
                                mhandler.sendMessage(msg2);

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // arg2 1 leaves the list unchanged after a parse failure.
                            mhandler.obtainMessage(2, up ? 1 : 0, 1, new String[]{"获取数据失败", ""}).sendToTarget();
                        }

                    }else{
                        // Message.obtain leaves arg2 at 0, so this path still reloads the list
                        // from the table.
                        android.os.Message msg = android.os.Message.obtain();
                        msg.what = 2;
                        msg.arg1 = up? 1 : 0;
                        msg.obj = new String[]{"无法连接网络",""};
                        mhandler.sendMessage(msg);
                    }
                }else{
                    int ifc=0;
                    Cursor if1 = my_class_sql.get("select count(*) from #@__doc");
                    if (if1.getCount() > 0) {
                        if(if1.moveToFirst()) {
                            ifc = if1.getInt(0);
                        }
                    }
                    Log.i("TAG","本地数据库中查询总数："+ifc+"=="+(page*15-15));
                    // page*15-15 is the number of rows already shown; with page 2 and 20 local
                    // rows, 20 > 15, so the next page comes from the table without a request.
                    if(ifc > (page*15-15)){
                        Log.i("TAG","本地已经找到");
                        android.os.Message msg = android.os.Message.obtain();
                        msg.what = 2;
                        msg.arg1 = up? 1 : 0;
                        msg.arg2 = 0 ;
                        msg.obj = new String[]{"本地已经有数据","" };
                        mhandler.sendMessage(msg);
                    }else{
                        if (class_p.is3GorWifi(MainActivity.getcontext()) == 1 || class_p.is3GorWifi(MainActivity.getcontext()) == 2) {
                            try {
                                // lid is the smallest local id, or 0 when no row comes back, and
                                // it asks the server for documents before it.
                                Cursor minv = my_class_sql.get("select min(id) from #@__doc");
                                lid = 0;
                                if (minv.getCount() > 0) {
                                    if(minv.moveToFirst()) {
                                        lid = minv.getInt(0);
                                    }
                                }
                                docstr = class_p.posturlJson(MainActivity.getcontext(), "/doc/list?lid="+lid);
                                Log.i("TAG", "get:url=/doc/list?lid="+lid+"&token=");

                                JSONObject docjson = new JSONObject(new JSONTokener(docstr));
                                Log.i("TAG","get:url="+docstr);
                                int list_n=0;
                                if(docjson.getInt("code") == 3){
                                    android.os.Message msg = android.os.Message.obtain();
                                    msg.what = 4;
                                    msg.arg1 = up? 1 : 0;
                                    mhandler.sendMessage(msg);
                                }else{
                                    // Each element needs id, job, jobs, title, text, file, tip and
                                    // date, or the loop throws and case 2 reports the failure.
                                    if(docjson.getInt("code") == 0) {
                                        JSONArray doclist = docjson.getJSONArray("list");
                                        for (int i = 0; i < doclist.length(); i++) {
                                            insert_list(doclist.getJSONObject(i).getInt("id"), doclist.getJSONObject(i).getInt("job"), doclist.getJSONObject(i).getString("jobs"), doclist.getJSONObject(i).getString("title"), doclist.getJSONObject(i).getString("text"), doclist.getJSONObject(i).getString("file"), doclist.getJSONObject(i).getInt("tip"), doclist.getJSONObject(i).getString("date"));
                                        }
                                        list_n = doclist.length();
                                    }
                                    android.os.Message msg2 = android.os.Message.obtain();
                                    msg2.what = 2;
                                    msg2.arg1 = up? 1 : 0;
                                    // arg2 0 makes case 2 reload with the next page, now including
                                    // the rows just stored.
                                    msg2.arg2 = 0 ;
                                    msg2.obj = new String[]{"获取了" + list_n + "条信息",docstr};
                                    mhandler.sendMessage(msg2);

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                mhandler.obtainMessage(2, up ? 1 : 0, 1, new String[]{"获取数据失败", ""}).sendToTarget();
                            }

                        }else{
                            Log.i("TAG","111111111");
                            android.os.Message msg = android.os.Message.obtain();
                            msg.what = 2;
                            msg.arg1 = up ? 1 : 0;
                            // With no network, arg2 1 keeps the current list; the empty second
                            // string skips the summary update.
                            msg.arg2 = 1;
                            msg.obj = new String[]{"无法连接到网络",""};
                            mhandler.sendMessage(msg);
                        }
                    }
                }
            }
        }).start();
    }

    private void insert_list(int id,int job, String jobs,String title,String text,String file,int tip,String date){
        ContentValues cValue = new ContentValues();
        cValue.put("id",id);
        cValue.put("job",job);
        cValue.put("jobs", jobs);
        cValue.put("title",title);
        cValue.put("text",text);
        cValue.put("file",file);
        cValue.put("tip",tip);
        cValue.put("date",date);
        class_sql my_class_sql = new class_sql(MainActivity.getcontext());
        my_class_sql.inst("#@__doc",cValue);
    }


    /**
     * Reads rows straight from one cursor, moving it to each position on demand instead of copying
     * rows.
     */
    class myAdapter extends BaseAdapter {

        Cursor row;
        public myAdapter(Cursor mrow){
            row = mrow;
        }

        @Override
        public int getCount() {
            return row.getCount();
        }

        /**
         * Closes the old cursor before swapping, so any cursor returned by getItem earlier must
         * not be used afterwards.
         */
        public void changeCursor(Cursor mrow){
            row.close();
            row = mrow;
        }

        @Override
        public Object getItem(int position) {
            // Returns the same cursor object, so callers must read its columns before the next
            // move.
            row.moveToPosition(position);
            return row;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row view is inflated only when there is no recycled one, so the tag keeps the
            // first position it was made for.
            if (convertView == null) {
                LayoutInflater mInflater = LayoutInflater.from(MainActivity.getcontext());
                convertView = mInflater.inflate(R.layout.activity_doc_item,null);
                convertView.setTag("tag" + ":" + position + "  ");
            }

            // Each column is read from the cursor row at this position, and the view's widgets are
            // refilled.
            row.moveToPosition(position);
                int tip = row.getInt(row.getColumnIndex("tip"));
                ImageView IM = convertView.findViewById(R.id.tip);
                // The icon appears for any positive tip, i.e. an unsigned document.
                IM.setVisibility( (tip > 0) ? View.VISIBLE : View.GONE);

                TextView TV = convertView.findViewById(R.id.title);
                TV.setText(row.getString(row.getColumnIndex("title")));

                TextView TJ = convertView.findViewById(R.id.job);
                TJ.setText(row.getString(row.getColumnIndex("jobs")));

                TextView TD = convertView.findViewById(R.id.id);
                TD.setText(row.getString(row.getColumnIndex("id")));

                TextView TT = convertView.findViewById(R.id.date);
                TT.setText(row.getString(row.getColumnIndex("date")));

            return convertView;
        }

    }

}
