/*
 * Tests the login flow. A right password stores the user and organ in the main table, and the
 * pending list then loads by logging in again with the stored hash to get a cookie. A wrong
 * password keeps the Login screen open and stores nothing. Quitting from tab 2 reopens Login with
 * the stored user already filled in.
 */
package com.selvezo.selvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

public class LoginTest extends AgainstStandIn {
    @Test
    public void rightPasswordStoresUserAndRenewsTheSessionForThePendingList() {
        MainActivity main = App.signIn("chengguan", "cg123456");
        assertEquals("chengguan", App.stored("select user from main"));
        assertEquals("城关镇", App.stored("select organ from main"));
        // Login keeps no cookie: the pending list's first call meets code 2, logs in again with
        // the stored hash, takes the cookie and repeats the call.
        ListView pending = main.findViewById(R.id.lv);
        App.waitFor(() -> App.titles(pending).length() > 0);
        assertEquals("城关镇一村村口道路塌陷需要修补\n", App.titles(pending));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStoresNothing() {
        App.main();
        Login login = App.open(Login.class);
        App.type(login, R.id.login__user, "chengguan");
        App.type(login, R.id.login__pass, "wrong");
        // The test calls login directly with a null View instead of clicking, after typing both
        // fields.
        login.login(null);
        App.waitForToast("密码错误");
        assertFalse(login.isFinishing());
        // Lets the toast's time run out on the still-open Login before checking that the main
        // table holds no user row.
        App.toastTimePasses(Login.class);
        assertEquals(null, App.stored("select user from main"));
    }

    @Test
    public void quittingOpensLoginWithTheStoredUserFilledIn() {
        MainActivity main = App.signIn("xinfang", "xf123456");
        // The quit button lives on tab 2, so the test switches there before clicking it.
        App.tab(main, 2);
        main.findViewById(R.id.quit).performClick();
        Login again = App.open(Login.class);
        assertEquals("xinfang", ((EditText) again.findViewById(R.id.login__user)).getText().toString());
    }
}
