/*
 * Checks the settings screen as reached from a screen's menu: the content language, the number of
 * comments a story loads, clearing the cache, and the FAQ, about and contact screens. Each test
 * serves the STORIES fixture, opens the most recent stories list, and asserts on the flattened
 * text that screen builds from the view tree. The choose and click helpers drive preferences
 * through their listeners instead of dialogs, and AppDriver.settle after each one lets the
 * resulting work finish before anything is asserted.
 */
package com.galretec.dev.fmydroid.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.galretec.dev.fmydroid.AppDriver;
import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.ServerTest;
import com.galretec.dev.fmydroid.fml.user.FMLUserManager;
import com.galretec.dev.fmydroid.ui.AboutActivity;
import com.galretec.dev.fmydroid.ui.ContactUsActivity;
import com.galretec.dev.fmydroid.ui.FAQActivity;
import com.galretec.dev.fmydroid.ui.StoriesActivity;
import com.galretec.dev.fmydroid.ui.StoryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Scanner;

public class SettingsTest extends ServerTest {
    /**
     * One user, an English story with twelve comments so that a limit of 10 cuts some off, and a
     * French story, so the chosen content language can be told apart on screen.
     */
    private static final String STORIES = "[user]\nlogin = ann\npass = secret\nmail = ann@example.com\n"
            + "[story]\nauthor = ann\ncategory = love\ndate = -1h\nlanguage = en\n"
            + "text = Today, my cat sent a love letter to the neighbour's dog by mistake.\n"
            + "[comment]\nauthor = bob\ntext = a comment\n".repeat(12)
            + "[story]\nauthor = ann\ncategory = love\ndate = -2h\nlanguage = fr\n"
            + "text = Aujourd'hui, mon chat a envoye une lettre d'amour au chien du voisin.\n";

    public static Activity stories() {
        // Asks the stories screen for the most recent stories with an empty subtype.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoriesActivity.class);
        intent.putExtra("type", "most_recents");
        intent.putExtra("subtype", "");
        return start(StoriesActivity.class, intent);
    }

