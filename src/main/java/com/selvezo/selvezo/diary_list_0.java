/*
 * Shows diary entries cached in the local table #@__diary_0 in a ListView, with a pull-down
 * refresh header and a load-more footer at the bottom. Geturl does network and database work on a
 * background thread and reports back only through mhandler, whose messages drive the views.
 * Message 1 opens the header. Message 2 re-queries the cache and shows a result text. Message 3
 * comes one second later, or almost at once after message 4's expired-login toast, and collapses
 * the header or hides the footer. The page counter sets how many rows each query reads, 15 per
 * page, while header_currentState and foot_isLoading stop the same gesture from starting a second
 * request.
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

public class diary_list_0 extends Fragment implements AbsListView.OnScrollListener, View.OnTouchListener {
	private ListView lv;
	/**
	 * Set by onScroll when the last row, counting header and footer, is on screen, and read by
	 * onScrollStateChanged.
	 */
	private boolean foot_isLastRow;
    /**
     * Becomes true when a scroll-to-bottom load starts and stays true until case 3 of mhandler
     * clears it.
     */
    private boolean foot_isLoading;
    private View foot_view;
   	/**
   	 * 0 is idle, 1 means pulled far enough to refresh on release, and 2 means a refresh is
   	 * running; only case 3 of mhandler returns it from 2 to 0.
   	 */
   	private int header_currentState = 0;  //头部刷新状态 0 1 2
    private int header_downY;    //按下时的y坐标
    /**
     * Measured once in onCreateView; a top padding of minus this value hides the header.
     */
    private int header_Height;  //头部view的高度
    private View header_View;
    /**
     * Next page number: each cache query reads page * 15 rows and then advances it, so it is 2
     * after the first query in onCreateView.
     */
    private int page = 1;
    private myAdapter apt;
    
    /**
     * Bound to the looper of the thread that creates the fragment, so the thread in Geturl changes
     * views only through these messages.
     */
    private Handler mhandler = new Handler() {
        @Override
    	public void handleMessage(Message msg) {
    		switch(msg.what){
	    		case 1://开始显示头部或footview
					if(msg.arg1 == 1){
						header_View.setPadding(0, 0, 0, 0);
					}else{
						foot_view.setVisibility(View.VISIBLE);
						Log.i("TAG", "显示底部,Visibility=" + foot_view.getVisibility());
					}
	    		break;
	    		case 2://显示数据，一秒后收起头部或底部
	    			// Message.obtain leaves arg2 at 0, so messages that never set it also reload;
	    			// the failure and offline load-more messages set 1 and skip both the reload
	    			// and the page step.
	    			if(msg.arg2 == 0){//arg2为0时重新读取本地数据
		    			class_sql my_class_sql = new class_sql(MainActivity.getcontext());
		    			// The limit is computed before the increment: with page 2 it reads 30
		    			// rows, newest id first, and page becomes 3.
		    			Cursor row = my_class_sql.get("select _id,id,imgif,title,organ,verf,tip,img,date from #@__diary_0 order by id desc limit " + (page++ * 15));
		    			// changeCursor closes the previous cursor, so no one may keep using it.
		    			apt.changeCursor(row);
		    			apt.notifyDataSetChanged();  //表格修改获取新数据重装
		    			// A refresh undoes the increment, so with page 2 it reads 30 rows and page
		    			// stays 2.
		    			if(msg.arg1 == 1)page = page - 1;//如果是下拉刷新则不翻页
	    			}
	    			Log.i("TAG", "case 2:msg.arg2==" + msg.arg2 + "msg.arg1==" + msg.arg1);
					if(msg.arg1 == 1){//下拉刷新时显示结果文字
						GifView gif = header_View.findViewById(R.id.gif);
						gif.setVisibility(View.GONE);
						TextView tex = header_View.findViewById(R.id.header_text);
						tex.setText( msg.obj.toString());
					}
					
					// The result text stays for one second before case 3 collapses the header or
					// hides the footer.
					Message msg3 = Message.obtain();
	        		msg3.what = 3;
	        		msg3.arg1 = msg.arg1;
	        		mhandler.sendMessageDelayed(msg3, 1000);//一秒后执行
	    		break;
	    		case 3://刷新顶部和底部
					if(msg.arg1 == 1){
						header_View.setPadding(0, -header_Height, 0, 0);//自动收起
						GifView gif = header_View.findViewById(R.id.gif);
						gif.setVisibility(View.VISIBLE);
						TextView tex = header_View.findViewById(R.id.header_text);
						tex.setText("正在加载更多...");
						// A running refresh returns to idle only here, which lets onTouch handle
						// drags again.
						header_currentState = 0;
					}else{
						foot_view.setVisibility(View.GONE);
						foot_isLoading = false;//允许再次加载
					}
	    		break;
	    		case 4:
	    			class_p.Toast(MainActivity.getcontext(),"你的登陆已过期，请重新登陆",Toast.LENGTH_SHORT,1);
        			
        			// Login expiry still needs the case 3 reset, or the header would stay open in
        			// state 2 and foot_isLoading would stay set.
        			Message msg4 = Message.obtain();
	        		msg4.what = 3;
	        		msg4.arg1 = msg.arg1;
	        		mhandler.sendMessageDelayed(msg4, 1);
	    		break;
	    		default:
	    			super.handleMessage(msg);
	    		break;
    		}
    	}
    };    

    @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
        //生成view
        View vi = inflater.inflate(R.layout.activity_diary_list, null);
        lv = vi.findViewById(R.id.lv);
        
    	//底部加载更多
        //将list_foot_more转为View       
		View footerParent = LayoutInflater.from(getActivity()).inflate(R.layout.list_foot_more, null);
		// Only the Parent view inside the footer layout is shown and hidden; the footer row itself
		// stays in the list.
		foot_view = footerParent.findViewById(R.id.Parent);   //取出Parent
		//动态加载Gif图
		GifView gif0 = footerParent.findViewById(R.id.gif);
		gif0.setShowDimension(30, 30); //设置显示的大小，拉伸或者压缩
		gif0.setGifImage(R.drawable.loading); //设置gif图片
		gif0.setGifImageType(GifView.GifImageType.COVER); //设置加载方式
		// Added as not selectable, like the header below.
		lv.addFooterView(footerParent, null, false);
		
		foot_view.setVisibility(View.GONE);  //隐藏
		
		//头部下拉刷新
		header_View = View.inflate(this.getContext(), R.layout.list_header_more, null);
		//动态加载Gif图
		GifView gif = header_View.findViewById(R.id.gif);
		gif.setShowDimension(30, 30); //设置显示的大小，拉伸或者压缩
		gif.setGifImage(R.drawable.loading); //设置gif图片
		gif.setGifImageType(GifView.GifImageType.COVER); //设置加载方式
		header_View.measure(0, 0);//测量  这样才可以获取高度
		header_Height = header_View.getMeasuredHeight();
		// Minus the full height pushes the header out of view; onTouch and mhandler move it
		// between this value and 0.
		header_View.setPadding(0, -header_Height, 0, 0);//左上右下
		lv.addHeaderView(header_View, null, false);
		
		//连接数据看说有没有缓存，没有则推出Geturl
        
        //设置适配器
		class_sql my_class_sql = new class_sql(MainActivity.getcontext());
        Log.i("TAG", "class_p.token()=");
	    Cursor row = my_class_sql.get("select _id,id,imgif,title,organ,verf,tip,img,date from #@__diary_0 order by id desc limit " + (page++ * 15));
        apt = new myAdapter(row);  //自定义适应器来显示图标
        lv.setAdapter(apt);
        
        // With an empty cache this takes the load-more path. The count 0 is not above 15, so the
        // server is asked with lid = 0.
        if(row.getCount() == 0)
        	Geturl(false);  //数据库里面没有数据则向服务器取得数据
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos,
					long id) {
				// getItem returns the adapter's shared cursor moved to that row, so its columns
				// are read at once; the id column goes to diary_show as a string extra along with
				// n set to "0".
				Cursor cursor =(Cursor) apt.getItem(pos - lv.getHeaderViewsCount());  
			    //pos减去头部数量即为数据位置
				Log.i("TAG", "传过去的id" + cursor.getString(cursor.getColumnIndex("title")));
				Intent it = new Intent(MainActivity.getcontext(), diary_show.class);
				it.putExtra("id", cursor.getString(cursor.getColumnIndex("id")));
				it.putExtra("n", "0");
				Log.i("TAG", "传过去的id2123456789");
				startActivity(it);
			}
		}); 
        
      //监听listView是否到底部 底部加载更多 
      	lv.setOnScrollListener(this);  //监听滚动了没到底部
  		
        //监听触摸实现下拉刷新
  		lv.setOnTouchListener(this);
  		
        return vi;
   }

   @Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
   	// totalItemCount includes the header and footer rows, so this holds once the footer row comes
   	// on screen.
   	if(firstVisibleItem + visibleItemCount >= totalItemCount&& totalItemCount > 0){
    		foot_isLastRow = true;
    		Log.i("TAG", "firstVisibleItem="+firstVisibleItem + "\nvisibleItemCount=" + visibleItemCount + "\ntotalItemCount" + totalItemCount + "firstVisibleItem>8：" + (firstVisibleItem>8));
    	}else{
    		foot_isLastRow = false;
    	}
    }
    
    @Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
    	Log.i("TAG", "scrollState=" + scrollState);
    	// Loading starts only when scrolling comes to rest at the bottom.
    	if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && foot_isLastRow && foot_isLoading == false){
    		Log.i("TAG", "拉到最底部,isLoading"+ foot_isLoading);
    		foot_isLoading = true;//开始上线程，正在获取
    		Geturl(false);
    	}
	}
    
    @Override
	public boolean onTouch(View v, MotionEvent event) {
    	switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			header_downY = (int) event.getY();
			Log.i("TAG", "下拉" + header_downY);
			break;
		case MotionEvent.ACTION_MOVE:
			if(header_currentState == 2){//正在刷新中
				break;
			}
			// The pull is damped to a third of the finger's movement: with a 60 px header, a 240
			// px drag gives -60 + 80 = 20, enough for state 1, while a 90 px drag gives -30 and
			// stays in state 0.
			int moveY = (int) (event.getY() - header_downY);
			int paddingTop = -header_Height + moveY / 3;//顶部位置改变
			// The header moves only while its row is the first visible one and the pull goes below
			// its hidden position.
			if(paddingTop > -header_Height && lv.getFirstVisiblePosition()==0){//头条目可见
				header_View.setPadding(0, paddingTop, 0, 0);
				if(paddingTop >= 0 && header_currentState == 0){//如果paddingTop大于0 状态设置为1
					header_currentState = 1;
				}else if(paddingTop < 0 && header_currentState == 1){//回到0状态
					header_currentState = 0;
				}
				return false;//true表示自己处理这个事件
			}
			break;
		case MotionEvent.ACTION_UP:
			if(header_currentState == 0){//不够刷新高度 什么都不做
				header_View.setPadding(0, -header_Height, 0, 0);
			}else if(header_currentState == 1){//可以刷新  向网络请求数据
				header_View.setPadding(0, 0, 0, 0);
				header_currentState = 2;//下拉刷新
				
				Geturl(true);
			}
			break;
		}
		Log.i("TAG", "onTouch");
		return false;
	}
    
    /**
     * 在后台线程中获取列表数据，up为true时刷新最新数据，否则加载更多
     */
    public void Geturl(final boolean up){
    	new Thread(new Runnable(){
    	public void run() {
    		class_sql my_class_sql = new class_sql(MainActivity.getcontext());
	    	if(up){  //<----刷新最新的
	    		Message msg1 = Message.obtain();
		    	msg1.what = 1;
		    	msg1.arg1 = up?1:0;
		    	// Opens the header at once, before any network work.
		    	mhandler.sendMessage(msg1);
	    		
		    	// Only the results 1 and 2 from class_p.is3GorWifi count as connected; anything
		    	// else takes the offline message.
		    	if(class_p.is3GorWifi(MainActivity.getcontext())==1 || class_p.is3GorWifi(MainActivity.getcontext())==2){
	    			try {
	    	    		String url = "/diary/list/0";
						String str = class_p.posturlJson(MainActivity.getcontext(),url);
						
						Log.i("TAG", "get:url=" + url + "?token=");
						JSONObject json = new JSONObject(new JSONTokener(str));
						int code = json.getInt("code");
						int list_n = 0;
		    			// Code 3 goes to case 4, which shows a toast and resets the header without
		    			// reloading the list.
		    			if(code == 3){//登陆过期
		    				Message msg2 = Message.obtain();
	    			    	msg2.what = 4;
	    			    	msg2.arg1 = up?1:0;
	    			    	mhandler.sendMessage(msg2);
		    			}else{
		    				// The table is cleared only on code 0, so any other code keeps the
		    				// cache and reports 0 entries.
		    				if(code == 0){
								JSONArray list = json.getJSONArray("list");
								
								// Clearing first makes the refresh replace the cached entries with
								// the server's list rather than add to them.
								my_class_sql.delt("#@__diary_0");  //清空数据表
								
								for (int i = 0; i < list.length(); i++) {
									insert_list(
						    				list.getJSONObject(i).getInt("id"),
						    				list.getJSONObject(i).getString("organ"),
						    				list.getJSONObject(i).getInt("imgif"),
						    				list.getJSONObject(i).getString("title"),
						    				list.getJSONObject(i).getString("text"),
						    				list.getJSONObject(i).getString("img"),
						    				list.getJSONObject(i).getString("verf"),
						    				list.getJSONObject(i).getInt("tip"),
						    				list.getJSONObject(i).getString("date"));
								}
								list_n = list.length();
		    				}
		    			
			    			Message msg2 = Message.obtain();
					    	msg2.what = 2;
					    	msg2.arg1 = up?1:0;
					    	msg2.obj = "获取了" + list_n + "条信息";
					    	// arg2 is left at 0, so case 2 re-reads the cursor from the new table
					    	// contents.
					    	mhandler.sendMessage(msg2);
		    			}
	    			} catch (JSONException e) {
						// A reply that cannot be read ends like an offline one: case 2 shows the
						// text and case 3 resets the header.
						e.printStackTrace();
						mhandler.obtainMessage(2, up?1:0, 1, "获取数据失败").sendToTarget();
					}
	    		}else{
	    			Message msg2 = Message.obtain();
			    	msg2.what = 2;
			    	msg2.arg1 = up?1:0;
			    	msg2.obj = "无法连接网络";
			    	// arg2 is also 0 here, so the cached rows are re-read even without a
			    	// connection.
			    	mhandler.sendMessage(msg2);
	    		}
	    	}else{  //<----获取更多的
	    		String sql = "select count(*) from #@__diary_0";
				Cursor c = my_class_sql.get(sql);
				int ifc = 0; //查看本地数据库是否含有更旧的
				if(c.getCount() > 0){
					if (c.moveToFirst()) {
						ifc = c.getInt(0);
			        }
				}
				Log.i("TAG", "本地数据库中查询总数：" + ifc + "==" + (page * 15 - 15));
				// page is already one past the rows on screen: with page 2, 15 rows show, so a
				// cache of 20 rows passes this test and the next rows come from the cache with no
				// network call.
				if(ifc > page * 15 - 15){//返回数据库中的数目如果没到查询数目则必须在网上请求
					Log.i("TAG", "本地已经找到");
					Message msg1 = Message.obtain();
			    	msg1.what = 2;
			    	msg1.arg1 = up?1:0;
			    	msg1.arg2 = 0;
			    	msg1.obj = "本地已经有数据";
			    	mhandler.sendMessage(msg1);
				}else if(class_p.is3GorWifi(MainActivity.getcontext())==1 || class_p.is3GorWifi(MainActivity.getcontext())==2){
					try {
						// The smallest cached id is sent as lid, and the entries in the reply are
						// added without clearing the table.
						String sql1 = "select min(id) from #@__diary_0";
						Cursor cm = my_class_sql.get(sql1);
						
						int lid = 0;
						if(cm.getCount() > 0){
							if (cm.moveToFirst()) { 
								lid = cm.getInt(0);
					        }
						}
						
						String url = "/diary/list/0?lid=" + lid;
						String str = class_p.posturlJson(MainActivity.getcontext(),url);
						Log.i("TAG", "get:url=" + url + "&token=");
						JSONObject json = new JSONObject(new JSONTokener(str));
						Log.i("TAG", "posturlJson=" + str);
		    			
						int code = json.getInt("code");
						int list_n = 0;
						// As in the refresh branch, an expired login skips the reload and only
						// resets the footer through case 4.
						if(code == 3){//登陆过期
		    				Message msg2 = Message.obtain();
		    				msg2.what = 4;
		    				msg2.arg1 = up?1:0;
		    				mhandler.sendMessage(msg2);
		    			}else{
		    				if(code == 0){
				    			JSONArray list = json.getJSONArray("list");
				    			Log.i("TAG", "posturlJson=" + list.toString());
								for (int i = 0; i < list.length(); i++) {
									insert_list(
						    				list.getJSONObject(i).getInt("id"),
						    				list.getJSONObject(i).getString("organ"),
						    				list.getJSONObject(i).getInt("imgif"),
						    				list.getJSONObject(i).getString("title"),
						    				list.getJSONObject(i).getString("text"),
						    				list.getJSONObject(i).getString("img"),
						    				list.getJSONObject(i).getString("verf"),
						    				list.getJSONObject(i).getInt("tip"),
						    				list.getJSONObject(i).getString("date"));
								}
								list_n = list.length(); 
		    				}
		    			
			    			// The larger limit takes in the inserted rows; since the list is
			    			// sorted by id descending, rows with smaller ids appear below the
			    			// cached ones.
			    			Message msg1 = Message.obtain();
					    	msg1.what = 2;
					    	msg1.arg1 = up?1:0;
					    	msg1.arg2 = 0;
					    	msg1.obj = "更新了" + list_n + "条数据";
					    	mhandler.sendMessage(msg1);
		    			}
					} catch (JSONException e) {
						// As in the refresh branch, case 3 then hides the footer and clears
						// foot_isLoading.
						e.printStackTrace();
						mhandler.obtainMessage(2, up?1:0, 1, "获取数据失败").sendToTarget();
					}
					
				}else{
					Log.i("TAG", "111111111");
					Message msg2 = Message.obtain();
			    	msg2.what = 2;
			    	msg2.arg1 = up?1:0;
			    	// arg2 1 skips the reload, so page does not advance and the same page is tried
			    	// again at the next stop at the bottom.
			    	msg2.arg2 = 1;
			    	msg2.obj = "无法连接到网络";
			    	mhandler.sendMessage(msg2);
				}
	    	}
    	}
    	}).start();
    }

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
		class_sql my_class_sql = new class_sql(MainActivity.getcontext());
		my_class_sql.inst("#@__diary_0",cValue);
    }
    
    class myAdapter extends BaseAdapter{  //自定义调配器
    	Cursor row;
		public myAdapter(Cursor mrow){
			row = mrow;
		}
		@Override
		public int getCount() {
			return row.getCount();
		}
		 // 定义改变数据源的方法
        public void changeCursor(Cursor mrow) {
        	row.close();
        	row = mrow;
        }
		@Override
		public Object getItem(int position) {
			// Returns the one shared cursor moved to the row, not a copy, so a later move changes
			// what the caller reads.
			row.moveToPosition(position);
			return row;
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id; onItemClick reads the cursor's id column instead.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated only when no recycled view is given, and the tag is set only then,
			// so it names the position the view was first made for.
			if(convertView == null){
				convertView = LayoutInflater.from(MainActivity.getcontext()).inflate(R.layout.activity_diary_list_item, null);
				convertView.setTag("tag:"+position+"  ");
			}
			
			row.moveToPosition(position);  
			
			// A tip above 0 shows the tip icon, and any nonzero imgif shows the image icon.
			int tip = row.getInt(row.getColumnIndex("tip"));  //小tip显示的标志
			ImageView iv = convertView.findViewById(R.id.tip);
			iv.setVisibility(tip>0?View.VISIBLE:View.GONE);
			
			int imgif = row.getInt(row.getColumnIndex("imgif"));
			ImageView img = convertView.findViewById(R.id.image);
			img.setVisibility(imgif!=0?View.VISIBLE:View.GONE);
			
			TextView title = convertView.findViewById(R.id.title);
			title.setText(row.getString(row.getColumnIndex("title")));
			
			TextView verf = convertView.findViewById(R.id.verf);
			verf.setText(row.getString(row.getColumnIndex("verf")));
			
			TextView organ =convertView.findViewById(R.id.organ);
			organ.setText(row.getString(row.getColumnIndex("organ")));
			
			TextView date =convertView.findViewById(R.id.date);
			// The date text is parsed as HTML, so markup in it is rendered rather than shown.
			date.setText(Html.fromHtml(row.getString(row.getColumnIndex("date"))));
			
			return convertView;
		}
    }
}
