/*
 * Tests on this base run against an ApiServer started once when the class loads. The server runs
 * on a free port that every restart keeps, so the address passed through the fml.server property
 * stays valid. serve swaps the server's data, and AppDriver.reset runs around each test to clear
 * the app's singletons and services. The helpers signIn, start, next and logOut act as the system
 * and the user would, and each waits through AppDriver for the app's background work.
 */
package com.galretec.dev.fmydroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galretec.dev.fmydroid.fml.user.FMLUserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import server.ApiServer;

/**
 * Base of the tests that run the app against the replacement server in stubs/server: one server a
 * sandbox, on the address FMLConstants.Server.ADDRESS reads (set before any app class loads), its
 * data replaced by each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    private static ApiServer sServer;
    /**
     * Fixed after the first start, so every restart binds the same port.
     */
    private static final int PORT;

    static {
        try {
            // Port 0 asks for any free port, which is read back below.
            sServer = ApiServer.start(0, null);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        PORT = sServer.port();
        System.setProperty("fml.server", sServer.url());
    }

    /** Restarts the server with this data file's text (see stubs/server/ApiServer.java). */
    protected static void serve(String data) {
        try {
            // The data is written to a temporary file because ApiServer.start takes a path.
            Path file = Files.createTempFile("fml-data", ".txt");
            Files.write(file, data.getBytes(StandardCharsets.UTF_8));
            // Stopping frees the port for the restart. Whatever the old server held is lost,
            // including sign-in tokens, which failedLogoutShowsTheServersError relies on.
            sServer.stop();
            sServer = ApiServer.start(PORT, file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void resetApp() {
        AppDriver.reset();
    }

    @After
    public void stopServices() {
        // Also run after the test, so services and singletons it left behind never reach a test in
        // another class.
        AppDriver.reset();
    }

    /** Signs in through the app's own FMLUserService, as the sign-in screen does. */
    protected static void signIn(String login, String password) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                com.galretec.dev.fmydroid.fml.user.FMLUserService.class);
        intent.putExtra("request_type", FMLConstants.Requests.SIGN_IN);
        intent.putExtra("username", login);
        intent.putExtra("password", password);
        RuntimeEnvironment.getApplication().startService(intent);
        FMLUserManager users = FMLUserManager.getInstance(RuntimeEnvironment.getApplication());
        // startService only queues the intent. until delivers it through AppDriver and waits for
        // the manager to hold a token, failing after ten seconds if the sign-in never succeeds.
        AppDriver.until(() -> users.getToken() != null);
    }

    /** Starts an activity as the system would and lets its first requests complete. */
    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start, resume and visible before settle waits
        // for its requests.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        AppDriver.settle();
        return c.get();
    }

    /** The activity that the given one started last, brought up as the system would. */
    protected static Activity next(Activity from) {
        // A screen may hand over after a delay (the splash does): the clock runs until it has.
        AppDriver.until(() -> shadowOf(from).peekNextStartedActivity() != null);
        // The peek above only waited; this call takes the intent off the queue.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no activity started by " + from.getClass().getSimpleName());
        }
        try {
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drawer logout_item, then Yes in the dialog it opens. */
    protected static void logOut(Activity from) {
        // settle lets the confirmation dialog come up before its Yes button is pressed.
        from.findViewById(R.id.logout_item).performClick();
        AppDriver.settle();
        // No settle follows the click, so the caller waits for the logout's outcome itself.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
