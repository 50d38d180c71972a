// Host behaviour for TabHost: Robolectric's own TabHost and TabSpec shadows add the tab indicators
// to the TabHost and look the TabWidget up in the Activity, where Android adds them to the host's
// own TabWidget. These shadows, registered in robolectric.properties, implement nothing, so the
// real TabHost code runs, as it does on a device.
package stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpecShadow {
    }
}
