/*
 * Shows a list of records kept in the local SQLite table #@__mdhj_1 (through class_sql), with a
 * pull-down refresh header, a load-more footer and, when the main table's oid is 1, an organ
 * filter bar. Pull-to-refresh or the filter's submit button calls Geturl(true), which downloads
 * the list for the chosen oid and replaces the table. Reaching the bottom calls Geturl(false),
 * which first pages through rows already stored and only asks the server once they run out. Geturl
 * runs on a worker thread and reports only through mhandler messages: 1 shows a spinner, 2
 * requeries and shows a result, 3 hides it after a delay, and 4 reports an expired login. The
 * page, oid, header_currentState and foot_isLoading fields are shared between the touch and scroll
 * callbacks and the handler.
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
 * Registers itself as both scroll and touch listener of lv, so load-more and pull-to-refresh are
 * driven from the callbacks below.
 */
public class mdhj_list_1 extends Fragment implements AbsListView.OnScrollListener,View.OnTouchListener {
	private ListView lv;

	//脚部 加载更多 属性
	private boolean foot_isLoading; //正在加载为true
	private boolean foot_isLastRow;//列表滑到底部为true
	private View foot_view;

	//头部 刷新 属性
	private int header_Height;//头部布局的高度
	/**
	 * Y position recorded at ACTION_DOWN; drag distance is measured from it.
	 */
	private int header_downY;
	private int header_currentState = 0;//头部刷新 当前状态 0:下拉刷新 1：松手刷新 2：正在刷新
	private View header_View;
	/**
	 * Adapter over the current cursor; the handler swaps its cursor after each load.
	 */
	private myAdapter apt;
	/**
	 * Always one ahead of the pages shown: after the first query it is 2, and page*15-15 gives the
	 * number of rows currently requested.
	 */
	private int page = 1;
	/**
	 * First oid value of the main table; only 1 adds the filter bar and makes refreshes read the
	 * spinners.
	 */
	private int if_oid=0;
	/**
	 * Organ filter sent as the oid parameter; stays 0 until a filter is applied.
	 */
	private int oid = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View vi = inflater.inflate(R.layout.activity_mdhj_list,null);
		lv = vi.findViewById(R.id.lv);

		//初始化 加载更多
		View footerParent = LayoutInflater.from(getActivity()).inflate(R.layout.list_foot_more, null);
		foot_view = footerParent.findViewById(R.id.Parent);
		GifView footGif = footerParent.findViewById(R.id.gif);
		footGif.setShowDimension(30, 30);
		// 设置Gif图片源
		footGif.setGifImage(R.drawable.loading);
		// 设置Gif图片类型
		footGif.setGifImageType(GifView.GifImageType.COVER);
		// Passing false makes the footer unselectable, so taps on it never reach the item click
		// listener.
		lv.addFooterView(footerParent,null,false);

		//初始化 下拉刷新
		header_View = View.inflate(getContext(),R.layout.list_header_more,null);
		GifView gif = header_View.findViewById(R.id.gif);
		gif.setShowDimension(30, 30);
		// 设置Gif图片源
		gif.setGifImage(R.drawable.loading);
		// 设置Gif图片类型
		gif.setGifImageType(GifView.GifImageType.COVER);
		// measure(0,0) measures unconstrained, and a top padding of minus that height hides the
		// header until it is dragged.
		header_View.measure(0,0);
		header_Height = header_View.getMeasuredHeight();
		header_View.setPadding(0,-header_Height,0,0);
		lv.addHeaderView(header_View,null,false);

