// The start: runs the app as its host would, under Robolectric (the app's host here), against the
// OA server stand-in. It starts the stand-in on 127.0.0.1, points MainActivity.home_url and
// home_file at it, launches MainActivity (the launcher), follows the Activities that it starts,
// and prints what the screen that it reaches shows. It is not a test: `mvn test` does not run it.
// Run it with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selvezo.selvezo.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        OaServer server = OaServer.start();
        MainActivity.home_url = server.homeUrl();
        MainActivity.home_file = server.homeFile();
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next;
        while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        System.out.println("OA server stand-in at " + server.homeUrl());
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView(), "  ");
        server.stop();
    }

    /** Prints each shown text, field and button of the screen, one a line. */
    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            System.out.println(indent + "[" + field.getHint() + ": " + field.getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + (view.isClickable() ? "(" + ((TextView) view).getText() + ")" : ((TextView) view).getText()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
