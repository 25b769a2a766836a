/*
 * Drives the story submit screen end to end against served accounts for alice and bob, and every
 * test signs one of them in before opening the screen. The helpers find the editor, the category
 * spinner and the draft list by id, and submitAndWait sends the text and blocks until a toast
 * appears. The tests cover a story reaching another user's moderation queue, the length bounds
 * checked before anything is sent, and an answer that arrives while the screen is stopped. They
 * also cover how drafts are saved, listed, loaded, updated and dropped once sent. The last two
 * tests use the xlarge-land qualifier, where the splash screen leads to the dashboard and its
 * draft list.
 */
package com.galretec.dev.fmydroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ViewSwitcher;

import com.galretec.dev.fmydroid.AppDriver;
import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.ServerTest;
import com.galretec.dev.fmydroid.data.FMLDataController;
import com.galretec.dev.fmydroid.fml.user.FMLUserManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/** Submitting a story (drawer submit_item → SubmitActivity → FMLService 50) and its drafts. */
public class SubmitTest extends ServerTest {
    /**
     * Two accounts, so a story alice sends can be looked for from bob's side in moderation.
     */
    static final String USERS = "[user]\nlogin = alice\npass = alice-pass\n\n[user]\nlogin = bob\npass = bob-pass\n";
    /**
     * Longer than 30 characters, so its first 29 and 30 characters give the cases on either side
     * of the lower bound.
     */
    static final String STORY = "Today my cat sat on the keyboard and mailed my resignation letter.";

    /**
     * Null when no toast has been shown since the last ShadowToast.reset, which the waits below
     * rely on.
     */
    private static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static EditText editor(Activity a) {
        return (EditText) a.findViewById(R.id.submit_text);
    }

    private static Spinner spinner(Activity a) {
        return (Spinner) a.findViewById(R.id.submit_category);
    }

    private static ListView drafts(Activity a) {
        return (ListView) a.findViewById(R.id.list);
    }

    /** Sends the editor's text and waits for the answer's toast. */
    private static void submitAndWait(Activity a) {
        // Resetting first stops an earlier toast from ending the wait at once, so only a toast
        // shown after this click makes latestToast non-null.
        ShadowToast.reset();
        click(a, R.id.submit_button);
        AppDriver.until(() -> latestToast() != null);
        // Settling after the toast lets the effects that callers assert next, such as an emptied
        // editor or a shorter draft list, take place first.
        AppDriver.settle();
    }

    /**
     * Goes through the splash screen to the screen it leads to and opens the submit screen from
     * there by submit_item, the way a user reaches it.
     */
    private static Activity openSubmit() {
        Activity stories = next(start(SplashActivity.class, null));
        click(stories, R.id.submit_item);
        return next(stories);
    }

