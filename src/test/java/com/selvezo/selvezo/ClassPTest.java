/*
 * Checks class_p's helpers: the password hash, the JSON error answers it builds for refused,
 * missing and unreachable requests, the network-type numbers, and savetype storing a reply's
 * tables.
 */
package com.selvezo.selvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

/** class_p's rules: the password hash, its error answers, the network mapping and savetype. */
public class ClassPTest extends AgainstStandIn {
    @Before
    public void started() {
        // Each test starts a MainActivity first, so MainActivity.getcontext has a context to give
        // class_p.
        App.main();
    }

    @Test
    public void md5IsHexWithoutLeadingZerosAsTheServerStoresIt() {
        // chengguan's stored hash, md5(md5(password) + "|" + user), has 30 digits.
        assertEquals("146dfcb625dbc6e53436e3aa7e6197", class_p.md5(class_p.md5("cg123456") + "|chengguan"));
    }

    @Test
    public void errorAnswersCarryTheReason() throws Exception {
        // Without a stored user the renewal that code 2 starts is refused, and that refusal is the answer.
        assertEquals("用户不存在", new JSONObject(class_p.posturlJson(MainActivity.getcontext(), "/user/update")).getString("msg"));
        App.signIn("chengguan", "cg123456");
        // An HTTP 404 comes back as JSON whose msg carries the status code.
        assertEquals("返回错误代码:404", new JSONObject(class_p.posturlJson(MainActivity.getcontext(), "/no/such/path")).getString("msg"));
        // A null bitmap is refused before any request is made.
        assertEquals("你需要上传的图片为空", new JSONObject(class_p.postImg(MainActivity.getcontext(), null, "/user/upimg")).getString("msg"));
        // Port 1 on the local host has no listener, so each post fails to connect. The failure
        // comes back as code 1 with the exception's name in msg.
        MainActivity.home_url = "http://127.0.0.1:1/app";
        JSONObject noServer = new JSONObject(class_p.posturlJson(MainActivity.getcontext(), "/user/update"));
        assertEquals(1, noServer.getInt("code"));
        assertTrue(noServer.getString("msg").contains("ConnectException"));
        JSONObject noForm = new JSONObject(class_p.postForm(MainActivity.getcontext(), "/user/edit", new HashMap<>()));
        assertTrue(noForm.getString("msg").contains("ConnectException"));
    }

    @Test
    public void aRenewalAnsweredWithoutACookieEndsWithTheRetrysAnswer() throws Exception {
        // The login answers code 0 but sends no cookie, so each renewal leaves every other path
        // answering code 2. The retry's code 2 is what each call returns.
        App.answering(path -> path.equals("/app/user/login") ? "{\"code\":0}" : "{\"code\":2,\"msg\":\"会话已失效\"}");
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        assertEquals(2, new JSONObject(class_p.postForm(MainActivity.getcontext(), "/user/edit", new HashMap<>())).getInt("code"));
        assertEquals(2, new JSONObject(class_p.postImg(MainActivity.getcontext(), photo, "/user/upimg")).getInt("code"));
        assertEquals(2, new JSONObject(class_p.posturlJson(MainActivity.getcontext(), "/user/update")).getInt("code"));
    }

    @Test
    public void is3GorWifiMapsTheNetworkType() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each pair holds the ConnectivityManager type and the number is3GorWifi should give for
        // it.
        int[][] types = {{ConnectivityManager.TYPE_MOBILE, 1}, {ConnectivityManager.TYPE_WIFI, 2},
                {ConnectivityManager.TYPE_BLUETOOTH, 3}, {ConnectivityManager.TYPE_ETHERNET, 4}, {ConnectivityManager.TYPE_WIMAX, 5}};
        for (int[] type : types) {
            Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    type[0], 0, true, NetworkInfo.State.CONNECTED));
            assertEquals(type[1], class_p.is3GorWifi(app));
        }
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, class_p.is3GorWifi(app));
    }

    @Test
    public void savetypeReplacesTheStoredTables() throws Exception {
        App.signIn("chengguan", "cg123456");
        JSONObject types = new JSONObject(class_p.posturlJson(MainActivity.getcontext(), "/diary/type"));
        // Saving the same reply twice must leave the same counts, which shows that the tables are
        // replaced and not added to.
        class_p.savetype(MainActivity.getcontext(), types);
        class_p.savetype(MainActivity.getcontext(), types);
        assertEquals("6", App.stored("select count(*) from #@__type"));
        assertEquals("3", App.stored("select count(*) from #@__wg"));
        assertEquals("7", App.stored("select count(*) from organ"));
        assertEquals("2", App.stored("select count(*) from org2"));
        assertEquals("3", App.stored("select count(*) from mdhjtype"));
        assertEquals("11", App.stored("select oid from #@__type where id=102"));
        // A search reply passed to savetype leaves only its own two rows in the type table, so the
        // six stored before are gone.
        JSONObject found = new JSONObject(class_p.postForm(MainActivity.getcontext(), "/sch", java.util.Collections.singletonMap("kwd", "治安")));
        class_p.savetype(MainActivity.getcontext(), found);
        assertEquals("2", App.stored("select count(*) from #@__type"));
    }
}
