/*
 * Each test starts from DATA, served again before it: one user with a password, one story and one
 * badge. Most tests keep the stories screen in a controller, open a drawer item with open, and
 * call back once the screen on top is done. Form checks are synchronous and start no service.
 * Server answers are awaited with AppDriver.until on a toast, a dialog or a finishing screen, and
 * settle then lets trailing work end before the asserts.
 */
package com.galretec.dev.fmydroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.galretec.dev.fmydroid.AppDriver;
import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.ServerTest;
import com.galretec.dev.fmydroid.data.FMLContract;
import com.galretec.dev.fmydroid.data.FMLDataController;
import com.galretec.dev.fmydroid.fml.FMLItem;
import com.galretec.dev.fmydroid.fml.user.FMLUserManager;
import com.galretec.dev.fmydroid.fml.xml.FMLXMLLoginParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Sign up, sign in, log out and token renewal, as a user goes through them from the drawer. */
public class AccountTest extends ServerTest {
    /**
     * Server data in the section-and-key format that serve passes to ApiServer.
     */
    static final String DATA = "[user]\nlogin = alice\npass = secret\nmail = alice@example.com\n"
            + "[story]\nauthor = alice\ncategory = love\ndate = -1d\ntext = Today the cat sat on my keyboard and sent my boss a love letter.\n"
            + "[badge]\nlogin = alice\ntype = gold\nname = Writer\ndescription = First story\ndate = -2d\n";

    /**
     * Fetched after the base class's reset has run, so each test gets a fresh manager.
     */
    private FMLUserManager mUsers;

    @Before
    public void data() {
        serve(DATA);
        mUsers = FMLUserManager.getInstance(RuntimeEnvironment.getApplication());
    }