    @Test
    public void submittedStoryReachesAnotherUsersModerationQueue() {
        serve(USERS);
        signIn("alice", "alice-pass");
        Activity submit = openSubmit();
        assertEquals(SubmitActivity.class, submit.getClass());
        Spinner spinner = spinner(submit);
        // The spinner must list category_namesen in the same order, so position 3 below and
        // names[3] are the same category.
        String[] names = submit.getResources().getStringArray(R.array.category_namesen);
        assertEquals(names.length, spinner.getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], spinner.getItemAtPosition(i));
        }

        spinner.setSelection(3);
        editor(submit).setText(STORY);
        submitAndWait(submit);
        assertEquals(string(R.string.submit_success), latestToast());
        // A successful send empties the editor.
        assertEquals("", editor(submit).getText().toString());

        // Switching from alice to bob means the story is found in a different account's moderation
        // queue.
        FMLUserManager.getInstance(submit).logout();
        signIn("bob", "bob-pass");
        ViewSwitcher queue = (ViewSwitcher) start(ModerateActivity.class, null).findViewById(R.id.moderate_switcher);
        assertEquals(STORY, text(queue.getCurrentView(), R.id.moderate_text));
        assertTrue(text(queue.getCurrentView(), R.id.moderate_category).startsWith(names[3] + " - "));
    }

    @Test
    public void signedOutOnTheSubmitScreenToastsAndCloses() {
        serve(USERS);
        signIn("alice", "alice-pass");
        Activity submit = openSubmit();
        // Signing out while the submit screen is open must close it with the not-registered toast.
        logOut(submit);
        AppDriver.until(submit::isFinishing);
        assertTrue(ShadowToast.showedToast(string(R.string.not_registered_error)));
    }

    @Test
    public void textUnder30OrOver300IsRefusedAndTheBoundsAreSent() {
        serve(USERS);
        signIn("alice", "alice-pass");
        Activity submit = start(SubmitActivity.class, null);
        Application app = RuntimeEnvironment.getApplication();
        EditText edit = editor(submit);
        // The refused cases are the empty text, 29 characters, and 43 copies of the 7-character
        // "seven c", which is 301 characters, and each shows its own error.
        String[][] refused = {
            {"", string(R.string.submit_text_empty_error)},
            {STORY.substring(0, 29), string(R.string.submit_text_too_short_error)},
            {String.join("", Collections.nCopies(43, "seven c")), string(R.string.submit_text_too_long_error)}};
        for (String[] c : refused) {
            edit.setText(c[0]);
            // Clearing the error first means the assertion sees only the error this click sets,
            // not one left by the case before.
            edit.setError(null);
            click(submit, R.id.submit_button);
            assertEquals(c[1], String.valueOf(edit.getError()));
            // No service was started, so nothing was sent for a refused text.
            assertNull(shadowOf(app).peekNextStartedService());
        }
        // The accepted edges are 30 characters, and 30 copies of the 10-character "ten chars.",
        // which is exactly 300.
        for (String text : new String[] {STORY.substring(0, 30), String.join("", Collections.nCopies(30, "ten chars."))}) {
            edit.setText(text);
            edit.setError(null);
            submitAndWait(submit);
            // No field error plus the success toast show that both bounds are inclusive.
            assertNull(edit.getError());
            assertEquals(string(R.string.submit_success), latestToast());
        }
    }

    @Test
    public void submitAnsweredWhileTheScreenIsAwayIsShownOnReturn() {
        serve(USERS);
        signIn("alice", "alice-pass");
        ActivityController<SubmitActivity> c = Robolectric.buildActivity(SubmitActivity.class).setup();
        editor(c.get()).setText(STORY);
        // Resetting here means the toast checked after resume can only come from this send.
        ShadowToast.reset();
        click(c.get(), R.id.submit_button);
        // Pausing and stopping before settling makes the answer arrive while the screen is
        // stopped.
        c.pause().stop();
        AppDriver.settle();
        // On return the pending answer is shown as the success toast, and the send button is
        // enabled again.
        c.start().resume();
        assertEquals(string(R.string.submit_success), latestToast());
        assertTrue(c.get().findViewById(R.id.submit_button).isEnabled());
    }

    @Test
    public void draftsAreListedLoadedAndRemovedOnSubmit() {
        serve(USERS);
        signIn("alice", "alice-pass");
        Activity submit = openSubmit();
        editor(submit).setText("A first draft, kept for a calmer day.");
        spinner(submit).setSelection(2);
        // Save keeps the draft, and cancel then closes the screen.
        click(submit, R.id.save_button);
        click(submit, R.id.cancel_button);
        assertTrue(submit.isFinishing());

        submit = start(SubmitActivity.class, null);
        editor(submit).setText("A second draft about the neighbour's drums.");
        spinner(submit).setSelection(4);
        // The second draft is saved through the menu item rather than the button.
        shadowOf(submit).clickMenuItem(R.id.action_save);
        AppDriver.settle();
        ListView list = drafts(submit);
        // The list is newest first: the second draft is at 0 with Health, which is spinner
        // position 4, and the first draft is at 1 with Kids, which is position 2.
        assertEquals(2, list.getChildCount());
        assertEquals("A second draft about the neighbour's drums.", text(list.getChildAt(0), R.id.text));
        assertTrue(text(list.getChildAt(0), R.id.details).startsWith("Health - "));
        assertEquals("A first draft, kept for a calmer day.", text(list.getChildAt(1), R.id.text));
        assertTrue(text(list.getChildAt(1), R.id.details).startsWith("Kids - "));

        // Clicking a draft loads both its text and its category back into the editor and spinner.
        shadowOf(list).performItemClick(1);
        assertEquals("A first draft, kept for a calmer day.", editor(submit).getText().toString());
        assertEquals("Kids", spinner(submit).getSelectedItem());
        submitAndWait(submit);
        assertEquals(string(R.string.submit_success), latestToast());
        // Sending a loaded draft removes it from the list, leaving only the second one.
        assertEquals(1, list.getChildCount());
        assertEquals("A second draft about the neighbour's drums.", text(list.getChildAt(0), R.id.text));
    }

    @Test
    public void aDraftOfACategoryNotListedShowsItsCodeAndLoads() {
        serve(USERS);
        signIn("alice", "alice-pass");
        // The draft is stored directly with the category code "pets", which the spinner does not
        // list.
        FMLDataController.getInstance(RuntimeEnvironment.getApplication()).saveDraft(STORY, "pets", 0);
        Activity submit = start(SubmitActivity.class, null);
        ListView list = drafts(submit);
        // With no matching name, the details line shows the raw code.
        assertTrue(text(list.getChildAt(0), R.id.details).startsWith("pets - "));
        // Kids is selected before loading, so the check below shows that an unlisted code leaves
        // the spinner where it was.
        spinner(submit).setSelection(2);
        shadowOf(list).performItemClick(0);
        assertEquals(STORY, editor(submit).getText().toString());
        assertEquals("Kids", spinner(submit).getSelectedItem());
        submitAndWait(submit);
        assertEquals(string(R.string.submit_success), latestToast());
    }

    @Test
    public void savingUpdatesTheLoadedDraftAndInsertsAfterASubmit() {
        serve(USERS);
        signIn("alice", "alice-pass");
        Activity submit = start(SubmitActivity.class, null);
        EditText edit = editor(submit);
        ListView list = drafts(submit);
        // Saving an empty editor stores nothing.
        click(submit, R.id.save_button);
        AppDriver.settle();
        assertEquals(0, list.getCount());

        edit.setText("Draft one, a story about the lost umbrella.");
        click(submit, R.id.save_button);
        AppDriver.settle();
        // Saving again after the first save changes that same draft, both text and category,
        // rather than adding a second one.
        edit.setText("Draft one, a story about the lost umbrella, again.");
        spinner(submit).setSelection(1);
        click(submit, R.id.save_button);
        AppDriver.settle();
        assertEquals(1, list.getChildCount());
        assertEquals("Draft one, a story about the lost umbrella, again.", text(list.getChildAt(0), R.id.text));
        assertTrue(text(list.getChildAt(0), R.id.details).startsWith("Money - "));

        // Once sent, the draft is gone, and the next save inserts a new draft instead of updating
        // the sent one.
        submitAndWait(submit);
        assertEquals(0, list.getCount());
        edit.setText("Draft two, written after the first was sent.");
        click(submit, R.id.save_button);
        AppDriver.settle();
        assertEquals(1, list.getChildCount());
        assertEquals("Draft two, written after the first was sent.", text(list.getChildAt(0), R.id.text));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletDashboardListsTheNewestThreeDrafts() throws InterruptedException {
        serve(USERS);
        signIn("alice", "alice-pass");
        FMLDataController data = FMLDataController.getInstance(RuntimeEnvironment.getApplication());
        // The four drafts are saved in order, and the short sleep keeps their save times apart so
        // the newest-first order is fixed.
        for (String text : Arrays.asList("oldest draft", "second draft", "third draft", "newest draft")) {
            data.saveDraft(text, "love", 0);
            Thread.sleep(5);
        }
        Activity dashboard = next(start(SplashActivity.class, null));
        assertEquals(DashboardActivity.class, dashboard.getClass());
        ListView list = (ListView) dashboard.findViewById(R.id.draft_layout).findViewById(R.id.content);
        // Only the three newest are shown, newest first, so "oldest draft" is left out.
        assertEquals(3, list.getChildCount());
        assertEquals("newest draft", text(list.getChildAt(0), R.id.text));
        assertEquals("third draft", text(list.getChildAt(1), R.id.text));
        assertEquals("second draft", text(list.getChildAt(2), R.id.text));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletDashboardStillListsTheDraftsOnceRecreated() {
        serve(USERS);
        signIn("alice", "alice-pass");
        FMLDataController.getInstance(RuntimeEnvironment.getApplication()).saveDraft(STORY, "love", 0);
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        AppDriver.settle();
        dashboard.recreate();                                 // a rotation: the loader keeps its data
        AppDriver.settle();
        View drafts = dashboard.get().findViewById(R.id.draft_layout);
        // After recreation the list is still visible and still holds the saved draft.
        assertEquals(View.VISIBLE, drafts.findViewById(R.id.content).getVisibility());
        assertEquals(STORY, text(((ListView) drafts.findViewById(R.id.content)).getChildAt(0), R.id.text));
    }
}
