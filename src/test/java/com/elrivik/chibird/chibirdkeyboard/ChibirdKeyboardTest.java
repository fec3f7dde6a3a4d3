/*
 * Drives ChibirdKeyboard under Robolectric as the system would. The service is created and its
 * input method interface is taken, and a proxy for the privileged operations is registered under
 * the input window's token so the next-keyboard button can ask whether to switch and then switch.
 * Each test then starts input with a made-up EditorInfo that names a package and the content types
 * it accepts. It checks which panel the views show, what the editor receives through
 * commitContent, or what alarm is scheduled when input finishes. Packages and share targets are
 * added to Robolectric's package manager to steer the keyboard's choices.
 */
package com.elrivik.chibird.chibirdkeyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v13.view.inputmethod.EditorInfoCompat;
import android.support.v4.content.FileProvider;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;
import android.view.inputmethod.InputMethod;
import android.widget.TextView;

import com.android.internal.infra.AndroidFuture;
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations;
import com.android.internal.inputmethod.InputMethodPrivilegedOperations;
import com.android.internal.inputmethod.InputMethodPrivilegedOperationsRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChibirdKeyboardTest {

    /**
     * The keyboard compares this package's installed version: in panelPerInputField, 105.0.0.21.69
     * gives the update panel and 106.0.0.26.68 gives the grid.
     */
    static final String MESSENGER = "com.facebook.orca";

    ChibirdKeyboard keyboard;
    InputMethod inputMethod;
    /**
     * The proxy gives this value as its answer to shouldOfferSwitchingToNextInputMethod, and
     * switches counts the calls to switchToNextInputMethod.
     */
    boolean offerSwitch = true;
    int switches = 0;
    final List<InputContentInfo> committed = new ArrayList<>();
    /** Held here as the service holds its own: the system's registry keeps it weakly. */
    final InputMethodPrivilegedOperations operations = new InputMethodPrivilegedOperations();

    /** The editor's side of the connection: keeps what the keyboard commits. */
    final InputConnectionWrapper editor = new InputConnectionWrapper(null, false) {
        @Override
        public boolean commitContent(InputContentInfo info, int flags, Bundle opts) {
            committed.add(info);
            return true;
        }

        @Override
        public boolean finishComposingText() {
            return true;
        }
    };

    /** Created and attached as the system does, with the system's input method operations. */
    @Before
    public void createKeyboard() {
        // FileProvider keeps its roots for the process; each test here has a files folder of its own.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        keyboard = Robolectric.buildService(ChibirdKeyboard.class).create().get();
        inputMethod = (InputMethod) keyboard.onCreateInputMethodInterface();
        // The proxy completes the AndroidFuture each call carries: the first argument of
        // shouldOfferSwitchingToNextInputMethod and the second of switchToNextInputMethod. Other
        // calls are only answered.
        operations.set((IInputMethodPrivilegedOperations) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IInputMethodPrivilegedOperations.class}, (proxy, method, args) -> {
                    if (method.getName().equals("shouldOfferSwitchingToNextInputMethod")) {
                        ((AndroidFuture<Boolean>) args[0]).complete(offerSwitch);
                    } else if (method.getName().equals("switchToNextInputMethod")) {
                        switches++;
                        ((AndroidFuture<Boolean>) args[1]).complete(true);
                    }
                    // A proxy that returns null from a method declared to return int throws
                    // NullPointerException, so int methods get 0 instead.
                    return method.getReturnType() == int.class ? 0 : null;
                }));
        IBinder token = new Binder();
        // The keyboard finds its operations through this token, which is why the same token is put
        // on the input window next.
        InputMethodPrivilegedOperationsRegistry.put(token, operations);
        // What attachToken does to the input window, less the display that Robolectric lacks.
        keyboard.getWindow().getWindow().getAttributes().token = token;
    }

    private void startInput(String packageName, String... mimeTypes) {
        EditorInfo field = new EditorInfo();
        field.packageName = packageName;
        // With no types given, the field accepts no content, and that is what leads to the share
        // and none panels.
        EditorInfoCompat.setContentMimeTypes(field, mimeTypes);
        inputMethod.startInput(editor, field);
    }

    private static void install(String packageName, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        // Registers the package with its versionName so the keyboard can find it and read its
        // version.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static void installShareTarget(String packageName, String type) {
        ComponentName target = new ComponentName(packageName, packageName + ".Send");
        // An ACTION_SEND filter for the type in the default category, the way a share intent
        // resolves, makes the package a share target.
        IntentFilter filter = IntentFilter.create(Intent.ACTION_SEND, type);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(target);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(target, filter);
    }

    /** Which panel a keyboard view shows. */
    private static String panel(View view) {
        // The order matters: grid and none are checked first. Update and share both sit inside
        // shareOnly2, which must then be visible, and update is taken before share.
        if (view.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE) return "grid";
        if (view.findViewById(R.id.noStickers).getVisibility() == View.VISIBLE) return "none";
        assertEquals(View.VISIBLE, view.findViewById(R.id.shareOnly2).getVisibility());
        if (view.findViewById(R.id.updateMessengerText).getVisibility() == View.VISIBLE) return "update";
        assertEquals(View.VISIBLE, view.findViewById(R.id.mustShareChibird).getVisibility());
        return "share";
    }

    /** The panel of the view made before onStartInput must equal the one made after it. */
    private String panelFor(String packageName, String... mimeTypes) {
        // The view made before startInput must update itself when input starts, so the two views
        // are compared.
        View before = keyboard.onCreateInputView();
        startInput(packageName, mimeTypes);
        String shown = panel(before);
        assertEquals(shown, panel(keyboard.onCreateInputView()));
        return shown;
    }

    @Test
    public void panelPerInputField() {
        installShareTarget("org.example.share", "image/jpeg");
        install("org.example.plain", "1.0");
        assertEquals("grid", panelFor("org.example.plain", "image/png"));
        // org.example.share accepts no content types but receives image/jpeg shares, so the
        // keyboard offers sharing. org.example.plain has neither, so it gets none.
        assertEquals("share", panelFor("org.example.share"));
        assertEquals("none", panelFor("org.example.plain"));
        install(MESSENGER, "105.0.0.21.69");
        assertEquals("update", panelFor(MESSENGER, "image/png"));
        install(MESSENGER, "106.0.0.26.68");
        assertEquals("grid", panelFor(MESSENGER, "image/png"));
    }

    @Test
    public void stickerIsCommittedAsContentOfTheAcceptedType() throws Exception {
        // With no input started, a sticker tap shows an error toast and commits nothing.
        View noEditor = keyboard.onCreateInputView();
        noEditor.findViewById(R.id.one).performClick();
        assertEquals("An error occurred connecting to the messenger application", ShadowToast.getTextOfLatestToast());
        assertTrue(committed.isEmpty());

        // The field accepts only GIF, so the keyboard commits the GIF copy with that MIME type.
        startInput("org.example.chat", "image/gif");
        View view = keyboard.onCreateInputView();
        view.findViewById(R.id.one).performClick();
        view.findViewById(R.id.fifteen).performClick();
        assertEquals(2, committed.size());
        for (int i = 0; i < 2; i++) {
            InputContentInfo info = committed.get(i);
            // Button one is sticker 0, and button fifteen is sticker 14.
            int sticker = i == 0 ? 0 : 14;
            assertEquals("content", info.getContentUri().getScheme());
            assertEquals("com.elrivik.chibird.chibirdkeyboard", info.getContentUri().getAuthority());
            assertTrue(info.getContentUri().getPath().endsWith("/.chibirdinternalsticker" + sticker + ".gif"));
            assertEquals("image/gif", info.getDescription().getMimeType(0));
            Context context = RuntimeEnvironment.getApplication();
            // Reading the committed URI back through the content resolver must give the raw GIF
            // resource, byte for byte.
            assertArrayEquals(context.getResources().openRawResource(ChibirdHelper.stickerGifIDs[sticker]).readAllBytes(),
                    context.getContentResolver().openInputStream(info.getContentUri()).readAllBytes());
        }
    }

    @Test
    public void nextButtonSwitchesOrHides() {
        startInput("org.example.chat", "image/png");
        keyboard.onCreateInputView().findViewById(R.id.nextButton).performClick();
        // The click goes once through the proxy's switchToNextInputMethod.
        assertEquals(1, switches);

        // A view made after this gets false from the proxy.
        offerSwitch = false;
        View next = keyboard.onCreateInputView().findViewById(R.id.nextButton);
        assertEquals(View.INVISIBLE, next.getVisibility());
        assertFalse(next.isClickable());
    }

    @Test
    public void shareHintLinkOpensTheApp() {
        // A PNG share target and a field that takes no content give the share panel with the hint
        // link.
        installShareTarget("org.example.share", "image/png");
        startInput("org.example.share");
        TextView hint = keyboard.onCreateInputView().findViewById(R.id.shareText2);
        Spanned text = (Spanned) hint.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("share feature in the Chibird app",
                text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        links[0].onClick(hint);
        Intent started = shadowOf(keyboard).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void stickerSentToMessengerIsCleanedFromItsGallery() throws Exception {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // A sticker sent to a field of any other package schedules nothing when input finishes.
        startInput("org.example.chat", "image/png");
        keyboard.onCreateInputView().findViewById(R.id.two).performClick();
        keyboard.onFinishInput();
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        install(MESSENGER, "106.0");
        startInput(MESSENGER, "image/png");
        keyboard.onCreateInputView().findViewById(R.id.two).performClick();
        long before = System.currentTimeMillis();
        keyboard.onFinishInput();
        long after = System.currentTimeMillis();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The alarm is due 30 seconds after onFinishInput, with a window of a further 30 seconds.
        // With before at 1000 ms and after at 1005 ms, the trigger must fall between 31000 and
        // 31005.
        assertTrue(alarm.getTriggerAtMs() >= before + 30000 && alarm.getTriggerAtMs() <= after + 30000);
        assertEquals(30000, alarm.getWindowLengthMs());
        Intent cleanup = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(DeleteFromFacebookGalleryService.class.getName(), cleanup.getComponent().getClassName());

        // The cleanup works over Pictures/Messenger: files named like the keyboard's sticker
        // copies are removed, and others stay.
        File gallery = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Messenger");
        gallery.mkdirs();
        File copy = new File(gallery, ".chibirdinternalsticker1.png");
        File photo = new File(gallery, "received_123.jpg");
        assertTrue(copy.createNewFile() && photo.createNewFile());
        // Runs the saved intent through the service as the alarm would, with flags 0 and start id
        // 1.
        Robolectric.buildService(DeleteFromFacebookGalleryService.class, cleanup).create().startCommand(0, 1);
        assertFalse(copy.exists());
        assertTrue(photo.exists());
    }
}
