/*
 * Runs MainActivity under Robolectric from its first launch on. It covers the storage permission
 * request and its answer, the sticker copies on external storage, and the timing benchmark with
 * the first tutorial. It also covers sharing through the chooser, the help picker and its slides,
 * and the order in which back closes them. launch imitates a first run, while launchReady writes
 * the preferences a finished first run leaves, so later tests start at the sticker grid.
 */
package com.elrivik.chibird.chibirdkeyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * StartTest reads index 1 of the activity's request as READ_EXTERNAL_STORAGE, matching this
     * order.
     */
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /** First launch: the permission dialog pauses the activity, the result arrives, it resumes. */
    static ActivityController<MainActivity> launch(int grant) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The permissions are granted first, so the application already holds them by the time the
        // result is delivered.
        if (grant == PackageManager.PERMISSION_GRANTED) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        controller.pause();
        // Request code 1, with one result per permission.
        controller.get().onRequestPermissionsResult(1, STORAGE, new int[] {grant, grant});
        // A refusal finishes the activity, and a finishing activity is not resumed.
        if (!controller.get().isFinishing()) controller.resume();
        return controller;
    }

    @Test
    public void storageGrantedCopiesStickersRefusedFinishes() throws Exception {
        launch(PackageManager.PERMISSION_GRANTED);
        File dir = new File(Environment.getExternalStoragePublicDirectory("Chibird"), "chibird_pics");
        // The .nomedia file keeps the media scanner from listing the copies in galleries.
        assertTrue(new File(dir, ".nomedia").exists());
        for (int i = 0; i < 15; i++) {
            byte[] raw = RuntimeEnvironment.getApplication().getResources().openRawResource(ChibirdHelper.stickerIDs[i]).readAllBytes();
            assertArrayEquals(raw, Files.readAllBytes(new File(dir, "sticker" + i + ".png").toPath()));
        }

        assertTrue(launch(PackageManager.PERMISSION_DENIED).get().isFinishing());
    }

    @Test
    public void benchmarkThenFirstTutorial() {
        MainActivity activity = launch(PackageManager.PERMISSION_GRANTED).get();
        // Three seconds of main-looper time let the benchmark animation finish and store animTime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        long animTime = activity.getPreferences(Context.MODE_PRIVATE).getLong("animTime", 0);
        assertTrue(animTime > 0 && animTime < MainActivity.MAX_ALLOWABLE_TIME);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tutorialHolder).getVisibility());
        // The first tutorial opens on its first slide, so only the right arrow is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tutorialRight).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tutorialLeft).getVisibility());

        activity.findViewById(R.id.tutorialXButton).performClick();
        // The X button records that the first tutorial is done, so later launches skip it.
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("firstTutorial", true));
        assertEquals(View.GONE, activity.findViewById(R.id.tutorialHolder).getVisibility());
    }

    /** A later launch: storage granted, the benchmark and the first tutorial done. */
    static ActivityController<MainActivity> launchReady(long animTime) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // getPreferences in MainActivity uses a file named after the activity's class,
        // "MainActivity", so these are the values the activity reads.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putLong("animTime", animTime).putBoolean("firstTutorial", false).commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Two seconds let the click's animations and delayed work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static Uri sharedStream(MainActivity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT, and the shared file is
        // that intent's EXTRA_STREAM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void tappedStickerIsSharedThroughTheChooser() throws Exception {
        ChibirdKeyboardTest.installShareTarget("org.example.chat", "image/png");
        File dir = new File(Environment.getExternalStoragePublicDirectory("Chibird"), "chibird_pics");

        // A slow device: the moving copy animates over the shade, then shares.
        ActivityController<MainActivity> slow = launchReady(300);
        click(slow.get(), R.id.fiveShare);
        // fiveShare is the fifth tile, so the shared file is sticker4.png, given as a file URI of
        // its canonical path.
        assertEquals(Uri.parse("file://" + new File(dir, "sticker4.png").getCanonicalPath()), sharedStream(slow.get()));
        // The tapped tile stays hidden while its moving copy is on screen. Stopping and restarting
        // the activity restores the tile and hides the copy.
        assertEquals(View.INVISIBLE, slow.get().findViewById(R.id.fiveShare).getVisibility());
        slow.pause().stop().restart().start().resume();
        assertEquals(View.VISIBLE, slow.get().findViewById(R.id.fiveShare).getVisibility());
        assertEquals(View.GONE, slow.get().findViewById(R.id.animPicture).getVisibility());

        // A fast device shares at once.
        MainActivity fast = launchReady(MainActivity.MAX_ALLOWABLE_TIME).get();
        fast.findViewById(R.id.thirteenShare).performClick();
        assertEquals(Uri.parse("file://" + new File(dir, "sticker12.png").getCanonicalPath()), sharedStream(fast));
    }

    private static int slide(MainActivity activity) {
        // The resource id the tutorial image was loaded from identifies the slide.
        return shadowOf(((ImageView) activity.findViewById(R.id.tutorial)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void helpPickerAndSlides() {
        MainActivity activity = launchReady(300).get();
        click(activity, R.id.helpButton);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tutorialPicker).getVisibility());

        click(activity, R.id.tutorialSendFromGboard);
        // This help has a single slide, so both arrows are hidden and a right click changes
        // nothing.
        assertEquals(R.drawable.tutorial6, slide(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.tutorialLeft).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tutorialRight).getVisibility());
        click(activity, R.id.tutorialRight);
        assertEquals(R.drawable.tutorial6, slide(activity));

        click(activity, R.id.tutorialEnableKeyboard);
        assertEquals(R.drawable.tutorial1, slide(activity));
        // On the first slide a left click stays put, and the left arrow appears from the second
        // slide on.
        click(activity, R.id.tutorialLeft);
        assertEquals(R.drawable.tutorial1, slide(activity));
        click(activity, R.id.tutorialRight);
        assertEquals(R.drawable.tutorial2, slide(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tutorialLeft).getVisibility());

        click(activity, R.id.tutorialXButton);
        assertEquals(View.GONE, activity.findViewById(R.id.tutorialHolder).getVisibility());

        RuntimeEnvironment.setQualifiers("+land");
        MainActivity landscape = launchReady(300).get();
        click(landscape, R.id.helpButton);
        // In landscape, help is put off: a flag is stored and portrait is requested instead of
        // showing the picker.
        assertTrue(landscape.getPreferences(Context.MODE_PRIVATE).getBoolean("bringUpTutorial", false));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, landscape.getRequestedOrientation());
        assertEquals(View.GONE, landscape.findViewById(R.id.tutorialPicker).getVisibility());

        // Turned to portrait, the activity is made anew and brings up the picker once.
        RuntimeEnvironment.setQualifiers("+port");
        ActivityController<MainActivity> portrait = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(View.VISIBLE, portrait.get().findViewById(R.id.tutorialPicker).getVisibility());
        portrait.get().onBackPressed();
        // Back closed the picker, and a restart does not bring it up again, so the stored flag is
        // not acted on a second time.
        portrait.pause().stop().restart().start().resume();
        assertEquals(View.GONE, portrait.get().findViewById(R.id.tutorialPicker).getVisibility());
    }

    @Test
    public void bannerOpensTheWebsite() {
        MainActivity activity = launchReady(300).get();
        activity.findViewById(R.id.bannerImage).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.sticker-comics.example", view.getDataString());
    }

    @Test
    public void backStepsOut() {
        ActivityController<MainActivity> controller = launchReady(300);
        MainActivity activity = controller.get();
        click(activity, R.id.helpButton);
        // tutorialSwitchToKeyboard opens a tutorial over the picker, so back has two layers to
        // step out of.
        click(activity, R.id.tutorialSwitchToKeyboard);
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.tutorialHolder).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tutorialPicker).getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.tutorialPicker).getVisibility());
        assertFalse(activity.isFinishing());

        // With animTime 300 the tap starts the animation instead of sharing. Back cancels the
        // animation and brings the tile back without finishing.
        activity.findViewById(R.id.twoShare).performClick();
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.twoShare).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.animPicture).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // Back finishes the activity only when nothing is left open.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void landscapeHasThreeRowsOfFive() {
        RuntimeEnvironment.setQualifiers("+land");
        MainActivity activity = launchReady(300).get();
        int width = android.content.res.Resources.getSystem().getDisplayMetrics().widthPixels;
        for (int id : new int[] {R.id.shareRow1, R.id.shareRow2, R.id.shareRow3}) {
            android.view.ViewGroup row = activity.findViewById(id);
            assertEquals(5, row.getChildCount());
            // The row height is the screen width less 60, split five ways: a 1080-pixel width
            // gives 204.
            assertEquals((width - 60) / 5, row.getLayoutParams().height);
        }
        // Fifteen stickers fill three rows of five, so the landscape layout has no fourth row.
        assertEquals(null, activity.findViewById(R.id.shareRow4));
    }
}
