/*
 * Shows one HTML page loaded from the "/doc/top" request in a WebView. When is3GorWifi reports 1
 * or 2, onCreate makes the request on a worker thread. A reply with code 0 is passed whole to
 * mhandler, which loads its html field on the main thread; code 3 or any other code shows a toast
 * instead. With no connection, the WebView shows a fixed notice right away.
 */
package com.selvezo.selvezo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class doc_top extends AppCompatActivity {

    private String id;
    private boolean isGet=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity000000_doc_top);

        //------有网络时后台获取内容------------------------------------
        if(class_p.is3GorWifi(MainActivity.getcontext())==1||class_p.is3GorWifi(MainActivity.getcontext())==2){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String restr=class_p.posturlJson(MainActivity.getcontext(),"/doc/top");
                        JSONObject rejson = new JSONObject(new JSONTokener(restr));
                        Log.i("TAG", "restr\uff1a"+restr);
                        // Only a code of 0 reaches the handler; a reply that is not valid JSON is
                        // only logged, and the page stays empty.
                        if(rejson.getInt("code")==0){
                            Message msg=Message.obtain();
                            msg.what=1;
                            msg.obj=rejson;
                            mhandler.sendMessage(msg);
                        }else {
                            if (rejson.getInt("code")==3){
                                // The worker thread needs its own Looper before class_p.Toast can
                                // be called from it.
                                Looper.prepare();
                                class_p.Toast(MainActivity.getcontext(), "\u4f60\u7684\u767b\u9646\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u767b\u9646", Toast.LENGTH_SHORT, 1);
                                class_p.loop();
                            }else {
                                Looper.prepare();
                                class_p.Toast(getApplicationContext(), rejson.getString("msg"), Toast.LENGTH_SHORT, 1);
                                class_p.loop();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }).start();

        } else {
            WebView text=findViewById(R.id.doc_text);
            text.getSettings().setDefaultTextEncodingName("utf-8");
            // The base URL is null, and the text is loaded as UTF-8 HTML so that non-ASCII
            // characters display correctly.
            text.loadDataWithBaseURL(null, "\u6ca1\u6709\u8fde\u63a5\u5230\u7f51\u7edc", "text/html", "utf-8", null);
        }


    }

    /**
     * Bound to the main thread, which constructs the activity, so the WebView is only touched from
     * there.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    isGet=true;
                    JSONObject j = (JSONObject) msg.obj;
                    Log.i("TAG", "handleMessage: "+j.toString());
                    try {
                        WebView text=findViewById(R.id.doc_text);
                        text.getSettings().setDefaultTextEncodingName("utf-8");

                        // The server's html field is rendered as-is; a missing field throws
                        // JSONException, which is logged and leaves the view unchanged.
                        text.loadDataWithBaseURL(null, j.getString("html"), "text/html", "utf-8", null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }

        }

    };

    //返回上一页
    public void goback(View view) {
        finish();

    }

}
