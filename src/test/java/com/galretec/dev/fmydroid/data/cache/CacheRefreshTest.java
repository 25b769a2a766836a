/*
 * Checks the cache-expiry alarm end to end. The cache duration is set to "1" in settings, and two
 * stories are opened from the list so that three items are cached. Item ages are then rewritten
 * and the armed alarm is fired by hand. At 45 minutes nothing is dropped, at 75 everything is, and
 * each firing arms a later alarm. A changed server text then shows up on a fresh stories screen,
 * so the list was loaded anew rather than from old cache.
 */
package com.galretec.dev.fmydroid.data.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.widget.ListView;

import com.galretec.dev.fmydroid.AppDriver;
import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.ServerTest;
import com.galretec.dev.fmydroid.data.FMLContract;
import com.galretec.dev.fmydroid.data.FMLDataController;
import com.galretec.dev.fmydroid.ui.RandomActivity;
import com.galretec.dev.fmydroid.ui.settings.SettingsTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

public class CacheRefreshTest extends ServerTest {
    private static final String DATA = "[story]\nauthor = ann\ncategory = work\ndate = -1h\n"
            + "text = Today, my boss praised the report that my colleague had written for me.\n"
            + "[story]\nauthor = bob\ncategory = kids\ndate = -2h\n"
            + "text = Today, my son told his teacher that I sleep at work every afternoon.\n";

    /** Makes every cached item that many minutes old, then fires the cache alarm as the system would. */
    private static ScheduledAlarm fireAfter(AlarmManager alarms, int minutes) {
        ContentValues age = new ContentValues();
        // Every row gets the same timestamp, so one firing keeps or drops them all. For 75 minutes
        // each row is set to now minus 4,500,000 ms; the long literal keeps the product in long
        // arithmetic.
        age.put(FMLContract.CacheItems.TIMESTAMP, System.currentTimeMillis() - minutes * 60000L);
        RuntimeEnvironment.getApplication().getContentResolver().update(FMLContract.CacheItems.CONTENT_URI, age, null, null);
        // getNextScheduledAlarm takes the alarm out of the shadow's list, so the next call finds
        // only an alarm that this firing armed.
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull("no cache alarm armed", alarm);
        try {
            // Sends the PendingIntent as the system would; settle then runs whatever service it
            // starts.
            alarm.operation.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        AppDriver.settle();
        return alarm;
    }

    private static int cached(Context context) {
        List<?> items = FMLDataController.getInstance(context).getCacheItems();
        // A null list counts as an empty cache.
        return items == null ? 0 : items.size();
    }

    @Test
    public void alarmDropsPagesOlderThanTheChosenDurationAndArmsTheNext() {
        serve(DATA);
        // The duration is chosen before any page is cached: the first page cached arms the alarm.
        Activity random = start(RandomActivity.class, null);
        SettingsTest.choose(SettingsTest.settings(random), "CACHE_DURATION", "1");
        Activity list = SettingsTest.stories();
        ListView stories = (ListView) list.findViewById(R.id.list);
        for (int i = 0; i < 2; i++) {
            // Each row is clicked, and next brings up the story screen it opened.
            stories.performItemClick(stories.getChildAt(i), i, i);
            next(list);
        }
        assertEquals(3, cached(list));
        AlarmManager alarms = (AlarmManager) list.getSystemService(Context.ALARM_SERVICE);

        ScheduledAlarm first = fireAfter(alarms, 45);
        // At 45 minutes every item is still within the chosen duration.
        assertEquals(3, cached(list));
        ScheduledAlarm second = fireAfter(alarms, 75);
        // The firing armed a new alarm later than the one just fired.
        assertTrue(second.getTriggerAtMs() > first.getTriggerAtMs());
        assertEquals(0, cached(list));
        // peek leaves the re-armed alarm in place.
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());

        // Only the server's text changes, so the new wording on screen can only have come from a
        // fresh request.
        serve(DATA.replace("my boss praised", "my boss shredded"));
        assertTrue(SettingsTest.screen(SettingsTest.stories().getWindow().getDecorView()).contains("my boss shredded"));
    }
}
