package com.elrivik.chibird.chibirdkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsMainActivityWhichAsksForStorage() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.elrivik.chibird.chibirdkeyboard");
        assertNotNull(launch);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    @Config(qualifiers = "land")
    public void keyboardInLandscape() {
        ChibirdKeyboard keyboard = Robolectric.buildService(ChibirdKeyboard.class).create().get();
        View view = keyboard.onCreateInputView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.scrollView).getVisibility());
    }
}
