package ru.dalvenia.iuriy.foldyplayerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.dalvenia.iuriy.foldyplayerpro.Host.row;
import static ru.dalvenia.iuriy.foldyplayerpro.Host.rows;

import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.dalvenia.iyriy.foldy_player_pro.R;

/** One test a job of shared/JOBS.md, in its order, each run as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @Test
    public void job01_startShowsToolbarDrawerAndTheStorageMenu() {
        MainActivity activity = host.launch();

        assertNotNull(activity.getSupportActionBar());
        assertNotNull(((DrawerLayout) activity.findViewById(R.id.drawer_layout)));
        NavigationView navigation = (NavigationView) activity.findViewById(R.id.nav_view);
        assertNotNull(navigation.getMenu().findItem(R.id.menu_sleep_timer));
        assertEquals(3, rows(activity));
        assertEquals("/", row(activity, 0));
        assertEquals(activity.getString(R.string.local), row(activity, 1));
        assertEquals(activity.getString(R.string.sd), row(activity, 2));

        // The settings, timer and about screens open too.
        Robolectric.buildActivity(SettingsActivity.class).setup();
        Robolectric.buildActivity(TimerActivity.class).setup();
        Robolectric.buildActivity(AboutActivity.class).setup();
    }
}
