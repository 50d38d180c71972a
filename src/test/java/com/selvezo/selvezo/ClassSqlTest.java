/*
 * Checks that class_sql maps "#@_" in a table name to a per-user prefix. The prefix is built from
 * the user in the first row of the main table, with characters that cannot appear in a name
 * replaced by "_". Its get, inst, updt and delt calls all work on those prefixed tables.
 */
package com.selvezo.selvezo;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** class_sql: per-user tables named by the first stored user, and "#@_" standing for that prefix. */
@RunWith(RobolectricTestRunner.class)
public class ClassSqlTest {
    /**
     * A new class_sql is built after the insert, so it sees the stored user.
     */
    private static class_sql storeUser(String user) {
        Context app = RuntimeEnvironment.getApplication();
        ContentValues row = new ContentValues();
        row.put("user", user);
        new class_sql(app).db().insert("main", null, row);
        return new class_sql(app);
    }

    private static int count(class_sql sql, String table) {
        Cursor c = sql.db().rawQuery("select count(*) from " + table, null);
        c.moveToFirst();
        return c.getInt(0);
    }

    @Test
    public void prefixReplacesCharactersOutsideNamesAndFollowsTheFirstStoredUser() {
        // "ab-1.x" becomes the prefix "UNab_1_x", since "-" and "." turn into "_". The table
        // exists and holds no rows.
        assertEquals(0, count(storeUser("ab-1.x"), "UNab_1_x_doc"));
        // A second stored user does not change the prefix: the insert still lands in the first
        // user's table.
        class_sql second = storeUser("other");
        ContentValues doc = new ContentValues();
        doc.put("id", 1);
        second.inst("#@__doc", doc);
        assertEquals(1, count(second, "UNab_1_x_doc"));
    }

    @Test
    public void nonAsciiNamesKeepTheirLetters() {
        // Chinese letters count as name characters and are kept as they are.
        assertEquals(0, count(storeUser("王丽"), "UN王丽_mdhj_2"));
    }

    @Test
    public void getInstUpdtAndDeltAllWorkOnTheStoredUsersTables() {
        class_sql sql = storeUser("wang");
        ContentValues doc = new ContentValues();
        doc.put("id", 7);
        doc.put("title", "通知");
        sql.inst("#@__doc", doc);
        assertEquals(1, count(sql, "UNwang_doc"));
        ContentValues signed = new ContentValues();
        signed.put("tip", 0);
        sql.updt("#@__doc", signed, "id=7");
        Cursor row = sql.get("select title, tip from #@__doc where id=7");
        row.moveToFirst();
        assertEquals("通知", row.getString(0));
        assertEquals(0, row.getInt(1));
        // Deleting with no condition empties the table.
        sql.delt("#@__doc");
        assertEquals(0, count(sql, "UNwang_doc"));
        // Shared tables have no "#@_" and keep their names.
        ContentValues unit = new ContentValues();
        unit.put("id", 2);
        unit.put("name", "城关镇");
        sql.inst("organ", unit);
        assertEquals(1, count(sql, "organ"));
    }
}
