// Stand-in for the host's Toast of an app that targets API 25: Robolectric's ShadowToast gives a
// Toast without a view, where Android gives the legacy text view (a LinearLayout) to which
// class_p.Toast adds its icon. This shadow, registered in robolectric.properties, sets that view.
package stubs;

import android.content.Context;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class LegacyToastShadow extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        toast.setView(ToastPresenter.getTextToastView(context, text));
        return toast;
    }
}
