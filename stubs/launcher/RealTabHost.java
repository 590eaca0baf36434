// Host part: Robolectric's own TabHost and TabSpec shadows keep the tabs in a list without adding their indicators
// to the TabWidget. These shadows have no methods of their own, so Android's TabHost code runs as on a device.
package launcher;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
