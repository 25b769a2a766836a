/*
 * Checks where the splash screen leads, with each test run against the replacement server that
 * ServerTest provides. On the default configuration it hands over to the most-recent stories
 * screen with its drawer. On an xlarge landscape configuration it hands over to the dashboard. The
 * hand-over waits on main-looper time instead of happening during setup.
 */
package com.galretec.dev.fmydroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.galretec.dev.fmydroid.AppDriver;
import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.ServerTest;
import com.galretec.dev.fmydroid.fml.service.FMLService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.time.Duration;

public class SplashActivityTest extends ServerTest {

    @Test
    public void phoneStartOpensMostRecentStoriesWithDrawer() {
        // The class of the screen that next(...) yields, and that screen's "type" extra, show
        // which list the phone start picks.
        Activity stories = next(start(SplashActivity.class, null));
        assertEquals(StoriesActivity.class, stories.getClass());
        assertEquals("most_recents", stories.getIntent().getStringExtra("type"));
        assertNotNull(stories.findViewById(R.id.pager));
        assertNotNull(stories.findViewById(R.id.drawer_layout));
        assertNotNull(stories.findViewById(R.id.most_recents_item));
        assertNotNull(stories.findViewById(R.id.sign_in_up_layout));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletStartOpensDashboard() {
        Activity dashboard = next(start(SplashActivity.class, null));
        assertEquals(DashboardActivity.class, dashboard.getClass());
        assertNotNull(dashboard.findViewById(R.id.most_recents_layout));
        // Its lists' requests end within one poll of the results; the service still stops for the last.
        assertEquals(AppDriver.startedServices(),
                shadowOf(AppDriver.service(FMLService.class)).getStopSelfId());
    }

    @Test
    public void firstStartShowsTheSplashForItsDelayThenHandsOver() {
        // The null check right after setup shows the hand-over is queued on the main looper rather
        // than run while the activity is created.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(shadowOf(splash).peekNextStartedActivity());
        // Idling 1500 ms of the paused main looper runs the delayed hand-over. By then the splash
        // must have started its successor and finished itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNotNull(shadowOf(splash).peekNextStartedActivity());
        assertTrue(splash.isFinishing());
    }
}