		class_sql my_class_sql = new class_sql(MainActivity.getcontext());
		Cursor cursor = my_class_sql.get("select oid from main");
		// Takes oid from the first row only, and 0 when the table is empty.
		if_oid = (cursor.getCount()>0 && cursor.moveToFirst()) ? cursor.getInt(cursor.getColumnIndex("oid")) : 0;
		if (if_oid==1){
			final View top = View.inflate(getContext(),R.layout.activity_top_spinner2,null);
			// A second header, so getHeaderViewsCount() becomes 2 and the click handler offsets
			// positions by it.
			lv.addHeaderView(top,null,true);
			Spinner spinner1 = top.findViewById(R.id.menu1);
			List<menu> menu_list1 = new ArrayList<menu>();
			menu_list1.add(new menu("0", " 全 部 "));
			Cursor row0 = my_class_sql.get("select * from organ where grpid>0");
			if(row0.getCount() > 0 ){
				while(row0.moveToNext()){
					menu_list1.add(new menu( row0.getString(row0.getColumnIndex("id")), row0.getString(row0.getColumnIndex("name")) ));
				}
			}
			ArrayAdapter<menu> menu_adapter1 = new ArrayAdapter<menu>(MainActivity.getcontext(), android.R.layout.simple_spinner_item, menu_list1);
			menu_adapter1.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
			spinner1.setAdapter(menu_adapter1);


			// Each first-level choice rebuilds the second spinner from organs whose upid equals
			// the chosen key, always led by a "0" entry meaning no sub-filter.
			spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					menu m_id = (menu) adapterView.getItemAtPosition(i);
					Spinner spinner2 = top.findViewById(R.id.menu2);
					List<menu> menu_list2 = new ArrayList<menu>();
					menu_list2.add(new menu("0", " 全 部 "));
					class_sql my_class_sql = new class_sql(MainActivity.getcontext());
					Cursor row = my_class_sql.get("select * from organ where upid=" + m_id.key);
					if(row.getCount() > 0 ){
						while(row.moveToNext()){
							menu_list2.add(new menu( row.getString(row.getColumnIndex("id")), row.getString(row.getColumnIndex("name")) ));
						}
					}
					ArrayAdapter<menu> menu_adapter2 = new ArrayAdapter<menu>(MainActivity.getcontext(), android.R.layout.simple_spinner_item, menu_list2);
					menu_adapter2.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
					spinner2.setAdapter(menu_adapter2);
					spinner2.setSelection(0, true);
				}
				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

				}
			});

			Button submit = top.findViewById(R.id.submit);
			submit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Spinner spinner1 = lv.findViewById(R.id.menu1);
					Spinner spinner2 = lv.findViewById(R.id.menu2);
					menu m_id1 = (menu)spinner1.getSelectedItem();
					menu m_id2 = (menu)spinner2.getSelectedItem();
					// The sub-choice wins when its key is positive, e.g. keys "5" and "0" give oid
					// 5, while "5" and "12" give 12. Keys are parsed with Integer.valueOf, so a
					// non-numeric id would throw.
					oid = Integer.valueOf(m_id2.key) > 0 ? Integer.valueOf(m_id2.key) : Integer.valueOf(m_id1.key);

					// Shows the header and sets state 2 before fetching, so onTouch ignores drags
					// until handler case 3 resets it to 0.
					header_View.setPadding(0,0,0,0);
					header_currentState = 2;
					Geturl(true);
				}
			});
		}

		Log.i("TAG", "class_p.token()=" + "");
		// The first screen reads page*15 rows from the local table and advances page, as the handler
		// does after each reload. When the table is empty, load
		// more is started at once and fetches from the server.
		Cursor row = my_class_sql.get("select _id,id,title,organ,man,date from #@__mdhj_1 order by id desc limit "+page++*15);
		apt = new myAdapter(row);
		lv.setAdapter(apt);

		// The load-more path compares the count against page*15-15, which is 15 here. An empty
		// table fails that test and goes to the network.
		if (row.getCount()==0){
			Geturl(false);
		}
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				//点击的是头部（如筛选栏），不是列表项
				if (pos < lv.getHeaderViewsCount()) return;
				// List positions include header views, so they are shifted back before indexing
				// the cursor. getItem returns the shared cursor moved to that row.
				Cursor cursor = (Cursor)apt.getItem(pos - lv.getHeaderViewsCount()) ;
				Log.i("TAG", "传过去的id" + cursor.getString(cursor.getColumnIndex("title")));

				Intent it = new Intent( MainActivity.getcontext(),mdhj_show.class );
				it.putExtra("id", cursor.getString(cursor.getColumnIndex("id")));
				it.putExtra("n", "1");
				startActivity(it);
			}
		});
		// Both listeners are set after the adapter so that scroll and touch events see the first
		// page.
		lv.setOnScrollListener(this);
		lv.setOnTouchListener(this);
		return vi;
	}


	//滑动监听
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// totalItemCount includes header and footer views, so this is true once the footer row is
		// on screen.
		if ((firstVisibleItem + visibleItemCount) >= totalItemCount && totalItemCount > 0) {
			foot_isLastRow = true;
			Log.i("TAG", "firstVisibleItem=" + firstVisibleItem + "\nvisibleItemCount=" + visibleItemCount + "\ntotalItemCount" + totalItemCount);
		} else {
			foot_isLastRow = false;
		}
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		Log.i("TAG", "scrollState=" + scrollState);
		// Loading starts only when scrolling stops at the bottom. foot_isLoading blocks repeats
		// until handler case 3 clears it.
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && foot_isLastRow && !foot_isLoading){
			Log.i("TAG", "拉到最底部,isLoading" + foot_isLoading);
			//拉到最底部
			//设置加载状态
			foot_isLoading = true;
			Geturl(false);
		}
	}


	// 设置下拉刷新内容的触摸监听
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		switch (motionEvent.getAction()){
			case MotionEvent.ACTION_DOWN:
				header_downY = (int)motionEvent.getY();
				Log.i("TAG","下拉"+header_downY);
				break;
			case MotionEvent.ACTION_MOVE:
				// State 2 means a refresh is running, so drags are ignored until it ends.
				if(header_currentState != 2){
					float moveY = motionEvent.getY();
					int timeY = (int) (moveY - header_downY);
					// Drag is damped to a third. With a 90px header, a 300px drag gives padding
					// 10, so state becomes 1 (release to refresh), while a 150px drag gives -40
					// and stays at 0.
					int paddingTop = -header_Height + (timeY/3);
					// Only acts while the list is at its top and the user drags downward.
					// Returning false still lets the ListView handle the move.
					if(paddingTop > -header_Height && lv.getFirstVisiblePosition() == 0){
						header_View.setPadding(0, paddingTop, 0, 0);
						if(paddingTop >= 0 && header_currentState == 0){
							header_currentState = 1;
						}else if(paddingTop < 0 && header_currentState == 1){
							header_currentState = 0;
						}
						return false;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				// Released before the header fully showed: it is hidden again and no fetch
				// happens.
				if(header_currentState == 0){
					header_View.setPadding(0, -header_Height, 0, 0);
				}else if(header_currentState == 1){
					header_View.setPadding(0, 0, 0, 0);
					header_currentState = 2;
					// The filter bar exists only when if_oid is 1, so only then are the spinners
					// read to refresh oid.
					if (if_oid==1) {
						Spinner spinner1 = lv.findViewById(R.id.menu1);
						Spinner spinner2 = lv.findViewById(R.id.menu2);
						menu m_id1 = (menu) spinner1.getSelectedItem();
						menu m_id2 = (menu) spinner2.getSelectedItem();
						oid = Integer.valueOf(m_id2.key) > 0 ? Integer.valueOf(m_id2.key) : Integer.valueOf(m_id1.key);
					}
					Geturl(true);
				}
				break;
		}
		Log.i("TAG", "onTouch");
		return false;
	}


	/**
	 * All database and network work runs on a new thread, and the UI is changed only via mhandler,
	 * which is bound to the thread that built the fragment. up=true replaces the table and
	 * up=false appends.
	 */
	public void Geturl(final boolean up){
		//耗时
		new Thread(new Runnable() {
			@Override
			public void run() {
				class_sql my_class_sql = new class_sql(MainActivity.getcontext());
				if (up){
					//加载状态
					Message msg1 = Message.obtain();
					msg1.what = 1;
					msg1.arg1 = up?1:0;
					mhandler.sendMessage(msg1);
					// Anything other than 1 or 2 from is3GorWifi counts as offline. Here arg2
					// stays 0, so the handler still requeries the local table.
					if (class_p.is3GorWifi(MainActivity.getcontext())!=1 && class_p.is3GorWifi(MainActivity.getcontext())!=2) {
						Message msg2 = Message.obtain();
						msg2.what = 2;
						msg2.arg1 = up?1:0;
						msg2.obj = "无法连接网络";
						mhandler.sendMessage(msg2);
					}else{
						try {
							String str = class_p.posturlJson(MainActivity.getcontext(),"/md/list/1?oid="+oid);
							Log.i("TAG", "get:url=/md/list/1?token=" );
							JSONObject json = new JSONObject(new JSONTokener(str));

							int list_n = 0;
							// Code 3 sends message 4 instead of a result. Any code other than 0 or
							// 3 reports 0 rows without touching the table.
							if(json.getInt("code") == 3){
								//token过期，重新登陆
								Message msg2 = Message.obtain();
								msg2.what = 4;
								msg2.arg1 = up?1:0;
								mhandler.sendMessage(msg2);
							}else{
								if(json.getInt("code") == 0){
									JSONArray list = json.getJSONArray("list");
									// The table is cleared only after a code-0 reply has parsed,
									// so a failed request leaves the stored rows in place.
									my_class_sql.delt("#@__mdhj_1");
									for(int i=0; i<list.length(); i++){
										insert_list(list.getJSONObject(i).getInt("id"), list.getJSONObject(i).getString("organ"), list.getJSONObject(i).getString("title"), list.getJSONObject(i).getString("text"), list.getJSONObject(i).getString("man"), list.getJSONObject(i).getString("date")  );
									}
									list_n = list.length();
								}
								//加载数据成功
								Message msg2 = Message.obtain();
								msg2.what = 2;
								msg2.arg1 = up?1:0;
								msg2.obj = "获取了"+list_n+"条信息";
								mhandler.sendMessage(msg2);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// arg2=1 tells the handler to skip the requery and only show the text.
							mhandler.obtainMessage(2, up?1:0, 1, "获取数据失败").sendToTarget();
						}
					}
				}else{
					Cursor if1 = my_class_sql.get("select count(*) from #@__mdhj_1");
					int ifc=0;
					if (if1.getCount()>0 && if1.moveToFirst()) ifc = if1.getInt(0);
					Log.i("TAG","本地数据库中查询总数：" + ifc + "==" + (page*15 - 15));
					// Local rows remain beyond those shown. For example, with 40 rows stored and
					// page 2, 40>15, so the handler shows 30 rows. Later 40>30 shows all 40, and
					// at page 4, 40>45 is false, so the server is asked.
					if(ifc > page*15 - 15){
						Log.i("TAG","本地已经找到" );
						Message msg2 = Message.obtain();
						msg2.what = 2;
						msg2.arg1 = up?1:0;
						msg2.arg2 = 0;
						msg2.obj = "本地已经有数据";
						mhandler.sendMessage(msg2);
					}else{
						if (class_p.is3GorWifi(MainActivity.getcontext())!=1 && class_p.is3GorWifi(MainActivity.getcontext())!=2) {
							Log.i("TAG","111111111" );
							Message msg2 = Message.obtain();
							msg2.what = 2;
							msg2.arg1 = up?1:0;
							msg2.arg2 = 1;
							msg2.obj = "无法连接到网络";
							mhandler.sendMessage(msg2);
						}else{
							try {
								// The smallest stored id is sent as lid, and the returned rows are
								// inserted without clearing the table.
								Cursor minv = my_class_sql.get("select min(id) from #@__mdhj_1");
								int lid = 0;
								if (minv.getCount()>0 && minv.moveToFirst()){
									lid = minv.getInt(0);
								}
								String str = class_p.posturlJson(MainActivity.getcontext(),"/md/list/1?lid="+lid+"&oid="+oid);
								Log.i("TAG", "get:url=/md/list/1?lid="+lid );
								JSONObject json = new JSONObject(new JSONTokener(str));
								Log.i("TAG","posturlJson="+str);

								int list_n = 0;
								if(json.getInt("code") == 3){
									//token过期，重新登陆
									Message msg2 = Message.obtain();
									msg2.what = 4;
									msg2.arg1 = up?1:0;
									mhandler.sendMessage(msg2);
								}else{
									if(json.getInt("code") == 0){
										JSONArray list = json.getJSONArray("list");
										Log.i("TAG","posturlJson="+list.toString());
										for(int i=0; i<list.length(); i++){
											insert_list(list.getJSONObject(i).getInt("id"), list.getJSONObject(i).getString("organ"), list.getJSONObject(i).getString("title"), list.getJSONObject(i).getString("text"), list.getJSONObject(i).getString("man"), list.getJSONObject(i).getString("date")  );
										}
										list_n = list.length();
									}
									//加载数据成功
									Message msg2 = Message.obtain();
									msg2.what = 2;
									msg2.arg1 = up?1:0;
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
			}
		}).start();
	}

	/**
	 * Builds one row from the six fields and inserts it. It is called once per downloaded item on
	 * the worker thread.
	 */
	private void insert_list(int id, String organ, String title, String text, String man, String date){
		ContentValues cValue = new ContentValues();
		cValue.put("id" ,id );
		cValue.put("organ" , organ);
		cValue.put("title" , title);
		cValue.put("text" , text);
		cValue.put("man" , man);
		cValue.put("date" , date);
		class_sql my_class_sql = new class_sql(MainActivity.getcontext());
		my_class_sql.inst("#@__mdhj_1", cValue);
	}


	//----------------------------------菜单Spinner--------------------------
	public class menu{
		public String key;
		public String value;
		public menu(String key,String value){
			this.key = key;
			this.value = value;
		}
		@Override
		public String toString() {
			return value;
		}
	}


	class myAdapter extends BaseAdapter {
		Cursor row;
		public  myAdapter(Cursor mrow){
			row = mrow;
		}
		public int getCount(){
			return row.getCount();
		}
		/**
		 * Closes the previous cursor, so nothing may keep a cursor taken from an earlier getItem.
		 */
		public void changeCursor(Cursor mrow){
			row.close();
			row = mrow;
		}
		/**
		 * Returns the same cursor object moved to the position, so callers must read it before any
		 * other move.
		 */
		public Object getItem(int position) {
			row.moveToPosition(position);
			return row;
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(final int position, final View convertView,ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = LayoutInflater.from(MainActivity.getcontext()).inflate(R.layout.activity_mdhj_list_item, null);
				v.setTag("tag:" + position + "  ");
			}
			// The cursor is repositioned on every call because recycled views may come in any
			// order.
			row.moveToPosition(position);
			TextView tex = v.findViewById(R.id.title);
			tex.setText(row.getString(row.getColumnIndex("title")));
			TextView organ = v.findViewById(R.id.organ);
			organ.setText(row.getString(row.getColumnIndex("organ")));
			TextView man = v.findViewById(R.id.man);
			man.setText(row.getString(row.getColumnIndex("man")));
			TextView dates = v.findViewById(R.id.date);
			// The date column is rendered as HTML, so markup in it is interpreted.
			dates.setText(Html.fromHtml(row.getString( row.getColumnIndex("date") ) ) );
			return v;
		}
	}

	//Handler处理

	private Handler mhandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
				case 1:
					// arg1 marks the source: 1 means pull-to-refresh (header), 0 means load-more
					// (footer).
					if (msg.arg1 == 1) {
						//加载 下拉
						header_View.setPadding(0, 0, 0, 0);
					}else{
						//加载 加载更多
						foot_view.setVisibility(View.VISIBLE);
						Log.i("TAG", "显示底部,Visibility=" + foot_view.getVisibility());
					}
					break;
				case 2:
					//加载数据成功
					if (msg.arg2 == 0){
						class_sql my_class_sql = new class_sql(MainActivity.getcontext());
						Cursor row = my_class_sql.get("select _id,id,title,organ,man,date from #@__mdhj_1 order by id desc limit "+page++*15);
						apt.changeCursor(row);
						apt.notifyDataSetChanged();
						if (msg.arg1 == 1)page--;
					}
					Log.i("TAG","case 2:msg.arg2=="+msg.arg2+"msg.arg1=="+msg.arg1);
					//下拉 显示结果文字
					if (msg.arg1 == 1) {
						GifView gif = header_View.findViewById(R.id.gif);
						gif.setVisibility(View.GONE);
						TextView tex = header_View.findViewById(R.id.header_text);
						tex.setText(msg.obj.toString());
					}
					// The result stays visible for one second before case 3 collapses the header
					// or footer.
					Message msg3 = Message.obtain();
					msg3.what = 3;
					msg3.arg1 = msg.arg1;
					mhandler.sendMessageDelayed(msg3,1000);
					break;
				case 3:
					// Restores the header to hidden with its spinner and text reset, and returns
					// it to state 0 so new pulls are accepted.
					if (msg.arg1 == 1) {
						//下拉 隐藏头部显示
						header_View.setPadding(0, -header_Height, 0, 0);
						GifView gif = header_View.findViewById(R.id.gif);
						gif.setVisibility(View.VISIBLE);
						TextView tex = header_View.findViewById(R.id.header_text);
						tex.setText("正在加载更多...");
						//当前的状态清0
						header_currentState = 0;
					}else{
						//加载更多 隐藏脚跟
						foot_view.setVisibility(View.GONE);
						// Clearing this re-enables load-more in onScrollStateChanged.
						foot_isLoading = false;
					}
					break;
				case 4:
					//token 过期，重新登陆
					class_p.Toast(MainActivity.getcontext(),"你的登陆已过期，请重新登陆",Toast.LENGTH_SHORT,1);

					//停留一段时间
					Message msg4 = Message.obtain();
					// Goes straight to the reset step without requerying, so the list keeps its
					// current rows.
					msg4.what = 3;
					msg4.arg1 = msg.arg1;
					mhandler.sendMessageDelayed(msg4,1);
					break;
				default:
					super.handleMessage(msg);
					break;
			}
		}
	};
}
