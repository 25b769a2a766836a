package com.galretec.dev.fmydroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galretec.dev.fmydroid.AppDriver;
import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.ServerTest;
import com.galretec.dev.fmydroid.data.FMLContract;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The reading jobs, each started where a user starts it, against the replacement server holding the
 * data below; the screens' views must show what the server holds.
 */
public class StoriesReadingTest extends ServerTest {

    private static final String IMG = new File("stubs/server/img").getAbsolutePath();

    /**
     * 22 stories dated -1h..-22h (odd ids love, even work; agree = id, deserved = 100 - id), an old top
     * (30, -3d), an ancient flop (31, -60d), two illustrated ones (40, 41), comments with a reply on
     * story 1, alice's favorites 1..12. Published: 26, so 3 pages of most recent.
     */
    static String data(String prefix) {
        StringBuilder sb = new StringBuilder("[user]\nlogin = alice\npass = alice-pass\nmail = a@example.org\n"
                + "photo = " + IMG + "/alice.png\n\n[user]\nlogin = bob\npass = bob-pass\nmail = b@example.org\n\n"
                + "[badge]\nlogin = alice\ntype = silver\nname = Storyteller\ndescription = Five\ndate = 2024-01-15\n");
        for (int i = 1; i <= 22; i++) {
            story(sb, i, i % 2 == 1 ? "love" : "work", "-" + i + "h", i, 100 - i,
                    prefix + " story " + i + (i == 5 || i == 12 ? " in the Umbrella shop" : "") + ", long enough. MS");
        }
        sb.append("[comment]\nid = 1\nstory = 1\nauthor = bob\ndate = -50m\ntext = Bob was there\nthumbs = 4\n\n"
                + "[comment]\nid = 2\nstory = 1\nauthor = alice\ndate = -40m\ntext = Alice answers\nin_reply_to = 1\nthumbs = 2\n");
        story(sb, 30, "work", "-3d", 500, 0, "Old top story, three days ago. MS");
        story(sb, 31, "love", "-60d", 0, 500, "Ancient flop story, two months ago. MS");
        story(sb, 40, "love", "-5d", 7, 1, "Illustrated rain story with a picture. MS\nimage = " + IMG + "/rain.png\n"
                + "image_full = " + IMG + "/rain_full.png\nname = Doe\nfirstname = Jane");
        sb.append("[comment]\nid = 3\nauthor = bob\ndate = -4d\ntext = Nice rain\nthumbs = 1\n");
        story(sb, 41, "work", "-6d", 2, 3, "Illustrated toast story with a picture. MS\nimage = " + IMG + "/toast.png");
        for (int i = 1; i <= 12; i++) {
            sb.append("[favorite]\nlogin = alice\nstory = ").append(i).append('\n');
        }
        return sb.toString();
    }

    private static void story(StringBuilder sb, int id, String cat, String date, int agree, int deserved, String text) {
        sb.append("[story]\nid = ").append(id).append("\nauthor = ").append(id % 3 == 0 ? "bob" : "alice")
                .append("\ncategory = ").append(cat).append("\ndate = ").append(date).append("\nagree = ").append(agree)
                .append("\ndeserved = ").append(deserved).append("\ntext = ").append(text).append("\n\n");
    }

    private static Intent page(String type, String subtype) {
        return new Intent().putExtra("type", type).putExtra("subtype", subtype)
                .putExtra("action_bar_title_id", R.string.most_recents);
    }

    /** The story list of page n of a StoriesActivity, once it shows stories. */
    private static ListView list(Activity a, int n) {
        AppDriver.until(() -> listOrNull(a, n) != null && listOrNull(a, n).getCount() > 0);
        return listOrNull(a, n);
    }

