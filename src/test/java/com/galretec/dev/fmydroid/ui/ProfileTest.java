/*
 * Tests the profile screen reached from the drawer, the edit screen and its photo changes, and the
 * token renewal behind both, against a server reset with the same data before each test. The data
 * is built once per test run, with generated images whose widths (4 for one user's photo, 3 for
 * the other's) let the tests tell photos apart by bitmap width. The edit screen's result reaches
 * the profile only through submit, which hands it over as an activity result. MediaStand and
 * ShadowThumbnails answer for the system media store, so the take and pick picture flows can run
 * without a real camera or gallery.
 */
package com.galretec.dev.fmydroid.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.galretec.dev.fmydroid.AppDriver;
import com.galretec.dev.fmydroid.FMLConstants;
import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.ServerTest;
import com.galretec.dev.fmydroid.fml.user.FMLUserManager;
import com.galretec.dev.fmydroid.utils.FMLDateUtils;
import com.galretec.dev.fmydroid.widget.BadgeIndicatorLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import javax.imageio.ImageIO;

import server.ApiServer;

/** The profile and its editing, reached from the drawer, and the token renewal behind them. */
public class ProfileTest extends ServerTest {
    /**
     * Static so the data text and its image files are built only by the first test and reused by
     * the rest.
     */
    private static String sData;
    private FMLUserManager mUsers;

