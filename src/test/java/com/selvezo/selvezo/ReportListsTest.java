/*
 * Tests the three report lists under the 民情 tab: pending, handled and the user's own. It covers
 * unit filtering, pull-down refresh, load more by smallest id, replies with no rows and the
 * offline case. Reports are added through App.fileReport and App.post before a list is refreshed.
 * Each paging test then starts a new MainActivity so that load more must serve rows from the local
 * database. Tests find the fragment behind a list through App.fragment by tab and sub-tab title.
 */
package com.selvezo.selvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

/** The report lists of the 民情 tab: pending (diary_list_1), handled (diary_list_2), mine (diary_list_0). */
public class ReportListsTest extends AgainstStandIn {
    /**
     * Returns the list once it shows at least one title, because rows load asynchronously after a
     * tab switch.
     */
    private static ListView shown(MainActivity main) {
        ListView list = main.findViewById(R.id.lv);
        App.waitFor(() -> App.titles(list).length() > 0);
        return list;
    }

    @Test
    public void pendingListFiltersByUnitAndATappedRowOpensTheReport() {
        MainActivity main = App.signIn("admin", "admin123");
        ListView list = shown(main);
        assertEquals("两户邻居因排水沟问题发生争执\n城关镇一村村口道路塌陷需要修补\n", App.titles(list));
        // The first search also stores the units that fill the first spinner.
        list.findViewById(R.id.submit).performClick();
        Spinner units = list.findViewById(R.id.menu1);
        // The first spinner holds 4 entries once the search has stored the units; choosing entry 1
        // fills the second spinner with 5 entries, of which entry 3 is 区信访局.
        App.waitFor(() -> units.getCount() == 4);
        units.setSelection(1);
        Spinner below = list.findViewById(R.id.menu2);
        App.waitFor(() -> below.getCount() == 5);
        below.setSelection(3);
        assertEquals("区信访局", below.getSelectedItem().toString());
        // A second search with that unit selected leaves only the one report routed to 区信访局.
        list.findViewById(R.id.submit).performClick();
        App.waitFor(() -> App.titles(list).equals("两户邻居因排水沟问题发生争执\n"));

        App.filterBarOpensNothing(list);
        App.tap(list, list.getHeaderViewsCount());
        diary_show report = App.open(diary_show.class);
        assertEquals("两户邻居因排水沟问题发生争执", App.text(report.getWindow().getDecorView(), R.id.title));
    }

    @Test
    public void pullDownFetchesNewReportsAndLoadMoreAsksForOlderOnesThenServesStoredRows() {
        MainActivity main = App.signIn("chengguan", "cg123456");
        ListView list = shown(main);
        // Files 16 reports numbered 101 to 116, which with the one already there makes 17, more
        // than the 15 a pull-down fetch brings.
        for (int i = 1; i <= 16; i++) {
            App.fileReport("第" + (100 + i) + "号网格员上报的道路问题");
        }
        // The fragment is also the list's touch listener, so the pull-down gesture is fed to it
        // directly.
        App.pullDown(list, (View.OnTouchListener) App.fragment(main, "民情", "未办理"));
        TextView header = list.findViewById(R.id.header_text);
        // The header text reports that 15 items were fetched, and the list then holds exactly 15
        // rows.
        App.waitFor(() -> header.getText().toString().equals("获取了15条信息"));
        assertEquals(15, App.rows(list));

        // Load more sends the smallest stored id as lid and gets the two older rows.
        App.scrollToEnd(list, (AbsListView.OnScrollListener) App.fragment(main, "民情", "未办理"));
        App.waitFor(() -> App.rows(list) == 17);
        assertTrue(App.titles(list).endsWith("第101号网格员上报的道路问题\n城关镇一村村口道路塌陷需要修补\n"));

        // A new screen shows 15 stored rows. Offline, scrolling to the end serves the other two
        // from the database.
        MainActivity again = App.main();
        // On the new screen, load more must find all 17 rows among those stored by the earlier
        // fetches.
        App.firstLoadMoreServesStoredRows(again.findViewById(R.id.lv), App.fragment(again, "民情", "未办理"), 17);
    }

    @Test
    public void theHandledListPagesAsThePendingOneDoes() throws Exception {
        MainActivity main = App.signIn("xinfang", "xf123456");
        for (int i = 1; i <= 16; i++) {
            App.fileReport("第" + (200 + i) + "号网格员办结的信访问题");
            // Replies to each newly filed report with ok set to 1, using the newest id from the
            // pending list, which moves it to the handled list.
            App.post("/diary/savere", "id", App.newest("/diary/list/1"), "re", "已办理完毕，情况属实。", "ok", "1");
        }
        App.reportTab(main, 1);
        ListView handled = shown(main);
        App.scrollToEnd(handled, (AbsListView.OnScrollListener) App.fragment(main, "民情", "已办理"));
        // The handled list reaches all 16 rows only after load more, as the pending list does.
        App.waitFor(() -> App.rows(handled) == 16);
        MainActivity again = App.main();
        App.reportTab(again, 1);
        App.firstLoadMoreServesStoredRows(again.findViewById(R.id.lv), App.fragment(again, "民情", "已办理"), 16);
    }

    @Test
    public void aReplyWithoutRowsEndsEachListsRefreshAndLoadMore() throws Exception {
        MainActivity main = App.signIn("chengguan", "cg123456");
        String[] tabs = {"未办理", "已办理", "我报的"};
        // Visits sub-tabs 2, 1 and 0 so that each list has loaded rows once before the replies
        // turn empty, ending on the pending list.
        for (int tab = 2; tab >= 0; tab--) {
            App.reportTab(main, tab);
            shown(main);
        }
        // Every request after this gets code 0 with no list, which each list's refresh and load
        // more must handle.
        App.answering(path -> "{\"code\":0}");
        for (int tab = 0; tab < 3; tab++) {
            App.reportTab(main, tab);
            App.endsRepliesWithoutRows(shown(main), App.fragment(main, "民情", tabs[tab]));
        }
    }

    @Test
    public void handledAndMyOwnListsShowTheirReports() {
        MainActivity main = App.signIn("chengguan", "cg123456");
        shown(main);
        App.reportTab(main, 1);
        ListView handled = shown(main);
        assertEquals("城关镇一村路灯损坏已修复完毕\n", App.titles(handled));
        App.filterBarOpensNothing(handled);
        App.reportTab(main, 2);
        ListView mine = shown(main);
        // The own list holds three reports; its first row is the handled road-light report, as the
        // opened title shows.
        App.waitFor(() -> App.rows(mine) == 3);
        App.tap(mine, mine.getHeaderViewsCount());
        diary_show report = App.open(diary_show.class);
        assertEquals("城关镇一村路灯损坏已修复完毕", App.text(report.getWindow().getDecorView(), R.id.title));
    }

    @Test
    public void offlineThePendingListSaysSoAndKeepsItsRows() {
        MainActivity main = App.signIn("chengguan", "cg123456");
        ListView list = shown(main);
        App.offline();
        App.pullDown(list, (View.OnTouchListener) App.fragment(main, "民情", "未办理"));
        TextView header = list.findViewById(R.id.header_text);
        // Offline, the pull-down ends with the header reading 无法连接网络, and the row already shown
        // stays in place.
        App.waitFor(() -> header.getText().toString().equals("无法连接网络"));
        assertEquals("城关镇一村村口道路塌陷需要修补\n", App.titles(list));
    }
}
