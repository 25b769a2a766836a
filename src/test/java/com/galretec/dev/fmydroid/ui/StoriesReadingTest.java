/*
 * Builds a seed text for the replacement server out of [user], [badge], [story], [comment] and
 * [favorite] blocks, serves it, and opens a screen directly, through a drawer item or through a
 * search intent. Helpers find a pager page's ListView by the fragment's "number" argument, poll
 * with AppDriver.until until the asynchronous load has filled it, and collect the texts its
 * adapter draws. Expected orders are worked out from the seed: dates, agree and deserved counts,
 * categories and favorites. Serving a different seed between starts checks the cache, and the
 * tablet qualifier switches to the dashboard and the detail panes.
 */
package com.galretec.dev.fmydroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galretec.dev.fmydroid.AppDriver;
import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.ServerTest;
import com.galretec.dev.fmydroid.data.FMLContract;
import com.galretec.dev.fmydroid.data.cache.FMLCacheController;
import com.galretec.dev.fmydroid.fml.xml.FMLXMLController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The reading jobs, each started where a user starts it, against the replacement server holding the
 * data below; the screens' views must show what the server holds.
 */
public class StoriesReadingTest extends ServerTest {

    /**
     * Absolute, so the seed's photo and image entries name the same files whatever directory the
     * tests run from; a relative path would be resolved against the working directory.
     */
    private static final String IMG = new File("stubs/server/img").getAbsolutePath();

    /**
     * 22 stories dated -1h..-22h (odd ids love, even work; agree = id, deserved = 100 - id), an old top
     * (30, -3d), an ancient flop (31, -60d), two illustrated ones (40, 41), comments with a reply on
     * story 1, alice's favorites 1..12. Published: 26, so 3 pages of most recent.
     */
    static String data(String prefix) {
        // Alice gets a photo and one badge, bob neither. The comment-row checks rely on this:
        // bob's row has no photo, and alice's shows "1 badges".
        StringBuilder sb = new StringBuilder("[user]\nlogin = alice\npass = alice-pass\nmail = a@example.org\n"
                + "photo = " + IMG + "/alice.png\n\n[user]\nlogin = bob\npass = bob-pass\nmail = b@example.org\n\n"
                + "[badge]\nlogin = alice\ntype = silver\nname = Storyteller\ndescription = Five\ndate = 2024-01-15\n");
        // For example, story 5 is love, five hours old, with agree 5 and deserved 95. Its text,
        // like story 12's, carries "in the Umbrella shop", which is what the umbrella search
        // finds.
        for (int i = 1; i <= 22; i++) {
            story(sb, i, i % 2 == 1 ? "love" : "work", "-" + i + "h", i, 100 - i,
                    prefix + " story " + i + (i == 5 || i == 12 ? " in the Umbrella shop" : "") + ", long enough. MS");
        }
        // Comment 2 points at comment 1 through in_reply_to, so the story screen must draw it as a
        // reply with its spacer visible.
        sb.append("[comment]\nid = 1\nstory = 1\nauthor = bob\ndate = -50m\ntext = Bob was there\nthumbs = 4\n\n"
                + "[comment]\nid = 2\nstory = 1\nauthor = alice\ndate = -40m\ntext = Alice answers\nin_reply_to = 1\nthumbs = 2\n");
        // Story 30 has the highest agree but is three days old, so it leads only periods longer
        // than a day. Story 31, 60 days old with the highest deserved, leads only the all-time
        // flop list.
        story(sb, 30, "work", "-3d", 500, 0, "Old top story, three days ago. MS");
        story(sb, 31, "love", "-60d", 0, 500, "Ancient flop story, two months ago. MS");
        // story() appends the text as it is, so the newlines inside it add image, image_full, name
        // and firstname lines to story 40's own block.
        story(sb, 40, "love", "-5d", 7, 1, "Illustrated rain story with a picture. MS\nimage = " + IMG + "/rain.png\n"
                + "image_full = " + IMG + "/rain_full.png\nname = Doe\nfirstname = Jane");
        // This comment has no story line. The illustrated test finds it first among story 40's
        // comments; it sits right after that story's block.
        sb.append("[comment]\nid = 3\nauthor = bob\ndate = -4d\ntext = Nice rain\nthumbs = 1\n");
        story(sb, 41, "work", "-6d", 2, 3, "Illustrated toast story with a picture. MS\nimage = " + IMG + "/toast.png");
        // Favorites are added in id order, so 12 is the latest. The favorites test expects 12, 11
        // at the top of page 0 and 2, 1 on page 1, with ten per page.
        for (int i = 1; i <= 12; i++) {
            sb.append("[favorite]\nlogin = alice\nstory = ").append(i).append('\n');
        }
        return sb.toString();
    }

