/*
 * Shows a full-screen popup menu inflated from a layout resource. One shared click listener is
 * attached to each listed child view, and the popup closes itself when a touch is released outside
 * the menu's main layout. The constructor does all the setup, so callers only need to show the
 * popup.
 */
package com.selvezo.selvezo;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class class_popwindow extends PopupWindow {
    private View mMenuView;

    /**
     * R_menu_mainid must name a layout containing a LinearLayout with id pop_menu_mainlayout.
     * Every id in R_menu_subidarr must exist in that layout; otherwise findViewById returns null
     * and setOnClickListener throws a NullPointerException.
     */
    public class_popwindow(Activity context,final int R_menu_mainid,final int[] R_menu_subidarr, View.OnClickListener itemsOnClick) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mMenuView = inflater.inflate(R_menu_mainid, null);
        for(int i=0;i<R_menu_subidarr.length;i++){
            View tv = mMenuView.findViewById(R_menu_subidarr[i]);
            tv.setOnClickListener(itemsOnClick);
        }
        this.setContentView(mMenuView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        this.setOutsideTouchable(true);//点pop窗口外的地方也可以触摸
        this.setFocusable(true);
        // 0x30000000 is ARGB black with alpha 0x30 (48/255, about 19%), which dims whatever lies
        // behind the full-screen popup.
        ColorDrawable dw = new ColorDrawable(0x30000000);
        this.setBackgroundDrawable(dw);
        Log.i("TAG","点击");
        // The main layout's screen bounds are measured on every event, but only an ACTION_UP
        // outside them dismisses the popup. Returning true consumes every touch on the content
        // view.
        mMenuView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                    LinearLayout lin  = mMenuView.findViewById(R.id.pop_menu_mainlayout);
                    int[] location = new int[2];
                    lin.getLocationOnScreen(location);
                    int left = location[0];
                    int top = location[1];
                    int right = left + lin.getMeasuredWidth();
                    int bottom = top + lin.getMeasuredHeight();
                    int y = (int) event.getY();
                    int x = (int)event.getX();
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        Log.i("TAG","点击y"+y+",:"+bottom);
                    if (y < top || y > bottom || x<left||x>right) {
                        Log.i("TAG","点击外部");
                        dismiss();
                    }
                }
                return true;
            }
        });
    }

}
