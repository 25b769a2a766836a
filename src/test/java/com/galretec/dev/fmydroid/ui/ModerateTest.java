/*
 * Tests the moderation queue: a signed-in user opens the moderation screen, which loads queued
 * stories one at a time into a ViewSwitcher, and a yes or no from a button or the menu sends the
 * vote through FMLService and then shows the next queued story. The class installs
 * RealViewAnimator so the switcher's shown child is the one the app fills. The tests cover
 * publishing and rejecting, a failed load or vote followed by a retry, a screen closed while work
 * is still running, and the last moderated id kept in the app settings, which decides where the
 * queue resumes and which a logout clears.
 */
package com.galretec.dev.fmydroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;
import android.widget.ViewSwitcher;

import com.galretec.dev.fmydroid.AppDriver;
import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.ServerTest;
import com.galretec.dev.fmydroid.data.FMLAppSettings;
import com.galretec.dev.fmydroid.fml.service.FMLService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

/** Moderating the queue (drawer moderate_item → ModerateActivity → FMLService 110 → FMLXMLModerateParser). */
@Config(shadows = ModerateTest.RealViewAnimator.class)
public class ModerateTest extends ServerTest {

    /**
     * Robolectric's own ViewAnimator shadow keeps the shown child apart from the real field that
     * ViewSwitcher.getNextView reads, so the screen would fill the child it shows: run the real one.
     */
    @Implements(ViewAnimator.class)
    public static class RealViewAnimator extends ShadowViewGroup {
    }

    /**
     * The three queued stories, in id order 11, 12 and 13, which is the order the screen shows
     * them.
     */
    static final String FIRST = "My boss read my diary aloud at the staff meeting.";
    static final String SECOND = "My date brought his mother and she paid for him.";
    static final String THIRD = "The cash machine ate my card twice on the same day.";
    /**
     * Every story is queued; each category appears on screen capitalised, followed by a dash and
     * the date.
     */
    static final String DATA = "[user]\nlogin = alice\npass = alice-pass\n\n[user]\nlogin = bob\npass = bob-pass\n\n"
            + "[story]\nid = 11\nauthor = alice\ncategory = work\ndate = -2h\nstate = queued\ntext = " + FIRST + "\n\n"
            + "[story]\nid = 12\nauthor = alice\ncategory = love\ndate = -1h\nstate = queued\ntext = " + SECOND + "\n\n"
            + "[story]\nid = 13\nauthor = alice\ncategory = money\ndate = -30m\nstate = queued\ntext = " + THIRD + "\n";

    private static View shown(Activity moderate) {
        // The switcher's current view is the one on screen; the app fills the other child before
        // switching.
        return ((ViewSwitcher) moderate.findViewById(R.id.moderate_switcher)).getCurrentView();
    }

    private static void awaitShown(Activity moderate, String story) {
        // Waits for the shown child to carry the expected story, then settles so the toast and the
        // re-enabled buttons are in place.
        AppDriver.until(() -> story.equals(text(shown(moderate), R.id.moderate_text)));
        AppDriver.settle();
    }

