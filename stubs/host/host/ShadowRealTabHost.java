package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets the real TabHost run (Robolectric's own shadow only records tabs). */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
}
