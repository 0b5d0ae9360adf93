package com.lorbelix.newdjgtx;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setting: Robolectric's own TabHost shadow keeps the tabs in a list, puts the indicators
 * into the TabHost and never selects the first tab. These empty shadows replace it, so the
 * platform's TabHost and TabSpec run as they do on a device (tab strip, first tab selected).
 * Use: @Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