    /**
     * Bob writes the stories whose id is divisible by 3 (3, 6, 30 and so on) and alice the rest,
     * so row 0 (story 1) ends its header with "alice". The trailing blank line closes the block.
     */
    private static void story(StringBuilder sb, int id, String cat, String date, int agree, int deserved, String text) {
        sb.append("[story]\nid = ").append(id).append("\nauthor = ").append(id % 3 == 0 ? "bob" : "alice")
                .append("\ncategory = ").append(cat).append("\ndate = ").append(date).append("\nagree = ").append(agree)
                .append("\ndeserved = ").append(deserved).append("\ntext = ").append(text).append("\n\n");
    }

    /**
     * Only the type extra chooses the list. The subtype is empty in every call here, and the title
     * id is always most_recents even when a drawer item later opens another list.
     */
    private static Intent page(String type, String subtype) {
        return new Intent().putExtra("type", type).putExtra("subtype", subtype)
                .putExtra("action_bar_title_id", R.string.most_recents);
    }

    /** The story list of page n of a StoriesActivity, once it shows stories. */
    private static ListView list(Activity a, int n) {
        // The fragment, its view and its list may not exist yet, and the load is asynchronous, so
        // it waits for all of them and a non-empty list. The lookup is then repeated because the
        // lambda's result is not kept.
        AppDriver.until(() -> listOrNull(a, n) != null && listOrNull(a, n).getCount() > 0);
        return listOrNull(a, n);
    }

    private static ListView listOrNull(Activity a, int n) {
        // The pager holds several page fragments. Only the one whose "number" argument equals n
        // counts, and fragments without a view yet are skipped.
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
        // Each row is drawn afresh with getView(i, null, list) instead of reading on-screen
        // children, so rows scrolled out of view count too. Rows without a text view are left out.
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
        // Clicks the drawer item by its id; the screen it opens is then taken with next.
        from.findViewById(item).performClick();
        return next(from);
    }

    private static String text(Activity a, int id) {
        // Searches from the content root, so a view inside any fragment or pane is found.
        return text(a.findViewById(android.R.id.content), id);
    }

    /** Row 0 (bob, no photo) drawn into the row that showed row 1's photo (alice) shows none. */
    private static void reusedRowDropsThePhoto(ListView comments) {
        // Waits until row 1 (alice, who has a photo) draws its photo as visible.
        AppDriver.until(() -> comments.getAdapter().getView(1, null, comments).findViewById(R.id.photo)
                .getVisibility() == View.VISIBLE);
        // Row 1's view is drawn first and handed back as convertView for row 0, the way ListView
        // recycles rows while scrolling.
        View reused = comments.getAdapter().getView(0, comments.getAdapter().getView(1, null, comments), comments);
        assertEquals(View.GONE, reused.findViewById(R.id.photo).getVisibility());
    }

    private static ViewPager pager(Activity a) {
        return (ViewPager) a.findViewById(R.id.pager);
    }

