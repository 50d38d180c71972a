/*
 * Tests the report screen opened from a row of the current list. It covers the reply form with its
 * length rule and photo, closing a report with ok1, and replies shown both online and from storage
 * when offline. It also covers the popup menu, which copies the link and runs or refuses edit
 * actions. openRow() and menuItem() wrap the tap and popup steps, and menuItem() opens a new popup
 * on each call. Tests wait on the reply form becoming visible before using the menu, because the
 * details arrive asynchronously.
 */
package com.selvezo.selvezo;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The report screen (diary_show): details, replies, images, its menu and the reply form. */
public class ReportShowTest extends AgainstStandIn {
    /** Taps a row of the list shown and opens the report. */
    private static diary_show openRow(MainActivity main, int row) {
        ListView list = main.findViewById(R.id.lv);
        // Waits until the list has more rows than the requested index, so the tap past the headers
        // lands on a real report.
        App.waitFor(() -> App.rows(list) > row);
        App.tap(list, list.getHeaderViewsCount() + row);
        return App.open(diary_show.class);
    }

    private static View menuItem(diary_show report, int id) {
        // The popup is anchored on the title view, and only the newest popup is searched for the
        // item.
        report.showmenu(report.findViewById(R.id.title));
        PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return menu.getContentView().findViewById(id);
    }

    @Test
    public void replyWithPhotoAndOk1ClosesTheReportWhoseRepliesShowOnlineAndOffline() {
        MainActivity main = App.signIn("chengguan", "cg123456");
        diary_show report = openRow(main, 0);
        LinearLayout form = report.findViewById(R.id.relay);
        // The reply form becomes visible only after the report's details have loaded, so the name
        // check waits for it first.
        App.waitFor(() -> form.getVisibility() == View.VISIBLE);
        assertEquals("陈华", App.text(report.getWindow().getDecorView(), R.id.name));
        // A one-character reply breaks the 10-character minimum and is refused with a toast; the
        // later reply has 13 characters and passes.
        App.type(report, R.id.retext, "短");
        report.findViewById(R.id.ok1).performClick();
        App.waitForToast("内容不能少于10个字");
        App.pickPhoto(report, () -> report.getimg(null));
        App.type(report, R.id.retext, "已安排施工队修补村口道路。");
        report.findViewById(R.id.ok1).performClick();
        App.waitForToast("回复成功");
        App.waitFor(report::isFinishing);

        App.reportTab(main, 1);
        ListView handled = main.findViewById(R.id.lv);
        // After ok1 the report moves to the handled list, where it comes second, after the report
        // that was already handled.
        App.waitFor(() -> App.titles(handled).equals("城关镇一村路灯损坏已修复完毕\n城关镇一村村口道路塌陷需要修补\n"));
        diary_show closed = openRow(main, 1);
        LinearLayout replies = closed.findViewById(R.id.re);
        App.waitFor(() -> replies.getChildCount() == 1);
        LinearLayout photos = replies.getChildAt(0).findViewById(R.id.reimggroup);
        App.waitFor(() -> photos.getChildCount() == 1);
        // A closed report has one reply with one photo, and its reply form stays hidden.
        assertEquals(View.GONE, closed.findViewById(R.id.relay).getVisibility());

        App.offline();
        diary_show cached = openRow(main, 1);
        LinearLayout offline = cached.findViewById(R.id.re);
        // Offline, the screen builds its reply rows at once from stored data, with no waiting, and
        // shows the stored reply text.
        assertEquals(1, offline.getChildCount());
        assertEquals("已安排施工队修补村口道路。", App.text(offline.getChildAt(0), R.id.re));
    }

    @Test
    public void anUploadAnsweredWithoutANameAndAnInterruptedPermissionRequestLeaveTheReplyFormUsable() throws Exception {
        diary_show report = openRow(App.signIn("admin", "admin123"), 0);
        App.uploadAnsweredWithoutAName(report, () -> report.getimg(null));
        // Empty permission and result arrays, as from an interrupted request, bring up the
        // read-permission toast on the reply form too.
        report.onRequestPermissionsResult(86, new String[0], new int[0]);
        App.waitForToast("你没有打开读取图片的权限");
    }

    @Test
    public void menuCopiesTheLinkAndRunsAnActionOfTheEditList() {
        MainActivity main = App.signIn("admin", "admin123");
        diary_show report = openRow(main, 0);
        App.waitFor(() -> report.findViewById(R.id.relay).getVisibility() == View.VISIBLE);
        menuItem(report, R.id.menu_1).performClick();
        ClipboardManager clip = (ClipboardManager) report.getSystemService(Context.CLIPBOARD_SERVICE);
        // For admin's first pending report the copied link ends in the report id, 2.
        assertEquals("http://diary.example/s/dr/show/2", clip.getPrimaryClip().getItemAt(0).getText().toString());

        menuItem(report, R.id.menu_2).performClick();
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        // Entry 1 of the action list for this report is 取消置顶; choosing it shows its success toast
        // and closes the screen.
        assertEquals("取消置顶", actions.getListView().getAdapter().getItem(1).toString());
        Shadows.shadowOf(actions).clickOnItem(1);
        App.waitForToast("取消置顶成功");
        App.waitFor(report::isFinishing);
    }

    @Test
    public void withoutActionsTheMenuSaysSo() {
        MainActivity main = App.signIn("xinfang", "xf123456");
        diary_show report = openRow(main, 0);
        App.waitFor(() -> report.findViewById(R.id.relay).getVisibility() == View.VISIBLE);
        menuItem(report, R.id.menu_2).performClick();
        // xinfang has no actions on this report, so the action item only shows a toast and opens
        // no list.
        App.waitForToast("没有可用操作");
    }
}
