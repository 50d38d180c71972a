/*
 * Signs in as seeded users, switches MainActivity to its tab 2 and drives the profile and password
 * forms opened from there, checking each toast and the values that App.stored reads back. Form
 * save handlers are called directly with a null View rather than through clicks. loginAgain quits
 * and signs in again, so a test can see what a fresh login brings back.
 */
package com.selvezo.selvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import org.junit.Test;

/** My page (user) with the profile form (user_edit) and the password form (user_pass). */
public class UserTest extends AgainstStandIn {
    /**
     * Signs in with the given account and switches to tab index 2, whose quit, editme and editpass
     * views the tests click.
     */
    private static MainActivity myPage(String user, String password) {
        MainActivity main = App.signIn(user, password);
        App.tab(main, 2);
        return main;
    }

    /** Quits on my page and signs in again on the login screen that opens, whose user field
     *  holds the stored user. */
    private static void loginAgain(MainActivity main, String password) {
        // Only the password is typed; the user field is left as the login screen fills it.
        main.findViewById(R.id.quit).performClick();
        Login login = App.open(Login.class);
        App.type(login, R.id.login__pass, password);
        login.login(null);
        // Returns only once the login screen is finishing, so a test that ends here relies on the
        // new sign-in going through.
        App.waitFor(login::isFinishing);
    }

    @Test
    public void profileEditSavesThroughTheServerAndShowsOnMyPage() {
        MainActivity main = myPage("chengguan", "cg123456");
        assertEquals("城关镇", App.text(main.getWindow().getDecorView(), R.id.organ));
        // editinfo shows the name and the phone number run together with no separator.
        assertEquals("王丽13800000002", App.text(main.getWindow().getDecorView(), R.id.editinfo));
        assertEquals("1.0", App.text(main.getWindow().getDecorView(), R.id.version));
        main.findViewById(R.id.editme).performClick();
        user_edit edit = App.open(user_edit.class);
        assertEquals("王丽", ((EditText) edit.findViewById(R.id.name)).getText().toString());
        App.type(edit, R.id.name, "王小丽");
        App.type(edit, R.id.tele, "17712345678");
        // Called directly with a null View, like every save handler in these tests.
        edit.saveedit(null);
        App.waitForToast("资料修改成功");
        assertEquals("王小丽", App.stored("select name from main"));
        // The stand-in keeps it: the next login answers with the new number.
        loginAgain(main, "cg123456");
        // The phone number is read only after the second login; unlike the name, the test does not
        // check it right after saving.
        assertEquals("17712345678", App.stored("select tele from main"));
    }

    @Test
    public void profileFormRefusesAShortNameAndABadNumber() {
        MainActivity main = myPage("xinfang", "xf123456");
        main.findViewById(R.id.editme).performClick();
        user_edit edit = App.open(user_edit.class);
        App.type(edit, R.id.name, "赵");
        edit.saveedit(null);
        App.waitForToast("姓名不能少于2个汉字");
        App.type(edit, R.id.name, "赵强");
        App.type(edit, R.id.tele, "1234");
        edit.saveedit(null);
        App.waitForToast("手机号码填写不正确");
        // An empty number gets the same toast as a malformed one.
        App.type(edit, R.id.tele, "");
        edit.saveedit(null);
        App.waitForToast("手机号码填写不正确");
        // Both refusals leave the form open.
        assertFalse(edit.isFinishing());
    }

    @Test
    public void passwordChangeSavesThroughTheServerAndTheNewPasswordLogsIn() {
        MainActivity main = myPage("admin", "admin123");
        main.findViewById(R.id.editpass).performClick();
        user_pass pass = App.open(user_pass.class);
        App.type(pass, R.id.ypwd, "wrong1");
        App.type(pass, R.id.xpwd1, "newpass8");
        App.type(pass, R.id.xpwd2, "newpass8");
        pass.saveedit(null);
        App.waitForToast("原密码不正确");
        // Only the old password is retyped; both new-password fields still hold newpass8.
        App.type(pass, R.id.ypwd, "admin123");
        pass.saveedit(null);
        App.waitForToast("修改成功,请牢记新密码");

        // No assertion follows; the wait inside loginAgain is what checks that newpass8 now signs
        // in.
        loginAgain(main, "newpass8");
    }

    @Test
    public void passwordFormRefusesEachFirstFailingRule() {
        MainActivity main = myPage("xinfang", "xf123456");
        main.findViewById(R.id.editpass).performClick();
        user_pass pass = App.open(user_pass.class);
        // Rules are checked one at a time: first a mismatch between the two fields, then length,
        // then the letter-and-digit mix.
        App.type(pass, R.id.xpwd1, "abc12345");
        App.type(pass, R.id.xpwd2, "abc12346");
        pass.saveedit(null);
        App.waitForToast("两次输入的新密码不一致");
        App.type(pass, R.id.xpwd1, "ab1");
        App.type(pass, R.id.xpwd2, "ab1");
        pass.saveedit(null);
        App.waitForToast("新密码至少6位必须是字母加数字");
        App.type(pass, R.id.xpwd1, "abcdefgh");
        App.type(pass, R.id.xpwd2, "abcdefgh");
        pass.saveedit(null);
        // Eight letters pass the length rule but fail the mix rule, whose toast is worded
        // differently.
        App.waitForToast("新密码必须是字母加数字至少6位");
        // Two empty fields match each other, so they fail the length rule instead of the mismatch
        // rule.
        App.type(pass, R.id.xpwd1, "");
        App.type(pass, R.id.xpwd2, "");
        pass.saveedit(null);
        App.waitForToast("新密码至少6位必须是字母加数字");
        assertFalse(pass.isFinishing());
    }
}
