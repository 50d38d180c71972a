/*
 * Tests the documents tab against the server that App.server reaches: the list and its two
 * counters, signing a document before it opens, the notice page behind the list header, and the
 * document screen. The document screen's popup menu gives the download, the signed photo and the
 * copied link. Each test signs in through App.signIn and goes through documents() first, so it
 * starts from a list already holding its three rows. The photo test depends on call order. The
 * camera() request has to be taken off the activity queue before its result is delivered, and
 * home_url is reset between the two uploads.
 */
package com.selvezo.selvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** The documents (文件) tab: job_main's list and counters, signing, the notice page (doc_top) and
 *  the document screen (doc_show) with its sign list, download, signed photo and link. */
public class DocumentsTest extends AgainstStandIn {
    /**
     * Switches to tab 3 and blocks until the list holds three rows, because rows arrive
     * asynchronously; every test here then taps or counts relative to those three rows and the
     * header count.
     */
    private static ListView documents(MainActivity main) {
        App.tab(main, 3);
        ListView list = main.findViewById(R.id.lv);
        App.waitFor(() -> App.rows(list) == 3);
        return list;
    }

    /** The document's menu asks for its signed photo; yes opens the camera. */
    private static Intent camera(doc_show doc) {
        // Opening the item first shows a confirmation dialog, so the positive button can only be
        // clicked once the wait below sees that dialog showing.
        menuItem(doc, R.id.menu_2).performClick();
        App.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The newest request comes first; the list's own start of this screen lies below it.
        App.waitFor(() -> Shadows.shadowOf(doc).peekNextStartedActivityForResult() != null
                && MediaStore.ACTION_IMAGE_CAPTURE.equals(Shadows.shadowOf(doc).peekNextStartedActivityForResult().intent.getAction()));
        // Taking the request off the queue, rather than peeking at it, leaves the next camera()
        // call to find only its own new capture request.
        return Shadows.shadowOf(doc).getNextStartedActivityForResult().intent;
    }

    /**
     * Each call opens a fresh popup anchored on doc_title and searches only the newest popup for
     * the item, so every menu action needs its own call.
     */
    private static View menuItem(doc_show doc, int id) {
        doc.showmenu(doc.findViewById(R.id.doc_title));
        PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return menu.getContentView().findViewById(id);
    }

