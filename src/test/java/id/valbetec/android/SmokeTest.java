package id.valbetec.android;

import static org.junit.Assert.assertEquals;

import androidx.startup.InitializationProvider;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        Robolectric.setupContentProvider(InitializationProvider.class, "id.valbetec.android.androidx-startup");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        TabLayout tabs = c.get().findViewById(R.id.bottom_tab_layout);
        assertEquals(3, tabs.getTabCount());
    }
}
