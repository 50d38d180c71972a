/*
 * Tests the update check and the reports menu. Ten seconds after MainActivity starts, a daily
 * check compares the server's version with the installed one, marks tab 0 and asks in a dialog. OK
 * queues a download whose id is kept in the downloadplato preferences, and the completion
 * broadcast checks the package before installing it. Cancel stores today's date so that later
 * starts skip the check. The reports menu can run the same check by hand and can clear the stored
 * type and organ tables.
 */
package com.selvezo.selvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TabHost;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/** The update check: MainActivity's daily check, the dialog, the download and its receiver; and
 *  the reports menu (diary_main), which checks for an update and clears the stored categories. */
public class UpdateTest extends AgainstStandIn {
    /** The check that MainActivity runs ten seconds after a start. */
    private static AlertDialog dailyCheck() {
        // Runs the main looper ten seconds ahead so the delayed check fires, and then takes the
        // dialog it shows.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        App.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static View tip(MainActivity main, int tab) {
        // Finds the tab's tabtip badge inside its TabWidget child; the test reads both its
        // visibility and its text.
        return ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(tab).findViewById(R.id.tabtip);
    }

    @Test
    public void newerVersionAsksAndOkQueuesTheDownloadWhoseUnsignedPackageIsRefused() throws Exception {
        MainActivity main = App.signIn("chengguan", "cg123456");
        AlertDialog ask = dailyCheck();
        assertEquals("发现新版本1.1，是否更新？", Shadows.shadowOf(ask).getMessage().toString());
        assertEquals(View.VISIBLE, tip(main, 0).getVisibility());
        assertEquals("1", App.text(tip(main, 0), R.id.tabtip));
        // Write permission is granted before OK is clicked, so the click goes on to queue the
        // download.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The download id is written to the downloadplato preferences under plato once the request
        // is queued, so the test waits for that key.
        App.waitFor(() -> main.getSharedPreferences("downloadplato", 0).contains("plato"));
        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = main.getSharedPreferences("downloadplato", 0).getLong("plato", -1);
        DownloadManager.Request request = Shadows.shadowOf(downloads).getRequest(id);
        ShadowDownloadManager.ShadowRequest queued = Shadows.shadowOf(request);
        assertEquals(App.server.homeFile() + "files/selvezo.apk", queued.getUri().toString());

        // The download finishes with the stand-in's placeholder package, which is not signed
        // like the app: the receiver refuses to install it.
        File apk = new File(queued.getDestination().getPath());
        apk.getParentFile().mkdirs();
        try (InputStream in = new URL(queued.getUri().toString()).openStream()) {
            // Fetches the real bytes from the queued URL into the request's destination path, as a
            // finished download would leave them.
            Files.write(apk.toPath(), in.readAllBytes());
        }
        // Marking the request successful and then broadcasting completion makes the receiver look
        // up this download and check the file.
        queued.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        App.waitForToast("安装包校验失败");
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void versionPartsCompareAsNumbers() throws Exception {
        MainActivity main = App.main();
        // Installed version 1.9 against server version 1.10: the dialog appears only because the
        // parts compare as numbers, 10 over 9, while as text 1.10 sorts below 1.9.
        Shadows.shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionName = "1.9";
        App.answering(path -> "{\"code\":0,\"m1\":0,\"m2\":0,\"version\":\"1.10\",\"down\":\"\",\"msg\":\"发现新版本1.10，是否更新？\"}");
        // update(1) runs the check at once instead of waiting for the ten-second delay.
        main.update(1);
        App.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("发现新版本1.10，是否更新？", Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void cancelStoresTodaySoNoCheckRunsAgainThatDay() {
        App.signIn("chengguan", "cg123456");
        AlertDialog ask = dailyCheck();
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        App.waitFor(() -> App.stored("select noupdata from main") != null);
        // The stored date uses the yyyy-MM-dd pattern, so a later start that same day sees today's
        // date and skips the check.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), App.stored("select noupdata from main"));

        App.main();
        // A fresh start idles past the same ten seconds, and the latest dialog is still the old
        // one, so no new check ran.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        App.waitFor(() -> true);
        assertSame(ask, ShadowDialog.getLatestDialog());
    }

    @Test
    public void reportsMenuChecksForAnUpdateAndClearsTheStoredCategories() {
        MainActivity main = App.signIn("admin", "admin123");
        App.reportTab(main, 3);
        // Opening the types sub-tab stores six types, which the clear step below must remove.
        App.waitFor(() -> "6".equals(App.stored("select count(*) from #@__type")));
        main.findViewById(R.id.menu).performClick();
        PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Menu item 2 runs the update check by hand; the dialog it shows is enough here.
        menu.getContentView().findViewById(R.id.menu_2).performClick();
        App.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        main.findViewById(R.id.menu).performClick();
        menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.menu_1).performClick();
        App.waitForToast("信息类别已清空，下次打开自动获取最新信息");
        assertEquals("0", App.stored("select count(*) from #@__type"));
        // Clearing the categories also empties the organ table, not just the type table.
        assertEquals("0", App.stored("select count(*) from organ"));
    }
}
