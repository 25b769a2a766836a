/*
 * Drives the story screens under Robolectric against a server seeded from a sectioned data text,
 * and checks that votes, favorites, sharing, comments, replies and comment thumbs reach the server
 * and show in the UI. Each test seeds the server with serve, signs in when it needs a user, and
 * opens the story through the list (stories, tapFirst, next) or by starting an activity directly.
 * AppDriver.settle and AppDriver.until let background loads, services and toasts finish before
 * each assertion. Server-side counts are read only after a menu refresh, and the helpers read
 * toasts, drawable resource ids and adapter rows rather than literal strings or pixels.
 */
package com.galretec.dev.fmydroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.galretec.dev.fmydroid.AppDriver;
import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.ServerTest;
import com.galretec.dev.fmydroid.fml.FMLAPIUtils;
import com.galretec.dev.fmydroid.fml.FMLStorySummary;
import com.galretec.dev.fmydroid.fml.xml.FMLXMLController;
import com.galretec.dev.fmydroid.widget.FMLVoteView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/** Acting on a story: vote, favorite, share, comment, reply and thumbs, against the replacement server. */
public class ActingTest extends ServerTest {

    /**
     * Story text shared by several tests: the tablet pane must show it as is, and the share text
     * must start with it verbatim.
     */
    static final String TEXT = "Today my boss thanked me for the report, but he held up my resignation letter. MS";
    /**
     * One story, id 7, with agree 5 and deserved 3, so a single up vote reads "6" and "3" after
     * refresh. It has two comments: 70 with thumbs 2, shown as "+2", and 71 with no thumbs line,
     * so one thumb down shows "-1". A new comment becomes row 2, after these two. Dates are
     * offsets from now.
     */
    static final String DATA = "[user]\nlogin = alice\npass = alice-pass\nmail = alice@example.org\n"
            + "[user]\nlogin = bob\npass = bob-pass\nmail = bob@example.org\n"
            + "[story]\nid = 7\nauthor = bob\ncategory = work\ndate = -2h\nagree = 5\ndeserved = 3\ntext = " + TEXT + "\n"
            + "[comment]\nid = 70\nauthor = bob\ndate = -90m\ntext = Well, at least now it is official.\nthumbs = 2\n"
            + "[comment]\nid = 71\nauthor = bob\ndate = -60m\ntext = Second thoughts on the matter.\n";
    /**
     * About 50 characters, inside the 30 to 300 range the comment dialog accepts, so it passes
     * validation both as a comment and as a reply.
     */
    static final String COMMENT = "My boss once did the same with my holiday request.";
    /**
     * A second story, id 9, appended to DATA so that both stories exist. Its image path is
     * resolved against the working directory of the test run.
     */
    static final String ILLUSTRATED = "[story]\nid = 9\nauthor = bob\ncategory = love\ndate = -1d\nagree = 4\ndeserved = 1\n"
            + "text = Today I waited two hours in the rain, at the other cafe with the same name. MS\n"
            + "image = " + new File("stubs/server/img/rain.png").getAbsolutePath() + "\n";

    /**
     * The Robolectric application: the context for intents, string lookups and the shadow queues
     * of started services and popups.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Toasts and titles are compared against formatted resources, so the tests follow the string
     * files instead of hard-coded text.
     */
    static String str(int id, Object... args) {
        return app().getString(id, args);
    }

    /** The most recent stories, loaded. */
    static Activity stories() {
        // The "most_recents" type extra selects which list the screen loads.
        Intent i = new Intent(app(), StoriesActivity.class);
        i.putExtra("type", "most_recents");
        Activity stories = start(StoriesActivity.class, i);
        ListView list = (ListView) stories.findViewById(R.id.list);
        // The list fills asynchronously; waiting for at least one row keeps tapFirst from asking
        // an empty adapter for row 0.
        AppDriver.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return stories;
    }

    /** Taps the first story of the list. */
    static void tapFirst(Activity stories) {
        ListView list = (ListView) stories.findViewById(R.id.list);
        // The clicked view is built from the adapter rather than taken from the list's children,
        // which may not exist before a layout pass; position 0 and id 0 pick the first story.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppDriver.settle();
    }

    /** The story screen, opened as a tap in the list opens it. */
    static Activity openStory() {
        Activity stories = stories();
        tapFirst(stories);
        return next(stories);
    }

