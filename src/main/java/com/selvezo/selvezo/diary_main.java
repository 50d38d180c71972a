/*
 * Shows a four-tab host whose tabs each load their own child fragment class into R.id.content,
 * plus a menu button that opens a two-item popup. Tab indicator views come from getTabItemView,
 * which relies on layoutInflater being set earlier in onCreateView. A tab-change listener keeps a
 * white underline under the selected tab only. The first popup item passes three table names to
 * class_sql.delt and shows a toast, and the second calls update(1) on MainActivity's context
 * object.
 */
package com.selvezo.selvezo;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

public class diary_main extends Fragment  {
    private FragmentTabHost mTabHost;
    private LayoutInflater layoutInflater;
    private class_popwindow menuWindow=null;
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        View vi = inflater.inflate(R.layout.activity_diary_main,null);
        // Must be assigned before the addTab calls below, because getTabItemView inflates through
        // this field.
        layoutInflater = LayoutInflater.from(getActivity());
        mTabHost = vi.findViewById(android.R.id.tabhost);
        // setup has to run before any addTab; using the child fragment manager nests the tab
        // fragments inside this fragment.
        mTabHost.setup(getActivity(), getChildFragmentManager(),R.id.content);
        mTabHost.getTabWidget().setDividerDrawable(null);
        // Each tab's tag and label are the same string, and the order of these calls fixes the
        // indexes 0 to 3 that the change listener walks.
        mTabHost.addTab(mTabHost.newTabSpec("未办理").setIndicator(getTabItemView("未办理")), diary_list_1.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("已办理").setIndicator(getTabItemView("已办理")), diary_list_2.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("我报的").setIndicator(getTabItemView("我报的")), diary_list_0.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("新上报").setIndicator(getTabItemView("新上报")), diary_type.class, null);

        // Tab 0 starts selected and the change listener does not fire for that initial state, so
        // its underline is whitened by hand here.
        mTabHost.getTabWidget().getChildAt(0).findViewById(R.id.hengxian).setBackgroundColor(Color.WHITE);
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                Log.i("TAG", "mTabHost.getCurrentTab()="+mTabHost.getCurrentTab());
                // Every indicator is revisited on each change: the selected one gets opaque
                // Color.WHITE, while the others get 0xffffff, whose alpha byte is zero, so their
                // underline becomes fully transparent.
                for(int i=0;i<mTabHost.getTabWidget().getChildCount();i++) {
                    if(mTabHost.getCurrentTab()==i){
                        Log.i("TAG", "mTabHost.getCurrentTab()="+i);
                        View mView = mTabHost.getTabWidget().getChildAt(i);
                        mView.findViewById(R.id.hengxian).setBackgroundColor(Color.WHITE);
                    }else{
                        View mView = mTabHost.getTabWidget().getChildAt(i);
                        mView.findViewById(R.id.hengxian).setBackgroundColor(0xffffff);
                    }
                }
            }
        });
        View vmenu = vi.findViewById(R.id.menu);
        vmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("TAG", "menu0000");
                // A new popup is built on every click and kept in menuWindow so the item listener
                // can dismiss it after acting.
                menuWindow = new class_popwindow(MainActivity.getcontext(),R.layout.activity_diary_main_menu,new int[]{R.id.menu_1,R.id.menu_2},new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.menu_1:
                                class_sql my_class_sql = new class_sql(MainActivity.getcontext());
                                my_class_sql.delt("#@__wg");
                                my_class_sql.delt("#@__type");
                                my_class_sql.delt("organ");
                                class_p.Toast(MainActivity.getcontext(),"信息类别已清空，下次打开自动获取最新信息",Toast.LENGTH_SHORT,2);
                                menuWindow.dismiss();
                                break;
                            case R.id.menu_2:
                                MainActivity.getcontext().update(1);
                                menuWindow.dismiss();
                                break;
                            default:
                                break;
                        }
                    }
                });
                Log.i("TAG", "menu111");
                //显示窗口
                menuWindow.showAtLocation(v, Gravity.TOP| Gravity.RIGHT, 0, 0); //设置layout在PopupWindow中显示的位置
            }
        });
        return vi;
    }
    /**
     * Inflates one tab indicator with no parent and puts the given label into its R.id.item text
     * view.
     */
    private View getTabItemView(String text){
        View view = layoutInflater.inflate(R.layout.activity_diray_tabhost_item, null);
        TextView textview = view.findViewById(R.id.item);
        textview.setText(text);
        return view;
    }

}