    @Test
    public void mostRecentListsPagesAndMovesByArrowSwipeAndJump() {
        // The seed is served before the screen starts, so the first load already sees it.
        serve(data("Recent"));
        Activity a = start(StoriesActivity.class, page("most_recents", ""));
        ListView list = list(a, 0);
        // Ten rows per page: the 26 stories split into pages of 10, 10 and 6.
        assertEquals(10, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The header is category, date as dd-mm-yyyy-hh:mm, then author. The assertion message
        // shows the actual header when it fails.
        assertTrue(text(row, R.id.header), text(row, R.id.header).matches("Love - \\d\\d-\\d\\d-\\d{4}-\\d\\d:\\d\\d - alice"));
        assertEquals("Recent story 1, long enough. MS", text(row, R.id.text));
        // Story 1 has agree 1 and deserved 99. They are drawn with the labels "Sucks" and
        // "Deserved".
        assertEquals("Sucks: 1", text(row, R.id.positive_votes));
        assertEquals("Deserved: 99", text(row, R.id.negative_votes));
        assertEquals("1/3", text(a, R.id.current_page_view));

        // The right arrow moves one page; settle lets the scroll and the page's load run.
        a.findViewById(R.id.right_arrow).performClick();
        AppDriver.settle();
        assertEquals("2/3", text(a, R.id.current_page_view));
        // Page 1 begins with the eleventh newest story, story 11.
        assertEquals("Recent story 11, long enough. MS", texts(list(a, 1)).get(0));

        ViewPager pager = pager(a);
        // Eight leftward steps of a tenth of the width each move the pager 80% of a page before
        // release, with frames played between steps. That is enough to land on the next page.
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

        // Clicking the page counter opens a dialog that lists the pages. Its ListView has no known
        // id, so it is searched for in the dialog's decor view.
        a.findViewById(R.id.current_page_view).performClick();
        AppDriver.settle();
        ListView jump = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(3, jump.getAdapter().getCount());
        // Choosing item 0 must move back to the first page, which is checked both in the label and
        // in the pager's position.
        jump.performItemClick(jump.getAdapter().getView(0, null, jump), 0, 0);
        AppDriver.settle();
        assertEquals("1/3", text(a, R.id.current_page_view));
        assertEquals(0, pager.getCurrentItem());
    }

    /** Plays the frames a smooth scroll needs (no frames are drawn under Robolectric). */
    private static void frames(View v) {
        // Plays 40 frames of 16 ms, 640 ms in all. Each frame calls computeScroll so that the
        // scroller moves the pager.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            v.computeScroll();
        }
    }

    private static ListView listIn(View v) {
        // Depth-first: returns the first ListView that already has an adapter, or null if there is
        // none.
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
        // Only the first want.size() rows are compared, so the page may show more rows than were
        // asked for.
        List<String> want = java.util.Arrays.asList(first);
        try {
            AppDriver.until(() -> {
                ListView l = listOrNull(a, n);
                // While the page or its adapter is missing, the empty list keeps the condition
                // false.
                List<String> t = l == null || l.getAdapter() == null ? new ArrayList<>() : texts(l);
                return t.size() >= want.size() && t.subList(0, want.size()).equals(want);
            });
        } catch (AssertionError e) {
            ListView l = listOrNull(a, n);
            throw new AssertionError("page " + n + " shows " + (l == null ? null : texts(l)) + ", not " + want);
        }
    }

    private static String recent(int i) {
        // Rebuilds data()'s text for the "Recent" prefix, so the expected strings follow the seed.
        return "Recent story " + i + (i == 5 || i == 12 ? " in the Umbrella shop" : "") + ", long enough. MS";
    }