    static void refresh(Activity a) {
        // Refresh goes through the options menu, as the user would do it, and is settled so the
        // reload finishes before the caller asserts.
        shadowOf(a).clickMenuItem(R.id.action_refresh);
        AppDriver.settle();
    }

    /** Refresh; once the story is parsed off the main thread, a layout pass of the list comes first. */
    static ListView refreshLaidOutFirst(Activity story) throws InterruptedException {
        // A task queued on the controller's async parse path blocks on this latch, so the parse
        // started by the refresh cannot finish until the test opens it.
        CountDownLatch hold = new CountDownLatch(1);          // the parse thread waits for the answer
        FMLXMLController.getInstance().processFMLPageDataAsync("hold", r -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // The story's current result intent, kept to compare by identity: a new object means the
        // refreshed story has been handled.
        Intent before = shadowOf(story).getResultIntent();
        shadowOf(story).clickMenuItem(R.id.action_refresh);
        AppDriver.settle();
        // Released only after settle, so the refresh request has already been sent and its parse
        // is queued behind the held task.
        hold.countDown();
        // Polls at most 500 times 20 ms, about 10 seconds, for the result intent to change, then
        // goes on either way.
        for (int i = 0; i < 500 && shadowOf(story).getResultIntent() == before; i++) {
            Thread.sleep(20);                                 // the main thread runs nothing meanwhile
        }
        ListView list = (ListView) story.findViewById(R.id.list);
        // A bottom edge one pixel lower changes the list's frame, so it lays its children out
        // again with whatever data the adapter holds before the main thread runs any pending
        // update.
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() + 1);
        return list;
    }

    /**
     * A fresh view from the adapter with no recycled view, so it shows the adapter's data and not
     * what the list last drew.
     */
    static View row(Activity a, int position) {
        ListView list = (ListView) a.findViewById(R.id.list);
        return list.getAdapter().getView(position, null, list);
    }

    static int rows(Activity a) {
        return ((ListView) a.findViewById(R.id.list)).getAdapter().getCount();
    }

    /**
     * Settles after the click so the services, toasts and handlers it starts have run.
     */
    static void tap(View parent, int id) {
        parent.findViewById(id).performClick();
        AppDriver.settle();
    }

    static void tap(Activity a, int id) {
        // Searches the whole window, so views inside fragments or panes are found by id.
        tap(a.getWindow().getDecorView(), id);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The resource id the image's drawable was created from, which tells the favorite star's two
     * states apart.
     */
    static int drawable(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /**
     * Sets the text and presses send without settling, so the caller can read the field's error or
     * peek at the queued service intent before it runs.
     */
    static EditText typeComment(Dialog dialog, String text) {
        EditText edit = (EditText) dialog.findViewById(R.id.edit_comment);
        edit.setText(text);
        dialog.findViewById(R.id.send_button).performClick();
        return edit;
    }

    /**
     * A run of n 'a' characters, used to hit the length bounds 29, 30, 300 and 301; n of zero or
     * less gives an empty string.
     */
    static String chars(int n) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < n) {
            sb.append('a');
        }
        return sb.toString();
    }

    @Test
    public void voteMarksBothButtonsAndRefreshCountsIt() {
        // A vote disables both buttons at once; after refresh the server has counted it: agree 5
        // becomes "6" and deserved stays "3".
        serve(DATA);
        signIn("alice", "alice-pass");
        Activity story = openStory();
        View up = story.findViewById(R.id.vote_up), down = story.findViewById(R.id.vote_down);
        assertTrue(up.isEnabled());
        tap(story, R.id.vote_up);
        assertEquals(str(R.string.vote_success), toast());
        assertFalse(up.isEnabled());
        assertFalse(down.isEnabled());
        refresh(story);
        assertEquals("6", text(up, R.id.text));
        assertEquals("3", text(down, R.id.text));
    }

