package com.selvezo.selvezo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import org.junit.Test;

/** The disputes (矛盾) tab: the open and settled lists, the form (mdhj_new) and the dispute
 *  screen (mdhj_show), where a person is put in charge and a reply settles it. */
public class DisputesTest extends AgainstStandIn {
    /**
     * Waits for the tab's list to show the given number of rows, headers and footer aside.
     */
    private static ListView disputes(MainActivity main, int rows) {
        App.waitFor(() -> true);
        ListView list = main.findViewById(R.id.lv);
        App.waitFor(() -> App.rows(list) == rows);
        return list;
    }

    /**
     * Opens the dispute screen for an id directly, as the list's tap would.
     */
    private static mdhj_show show(MainActivity main, String id) {
        return App.open(mdhj_show.class, new Intent(main, mdhj_show.class).putExtra("id", id).putExtra("n", "1"));
    }

    @Test
    public void aPersonPutInChargeAndASettlingReplyMoveTheDisputeToTheSettledList() {
        MainActivity main = App.signIn("chengguan", "cg123456");
        App.tab(main, 4);
        ListView open = disputes(main, 1);
        App.tap(open, open.getHeaderViewsCount());
        mdhj_show dispute = App.open(mdhj_show.class);
        App.waitFor(() -> dispute.findViewById(R.id.balay).getVisibility() == View.VISIBLE);
        assertEquals("孙某某(共3人)", App.text(dispute.getWindow().getDecorView(), R.id.name));
        assertEquals("土地纠纷", App.text(dispute.getWindow().getDecorView(), R.id.type));
        // The empty form is refused field by field, in this order: name, post, then phone. Each
        // step fills only the field the last toast asked for.
        dispute.submitqp(null);
        App.waitForToast("请填写包案人姓名");
        App.type(dispute, R.id.baman, "刘军");
        dispute.submitqp(null);
        App.waitForToast("请填写包案人b职务");
        App.type(dispute, R.id.bapost, "副镇长");
        dispute.submitqp(null);
        App.waitForToast("请填写包案人手机号码");
        App.type(dispute, R.id.batele, "13600000001");
        dispute.submitqp(null);
        App.waitForToast("包案成功");

        // Reopened after the person is put in charge, the same dispute shows the reply box instead
        // of the in-charge form.
        mdhj_show inHand = show(main, "1");
        App.waitFor(() -> inHand.findViewById(R.id.relay).getVisibility() == View.VISIBLE);
        // A one-character reply is under the ten-character minimum, so it is refused.
        App.type(inHand, R.id.retext, "短");
        inHand.findViewById(R.id.ok4).performClick();
        App.waitForToast("内容不能少于10个字");
        App.type(inHand, R.id.retext, "经包案人调解，双方已签订协议。");
        inHand.findViewById(R.id.ok4).performClick();
        App.waitForToast("回复成功");

        TabHost tabs = (TabHost) App.fragment(main, "矛盾", null).getView();
        tabs.setCurrentTab(1);
        // The settled dispute joins the one already there, so the settled list has two rows.
        ListView settled = disputes(main, 2);
        assertEquals("夫妻因赡养老人问题产生矛盾\n两户村民因宅基地界线发生纠纷\n", App.titles(settled));
        // Offline, the screen shows what it cached when it was last opened online.
        App.offline();
        mdhj_show cached = show(main, "1");
        assertEquals("孙某某", App.text(cached.getWindow().getDecorView(), R.id.name));
        LinearLayout replies = cached.findViewById(R.id.re);
        assertEquals(1, replies.getChildCount());
        assertEquals("包案人：刘军（副镇长）13600000001", App.text(replies.getChildAt(0), R.id.re));
    }

    @Test
    public void theSettledListsFilterBarOpensNothingAndBothListsEndRepliesWithoutRows() throws Exception {
        MainActivity main = App.signIn("zongzhi", "zz123456");
        App.tab(main, 4);
        TabHost tabs = (TabHost) App.fragment(main, "矛盾", null).getView();
        ListView open = main.findViewById(R.id.lv);
        App.waitFor(() -> App.rows(open) > 0);
        tabs.setCurrentTab(1);
        App.waitFor(() -> true);
        ListView settled = main.findViewById(R.id.lv);
        App.waitFor(() -> App.rows(settled) > 0);
        App.filterBarOpensNothing(settled);

        // Replies of code 0 that carry no list stand for a server answer without rows.
        App.answering(path -> "{\"code\":0}");
        App.endsRepliesWithoutRows(settled, App.fragment(main, "矛盾", "已化矛盾"));
        tabs.setCurrentTab(0);
        App.waitFor(() -> true);
        App.endsRepliesWithoutRows(main.findViewById(R.id.lv), App.fragment(main, "矛盾", "未化矛盾"));
    }

