/*
 * Tests the team directory on tab 1. Tapping a town row fills the contact list, tapping a contact
 * with a number dials it, and a contact without a number dials nothing. Three failing directory
 * replies each close the progress dialog, and the menu empties the stored tele table. names()
 * reads contacts through tele.teleinfo items. Switching to tab 0 and back to tab 1 fetches the
 * directory again in the failing-reply test.
 */
package com.selvezo.selvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** The team directory (tele): town rows, their contacts, dialing, and its menu. */
public class TeleTest extends AgainstStandIn {
    /**
     * Joins the name field of every contact item, one per line, so one equality check covers both
     * order and content.
     */
    private static String names(ListView contacts) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < contacts.getCount(); i++) {
            out.append(((tele.teleinfo) contacts.getItemAtPosition(i)).name).append('\n');
        }
        return out.toString();
    }

    @Test
    public void townRowsShowTheirContactsAndATappedContactDials() {
        MainActivity main = App.signIn("chengguan", "cg123456");
        App.tab(main, 1);
        ListView towns = main.findViewById(R.id.left_list);
        ListView contacts = main.findViewById(R.id.right_list);
        App.waitFor(() -> contacts.getAdapter() != null);
        // Row 0 of the town list is the 各乡镇 entry, whose contacts are the two town offices shown
        // before any tap.
        assertEquals("各乡镇", ((android.widget.TextView) towns.getAdapter().getView(0, null, towns).findViewById(R.id.text)).getText().toString());
        assertEquals("城关镇综治办\n杨溪铺综治办\n", names(contacts));
        // Town row 3 lists two people: the first has the number dialed below and the second has no
        // number.
        App.tap(towns, 3);
        assertEquals("王丽\n张伟\n", names(contacts));
        App.tap(contacts, 0);
        Intent dial = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals("tel:13800000002", dial.getDataString());
        App.tap(contacts, 1);
        assertNull("a contact without a number dials nothing", Shadows.shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aRefusedUnreadableOrEmptyDirectoryReplyClosesTheProgressDialog() throws Exception {
        MainActivity main = App.signIn("chengguan", "cg123456");
        // Covers three replies: code 1 without a message, code 0 with an empty list, and code 1
        // with a message; only the last yields the toast checked after the loop.
        for (String reply : new String[] {"{\"code\":1}", "{\"code\":0,\"list\":[]}", "{\"code\":1,\"msg\":\"服务器忙\"}"}) {
            App.answering(path -> reply);
            App.tab(main, 0);
            // Leaving and coming back to tab 1 fetches the directory again with the current reply,
            // and that fetch's progress dialog must close.
            App.tab(main, 1);
            Dialog progress = ShadowDialog.getLatestDialog();
            App.waitFor(() -> !progress.isShowing());
        }
        App.waitForToast("服务器忙");
    }

    @Test
    public void menuClearsTheStoredDirectory() {
        MainActivity main = App.signIn("chengguan", "cg123456");
        App.tab(main, 1);
        // The first fetch stores three directory rows, which the menu's first item then deletes.
        App.waitFor(() -> "3".equals(App.stored("select count(*) from tele")));
        main.findViewById(R.id.menu).performClick();
        PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.menu_1).performClick();
        App.waitForToast("队伍信息已清空，下次打开自动获取最新信息");
        assertEquals("0", App.stored("select count(*) from tele"));
    }
}