    @Test
    public void oneVotePerStory() {
        serve(DATA);
        signIn("alice", "alice-pass");
        Activity stories = stories();
        tapFirst(stories);
        // The tap's intent is kept so the same story can be started twice from it.
        Intent tap = shadowOf(stories).getNextStartedActivity();
        Activity story = start(StoryActivity.class, tap);
        tap(story, R.id.vote_up);
        story.finish();
        // Opened again, the story comes from the cache as it was before the vote: the server refuses.
        story = start(StoryActivity.class, tap);
        View down = story.findViewById(R.id.vote_down);
        assertTrue(down.isEnabled());
        // The down button is still enabled because the cached story carries no record of the
        // earlier vote.
        down.performClick();
        // Peeked before settle, while the request is still queued: a down vote carries direction
        // false, and the default of true makes a missing extra fail.
        assertFalse(shadowOf(app()).peekNextStartedService().getBooleanExtra("direction", true));
        AppDriver.settle();
        assertEquals(str(R.string.already_voted_error), toast());
        assertFalse(down.isEnabled());
        assertFalse(story.findViewById(R.id.vote_up).isEnabled());
        // Only the first vote counted: up reads "6" and down stays "3".
        refresh(story);
        assertEquals("6", text(story.findViewById(R.id.vote_up), R.id.text));
        assertEquals("3", text(down, R.id.text));
    }

