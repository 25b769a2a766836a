/*
 * Walks the app screen by screen. Each activity is brought up with setup, left to settle through
 * AppDriver, and printed as a tree of its visible texts. It then gets two seconds of looper time,
 * after which the activity it started, if any, takes its place. The walk ends when a screen starts
 * nothing during that time. Earlier screens are never paused or finished.
 */
package com.galretec.dev.fmydroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galretec.dev.fmydroid.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The app's start under Robolectric, its host: launches SplashActivity as the launcher would, follows
 * the screens it hands over to and prints the texts each one shows. Not part of the test run; see the
 * README for the command (the server address comes from -Dfml.server).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() {
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        while (screen != null) {
            AppDriver.settle();
            System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
            print(screen.getWindow().getDecorView(), "  ");
            // The time a user looks at the screen: the splash hands over after its delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Intent next = shadowOf(screen).getNextStartedActivity();
            // The started intent is handed to the new activity, so its extras reach it.
            screen = next == null ? null : Robolectric.buildActivity(activityClass(next), next).setup().get();
        }
    }

    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The intent needs an explicit component; the loaded class must be an Activity, or
            // asSubclass throws.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view, String indent) {
        // The drawer check comes before the visibility check, so the drawer's children are printed
        // one level deeper under the marker.
        if (view.getId() == R.id.drawer_content) {
            // A closed drawer is invisible: its items are listed all the same.
            System.out.println(indent + "[drawer]");
            indent += "  ";
        } else if (view.getVisibility() != View.VISIBLE) {
            // Any other hidden view skips its whole subtree.
            return;
        }
        // Empty texts are left out, but a ViewGroup's children are still walked.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