    @Test
    public void listShowsCountersAndSigningOpensTheDocumentWithItsSignList() {
        MainActivity main = App.signIn("chengguan", "cg123456");
        ListView list = documents(main);
        assertEquals("关于召开党员大会的通知\n关于开展入户走访的通知\n关于做好节日期间安全稳定工作的通知\n", App.titles(list));
        // The counters fill after the rows do, so the test waits on the first counter before
        // reading the second; both read 3 items, one for each of the three documents.
        App.waitFor(() -> App.text(list, R.id.dh_drn).equals("3条"));
        assertEquals("3条", App.text(list, R.id.dh_aqn));

        // The first row after the headers is the newest document, which the stored query below
        // shows is id 3; it is unsigned, so the tap asks before opening.
        App.tap(list, list.getHeaderViewsCount());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Declining leaves the document unsigned and opens nothing; the toast says the content
        // shows only after signing, and the second tap asks again.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        App.waitForToast("只有签收后才能查看内容");
        App.tap(list, list.getHeaderViewsCount());
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.waitForToast("签收成功,请及时打印传阅");
        // Signing sets the document's tip column in the local table to 0, which is what takes it
        // off the unsigned count.
        assertEquals("0", App.stored("select tip from #@__doc where id=3"));

        doc_show doc = App.open(doc_show.class);
        View screen = doc.getWindow().getDecorView();
        assertEquals("组织党建文件", App.text(screen, R.id.header_title));
        assertEquals("关于召开党员大会的通知.pdf", App.text(screen, R.id.down_title));
        LinearLayout signers = doc.findViewById(R.id.getlist);
        // The sign list loads after the screen opens, so the test waits for its single signer row
        // before reading the name and organ.
        App.waitFor(() -> signers.getChildCount() == 1);
        assertEquals("王丽", App.text(signers.getChildAt(0), R.id.user));
        assertEquals("城关镇", App.text(signers.getChildAt(0), R.id.organ));

        // The download item starts an activity whose data is the file URL under App.server's file
        // root, named after the document id 3.
        menuItem(doc, R.id.menu_1).performClick();
        Intent download = Shadows.shadowOf(doc).getNextStartedActivity();
        assertEquals(App.server.homeFile() + "files/doc-3.pdf", download.getDataString());
        // The third item puts the document's share link, ending in id 3, onto the clipboard.
        menuItem(doc, R.id.menu_3).performClick();
        ClipboardManager clip = (ClipboardManager) doc.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://oa.example/s/dc/show/3", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void signedPhotoIsAskedForUploadedThenShown() throws Exception {
        MainActivity main = App.signIn("admin", "admin123");
        ListView list = documents(main);
        // admin has signed the oldest document already: it opens without asking.
        App.tap(list, list.getHeaderViewsCount() + 2);
        doc_show doc = App.open(doc_show.class);
        // An upload answered without the stored name closes its dialog; the next one goes through.
        Intent camera = camera(doc);
        App.answering(path -> "{\"code\":0}");
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        Shadows.shadowOf(doc).receiveResult(camera, Activity.RESULT_OK, photo);
        // The first upload's reply carries no stored name, so only its progress dialog closes and
        // no success toast follows.
        App.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Points the static home_url back at App.server's home before the second round, and
        // camera() then produces a new capture request to answer.
        MainActivity.home_url = App.server.homeUrl();
        Shadows.shadowOf(doc).receiveResult(camera(doc), Activity.RESULT_OK, photo);
        App.waitForToast("签批图片已上传");

        // Once a photo is stored, the same menu item shows that photo in upimg, whose drawable
        // loads asynchronously.
        menuItem(doc, R.id.menu_2).performClick();
        ImageView shown = doc.findViewById(R.id.upimg);
        App.waitFor(() -> shown.getDrawable() != null);
        // Opening document 1 directly by its id extra shows that the signer row for the
        // just-uploaded photo has its image view visible.
        doc_show again = App.open(doc_show.class, new Intent(main, doc_show.class).putExtra("id", "1"));
        LinearLayout signers = again.findViewById(R.id.getlist);
        App.waitFor(() -> signers.getChildCount() == 1);
        assertEquals(View.VISIBLE, signers.getChildAt(0).findViewById(R.id.image).getVisibility());
    }

    @Test
    public void theListEndsRepliesWithoutRows() throws Exception {
        MainActivity main = App.signIn("xinfang", "xf123456");
        ListView list = documents(main);
        // From here on any request path gets the same reply, code 0 with no list, which is the
        // case endsRepliesWithoutRows checks on the fragment titled 文件.
        App.answering(path -> "{\"code\":0}");
        App.endsRepliesWithoutRows(list, App.fragment(main, "文件", null));
    }

    @Test
    public void headerOpensTheNoticePage() {
        MainActivity main = App.signIn("xinfang", "xf123456");
        ListView list = documents(main);
        // Position 1 is still inside the list's headers, not on a document row, and it opens
        // doc_top instead of doc_show.
        App.tap(list, 1);
        doc_top notice = App.open(doc_top.class);
        WebView page = notice.findViewById(R.id.doc_text);
        App.waitFor(() -> Shadows.shadowOf(page).getLastLoadDataWithBaseURL() != null);
        // The notice is loaded with loadDataWithBaseURL, so the check reads the last data string
        // the WebView received.
        assertTrue(Shadows.shadowOf(page).getLastLoadDataWithBaseURL().data.contains("请各网格员及时签收文件"));
    }
}