    @Test
    public void theSettledListPagesAsTheReportListsDo() throws Exception {
        MainActivity main = App.signIn("xinfang", "xf123456");
        // Each pass files a dispute, puts a person in charge and settles it with ok 4, which adds
        // 16 settled disputes in total.
        for (int i = 1; i <= 16; i++) {
            App.post("/md/new", "wg", "1", "man", "钱某", "tele", "13700000003", "pid", "420321197003030033", "num", "2",
                    "title", "第" + (300 + i) + "号两户邻居因修建围墙发生口角", "type", "1", "text", "两户邻居因修建围墙的位置发生口角。");
            String id = App.newest("/md/list/1");
            App.post("/md/qp", "id", id, "baman", "刘军", "bapost", "副镇长", "batele", "13600000001");
            App.post("/md/re", "id", id, "re", "经包案人调解，双方已签订协议。", "ok", "4");
        }
        App.tab(main, 4);
        ((TabHost) App.fragment(main, "矛盾", null).getView()).setCurrentTab(1);
        // The first page shows 15 rows, and scrolling to the end loads the sixteenth.
        ListView settled = disputes(main, 15);
        App.scrollToEnd(settled, (AbsListView.OnScrollListener) App.fragment(main, "矛盾", "已化矛盾"));
        App.waitFor(() -> App.rows(settled) == 16);
        // A new MainActivity reads the 16 stored rows, so offline load-more can serve the rest
        // from the database.
        MainActivity again = App.main();
        App.tab(again, 4);
        ((TabHost) App.fragment(again, "矛盾", null).getView()).setCurrentTab(1);
        App.waitFor(() -> true);
        App.firstLoadMoreServesStoredRows(again.findViewById(R.id.lv), App.fragment(again, "矛盾", "已化矛盾"), 16);
    }

    @Test
    public void theFormFilesADisputeThatShowsInTheList() {
        MainActivity main = App.signIn("admin", "admin123");
        App.tab(main, 4);
        ListView all = disputes(main, 1);
        TabHost tabs = (TabHost) App.fragment(main, "矛盾", null).getView();
        // Both the third tab and the second tab start the form, and each form is opened in turn.
        tabs.getTabWidget().getChildTabViewAt(2).performClick();
        App.open(mdhj_new.class);
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        mdhj_new form = App.open(mdhj_new.class);
        Spinner types = form.findViewById(R.id.type);
        // The type spinner is filled with four entries before the form is used.
        App.waitFor(() -> types.getCount() == 4);
        // Checks run in order: grid number first, then a title of at least 10 characters, then a
        // description of at least 20.
        form.submit(null);
        App.waitForToast("请选择网格号");
        ((Spinner) form.findViewById(R.id.wg)).setSelection(2);
        types.setSelection(3);
        App.type(form, R.id.title, "邻里纠纷");
        form.submit(null);
        App.waitForToast("标题至少输入10个字");
        App.type(form, R.id.title, "两户邻居因修建围墙发生口角纠纷");
        App.type(form, R.id.text, "围墙纠纷");
        form.submit(null);
        App.waitForToast("隐患地点和描述至少输入20个字");
        App.type(form, R.id.name, "钱某");
        App.type(form, R.id.tele, "13700000003");
        App.type(form, R.id.pid, "420321197003030033");
        App.type(form, R.id.num, "2");
        App.type(form, R.id.text, "两户邻居因修建围墙的位置发生口角。");
        form.submit(null);
        App.waitForToast("上报成功");

        // The list's submit button reloads it, so the new title comes first.
        all.findViewById(R.id.submit).performClick();
        App.waitFor(() -> App.titles(all).startsWith("两户邻居因修建围墙发生口角纠纷\n"));
        // The new dispute has id 3, after the two stored ones.
        mdhj_show filed = show(main, "3");
        App.waitFor(() -> App.text(filed.getWindow().getDecorView(), R.id.type).equals("邻里矛盾"));
        assertEquals("城关二网格", App.text(filed.getWindow().getDecorView(), R.id.wg));
    }
}
