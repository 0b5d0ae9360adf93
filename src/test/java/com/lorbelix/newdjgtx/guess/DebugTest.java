package com.lorbelix.newdjgtx.guess;
import android.widget.TabHost;
import com.lorbelix.newdjgtx.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class DebugTest {
	@Test
	public void t() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost th = (TabHost) main.findViewById(android.R.id.tabhost);
		System.out.println("DBG tabs=" + th.getTabWidget().getTabCount() + " child=" + th.getTabWidget().getChildCount() + " cur=" + th.getCurrentTabTag());
	}
}
