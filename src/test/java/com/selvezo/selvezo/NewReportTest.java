/*
 * Tests filing a new report. A row of the types tab or a result of the type search opens diary_new
 * with that type's unit list, and submitting a valid form closes it and adds the report to the
 * user's own list. Submitting an invalid form shows one message per failed rule, checked in a
 * fixed order. fill() chooses index 1 in both spinners because index 0 is refused with the first
 * two messages. The upload and permission edge cases go through shared App helpers.
 */
package com.selvezo.selvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Shadows;

/** A new report: the types tab (diary_type), the form (diary_new) and the type search. */
public class NewReportTest extends AgainstStandIn {
    /**
     * Opens sub-tab 3 of the reports tab and waits for any type row, because the types arrive
     * asynchronously.
     */
    private static ListView typesTab(MainActivity main) {
        App.reportTab(main, 3);
        ListView types = main.findViewById(R.id.lv);
        App.waitFor(() -> types.getCount() > 0);
        return types;
    }

    /**
     * Choosing index 1 in both spinners passes the grid and unit checks;
     * formRefusesEachFirstFailingRuleWithItsMessage shows that an untouched spinner is refused.
     */
    private static void fill(diary_new form, String title, String text) {
        ((Spinner) form.findViewById(R.id.wg)).setSelection(1);
        ((Spinner) form.findViewById(R.id.organ)).setSelection(1);
        App.type(form, R.id.name, "陈华");
        App.type(form, R.id.tele, "13900000001");
        App.type(form, R.id.title, title);
        App.type(form, R.id.text, text);
    }

    @Test
    public void typesTabOpensTheFormWhoseReportsShowInMyList() {
        MainActivity main = App.signIn("chengguan", "cg123456");
        ListView types = typesTab(main);
        assertEquals("社会治安\n治安隐患\n邻里纠纷\n民生服务\n道路破损\n群众信访\n", App.titles(types));
        App.tap(types, 0);
        assertNull("a section title opens nothing", Shadows.shadowOf(main).getNextStartedActivity());

        // Row 2 is a type under a section title; its form's unit spinner offers 区信访局 at index 1,
        // the same unit the type search finds for key 102.
        App.tap(types, 2);
        diary_new form = App.open(diary_new.class);
        Spinner units = form.findViewById(R.id.organ);
        assertEquals("区信访局", units.getItemAtPosition(1).toString());
        fill(form, "两户邻居因院墙问题多次发生争吵", "两户邻居因院墙归属多次发生争吵，需要协调处理。");
        // The first report gets a photo through getimg and the second does not, which the own-list
        // check at the end tells apart.
        App.pickPhoto(form, () -> form.getimg(null));
        form.submit(null);
        App.waitForToast("上报成功");
        App.waitFor(form::isFinishing);

        App.tap(types, 4);
        diary_new second = App.open(diary_new.class);
        fill(second, "城关镇二村水渠堵塞需要尽快疏通", "城关镇二村水渠被垃圾堵塞，雨天容易漫水，需要尽快疏通。");
        second.submit(null);
        App.waitFor(second::isFinishing);

        App.reportTab(main, 2);
        ListView mine = main.findViewById(R.id.lv);
        // The own list is newest first, so the photo-less second report comes before the first
        // one, and both sit after any older rows.
        App.waitFor(() -> App.titles(mine).startsWith("城关镇二村水渠堵塞需要尽快疏通\n两户邻居因院墙问题多次发生争吵\n"));
        // Builds row views straight from the adapter; position header count plus 1 is the report
        // with a photo, and header count is the one without.
        View withPhoto = mine.getAdapter().getView(mine.getHeaderViewsCount() + 1, null, mine);
        assertEquals(View.VISIBLE, withPhoto.findViewById(R.id.image).getVisibility());
        View without = mine.getAdapter().getView(mine.getHeaderViewsCount(), null, mine);
        assertEquals(View.GONE, without.findViewById(R.id.image).getVisibility());
    }

    @Test
    public void formRefusesEachFirstFailingRuleWithItsMessage() {
        MainActivity main = App.signIn("chengguan", "cg123456");
        App.tap(typesTab(main), 1);
        diary_new form = App.open(diary_new.class);
        form.submit(null);
        App.waitForToast("请选择网格号");
        ((Spinner) form.findViewById(R.id.wg)).setSelection(1);
        form.submit(null);
        App.waitForToast("请选择受理单位");
        // The title 路灯不亮 has 4 characters and fails the 10-character title rule, while the
        // 22-character text would pass the content rule.
        fill(form, "路灯不亮", "村内路灯不亮，夜间出行不便，请尽快维修处理。");
        form.submit(null);
        App.waitForToast("标题至少输入10个字");
        // Now the 13-character title passes and the 4-character text fails the 20-character
        // content rule, the last check, so the form still stays open.
        fill(form, "城关镇一村三盏路灯夜间不亮", "路灯不亮");
        form.submit(null);
        App.waitForToast("内容至少输入20个字");
        assertTrue(!form.isFinishing());
    }

    @Test
    public void anUploadAnsweredWithoutANameAndAnInterruptedPermissionRequestLeaveTheFormUsable() throws Exception {
        MainActivity main = App.signIn("chengguan", "cg123456");
        App.tap(typesTab(main), 1);
        diary_new form = App.open(diary_new.class);
        App.uploadAnsweredWithoutAName(form, () -> form.getimg(null));
        // Delivers empty permission and result arrays, as an interrupted request does, and the
        // form answers with the read-permission toast.
        form.onRequestPermissionsResult(86, new String[0], new int[0]);
        App.waitForToast("你没有打开读取图片的权限");
    }

    @Test
    public void searchListsMatchingTypesAndATappedOneOpensTheForm() {
        MainActivity main = App.signIn("chengguan", "cg123456");
        // serch takes a View and the test passes null; it opens the search screen, whose keyword
        // 纠纷 matches exactly one type.
        main.serch(null);
        search find = App.open(search.class);
        App.type(find, R.id.kwd, "纠纷");
        find.serch(null);
        ListView found = find.findViewById(R.id.list);
        App.waitFor(() -> found.getAdapter() != null && App.titles(found).equals("邻里纠纷\n"));
        App.tap(found, 0);
        diary_new form = App.open(diary_new.class);
        assertEquals("102", form.getIntent().getStringExtra("m_key"));
        assertEquals("区信访局", ((Spinner) form.findViewById(R.id.organ)).getItemAtPosition(1).toString());
    }
}
