/*
 * Builds a tab bar whose tabs depend on the user level read from the local main table, and returns
 * the tab host itself as this fragment's view. Above level 4 it shows one list tab and two tabs
 * that open the mdhj_new report form instead of switching. Otherwise it shows two list tabs backed
 * by mdhj_list_1 and mdhj_list_2. Each tab indicator comes from getTabItemView, and the change
 * listener recolors every tab's text so only the current one is highlighted.
 */
package com.selvezo.selvezo;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

public class mdhj_main extends Fragment {

    private LayoutInflater layoutInflater;
    /**
     * Created afresh in each onCreateView; the tab change listener reads it for the current tab
     * and the tab count.
     */
    private FragmentTabHost mTabHost;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTabHost = new FragmentTabHost(getActivity());
        // Must be set before any getTabItemView call, which inflates through it.
        layoutInflater = LayoutInflater.from(getActivity());
        // setup has to run before addTab; it ties the host to the child fragment manager, so tab
        // fragments live inside this fragment.
        mTabHost.setup(getActivity(), getChildFragmentManager(),
                R.layout.activity_mdhj_main);
        //获取用户等级，等级大于4时显示不同界面
        class_sql my_class_sql = new class_sql(MainActivity.getcontext());
        // Stays 0 when the main table has no rows, which leads to the two-tab layout.
        int level = 0;
        Cursor row = my_class_sql.get("select level from main");
        if (row.getCount() > 0 && row.moveToFirst()) {
            level = row.getInt(row.getColumnIndex("level"));
        }
        // Only the first row's level counts. Example: level 5 gives three tabs; level 4, or an
        // empty table, gives two.
        if (level > 4) {
            mTabHost.addTab(mTabHost.newTabSpec("所有矛盾").setIndicator(getTabItemView("所有矛盾")),
                    mdhj_list_1.class, null);
            // getChildAt indexes follow addTab order, so 0, 1 and 2 are the tabs just added.
            mTabHost.getTabWidget().getChildAt(0).setBackgroundColor(0xffeeeeee);
            mTabHost.addTab(mTabHost.newTabSpec("上报矛盾").setIndicator(getTabItemView("上报矛盾")),
                    null, null);
            mTabHost.getTabWidget().getChildAt(1).setBackgroundColor(0xffeeeeee);
            mTabHost.addTab(mTabHost.newTabSpec("上报隐患").setIndicator(getTabItemView("上报隐患")),
                    null, null);
            mTabHost.getTabWidget().getChildAt(2).setBackgroundColor(0xffeeeeee);
            // This replaces the two report tabs' own click handling, so tapping either opens the
            // report form instead of switching tabs.
            View.OnClickListener openForm = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(MainActivity.getcontext(), mdhj_new.class);
                    startActivity(it);
                }
            };
            // Indexes 1 and 2 are the two tabs added with no fragment class.
            mTabHost.getTabWidget().getChildTabViewAt(1).setOnClickListener(openForm);
            mTabHost.getTabWidget().getChildTabViewAt(2).setOnClickListener(openForm);
        } else {
            mTabHost.addTab(mTabHost.newTabSpec("未化矛盾").setIndicator(getTabItemView("未化矛盾")),
                    mdhj_list_1.class, null);
            mTabHost.getTabWidget().getChildAt(0).setBackgroundColor(0xffeeeeee);
            mTabHost.addTab(mTabHost.newTabSpec("已化矛盾").setIndicator(getTabItemView("已化矛盾")),
                    mdhj_list_2.class, null);
            mTabHost.getTabWidget().getChildAt(1).setBackgroundColor(0xffeeeeee);
        }


        //初始化
        View mView =  mTabHost.getTabWidget().getChildAt(0);
        // The change listener fires only on later changes, so tab 0, current at start, gets its
        // highlight here.
        TextView textview = mView.findViewById(R.id.item);
        textview.setTextColor(0xff13a05c);

        //选项卡切换时改变样式
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void  onTabChanged(String s) {
                View mView = null;
                Log.i("TAG", "mTabHost.getCurrentTab()=" + mTabHost.getCurrentTab());
                // Every tab's background is reset and its text recolored: the current index gets
                // the highlight color, every other one black. Example: moving to tab 1 of 2
                // highlights tab 1 and turns tab 0 black.
                for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
                    mTabHost.getTabWidget().getChildAt(i).setBackgroundColor(0xffeeeeee);
                    if (mTabHost.getCurrentTab() == i) {
                        Log.i("TAG", "mTabHost.getCurrentTab()=" + i);
                        mView = mTabHost.getTabWidget().getChildAt(i);
                        TextView textview = mView.findViewById(R.id.item);
                        textview.setTextColor(0xff13a05c);
                    } else {
                        mView = mTabHost.getTabWidget().getChildAt(i);
                        TextView textview = mView.findViewById(R.id.item);
                        textview.setTextColor(Color.BLACK);
                    }
                }
            }
        });


        return mTabHost;
    }


    private View getTabItemView(String text) {
        // Inflated with no parent; the TextView with id item is what the highlight code looks up
        // later.
        View view = layoutInflater.inflate(R.layout.activity_diray_tabhost_item, null);
        TextView textview = view.findViewById(R.id.item);
        textview.setText(text);
        return view;
    }
}