    /** A list page may give its page count in the nested form, laid out over lines. */
    @Test
    public void pageCountReadInItsNestedForm() {
        // Parses a page answer directly, with no server. The total sits inside pages with
        // whitespace around it.
        assertEquals(3, FMLXMLController.getInstance().processFMLPageData(
                "<r><code>1</code><items></items><pages>\n  <total>3</total>\n</pages></r>").getTotalPages());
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
        // All of stories 1 to 22 are under 23 hours old, while story 30 is three days old, so
        // within a day the most agreed are 22 (agree 22) and then 21.
        shows(a, 0, recent(22), recent(21));                 // top_day: most agreed within a day
        period.setSelection(1);
        // The week takes in story 30, and its agree of 500 puts it first.
        shows(a, 0, "Old top story, three days ago. MS");    // top_week
        bar.getTabAt(1).select();
        // The week stays selected. The highest deserved within it are story 1 (99) and story 2
        // (98); story 31 is 60 days old.
        shows(a, 0, recent(1), recent(2));                   // flop_week: most deserved
        period.setSelection(2);
        shows(a, 0, recent(1));                              // flop_month: the 60 days old one is out
        period.setSelection(3);
        shows(a, 0, "Ancient flop story, two months ago. MS", recent(1)); // flop: all time
        // All 26 stories are ranked in the all-time list, so there are three pages.
        assertEquals("1/3", text(a, R.id.current_page_view));
    }

    @Test
    public void categoryListChangesTheCategoryShown() {
        serve(data("Recent"));
        Activity a = drawer(start(StoriesActivity.class, page("most_recents", "")), R.id.categories_item);
        ActionBar bar = ((AppCompatActivity) a).getSupportActionBar();
        // The categories are offered as a list in the action bar. Item 0 is love, and item 3 is
        // work.
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
        assertEquals(7, bar.getNavigationItemCount());
        shows(a, 0, recent(1), recent(3));                   // love, the first category
        // Love holds the odd ids 1 to 21 (eleven stories) plus 31 and 40, 13 in all. At ten per
        // page that makes two pages.
        assertEquals("1/2", text(a, R.id.current_page_view)); // 13 love stories
        bar.setSelectedNavigationItem(3);                    // work
        // Work holds the even ids, newest first, so 2 comes before 4.
        shows(a, 0, recent(2), recent(4));
        assertTrue(text(list(a, 0).getAdapter().getView(0, null, null), R.id.header).startsWith("Work - "));
    }

    /** The stories screen after what the search box hands the searchable activity (singleTop: onNewIntent). */
    private static StoriesActivity search(String query) {
        // setup brings the activity up to resumed, and settle lets its most-recent load run before
        // the search intent comes in.
        ActivityController<StoriesActivity> c = Robolectric.buildActivity(StoriesActivity.class,
                page("most_recents", "")).setup();
        AppDriver.settle();
        // newIntent hands ACTION_SEARCH to the running instance.
        c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        return c.get();
    }

    @Test
    public void searchShowsTheStoriesHoldingTheQuery() {
        serve(data("Recent"));
        StoriesActivity a = search("umbrella");
        // The lowercase query still matches "Umbrella" in stories 5 and 12. Those two alone hold
        // it, newest first.
        shows(a, 0, recent(5), recent(12));
        assertEquals(2, list(a, 0).getAdapter().getCount());
        assertEquals("umbrella", a.getSupportActionBar().getTitle());
    }

    @Test
    public void searchPagesShowEachTheirOwnStories() {
        serve(data("Recent"));
        StoriesActivity a = search("story 1");
        // "story 1" also matches inside "story 10" to "story 19", which gives ten rows on page 0
        // and story 19 alone on page 1.
        shows(a, 0, recent(1), recent(10));                  // 11 hold it: 1, 10..18, then 19
        shows(a, 1, recent(19));
        shadowOf(a).clickMenuItem(R.id.action_refresh);      // page 0 reloads; page 1 must not take its answer
        AppDriver.settle();
        shows(a, 1, recent(19));
        // After the refresh, page 1 must keep exactly its one row. Page 0's ten-row answer would
        // show here as a longer list.
        assertEquals(1, list(a, 1).getAdapter().getCount());
    }