    static ActivityController<StoriesActivity> stories() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), StoriesActivity.class);
        // Extras the stories screen reads to choose which list to load; settle below lets its
        // first page arrive.
        i.putExtra("type", "most_recents");
        i.putExtra("subtype", "");
        i.putExtra("action_bar_title_id", R.string.most_recents);
        ActivityController<StoriesActivity> c = Robolectric.buildActivity(StoriesActivity.class, i).setup();
        AppDriver.settle();
        return c;
    }

    /** Drawer item → the screen it opens; the stories screen is paused under it, as the system does. */
    static Activity open(ActivityController<StoriesActivity> stories, int item) {
        stories.get().findViewById(item).performClick();
        // The stories screen is paused before next brings up the new one, matching the system's
        // order.
        stories.pause();
        return next(stories.get());
    }

    /** The screen on top has finished: the stories screen comes back. */
    static void back(ActivityController<StoriesActivity> stories) {
        // The drawer asserts that follow expect the new account state only after this resume and
        // settle.
        stories.resume();
        AppDriver.settle();
    }

    static boolean signedInDrawer(Activity a) {
        // Both halves must hold: the signed-in layout is visible and the sign-in/up layout is
        // GONE, not merely INVISIBLE.
        return a.findViewById(R.id.logged_in_layout).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.sign_in_up_layout).getVisibility() == View.GONE;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static CharSequence error(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getError();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Drawer → sign in/up screen → its "sign up" link. */
    private static Activity signUpForm(ActivityController<StoriesActivity> stories) {
        // The sign-in/up header is itself the drawer item that opens the form.
        Activity form = open(stories, R.id.sign_in_up_layout);
        assertEquals(SignInUpActivity.class, form.getClass());
        form.findViewById(R.id.sign_up_text).performClick();
        AppDriver.settle();
        // Only the sign-up form has the confirm field, so finding it shows the switch happened.
        assertNotNull(form.findViewById(R.id.password_confirm));
        return form;
    }

    private static void fill(Activity form, String mail, String login, String pass, String confirm) {
        type(form, R.id.email, mail);
        type(form, R.id.username, login);
        type(form, R.id.password, pass);
        type(form, R.id.password_confirm, confirm);
        // Validation runs inside the click, so callers read getError right after without waiting.
        form.findViewById(R.id.sign_up_button).performClick();
    }

    @Test
    public void signUpShowsConfirmationAndSignsIn() {
        ActivityController<StoriesActivity> stories = stories();
        assertFalse(signedInDrawer(stories.get()));
        Activity form = signUpForm(stories);
        fill(form, "bob@example.com", "bob", "pw1", "pw1");
        // The confirmation dialog appears only once the server has accepted the sign-up.
        AppDriver.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("bob@example.com"));
        // The neutral button closes the confirmation, and the form is then expected to be
        // finishing.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppDriver.settle();
        assertTrue(form.isFinishing());
        back(stories);
        assertTrue(signedInDrawer(stories.get()));
        assertEquals("bob", mUsers.getUsername());
        assertNotNull(mUsers.getToken());
    }

    @Test
    public void signUpChecksEachFieldAndTakenLoginOrMail() {
        Activity form = signUpForm(stories());
        // Each call fixes one more field, so the asserts check the rules in order: empty email,
        // malformed email, username, password, then confirmation.
        fill(form, "", "", "", "");
        assertEquals(str(R.string.enter_email), error(form, R.id.email));
        fill(form, "not-a-mail", "", "", "");
        assertEquals(str(R.string.invalid_email_error), error(form, R.id.email));
        fill(form, "carol@example.com", "", "", "");
        assertEquals(str(R.string.enter_username), error(form, R.id.username));
        fill(form, "carol@example.com", "carol", "", "");
        assertEquals(str(R.string.enter_password), error(form, R.id.password));
        fill(form, "carol@example.com", "carol", "pw1", "pw2");
        assertEquals(str(R.string.passwords_are_different_error), error(form, R.id.password_confirm));
        // None of the rejected forms started a service, so validation alone stopped them.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // A mail already in use: the server's error, no confirmation, still signed out
        fill(form, "alice@example.com", "carol", "pw1", "pw1");
        // The served user's mail is already taken, so this answer comes back from the server as a
        // toast.
        AppDriver.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(str(R.string.email_already_in_use_error), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(mUsers.isRegistered());
        assertNull(mUsers.getToken());
        // A login already in use
        ShadowToast.reset();
        fill(form, "carol@example.com", "alice", "pw1", "pw1");
        AppDriver.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(str(R.string.invalid_char_in_login_error), ShadowToast.getTextOfLatestToast());
        assertFalse(mUsers.isRegistered());
        // The button is enabled again after a failure, so the user can retry.
        assertTrue(form.findViewById(R.id.sign_up_button).isEnabled());
    }

    @Test
    public void signInClosesScreenAndShowsSignedInDrawer() {
        ActivityController<StoriesActivity> stories = stories();
        Activity form = open(stories, R.id.sign_in_up_layout);
        type(form, R.id.username, "alice");
        type(form, R.id.password, "secret");
        form.findViewById(R.id.sign_in_button).performClick();
        // The screen finishing is the signal that sign-in succeeded.
        AppDriver.until(form::isFinishing);
        back(stories);
        assertTrue(signedInDrawer(stories.get()));
        // Every signed-in drawer item must have a click listener wired.
        for (int id : new int[] {R.id.submit_item, R.id.profile_item, R.id.favorites_item, R.id.moderate_item,
                R.id.logout_item}) {
            assertTrue(stories.get().findViewById(id).hasOnClickListeners());
        }
        assertEquals("alice", mUsers.getUsername());
    }

    @Test
    public void backFromTheSignUpFormThenARotationShowsOnlyTheSignInForm() {
        // Built alone, with no stories screen under it.
        ActivityController<SignInUpActivity> form = Robolectric.buildActivity(SignInUpActivity.class).setup();
        form.get().findViewById(R.id.sign_up_text).performClick();
        AppDriver.settle();
        // Back returns from the sign-up form to the sign-in form, and recreate then checks that
        // the restored state does not bring the sign-up form back.
        form.get().onBackPressed();
        form.recreate();
        assertNotNull(form.get().findViewById(R.id.sign_in_button));
        assertNull(form.get().findViewById(R.id.password_confirm));
    }

    @Test
    public void signInRejectsEmptyFieldsAndWrongPassword() {
        ActivityController<StoriesActivity> stories = stories();
        Activity form = open(stories, R.id.sign_in_up_layout);
        // With both fields empty, only the username error is checked, since username is validated
        // first.
        form.findViewById(R.id.sign_in_button).performClick();
        assertEquals(str(R.string.enter_username), error(form, R.id.username));
        type(form, R.id.username, "alice");
        form.findViewById(R.id.sign_in_button).performClick();
        assertEquals(str(R.string.enter_password), error(form, R.id.password));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        type(form, R.id.password, "wrong");
        form.findViewById(R.id.sign_in_button).performClick();
        AppDriver.until(() -> ShadowToast.getLatestToast() != null);
        // settle after the toast lets the button and progress views finish updating.
        AppDriver.settle();
        assertEquals(str(R.string.bad_login_error), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertTrue(form.findViewById(R.id.sign_in_button).isEnabled());
        assertFalse(mUsers.isRegistered());
        assertNull(mUsers.getToken());
        // A failed sign-in leaves the form open, so the test finishes it itself.
        form.finish();
        back(stories);
        assertFalse(signedInDrawer(stories.get()));
    }

    @Test
    public void signInAnsweredWhileTheScreenIsAwayIsShownOnReturn() {
        ActivityController<SignInUpActivity> c = Robolectric.buildActivity(SignInUpActivity.class).setup();
        Activity form = c.get();
        type(form, R.id.username, "alice");
        type(form, R.id.password, "wrong");
        form.findViewById(R.id.sign_in_button).performClick();
        // The screen is stopped before its request is answered. settle lets the answer arrive
        // while the screen is away, and resume must then show it.
        c.pause().stop();
        AppDriver.settle();
        c.start().resume();
        assertEquals(str(R.string.bad_login_error), ShadowToast.getTextOfLatestToast());
        assertTrue(form.findViewById(R.id.sign_in_button).isEnabled());
        // A hidden progress view and an enabled button mean the screen has left its waiting state.
        assertEquals(View.GONE, form.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void logoutClearsAccountCacheDraftsAndBadges() {
        // Signed in before the stories screen opens, so the drawer starts in its signed-in state.
        signIn("alice", "secret");
        ActivityController<StoriesActivity> controller = stories();
        Activity stories = controller.get();
        assertTrue(signedInDrawer(stories));
        FMLDataController data = FMLDataController.getInstance(stories);
        // A draft, a badge and cached pages are each set up here, so the test can check that
        // logout clears all three.
        data.saveDraft("A draft about my cat and the keyboard incident", "love", 0);
        open(controller, R.id.profile_item).finish(); // stores the profile and its badges
        back(controller);
        assertEquals(1, count(FMLContract.Badges.CONTENT_URI));
        // Ids are recorded now because the page reloads after logout and may cache new items.
        List<Long> cached = new ArrayList<>();
        for (FMLItem item : data.getCacheItems()) {
            cached.add(item.id);
        }

        logOut(stories);
        // until waits for the success toast, then settle lets the signed-out reload finish before
        // the cache is read.
        AppDriver.until(() -> ShadowToast.showedToast(str(R.string.logout_successful)));
        AppDriver.settle();
        assertTrue(ShadowToast.showedToast(str(R.string.logout_successful)));
        assertFalse(signedInDrawer(stories));
        assertEquals(View.VISIBLE, stories.findViewById(R.id.sign_in_up_layout).getVisibility());
        assertFalse(mUsers.isRegistered());
        List<FMLItem> left = data.getCacheItems(); // the page shown reloads as signed out
        // A null list counts as empty; any item left must be new, not one cached while signed in.
        for (FMLItem item : left == null ? new ArrayList<FMLItem>() : left) {
            assertFalse(cached.contains(item.id));
        }
        assertEquals(0, count(FMLContract.Drafts.CONTENT_URI));
        assertEquals(0, count(FMLContract.Badges.CONTENT_URI));
    }

    @Test
    public void failedLogoutShowsTheServersError() {
        signIn("alice", "secret");
        Activity stories = stories().get();
        serve(DATA); // the server restarted and no longer knows the token
        logOut(stories);
        // The restarted server rejects the token with this error, yet the app must still end
        // signed out.
        AppDriver.until(() -> ShadowToast.showedToast(str(R.string.invalid_token_error)));
        AppDriver.settle();
        assertFalse(mUsers.isRegistered());
        assertFalse(signedInDrawer(stories));
    }

    @Test
    public void logoutOnFavoritesEndsWithTheMessageAndNoFurtherRequest() {
        serve(DATA + "[favorite]\nlogin = alice\nstory = 1\n");
        signIn("alice", "secret");
        Activity favorites = open(stories(), R.id.favorites_item);
        AppDriver.until(() -> ((ListView) favorites.findViewById(R.id.list)).getCount() == 1);
        logOut(favorites);
        AppDriver.until(() -> ShadowToast.showedToast(str(R.string.missing_variable_error)));
        AppDriver.settle();
        // The start count covers every intent handed to a service. An unchanged count across a
        // further settle means the favorites screen sent nothing more after logout.
        int requests = AppDriver.startedServices();
        AppDriver.settle();
        assertEquals(requests, AppDriver.startedServices());
        assertFalse(mUsers.isRegistered());
    }

    /** FMLUserService's one parser reads each sign-in answer alone, whatever its error item holds. */
    @Test
    public void signInAnswersParseEachOnItsOwn() throws Exception {
        // One parser reads three answers in turn, so state left by one parse must not change the
        // next.
        FMLXMLLoginParser parser = new FMLXMLLoginParser();
        // A code of 1 with no errors parses to the pair 1 and null.
        assertEquals(new Pair<Integer, String>(1, null), parser.parseContent("<r><code>1</code></r>"));
        // on another thread: a parse that never ends fails the test instead of hanging it
        assertEquals(new Pair<Integer, String>(2005, "Bad login"), CompletableFuture.supplyAsync(() -> parser.parseContent(
                "<r><code>0</code><errors><item><field>pass</field><error code=\"2005\">Bad login</error></item></errors></r>"))
                .get(10, TimeUnit.SECONDS));
        // Code 0 with an empty errors element parses to 1 and null, the same as the first answer.
        assertEquals(new Pair<Integer, String>(1, null), parser.parseContent("<r><code>0</code><errors/></r>"));
    }

    private static int count(android.net.Uri uri) {
        // try-with-resources closes the cursor even when getCount throws.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }
}