    private static ListView listOrNull(Activity a, int n) {
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (f instanceof StoriesActivity.StoriesFragment && f.getView() != null
                    && f.getArguments().getInt("number") == n) {
                return (ListView) f.getView().findViewById(R.id.list);
            }
        }
        return null;
    }

    /** The texts the list's rows show, as its adapter draws them. */
    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.text) != null) {
                texts.add(text(row, R.id.text));
            }
        }
        return texts;
    }

    private static String first(Activity a) {
        return texts(list(a, 0)).get(0);
    }

    private static Activity drawer(Activity from, int item) {
        from.findViewById(item).performClick();
        return next(from);
    }

    private static String text(Activity a, int id) {
        return text(a.findViewById(android.R.id.content), id);
    }

    private static ViewPager pager(Activity a) {
        return (ViewPager) a.findViewById(R.id.pager);
    }

    @Test
    public void mostRecentListsPagesAndMovesByArrowSwipeAndJump() {
        serve(data("Recent"));
        Activity a = start(StoriesActivity.class, page("most_recents", ""));
        ListView list = list(a, 0);
        assertEquals(10, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(text(row, R.id.header), text(row, R.id.header).matches("Love - \\d\\d-\\d\\d-\\d{4}-\\d\\d:\\d\\d - alice"));
        assertEquals("Recent story 1, long enough. MS", text(row, R.id.text));
        assertEquals("Sucks: 1", text(row, R.id.positive_votes));
        assertEquals("Deserved: 99", text(row, R.id.negative_votes));
        assertEquals("1/3", text(a, R.id.current_page_view));

        a.findViewById(R.id.right_arrow).performClick();
        AppDriver.settle();
        assertEquals("2/3", text(a, R.id.current_page_view));
        assertEquals("Recent story 11, long enough. MS", texts(list(a, 1)).get(0));

        ViewPager pager = pager(a);
        pager.beginFakeDrag();
        frames(pager);
        for (int i = 0; i < 8; i++) {
            pager.fakeDragBy(-pager.getWidth() / 10f);
            frames(pager);
        }
        pager.endFakeDrag();
        AppDriver.settle();
        assertEquals("3/3", text(a, R.id.current_page_view));
        // 26 stories: the last page holds the illustrated and the old ones, oldest last
        assertEquals("Ancient flop story, two months ago. MS", texts(list(a, 2)).get(5));

        a.findViewById(R.id.current_page_view).performClick();
        AppDriver.settle();
        ListView jump = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(3, jump.getAdapter().getCount());
        jump.performItemClick(jump.getAdapter().getView(0, null, jump), 0, 0);
        AppDriver.settle();
        assertEquals("1/3", text(a, R.id.current_page_view));
        assertEquals(0, pager.getCurrentItem());
    }

    /** Plays the frames a smooth scroll needs (no frames are drawn under Robolectric). */
    private static void frames(View v) {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            v.computeScroll();
        }
    }

    private static ListView listIn(View v) {
        if (v instanceof ListView && ((ListView) v).getAdapter() != null) {
            return (ListView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = listIn(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    /** Waits until page n of a stories screen starts with these texts; fails telling what it shows. */
    private static void shows(Activity a, int n, String... first) {
        List<String> want = java.util.Arrays.asList(first);
        try {
            AppDriver.until(() -> {
                ListView l = listOrNull(a, n);
                List<String> t = l == null || l.getAdapter() == null ? new ArrayList<>() : texts(l);
                return t.size() >= want.size() && t.subList(0, want.size()).equals(want);
            });
        } catch (AssertionError e) {
            ListView l = listOrNull(a, n);
            throw new AssertionError("page " + n + " shows " + (l == null ? null : texts(l)) + ", not " + want);
        }
    }

    private static String recent(int i) {
        return "Recent story " + i + (i == 5 || i == 12 ? " in the Umbrella shop" : "") + ", long enough. MS";
    }

    @Test
    public void topFlopTabsAndPeriodsPickTheServersLists() {
        serve(data("Recent"));
        Activity a = drawer(start(StoriesActivity.class, page("most_recents", "")), R.id.top_flops_item);
        ActionBar bar = ((AppCompatActivity) a).getSupportActionBar();
        assertEquals("Tops", bar.getTabAt(0).getText());
        assertEquals("Flops", bar.getTabAt(1).getText());
        Spinner period = (Spinner) a.findViewById(R.id.top_flop_spinner);
        assertEquals("Day", ((TextView) period.getSelectedView()).getText().toString());
        shows(a, 0, recent(22), recent(21));                 // top_day: most agreed within a day
        period.setSelection(1);
        shows(a, 0, "Old top story, three days ago. MS");    // top_week
        bar.getTabAt(1).select();
        shows(a, 0, recent(1), recent(2));                   // flop_week: most deserved
        period.setSelection(2);
        shows(a, 0, recent(1));                              // flop_month: the 60 days old one is out
        period.setSelection(3);
        shows(a, 0, "Ancient flop story, two months ago. MS", recent(1)); // flop: all time
        assertEquals("1/3", text(a, R.id.current_page_view));
    }

    @Test
    public void categoryListChangesTheCategoryShown() {
        serve(data("Recent"));
        Activity a = drawer(start(StoriesActivity.class, page("most_recents", "")), R.id.categories_item);
        ActionBar bar = ((AppCompatActivity) a).getSupportActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
        assertEquals(7, bar.getNavigationItemCount());
        shows(a, 0, recent(1), recent(3));                   // love, the first category
        assertEquals("1/2", text(a, R.id.current_page_view)); // 13 love stories
        bar.setSelectedNavigationItem(3);                    // work
        shows(a, 0, recent(2), recent(4));
        assertTrue(text(list(a, 0).getAdapter().getView(0, null, null), R.id.header).startsWith("Work - "));
    }

    @Test
    public void searchShowsTheStoriesHoldingTheQuery() {
        serve(data("Recent"));
        ActivityController<StoriesActivity> c = Robolectric.buildActivity(StoriesActivity.class,
                page("most_recents", "")).setup();
        AppDriver.settle();
        // what the search box hands the searchable activity (singleTop: onNewIntent)
        c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "umbrella"));
        StoriesActivity a = c.get();
        shows(a, 0, recent(5), recent(12));
        assertEquals(2, list(a, 0).getAdapter().getCount());
        assertEquals("umbrella", a.getSupportActionBar().getTitle());
    }

    @Test
    public void favoritesShowEachPageItsOwnStoriesAfterARefresh() {
        serve(data("Recent"));
        signIn("alice", "alice-pass");
        Activity a = drawer(start(StoriesActivity.class, page("most_recents", "")), R.id.favorites_item);
        shows(a, 0, recent(12), recent(11));                 // latest added first
        shows(a, 1, recent(2), recent(1));
        assertEquals("1/2", text(a, R.id.current_page_view));
        shadowOf(a).clickMenuItem(R.id.action_refresh);      // page 0 reloads; page 1 must not take its answer
        AppDriver.settle();
        shows(a, 0, recent(12));
        shows(a, 1, recent(2), recent(1));
        assertEquals(2, list(a, 1).getAdapter().getCount());
    }
}
