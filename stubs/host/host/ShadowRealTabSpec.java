package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Lets the real TabHost.TabSpec run (Robolectric's own shadow only records its fields). */
@Implements(TabHost.TabSpec.class)
public class ShadowRealTabSpec {
}