    @Test
    public void favoritesShowEachPageItsOwnStoriesAfterARefresh() {
        serve(data("Recent"));
        // Favorites belong to the signed-in user, and alice holds stories 1 to 12.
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

    @Test
    public void randomListsTwentyAndFetchesMoreAtTheEnd() {
        serve(data("Recent"));
        Activity a = drawer(start(StoriesActivity.class, page("most_recents", "")), R.id.random_item);
        // The random item opens its own RandomActivity, not a page of StoriesActivity.
        assertEquals(RandomActivity.class, a.getClass());
        ListView list = (ListView) a.findViewById(R.id.list);
        AppDriver.until(() -> list.getAdapter().getCount() > 0);
        assertEquals(21, list.getAdapter().getCount());       // 20 stories and the get-more row
        assertTrue(texts(list).get(0).endsWith(". MS"));
        // Selecting row 20, the get-more row, fetches the next batch: 20 stories, 20 more, and the
        // get-more row make 41.
        list.setSelection(20);
        AppDriver.until(() -> list.getAdapter().getCount() == 41);
    }

    @Test
    public void illustratedShowsImageOpensFullImageAndStoryWithComments() {
        // One more comment on story 40 is appended after the seed.
        serve(data("Recent") + "[comment]\nstory = 40\nauthor = alice\ndate = -3d\ntext = Rain again\n");
        signIn("alice", "alice-pass");
        Activity a = drawer(start(StoriesActivity.class, page("most_recents", "")), R.id.illustrated_item);
        // Stories 40 and 41 are the only illustrated ones, shown one per page, so the counter
        // reads "1/2". Story 40 (-5d) is newer than 41 (-6d) and comes first.
        AppDriver.until(() -> text(a, R.id.story_text).length() > 0);
        assertEquals("1/2", text(a, R.id.current_page_view));
        assertEquals("Illustrated rain story with a picture. MS", text(a, R.id.story_text));
        assertEquals("Love", text(a, R.id.story_category));
        // vote_up shows story 40's agree count of 7.
        assertEquals("7", text(a.findViewById(R.id.vote_up), R.id.text));
        WebView image = (WebView) a.findViewById(R.id.illustration);
        // The image's HTML goes to the WebView through loadDataWithBaseURL and names rain.png.
        assertTrue(shadowOf(image).getLastLoadDataWithBaseURL().data.contains("rain.png"));

        // Two down/up pairs at the same point, 100 ms apart, each up 20 ms after its down, all
        // sharing down time t. This is within double-tap timing.
        long t = SystemClock.uptimeMillis();                  // a double tap on the image
        for (int i = 0; i < 2; i++) {
            image.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_DOWN, 5, 5, 0));
            image.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100 + 20, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        Activity full = next(a);
        assertEquals(ViewIllustratedActivity.class, full.getClass());
        assertTrue(shadowOf((WebView) full.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data
                .contains("rain_full.png"));

        // A click on the story text, not on the image, opens the story with its comments.
        a.findViewById(R.id.story_text).performClick();
        Activity story = next(a);
        assertEquals(IllustratedStoryActivity.class, story.getClass());
        ListView comments = (ListView) story.findViewById(R.id.list);
        AppDriver.until(() -> comments.getAdapter() != null && comments.getAdapter().getCount() > 0);
        assertEquals("Illustrated rain story with a picture. MS", text(story, R.id.text));
        assertEquals("Nice rain", texts(comments).get(0));
        // The illustration must have loaded before the row-reuse check.
        AppDriver.until(() -> ((ImageView) story.findViewById(R.id.illustration)).getDrawable() != null);
        reusedRowDropsThePhoto(comments);
    }

    @Test
    public void storyShowsVotesFavoriteAndCommentsWithTheReplyIndented() {
        serve(data("Recent"));
        signIn("alice", "alice-pass");
        Activity a = start(StoriesActivity.class, page("most_recents", ""));
        ListView list = list(a, 0);
        // Row 0 is story 1, the newest, which holds the two seed comments.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity story = next(a);
        assertEquals(StoryActivity.class, story.getClass());
        ListView comments = (ListView) story.findViewById(R.id.list);
        AppDriver.until(() -> comments.getAdapter() != null && comments.getAdapter().getCount() == 2);
        assertEquals(recent(1), text(story, R.id.text));
        assertTrue(text(story, R.id.user_details).startsWith("Love - "));
        // Vote buttons show story 1's agree 1 and deserved 99. Story 1 is one of alice's
        // favorites, so the favorite icon is drawn as favorited.
        assertEquals("1", text(story.findViewById(R.id.vote_up), R.id.text));
        assertEquals("99", text(story.findViewById(R.id.vote_down), R.id.text));
        assertEquals(R.drawable.ic_favorited, shadowOf(((ImageView) story.findViewById(R.id.user_favorite))
                .getDrawable()).getCreatedFromResId());
        View bob = comments.getAdapter().getView(0, null, comments);
        assertTrue(text(bob, R.id.header).startsWith("bob - "));
        assertEquals("Bob was there", text(bob, R.id.text));
        // Thumbs are drawn with a leading plus sign.
        assertEquals("+4", text(bob, R.id.thumbs));
        // Bob's comment is top-level, so it has no spacer. Alice's is a reply, so its spacer is
        // visible, and her one silver badge is counted.
        assertEquals(View.GONE, bob.findViewById(R.id.reply_spacer).getVisibility());
        View alice = comments.getAdapter().getView(1, null, comments);
        assertEquals("Alice answers", text(alice, R.id.text));
        assertEquals(View.VISIBLE, alice.findViewById(R.id.reply_spacer).getVisibility());
        assertEquals("1 badges", text(alice, R.id.badge_count));
        // Alice's photo loads asynchronously, so the check waits for a drawable.
        AppDriver.until(() -> ((ImageView) comments.getAdapter().getView(1, null, comments)
                .findViewById(R.id.photo)).getDrawable() != null);
        reusedRowDropsThePhoto(comments);
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletDashboardAndDetailPanes() {
        serve(data("Recent"));
        signIn("alice", "alice-pass");
        // A draft is written through the content provider before the dashboard starts, so the
        // draft box has one row to show.
        ContentValues draft = new ContentValues();
        draft.put(FMLContract.Drafts.TEXT, "My unfinished draft");
        draft.put(FMLContract.Drafts.CATEGORY, "love");
        draft.put(FMLContract.Drafts.DATE_MODIFIED, 1L);
        RuntimeEnvironment.getApplication().getContentResolver().insert(FMLContract.Drafts.CONTENT_URI, draft);
        // The tablet splash leads to the dashboard.
        Activity d = next(start(SplashActivity.class, null));
        assertEquals(DashboardActivity.class, d.getClass());
        ListView recents = (ListView) d.findViewById(R.id.most_recents_layout).findViewById(R.id.content);
        // The dashboard's most-recent box holds three stories, newest first.
        AppDriver.until(() -> recents.getAdapter().getCount() == 3);
        assertEquals(java.util.Arrays.asList(recent(1), recent(2), recent(3)), texts(recents));
        ListView illustrated = (ListView) d.findViewById(R.id.illustrated_layout).findViewById(R.id.content);
        // Waits until the first illustrated row has its thumbnail drawable.
        AppDriver.until(() -> illustrated.getAdapter().getCount() > 0 && ((ImageView) illustrated.getAdapter()
                .getView(0, null, illustrated).findViewById(R.id.illustrated_fml)).getDrawable() != null);
        ListView drafts = (ListView) d.findViewById(R.id.draft_layout).findViewById(R.id.content);
        AppDriver.until(() -> drafts.getAdapter().getCount() == 1);
        assertEquals("My unfinished draft", texts(drafts).get(0));
        assertNotNull(d.findViewById(R.id.more_button));

        Activity s = drawer(d, R.id.most_recents_item);
        ListView list = list(s, 0);
        // Row 1 is story 2. On a tablet it must show in the detail pane instead of starting
        // StoryActivity. Having started nothing also passes.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        AppDriver.settle();
        Intent started = shadowOf(s).peekNextStartedActivity();   // the pane shows it, no story screen
        assertTrue(started == null || !StoryActivity.class.getName().equals(started.getComponent().getClassName()));
        View pane = list;
        // Climbs the parents until an ancestor contains the detail pane, which lies outside the
        // list's own fragment.
        while (pane.findViewById(R.id.story_detail_content) == null) {
            pane = (View) pane.getParent();
        }
        pane = pane.findViewById(R.id.story_detail_content);
        assertEquals(recent(2), text(pane, R.id.story_text));

        Activity r = drawer(s, R.id.random_item);
        ListView random = (ListView) r.findViewById(R.id.list);
        AppDriver.until(() -> random.getAdapter().getCount() > 0);
        // The random screen also shows the clicked row in its own detail pane.
        random.performItemClick(random.getAdapter().getView(1, null, random), 1, 1);
        AppDriver.settle();
        assertEquals(texts(random).get(1), text(r.findViewById(R.id.story_detail_content), R.id.story_text));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void dashboardShowsItsListAgainWhenTheCachedPageCannotBeRead() throws IOException {
        serve(data("Recent"));
        ActivityController<DashboardActivity> d = Robolectric.buildActivity(DashboardActivity.class).setup();
        AppDriver.settle();
        // Truncates every cached file to zero bytes.
        for (File f : FMLCacheController.getInstance(d.get()).getCacheFileDir().listFiles()) {
            Files.write(f.toPath(), new byte[0]);             // a cached page cut short
        }
        // Pausing and resuming makes the dashboard read again. The unreadable page must lead to
        // the empty view with a refresh button and the no_fmls text.
        d.pause().resume();                                   // read again from the cache
        AppDriver.settle();
        View empty = d.get().findViewById(R.id.most_recents_layout).findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.refresh_button).getVisibility());
        assertEquals(d.get().getString(R.string.no_fmls), text(empty, R.id.text));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void randomOnATabletHeldInItsNaturalLandscapeShowsTheDetailsPane() {
        // Rotation 0 under an xlarge landscape configuration is a tablet whose natural orientation
        // is landscape. The detail pane must still be visible there.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        serve(data("Recent"));
        Activity r = start(RandomActivity.class, null);
        assertEquals(View.VISIBLE, r.findViewById(R.id.story_detail_content).getVisibility());
    }

    @Test
    public void aPageReadTwiceComesFromTheCacheUntilRefreshOrExpiry() {
        // cache duration 0 h (the setting): a page is expired at the next clean-up
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putString("CACHE_DURATION", "0").commit();
        serve(data("Recent"));
        // The first start fetches page 0 and caches it.
        shows(start(StoriesActivity.class, page("most_recents", "")), 0, recent(1));
        serve(data("Changed"));                               // the server now holds other texts
        Activity again = start(StoriesActivity.class, page("most_recents", ""));
        shows(again, 0, recent(1));                           // from the cache: no request reached it
        // Refresh goes past the cache, so the changed text appears.
        shadowOf(again).clickMenuItem(R.id.action_refresh);
        shows(again, 0, "Changed story 1, long enough. MS");

        serve(data("Expired"));
        // what the clean-up alarm sends: the receiver starts FMLCacheService, which drops expired pages
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.galretec.dev.fmydroid.actions.clear_cache"));
        AppDriver.settle();
        // After the clean-up, a new start fetches again and sees the "Expired" seed.
        shows(start(StoriesActivity.class, page("most_recents", "")), 0, "Expired story 1, long enough. MS");
    }
}