    private static boolean showsText(View view, String wanted) {
        // Depth-first search for a TextView whose text equals the wanted text and that is shown,
        // meaning it and all its ancestors are visible and attached. contentEquals compares
        // characters, so styled text still matches.
        if (view instanceof TextView && wanted.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), wanted)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void yesPublishesAndNoRejectsOneQueuedStoryAfterAnother() {
        serve(DATA);
        signIn("bob", "bob-pass");
        // The splash screen forwards to the stories screen, where the drawer holds the moderation
        // entry.
        Activity stories = next(start(SplashActivity.class, null));
        stories.findViewById(R.id.moderate_item).performClick();
        Activity moderate = next(stories);
        assertEquals(ModerateActivity.class, moderate.getClass());
        assertEquals(FIRST, text(shown(moderate), R.id.moderate_text));
        // Category, dash, then a date as dd-MM-yyyy-HH:mm; only the digit pattern is checked
        // because the dates are relative to now.
        assertTrue(text(shown(moderate), R.id.moderate_category).matches("Work - \\d\\d-\\d\\d-\\d{4}-\\d\\d:\\d\\d"));
        // The buttons come on only once the story has loaded.
        AppDriver.until(moderate.findViewById(R.id.yes_button)::isEnabled);

        // Yes on story 11 publishes it, and the screen moves on to 12.
        moderate.findViewById(R.id.yes_button).performClick();
        awaitShown(moderate, SECOND);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.moderate_success),
                ShadowToast.getTextOfLatestToast());
        assertTrue(text(shown(moderate), R.id.moderate_category).startsWith("Love - "));

        // No from the menu rejects 12; the two votes made two toasts.
        shadowOf(moderate).clickMenuItem(R.id.action_no);
        awaitShown(moderate, THIRD);
        assertEquals(2, ShadowToast.shownToastCount());

        moderate.findViewById(R.id.most_recents_item).performClick();
        Activity recent = next(moderate);
        shadowOf(recent).clickMenuItem(R.id.action_refresh);
        AppDriver.settle();
        View screen = recent.getWindow().getDecorView();
        // After a refresh the published story appears among the most recent stories and the
        // rejected one does not.
        assertTrue(showsText(screen, FIRST));
        assertFalse(showsText(screen, SECOND));
    }

    @Test
    public void aScreenOpenedAfterAFailedLoadLoadsAgainAndAFailedVoteCanBeSentAgain() {
        serve(DATA);
        signIn("bob", "bob-pass");
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the load fails and the screen keeps its buttons off.
        shadowOf(connectivity).setActiveNetworkInfo(null);   // the network is off
        Activity failed = start(ModerateActivity.class, null);
        assertFalse(failed.findViewById(R.id.yes_button).isEnabled());
        failed.finish();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        Activity moderate = start(ModerateActivity.class, null);
        assertEquals(FIRST, text(shown(moderate), R.id.moderate_text));

        View yes = moderate.findViewById(R.id.yes_button);
        AppDriver.until(yes::isEnabled);
        // The vote fails while the network is off; the screen gives the buttons back so the same
        // vote can be sent again.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        yes.performClick();
        AppDriver.until(yes::isEnabled);   // the error gives the buttons back
        shadowOf(connectivity).setActiveNetworkInfo(network);
        yes.performClick();
        awaitShown(moderate, SECOND);
    }

    @Test
    public void aVoteAnsweredAfterTheScreenClosedLetsTheServiceStop() {
        serve(DATA);
        signIn("bob", "bob-pass");
        ActivityController<ModerateActivity> screen = Robolectric.buildActivity(ModerateActivity.class).setup();
        View yes = screen.get().findViewById(R.id.yes_button);
        AppDriver.until(yes::isEnabled);
        // The vote is answered only after the screen has been destroyed.
        yes.performClick();   // the vote runs once the screen is gone
        screen.pause().stop().destroy();
        AppDriver.settle();
        // The service's last stopSelf id must match AppDriver.startedServices(), so the late
        // answer still lets the service stop.
        assertEquals(AppDriver.startedServices(),
                shadowOf(AppDriver.service(FMLService.class)).getStopSelfId());
    }

    @Test
    public void closingTheScreenAsItsStoryArrivesDoesNotCrash() {
        serve(DATA);
        signIn("bob", "bob-pass");
        ActivityController<ModerateActivity> screen = Robolectric.buildActivity(ModerateActivity.class).setup();
        AppDriver.until(() -> FIRST.equals(text(shown(screen.get()), R.id.moderate_text)));
        // Destroyed after the story arrived but before the buttons came back on; the test passes
        // when nothing throws.
        screen.pause().stop().destroy();   // before the buttons come back on
        AppDriver.settle();
    }

    @Test
    public void aLogoutForgetsTheLastModeratedId() {
        serve(DATA);
        // An earlier session moderated up to story 12.
        FMLAppSettings.getInstance(RuntimeEnvironment.getApplication()).setLastModeratedStoryId(12);
        signIn("bob", "bob-pass");
        logOut(next(start(SplashActivity.class, null)));
        AppDriver.settle();
        signIn("bob", "bob-pass");
        // The first story is shown, so the logout cleared the kept id.
        assertEquals(FIRST, text(shown(start(ModerateActivity.class, null)), R.id.moderate_text));
    }

    @Test
    public void yesOrNoInTheMenuWhileTheFirstStoryLoadsSendsNothing() {
        serve(DATA);
        signIn("bob", "bob-pass");
        Activity moderate = Robolectric.buildActivity(ModerateActivity.class).setup().get();
        // Menu yes and no before the first story has loaded must send nothing, so story 11 is
        // still the one shown.
        shadowOf(moderate).clickMenuItem(R.id.action_yes);
        shadowOf(moderate).clickMenuItem(R.id.action_no);
        awaitShown(moderate, FIRST);
    }

    @Test
    public void queueResumesAfterTheLastModeratedIdKeptInSettings() {
        serve(DATA);
        signIn("bob", "bob-pass");
        // An earlier session moderated up to story 11 (which the data file leaves queued).
        FMLAppSettings.getInstance(RuntimeEnvironment.getApplication()).setLastModeratedStoryId(11);
        Activity moderate = start(ModerateActivity.class, null);
        assertEquals(SECOND, text(shown(moderate), R.id.moderate_text));
        moderate.findViewById(R.id.no_button).performClick();
        awaitShown(moderate, THIRD);

        // The process ends; only the settings file is left.
        AppDriver.reset();
        // Rejecting story 12 stored its id, which outlives the reset.
        assertEquals(12, FMLAppSettings.getInstance(RuntimeEnvironment.getApplication()).getLastModeratedStoryId());
        moderate = start(ModerateActivity.class, null);
        assertEquals(THIRD, text(shown(moderate), R.id.moderate_text));
    }
}
