package com.selvezo.selvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import stubs.OaServer;

/** Drives the app under Robolectric against the OA server stand-in, as a person would. */
final class App {
    static OaServer server;
    private static HttpServer other;
    /** The paths that the other server of answering was asked for. */
    static final List<String> asked = new CopyOnWriteArrayList<>();

    private App() {
    }

    /** A fresh install pointed at the test class's stand-in: no session, no stored user; the
     *  screen in touch mode, as a device in a person's hand is. */
    static void reset() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        MainActivity.home_url = server.homeUrl();
        MainActivity.home_file = server.homeFile();
        class_p.sessionId = null;
        if (other != null) {
            other.stop(0);
            other = null;
        }
    }

    /** Points the app at another server, which answers each request with what answer gives for
     *  its path and sends no cookie: a reply the app did not expect. */
    static void answering(Function<String, String> answer) throws IOException {
        if (other != null) {
            other.stop(0);
        }
        asked.clear();
        other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            asked.add(ex.getRequestURI().getPath());
            byte[] body = answer.apply(ex.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        other.start();
        MainActivity.home_url = "http://127.0.0.1:" + other.getAddress().getPort() + "/app";
    }

    /** Waits until the app's worker threads of this test are done (or parked in a Looper for
     *  a toast) and their messages are handled, so that none reaches the next test. */
    static void settle() {
        waitFor(() -> Thread.getAllStackTraces().entrySet().stream()
                .noneMatch(t -> t.getKey() != Thread.currentThread() && working(t.getValue())));
    }

    private static boolean working(StackTraceElement[] stack) {
        boolean app = false;
        for (StackTraceElement frame : stack) {
            if (frame.getClassName().equals("android.os.Looper")) {
                return false;
            }
            app |= frame.getClassName().startsWith("com.selvezo.selvezo.");
        }
        return app;
    }

    /** Pulls the list down past its header and lets go: the touches that the list hands its
     *  listener, the list screen. */
    static void pullDown(ListView list, View.OnTouchListener screen) {
        long t = SystemClock.uptimeMillis();
        screen.onTouch(list, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
        screen.onTouch(list, MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 3000, 0));
        screen.onTouch(list, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 3000, 0));
    }

    /** Scrolls to the last row and stops there, which loads more. */
    static void scrollToEnd(ListView list, AbsListView.OnScrollListener screen) {
        screen.onScroll(list, 0, list.getCount(), list.getCount());
        screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** With the app answered by a server whose replies lack their rows: a pull-down says so in
     *  the header, and load-more asks again once the failed one has ended. */
    static void endsRepliesWithoutRows(ListView list, Object screen) {
        pullDown(list, (View.OnTouchListener) screen);
        TextView header = list.findViewById(R.id.header_text);
        waitFor(() -> header.getText().toString().equals("获取数据失败"));
        int before = asked.size();
        waitFor(() -> {
            scrollToEnd(list, (AbsListView.OnScrollListener) screen);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return asked.size() >= before + 2;
        });
    }

    /** Lets a toast's time pass; then no worker thread of the given screen is left in a Looper. */
    static void toastTimePasses(Class<?> screen) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> !working(stack)
                && Arrays.stream(stack).anyMatch(frame -> frame.getClassName().startsWith(screen.getName()))));
    }

    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Signs in on the login screen that a fresh MainActivity opens; returns the MainActivity
     *  that Login then starts, with its first list loaded. */
    static MainActivity signIn(String user, String password) {
        main();
        Login login = open(Login.class);
        type(login, R.id.login__user, user);
        type(login, R.id.login__pass, password);
        login.login(null);
        waitFor(login::isFinishing);
        MainActivity main = open(MainActivity.class);
        waitFor(() -> class_p.sessionId.startsWith("OASESSID="));
        return main;
    }

    /** Shows one of MainActivity's tabs: 0 民情, 1 队伍, 2 我的, 3 文件, 4 矛盾. */
    static void tab(MainActivity main, int index) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        waitFor(() -> true);
    }

    /** Shows one of the 民情 screen's own tabs: 0 未办理, 1 已办理, 2 我报的, 3 新上报. */
    static void reportTab(MainActivity main, int index) {
        Fragment reports = main.getSupportFragmentManager().findFragmentByTag("民情");
        ((TabHost) reports.getView().findViewById(android.R.id.tabhost)).setCurrentTab(index);
        waitFor(() -> true);
    }

    /** The fragment that a tab of MainActivity shows, or inside it (inner not null) one of its tabs. */
    static Fragment fragment(MainActivity main, String tab, String inner) {
        Fragment outer = main.getSupportFragmentManager().findFragmentByTag(tab);
        return inner == null ? outer : outer.getChildFragmentManager().findFragmentByTag(inner);
    }

    /** Takes the device off the network: is3GorWifi then answers 0. */
    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Files a report for the signed-in user through the app's own form post. */
    static void fileReport(String title) {
        Map<String, String> form = new HashMap<>();
        form.put("wg", "1");
        form.put("type", "201");
        form.put("oid", "1");
        form.put("title", title);
        form.put("text", title + "，情况说明。");
        assertTrue(class_p.postForm(MainActivity.getcontext(), "/diary/new", form).contains("\"code\":0"));
    }

    /** Posts a form through class_p as the app does; the server must take it. */
    static JSONObject post(String path, String... pairs) throws JSONException {
        Map<String, String> form = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            form.put(pairs[i], pairs[i + 1]);
        }
        JSONObject reply = new JSONObject(class_p.postForm(MainActivity.getcontext(), path, form));
        assertEquals(reply.toString(), 0, reply.getInt("code"));
        return reply;
    }

    /** The id of the newest row that a list path of the server answers with. */
    static String newest(String path) throws JSONException {
        return new JSONObject(class_p.posturlJson(MainActivity.getcontext(), path)).getJSONArray("list").getJSONObject(0).getString("id");
    }

    /** A new screen shows 15 of a list's stored rows; offline, the first load-more shows the
     *  others from the database. */
    static void firstLoadMoreServesStoredRows(ListView stored, Object screen, int all) {
        assertEquals(15, rows(stored));
        offline();
        scrollToEnd(stored, (AbsListView.OnScrollListener) screen);
        waitFor(() -> rows(stored) == all);
    }

    /** Picks a photo in the gallery that the screen's getimg opens; the screen uploads it and
     *  shows its thumbnail in imggrp. */
    static void pickPhoto(Activity screen, Runnable getimg) {
        pick(screen, getimg, photo(screen));
        LinearLayout thumbs = screen.findViewById(R.id.imggrp);
        waitFor(() -> thumbs.getChildCount() == 1);
    }

    /** A small PNG in the gallery. */
    static Uri photo(Activity screen) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri photo = Uri.parse("content://media/external/images/1");
        Shadows.shadowOf(screen.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        return photo;
    }

    /** Picks the given file in the gallery that the screen's getimg opens. */
    static void pick(Activity screen, Runnable getimg, Uri photo) {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        getimg.run();
        Intent pick = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Shadows.shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
    }

    /** Picks a photo whose upload gets a reply without the stored name: the upload dialog goes
     *  and no thumbnail shows. */
    static void uploadAnsweredWithoutAName(Activity screen, Runnable getimg) throws IOException {
        answering(path -> "{\"code\":0}");
        pick(screen, getimg, photo(screen));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ((LinearLayout) screen.findViewById(R.id.imggrp)).getChildCount());
    }

    /** Opens the Activity that the app started last, which must be of the given type; waits for
     *  it where a worker thread starts it. */
    static <T extends Activity> T open(Class<T> type) {
        waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Opens an Activity of the app with the given intent, as another screen would. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper until done holds; the app's work runs on its own threads. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The titles that a list shows, in order, read through its adapter. */
    static String titles(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            Cursor row = (Cursor) list.getItemAtPosition(i);
            out.append(row.getString(row.getColumnIndex("title"))).append('\n');
        }
        return out.toString();
    }

    /** How many rows a list shows, headers and footer aside. */
    static int rows(ListView list) {
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Taps a list's filter bar, its header below the pull-down one: nothing opens. */
    static void filterBarOpensNothing(ListView list) {
        tap(list, 1);
        assertNull("the filter bar opens nothing", Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    /** Taps a list row as a person would. */
    static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** One value of the app's database, read through class_sql as the app reads it. */
    static String stored(String sql) {
        Cursor c = new class_sql(MainActivity.getcontext()).get(sql);
        return c.moveToFirst() ? c.getString(0) : null;
    }
}