    /**
     * Walks the tree depth first and writes one line per TextView, while views that are neither
     * text nor groups add nothing, so the result is all the text in layout order.
     */
    public static String screen(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(screen(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** Opens the settings from a screen's menu, as the user does. */
    public static SettingsPostV11Activity settings(Activity from) {
        shadowOf(from).clickMenuItem(R.id.action_settings);
        return (SettingsPostV11Activity) next(from);
    }

    static Preference pref(SettingsPostV11Activity settings, String key) {
        // Looks the preference up in the fragment added under the tag SETTINGS, so the caller's
        // cast or call fails if the key is not there.
        return ((PreferenceFragment) settings.getFragmentManager().findFragmentByTag("SETTINGS")).findPreference(key);
    }

    /** Picks a value in a list preference, as its dialog does. */
    public static void choose(SettingsPostV11Activity settings, String key, String value) {
        ListPreference p = (ListPreference) pref(settings, key);
        // The value is stored only when the change listener accepts it, as ListPreference does, so
        // a listener that asks the user first leaves the old value in place.
        if (p.getOnPreferenceChangeListener().onPreferenceChange(p, value)) {
            p.setValue(value);
        }
        AppDriver.settle();
    }

    static Activity click(SettingsPostV11Activity settings, String key) {
        Preference p = pref(settings, key);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        AppDriver.settle();
        // CLEAR_CACHE opens no screen, so it gives null, and every other key is expected to start
        // an activity, which next returns.
        return p.getKey().equals("CLEAR_CACHE") ? null : next(settings);
    }

    @Test
    public void contentLanguageChangesCategoriesStoriesAndClearsCache() {
        serve(STORIES);
        Activity en = stories();
        assertTrue(screen(en.getWindow().getDecorView()).contains("my cat sent a love letter"));
        // Choosing fr must change the next list: the French story appears, the English one is
        // gone, and category names turn French, such as Amour.
        choose(settings(en), "CONTENT_COUNTRY", "fr");
        String fr = screen(stories().getWindow().getDecorView());
        assertTrue(fr, fr.contains("mon chat a envoye"));
        assertFalse(fr.contains("my cat sent"));
        assertTrue(fr, fr.contains("Amour - "));
    }

    @Test
    public void contentLanguageChangeWhenSignedInAsksThenLogsOut() {
        serve(STORIES);
        signIn("ann", "secret");
        SettingsPostV11Activity settings = settings(stories());
        // While signed in, the change is not applied at once: the user stays signed in and a
        // confirmation dialog is shown.
        choose(settings, "CONTENT_COUNTRY", "fr");
        assertTrue(FMLUserManager.getInstance(settings).isRegistered());
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().getFragments().get(0);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming signs the user out and stores fr.
        AppDriver.settle();
        assertFalse(FMLUserManager.getInstance(settings).isRegistered());
        assertEquals("fr", ((ListPreference) pref(settings, "CONTENT_COUNTRY")).getValue());
    }

    @Test
    public void choosingTheSameLanguageAgainKeepsAStoryOpen() {
        serve(STORIES);
        Activity list = stories();
        ListView stories = (ListView) list.findViewById(R.id.list);
        stories.performItemClick(stories.getChildAt(0), 0, 0);
        ActivityController<StoryActivity> story = Robolectric.buildActivity(StoryActivity.class,
                shadowOf(list).getNextStartedActivity()).setup();
        SettingsPostV11Activity settings = settings(story.get());
        // The story is paused while settings are open, as when the settings screen covers it.
        story.pause();
        choose(settings, "CONTENT_COUNTRY", "en");
        // Choosing the language already in force must not close the story on return.
        story.resume();
        assertFalse(story.get().isFinishing());
    }

    @Test
    public void commentNumberLimitsTheCommentsAStoryLoads() {
        serve(STORIES);
        Activity list = stories();
        // The limit is set before the story is opened, so its twelve served comments load as ten.
        choose(settings(list), "COMMENT_NUMBER", "10");
        ListView stories = (ListView) list.findViewById(R.id.list);
        stories.performItemClick(stories.getChildAt(0), 0, 0);
        Activity story = next(list);
        assertEquals(StoryActivity.class, story.getClass());
        String shown = screen(story.getWindow().getDecorView());
        assertEquals(shown, 10, ((ListView) story.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void clearCacheSendsTheNextReadToTheServer() {
        serve(STORIES);
        Activity first = stories();
        // The served text changes, but the next list still shows the old text, so it came from the
        // cache.
        serve(STORIES.replace("my cat sent a love letter", "my dog ate the love letter"));
        assertTrue(screen(stories().getWindow().getDecorView()).contains("my cat sent"));
        // After the cache is cleared, the next list fetches again and shows the new text.
        click(settings(first), "CLEAR_CACHE");
        assertTrue(screen(stories().getWindow().getDecorView()).contains("my dog ate"));
    }

    @Test
    public void faqAboutAndContactShowTheirContent() {
        serve(STORIES);
        SettingsPostV11Activity settings = settings(stories());
        Activity faq = click(settings, "FAQ");
        assertEquals(FAQActivity.class, faq.getClass());
        String html = shadowOf((WebView) faq.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data;
        // The \A delimiter makes next return the whole raw FAQ file, and its newlines are dropped
        // before it is looked for in the loaded HTML.
        Scanner faqText = new Scanner(faq.getResources().openRawResource(R.raw.faq)).useDelimiter("\\A");
        assertTrue(html, html.contains(faqText.next().replace("\n", "")));
        Activity about = click(settings, "ABOUT");
        assertEquals(AboutActivity.class, about.getClass());
        assertTrue(screen(about.findViewById(R.id.about_version)).contains("1.0"));
        Activity contact = click(settings, "CONTACT");
        assertEquals(ContactUsActivity.class, contact.getClass());
        // Two mail buttons and two web links, paired by index with the targets below.
        int[] ids = {R.id.contact_galretec, R.id.contact_fml, R.id.visit_galretec, R.id.follow_galretec};
        String[] targets = {Uri.fromParts("mailto", contact.getString(R.string.galretec_email), null).toString(),
            Uri.fromParts("mailto", contact.getString(R.string.fml_email), null).toString(),
            contact.getString(R.string.galretec_website),
            contact.getString(R.string.galretec_twitter)};
        for (int i = 0; i < ids.length; i++) {
            contact.findViewById(ids[i]).performClick();
            // Each button starts a chooser that wraps the intent being checked.
            Intent chooser = shadowOf(contact).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(targets[i], target.getDataString());
            // The first two send to a mailto address, and the last two view the two web addresses.
            assertEquals(i < 2 ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, target.getAction());
            // The subject is checked only for the two mail intents.
            assertNotNull(i < 2 ? target.getStringExtra(Intent.EXTRA_SUBJECT) : chooser);
        }
    }
}