    @Before
    public void data() throws IOException {
        if (sData == null) {
            File dir = Files.createTempDirectory("fml-photos").toFile();
            // The first user has every profile field, three visits, one published story with one
            // comment, one queued story and two badges; the second has only a mail address and a
            // photo.
            sData = "[user]\nlogin = alice\npass = secret\nmail = alice@example.com\ntitle = mrs\ncity = Lyon\n"
                    + "country = France\nbirthdate = 1990-05-15\ndescription = Likes cats\nvisits = 3\n"
                    + "photo = " + image(new File(dir, "alice.png"), 4, "png") + "\n"
                    + "[user]\nlogin = bob\npass = pw\nmail = bob@example.com\n"
                    + "photo = " + image(new File(dir, "bob.png"), 3, "png") + "\n"
                    + "[story]\nauthor = alice\ncategory = love\ndate = -1d\ntext = Today the cat sat on my keyboard and mailed my boss.\n"
                    + "[comment]\nauthor = alice\ndate = -1h\ntext = So true\n"
                    + "[story]\nauthor = alice\ncategory = work\nstate = queued\ntext = My boss read the mail and promoted the cat today.\n"
                    + "[badge]\nlogin = alice\ntype = gold\nname = Writer\ndescription = First story\ndate = -2d\n"
                    + "[badge]\nlogin = alice\ntype = silver\nname = Talker\ndescription = First comment\ndate = -1d\n";
        }
        // Serving before every test resets the server's state, such as the visit count.
        serve(sData);
        mUsers = FMLUserManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Writes a black image that is width pixels wide and two high in the given format and returns
     * its absolute path; widths 2000, 6, 5, 4 and 3 identify each photo later.
     */
    static String image(File f, int width, String format) throws IOException {
        f.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, 2, BufferedImage.TYPE_INT_RGB), format, f);
        return f.getAbsolutePath();
    }

    /** A plain HTTP call to the server, as another user's client would make. */
    static String get(String path) throws IOException {
        // The base URL comes from the fml.server system property.
        try (InputStream in = new URL(System.getProperty("fml.server") + path).openStream();
                Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes the whole response a single token; an empty body makes next
            // throw NoSuchElementException.
            return s.useDelimiter("\\A").next();
        }
    }

    static void visitAsBob() throws IOException {
        // The password goes as its MD5 hex together with the API key, and the token is cut from
        // the XML answer by a regular expression.
        String login = get("/account/login/bob/" + ApiServer.md5Hex("pw") + "?key=" + ApiServer.KEY);
        String token = login.replaceAll(".*<token>(.*)</token>.*", "$1");
        get("/account/infos?login=alice&key=" + ApiServer.KEY + "&token=" + token);
    }

    /** Drawer → profile; the stories screen underneath is paused and stopped, as the system does. */
    private static Activity profile(String login, String pass) {
        signIn(login, pass);
        ActivityController<StoriesActivity> stories = AccountTest.stories();
        Activity profile = AccountTest.open(stories, R.id.profile_item);
        // Stopping the stories screen matches what the system does when the profile covers it.
        stories.stop();
        assertEquals(ProfileActivity.class, profile.getClass());
        return profile;
    }

    /** The media store's thumbnail of a picked image. */
    @Implements(MediaStore.Images.Thumbnails.class)
    public static class ShadowThumbnails {
        @Implementation
        protected static Bitmap getThumbnail(ContentResolver cr, long id, int kind, BitmapFactory.Options options) {
            // Decodes the file registered under the id at its full size, whatever kind and options
            // ask for; an id missing from IMAGES gives a NullPointerException.
            return BitmapFactory.decodeFile(MediaStand.IMAGES.get(id).getAbsolutePath());
        }
    }

    /** The system's media store, as far as the pick and take picture jobs use it. */
    public static class MediaStand extends ContentProvider {
        /**
         * Image files by media id, shared by every test in the run; the tests register ids 77 and
         * 78.
         */
        static final Map<Long, File> IMAGES = new HashMap<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle(); // scanFile: the camera writes the file it was given
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection); // the image's path
            // The id is the digits of the selection, for example "_id=77" gives 77. The single
            // value per row means the query must ask for exactly one column, or MatrixCursor
            // throws.
            c.addRow(new Object[] {IMAGES.get(Long.parseLong(selection.replaceAll("\\D", ""))).getAbsolutePath()});
            return c;
        }

        // unused by the jobs
        @Override public String getType(Uri uri) { return null; }
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static int width(ImageView v) {
        Drawable d = v.getDrawable();
        // -1 when there is no drawable or it holds no bitmap, which is how a deleted photo shows.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }

    @Test
    public void profileShowsEveryFieldVisitorsAndBadgesAndRefreshes() throws IOException {
        // One visit made before the profile opens turns the seeded 3 into "4 visits".
        visitAsBob();
        Activity profile = profile("alice", "secret");
        ImageView photo = (ImageView) profile.findViewById(R.id.photo);
        ViewGroup visitors = (ViewGroup) profile.findViewById(R.id.last_visitor_list);
        // The photo and the visitor list load asynchronously; the widths 4 and 3 show each image
        // came from the right user.
        AppDriver.until(() -> width(photo) == 4 && visitors.getChildCount() == 1
                && width((ImageView) visitors.getChildAt(0).findViewById(R.id.visitor_photo)) == 3);
        assertEquals("alice", ((ProfileActivity) profile).getSupportActionBar().getTitle().toString());
        assertEquals("Title: mrs", text(profile.getWindow().getDecorView(), R.id.title));
        View root = profile.getWindow().getDecorView();
        assertEquals("Lives in Lyon, France", text(root, R.id.town));
        // The seeded birthdate as milliseconds at UTC midnight, formatted the same way the screen
        // formats it.
        long birth = LocalDate.of(1990, 5, 15).atStartOfDay(ZoneOffset.UTC).toEpochSecond() * 1000;
        assertEquals("Born on " + FMLDateUtils.formatDate(profile, birth), text(root, R.id.birthdate));
        assertEquals("4 visits", text(root, R.id.visits));
        assertEquals("1 comments", text(root, R.id.comments));
        assertEquals("1 stories published, 2 submitted", text(root, R.id.fmls));
        assertEquals("Likes cats", text(root, R.id.about_content));
        assertEquals("bob", text(visitors.getChildAt(0), R.id.visitor));
        ViewPager badges = (ViewPager) root.findViewById(R.id.badge_content);
        // The badges come through their own loader, which may finish after the visitors.
        AppDriver.until(() -> badges.getAdapter().getCount() == 2);
        assertEquals(2, ((ViewGroup) root.findViewById(R.id.badge_indicator)).getChildCount());

        visitAsBob();
        // A second visit and a refresh must show "5 visits".
        shadowOf(profile).clickMenuItem(R.id.action_refresh);
        AppDriver.until(() -> "5 visits".equals(text(root, R.id.visits)));
    }

    @Test
    public void editSendsOnlyChangedFieldsAndProfileShowsThem() {
        Activity profile = profile("bob", "pw");
        View root = profile.getWindow().getDecorView();
        Activity edit = editFrom(profile);
        assertEquals(EditProfileActivity.class, edit.getClass());

        // Only title, town and birthdate change, so only those may be sent.
        edit.findViewById(R.id.title_radio_miss).performClick(); // bob has no title yet
        ((EditText) edit.findViewById(R.id.town_edit)).setText("Nantes");
        edit.findViewById(R.id.birthdate).performClick();
        AppDriver.settle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 2 is March, matching LocalDate.of(2001, 3, 14)
        // below.
        picker.updateDate(2001, 2, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        submit(profile, edit);
        assertTrue(edit.isFinishing());
        // Peeked, not taken, so the queued request still runs and the profile can show the new
        // values.
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(FMLConstants.Requests.EDIT_PROFILE, update.getIntExtra("request_type", 0));
        assertEquals("miss", update.getStringExtra("title"));
        assertEquals("Nantes", update.getStringExtra("city"));
        assertTrue(update.hasExtra("birthdate"));
        assertFalse(update.hasExtra("country"));
        assertFalse(update.hasExtra("description"));
        assertFalse(update.hasExtra("photo"));
        AppDriver.until(() -> text(root, R.id.town).equals("Lives in Nantes"));
        assertEquals("Title: miss", text(root, R.id.title));
        long birth = LocalDate.of(2001, 3, 14).atStartOfDay(ZoneOffset.UTC).toEpochSecond() * 1000;
        assertEquals("Born on " + FMLDateUtils.formatDate(profile, birth), text(root, R.id.birthdate));
        // The user manager holds the new title as well as the screen.
        assertEquals("miss", mUsers.getTitle());
    }

    @Test
    @Config(shadows = ShadowThumbnails.class)
    public void takenPictureIsUploadedAndDeletedPhotoIsGone() throws IOException {
        Activity profile = profile("bob", "pw");
        ImageView photo = (ImageView) profile.findViewById(R.id.photo);
        AppDriver.until(() -> width(photo) == 3);

        // take a picture: the camera writes the file it was given
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
        Activity edit = editFrom(profile);
        edit.findViewById(R.id.edit_take_picture).performClick();
        Intent chooser = shadowOf(edit).getNextStartedActivity();
        Intent camera = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a 6-pixel image at the output URI the screen chose, as a camera would.
        image(new File(output.getPath()), 6, "jpg");
        // An empty result intent with no data, so the screen must read the photo from the file it
        // named itself.
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        AppDriver.settle();
        assertEquals(6, width((ImageView) edit.findViewById(R.id.photo)));
        String before = mUsers.getPhoto();
        submit(profile, edit);
        AppDriver.until(() -> width(photo) == 6);
        assertNotEquals(before, mUsers.getPhoto());
        // The photo URL changed, and the server stored exactly the bytes of the taken picture.
        try (InputStream stored = new URL(mUsers.getPhoto()).openStream()) { // the server got the file's bytes
            assertArrayEquals(Files.readAllBytes(new File(output.getPath()).toPath()), stored.readAllBytes());
        }

        // pick a picture from the gallery
        MediaStand.IMAGES.put(77L, new File(image(new File(output.getPath() + "-picked.jpg"), 5, "jpg")));
        Activity pick = editFrom(profile);
        pick.findViewById(R.id.edit_pick_picture).performClick();
        chooser = shadowOf(pick).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(pick).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 77)));
        AppDriver.until(() -> width((ImageView) pick.findViewById(R.id.photo)) == 5);
        submit(profile, pick);
        AppDriver.until(() -> width(photo) == 5);

        // delete the photo
        edit = editFrom(profile);
        edit.findViewById(R.id.edit_delete_photo).performClick();
        // Deleting clears the preview at once, before anything is sent.
        assertNull(((ImageView) edit.findViewById(R.id.photo)).getDrawable());
        submit(profile, edit);
        AppDriver.until(() -> mUsers.getPhoto() == null);
        AppDriver.settle();
        assertEquals(-1, width(photo));
    }

    @Test
    @Config(shadows = ShadowThumbnails.class)
    public void cameraPhotoOutlivesARecreationAndACancelledCameraLeavesThePickedPhoto() throws IOException {
        // Uses a controller so the edit screen can be recreated while the camera is open.
        Activity profile = profile("bob", "pw");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
        shadowOf(profile).clickMenuItem(R.id.action_edit);
        ActivityController<EditProfileActivity> edit = Robolectric.buildActivity(EditProfileActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup();

        // the screen is recreated while the camera is open; the camera takes a full-size photo
        edit.get().findViewById(R.id.edit_take_picture).performClick();
        Intent chooser = shadowOf(edit.get()).getNextStartedActivity();
        // The output URI chosen before the recreation must survive it, or the result below would
        // find no file.
        edit.recreate();
        Uri output = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        image(new File(output.getPath()), 2000, "jpg");
        shadowOf(edit.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        int shown = width((ImageView) edit.get().findViewById(R.id.photo));
        // A 2000-pixel photo is shown scaled down as a preview.
        assertTrue(shown > 0 && shown < 2000);                 // a preview, not the full photo

        // a picked photo, then the camera cancelled
        File picked = new File(image(new File(output.getPath() + "-picked.jpg"), 5, "jpg"));
        MediaStand.IMAGES.put(78L, picked);
        edit.get().findViewById(R.id.edit_pick_picture).performClick();
        shadowOf(edit.get()).receiveResult(shadowOf(edit.get()).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 78)));
        AppDriver.until(() -> width((ImageView) edit.get().findViewById(R.id.photo)) == 5);
        edit.get().findViewById(R.id.edit_take_picture).performClick();
        // A cancelled camera must leave the picked photo in place.
        shadowOf(edit.get()).receiveResult(shadowOf(edit.get()).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        shadowOf(edit.get()).clickMenuItem(R.id.action_submit);
        // The result's "data" extra is the picked file's path.
        assertEquals(picked.getAbsolutePath(), shadowOf(edit.get()).getResultIntent().getStringExtra("data"));
    }

    private static Activity editFrom(Activity profile) {
        // The edit screen is opened from the profile's menu.
        shadowOf(profile).clickMenuItem(R.id.action_edit);
        return next(profile);
    }

    private static void submit(Activity profile, Activity edit) {
        // Kept before submitting, because this intent is what the profile's activity result is
        // keyed on.
        Intent editIntent = edit.getIntent();
        shadowOf(edit).clickMenuItem(R.id.action_submit);
        // Robolectric does not route results between screens, so the edit screen's result is
        // handed to the profile by hand.
        shadowOf(profile).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
    }

    @Test
    public void badgeIndicatorWithoutBadgesTakesASelection() {
        BadgeIndicatorLayout indicator = new BadgeIndicatorLayout(RuntimeEnvironment.getApplication());
        // Selecting item 0 with zero badges must not throw, and it adds no children.
        indicator.setCount(0);
        indicator.setSelectedItem(0);
        assertEquals(0, indicator.getChildCount());
    }

    @Test
    public void unknownTokenIsRenewedAndRequestRetriedEachTime() {
        // The profile must first show the seeded 3 visits before any restart.
        Activity profile = profile("alice", "secret");
        View root = profile.getWindow().getDecorView();
        AppDriver.until(() -> "3 visits".equals(text(root, R.id.visits)));
        // Four server restarts: the pool's three threads each renew, one of them twice
        for (int i = 4; i <= 7; i++) {
            // Each restart forgets all tokens, so the stored one becomes unknown to the server.
            String token = mUsers.getToken();
            // Each round serves a new visit count, 4 to 7, so the refresh that shows it must have
            // gone through a renewed token and a retried request.
            serve(sData.replace("visits = 3", "visits = " + i));
            shadowOf(profile).clickMenuItem(R.id.action_refresh);
            String expected = i + " visits";
            AppDriver.until(() -> expected.equals(text(root, R.id.visits)));
            assertNotEquals(token, mUsers.getToken());
            assertTrue(mUsers.isRegistered());
        }
        // Renewal was silent: the screen stayed open and no toast appeared.
        assertFalse(profile.isFinishing());
        assertNull(ShadowToast.getLatestToast());
    }
}