    @Test
    public void notSignedInNothingToActOnAndNoRequest() {
        // Without a sign-in nothing can be acted on, and nothing is sent.
        serve(DATA);
        Activity story = openStory();
        assertFalse(story.findViewById(R.id.vote_up).isEnabled());
        assertFalse(story.findViewById(R.id.vote_down).isEnabled());
        assertEquals(View.GONE, story.findViewById(R.id.user_favorite).getVisibility());
        assertEquals(View.GONE, story.findViewById(R.id.add_comment).getVisibility());
        View row = row(story, 0);
        assertEquals(View.GONE, row.findViewById(R.id.reply).getVisibility());
        row.findViewById(R.id.thumbs).performClick();
        assertNull(shadowOf(app()).getLatestPopupWindow());
        // The API layer is called directly with a summary of id 7, so its own sign-in guard is
        // tested and not only the hidden or disabled UI.
        FMLStorySummary summary = new FMLStorySummary();
        summary.id = 7;
        FMLAPIUtils.submitVote(story, summary, 1);
        assertEquals(str(R.string.not_registered_error), toast());
        // Cleared so the second assertion cannot pass on the toast left by the vote.
        ShadowToast.reset();
        FMLAPIUtils.setFavorited(story, summary);
        assertEquals(str(R.string.not_registered_error), toast());
        // Neither guarded call queued a service request.
        assertNull(shadowOf(app()).peekNextStartedService());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletPaneVotesAndTogglesFavorite() {
        // The xlarge-land qualifier gives the two-pane layout: a tap shows the story in the detail
        // pane and starts no activity.
        serve(DATA);
        signIn("alice", "alice-pass");
        Activity stories = stories();
        tapFirst(stories);
        assertNull(shadowOf(stories).getNextStartedActivity());
        View pane = stories.findViewById(R.id.story_detail_content);
        assertEquals(TEXT, text(pane, R.id.story_text));
        tap(pane, R.id.vote_down);
        assertEquals(str(R.string.vote_success), toast());
        assertFalse(pane.findViewById(R.id.vote_up).isEnabled());
        assertFalse(pane.findViewById(R.id.vote_down).isEnabled());

        View star = pane.findViewById(R.id.user_favorite);
        tap(pane, R.id.user_favorite);
        assertEquals(str(R.string.favorite_add_success), toast());
        assertEquals(R.drawable.ic_favorited, drawable(star));
        stories.findViewById(R.id.favorites_item).performClick();
        Activity favorites = next(stories);
        assertEquals("favorites", favorites.getIntent().getStringExtra("type"));
        // The favorites list loads asynchronously and should hold just the one favorited story.
        AppDriver.until(() -> rows(favorites) == 1);
        assertEquals(TEXT, text(row(favorites, 0), R.id.text));

        tap(pane, R.id.user_favorite);
        assertEquals(str(R.string.favorite_remove_success), toast());
        assertEquals(R.drawable.ic_not_favorited, drawable(star));
        stories.findViewById(R.id.favorites_item).performClick();
        Activity emptied = next(stories);
        // The list comes from the page cache first; a refresh asks the server.
        refresh(emptied);
        assertEquals(0, rows(emptied));
    }

    @Test
    public void illustratedPageVotesAndFavorites() {
        serve(DATA + ILLUSTRATED);
        signIn("alice", "alice-pass");
        // The illustrated screen shows the story with the image, id 9, which the assertion below
        // recognises by its opening words.
        Activity ill = start(IllustratedActivity.class, new Intent(app(), IllustratedActivity.class));
        View page = ill.findViewById(R.id.data_view);
        assertTrue(text(page, R.id.story_text).startsWith("Today I waited"));
        tap(page, R.id.vote_up);
        assertEquals(str(R.string.vote_success), toast());
        assertFalse(page.findViewById(R.id.vote_up).isEnabled());
        assertFalse(page.findViewById(R.id.vote_down).isEnabled());
        tap(page, R.id.user_favorite);
        assertEquals(str(R.string.favorite_add_success), toast());
        assertEquals(R.drawable.ic_favorited, drawable(page.findViewById(R.id.user_favorite)));
    }

    @Test
    public void voteOnTheIllustratedStoryScreenShowsOnItsPageOnReturn() {
        serve(DATA + ILLUSTRATED);
        signIn("alice", "alice-pass");
        // Built through a controller so the screen can be paused and resumed around the story
        // screen, as the system would do.
        ActivityController<IllustratedActivity> ill = Robolectric.buildActivity(IllustratedActivity.class,
                new Intent(app(), IllustratedActivity.class)).setup();
        AppDriver.settle();
        View page = ill.get().findViewById(R.id.data_view);
        tap(page, R.id.story_text);
        ill.pause();
        Activity story = next(ill.get());
        tap(story, R.id.vote_up);
        story.finish();
        // Hands the story's result intent to the illustrated screen as its activity result, keyed
        // by the intent that started the story screen.
        shadowOf(ill.get()).receiveResult(story.getIntent(), Activity.RESULT_OK, shadowOf(story).getResultIntent());
        ill.resume();
        AppDriver.settle();
        // After resuming, the page shows the vote from the result without a reload.
        assertFalse(page.findViewById(R.id.vote_up).isEnabled());
        assertFalse(page.findViewById(R.id.vote_down).isEnabled());
    }

    @Test
    public void voteViewWithoutATextColourInflates() {
        // An empty attribute set means no text colour attribute, which the view must survive;
        // setVote(4) must still show "4".
        FMLVoteView view = new FMLVoteView(app(), Robolectric.buildAttributeSet().build());
        view.setVote(4);
        assertEquals("4", text(view, R.id.text));
    }

    @Test
    public void shareOpensChooserWithTextShortUrlAndFooter() {
        // Sharing works without a sign-in.
        serve(DATA);
        Activity stories = stories();
        tapFirst(stories);
        // Peeked, not taken, so next can still start the story screen from the same intent.
        Intent tap = shadowOf(stories).peekNextStartedActivity();
        String shortUrl = ((FMLStorySummary) tap.getParcelableExtra("data")).shareUrl;
        // The URL is passed as the failure message, so a failing run shows the value that was
        // received.
        assertTrue(shortUrl, shortUrl.startsWith("http"));
        Activity story = next(stories);
        shadowOf(story).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(story).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text is the story, a blank line, the short URL, a newline and the footer
        // string.
        assertEquals(TEXT + "\n\n" + shortUrl + "\n" + str(R.string.share_footer),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void commentIsSentAndShowsOnRefresh() {
        serve(DATA);
        signIn("alice", "alice-pass");
        Activity stories = stories();
        tapFirst(stories);
        // Built with a controller so the screen can be paused and resumed while the comment is
        // being sent.
        ActivityController<StoryActivity> c = Robolectric.buildActivity(StoryActivity.class,
                shadowOf(stories).getNextStartedActivity()).setup();
        AppDriver.settle();
        Activity story = c.get();
        tap(story, R.id.add_comment);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.add_comment), shadowOf(dialog).getTitle());
        typeComment(dialog, COMMENT);
        c.pause().resume();                                   // a see-through screen came and went
        AppDriver.settle();
        assertEquals(str(R.string.submit_comment_success), toast());
        assertFalse(dialog.isShowing());
        refresh(story);
        // Two seeded comments plus the new one, which comes last; its header names the author who
        // signed in.
        assertEquals(3, rows(story));
        assertEquals(COMMENT, text(row(story, 2), R.id.text));
        assertTrue(text(row(story, 2), R.id.header).contains("alice"));
    }

    @Test
    public void commentLengthMustBe30To300() {
        serve(DATA);
        signIn("alice", "alice-pass");
        Activity story = openStory();
        tap(story, R.id.add_comment);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The same dialog is reused for each refused try, because a refused send leaves it open
        // with an error on the field.
        assertEquals(str(R.string.submit_text_empty_error), typeComment(dialog, "").getError().toString());
        assertEquals(str(R.string.submit_text_too_short_error), typeComment(dialog, chars(29)).getError().toString());
        // Cleared so the toast check below is about the 301-character try alone.
        ShadowToast.reset();
        assertEquals(str(R.string.submit_text_too_long_error), typeComment(dialog, chars(301)).getError().toString());
        assertEquals(str(R.string.submit_text_too_long_error), toast());
        assertNull(shadowOf(app()).peekNextStartedService());
        typeComment(dialog, chars(300));
        AppDriver.settle();
        assertEquals(str(R.string.submit_comment_success), toast());
        // A new dialog is needed because the accepted send dismissed the first one.
        tap(story, R.id.add_comment);
        typeComment(ShadowDialog.getLatestDialog(), chars(30));
        Intent request = shadowOf(app()).peekNextStartedService();
        // The request carries the text, story id 7, and in_reply_to 0 for a top-level comment; the
        // default of -1 makes a missing extra fail.
        assertEquals(chars(30), request.getStringExtra("data"));
        assertEquals(7, request.getLongExtra("id", 0));
        assertEquals(0, request.getLongExtra("in_reply_to", -1));
        AppDriver.settle();
        refresh(story);
        // Two seeded comments plus the 300- and 30-character ones.
        assertEquals(4, rows(story));
    }

    @Test
    public void replyIsTitledAndShowsIndentedUnderItsComment() throws InterruptedException {
        serve(DATA);
        signIn("alice", "alice-pass");
        Activity story = openStory();
        // Row 0 is comment 70, so the dialog title names its author and the request replies to id
        // 70.
        tap(row(story, 0), R.id.reply);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.reply_to, "bob"), shadowOf(dialog).getTitle());
        typeComment(dialog, COMMENT);
        assertEquals(70, shadowOf(app()).peekNextStartedService().getLongExtra("in_reply_to", 0));
        AppDriver.settle();
        assertEquals(str(R.string.submit_comment_success), toast());
        ListView list = refreshLaidOutFirst(story);
        // Compares each drawn child with a fresh adapter view at the same position, so a layout
        // made before the refreshed data arrived would show as a mismatch.
        for (int i = 0; i < list.getChildCount(); i++) {        // each row drawn shows its own comment
            assertEquals(text(row(story, i), R.id.text), text(list.getChildAt(i), R.id.text));
        }
        // Lets the main thread run the update that the blocked refresh left pending.
        AppDriver.settle();
        // The reply sits right under its parent at row 1, indented by a visible spacer and with no
        // reply button of its own; row 0 and comment 71, now row 2, have no spacer.
        View reply = row(story, 1);
        assertEquals(COMMENT, text(reply, R.id.text));
        assertEquals(View.VISIBLE, reply.findViewById(R.id.reply_spacer).getVisibility());
        assertEquals(View.GONE, reply.findViewById(R.id.reply).getVisibility());
        assertEquals(View.GONE, row(story, 0).findViewById(R.id.reply_spacer).getVisibility());
        assertEquals(View.GONE, row(story, 2).findViewById(R.id.reply_spacer).getVisibility());
    }

    @Test
    public void thumbsChangeTheCountOncePerComment() {
        serve(DATA);
        signIn("alice", "alice-pass");
        Activity story = openStory();
        // Comment 70 starts at "+2"; an up thumb makes it "+3" after refresh.
        assertEquals("+2", text(row(story, 0), R.id.thumbs));
        row(story, 0).findViewById(R.id.thumbs).performClick();
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        tap(popup.getContentView(), R.id.thumbs_up);
        assertEquals(str(R.string.thumb_up_success), toast());
        refresh(story);
        assertEquals("+3", text(row(story, 0), R.id.thumbs));

        // Comment 71 starts at 0: a down thumb is accepted, a second thumb on the same comment is
        // refused, and refresh shows "-1".
        row(story, 1).findViewById(R.id.thumbs).performClick();
        tap(shadowOf(app()).getLatestPopupWindow().getContentView(), R.id.thumbs_down);
        assertEquals(str(R.string.thumb_down_success), toast());
        row(story, 1).findViewById(R.id.thumbs).performClick();
        tap(shadowOf(app()).getLatestPopupWindow().getContentView(), R.id.thumbs_up);
        assertEquals(str(R.string.already_voted_error), toast());
        refresh(story);
        assertEquals("-1", text(row(story, 1), R.id.thumbs));
    }
}
