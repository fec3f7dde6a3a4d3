/*
 * Checks the manifest wiring. The launcher intent opens MainActivity, which asks for storage at
 * once. The input method service is declared with its bind permission and draws the sticker grid,
 * with a layout for each orientation.
 */
package com.elrivik.chibird.chibirdkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsMainActivityWhichAsksForStorage() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.elrivik.chibird.chibirdkeyboard");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Index 1 of the request is READ_EXTERNAL_STORAGE, the same order MainActivityTest.STORAGE
        // uses.
        assertEquals(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
    }

    @Test
    public void inputMethodShowsTheGridInBothOrientations() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Input methods are found by this action, and GET_META_DATA loads each service's metadata
        // along with it.
        List<ResolveInfo> ims = pm.queryIntentServices(new Intent("android.view.InputMethod"), PackageManager.GET_META_DATA);
        assertEquals(ChibirdKeyboard.class.getName(), ims.get(0).serviceInfo.name);
        // Only a caller holding BIND_INPUT_METHOD, in practice the system, may bind the keyboard.
        assertEquals(android.Manifest.permission.BIND_INPUT_METHOD, ims.get(0).serviceInfo.permission);

        ChibirdKeyboard keyboard = Robolectric.buildService(ChibirdKeyboard.class).create().get();
        // With no input started, the keyboard shows the grid.
        View portrait = keyboard.onCreateInputView();
        assertEquals(View.VISIBLE, portrait.findViewById(R.id.scrollView).getVisibility());
        assertNotNull(portrait.findViewById(R.id.row5));

        RuntimeEnvironment.setQualifiers("+land");
        // Once the qualifiers change, the same service makes its next view from the landscape
        // layout.
        View landscape = keyboard.onCreateInputView();
        assertEquals(View.VISIBLE, landscape.findViewById(R.id.scrollView).getVisibility());
        assertNull(landscape.findViewById(R.id.row4));
        // Landscape fits five stickers per row, so there are three rows and no row4, while
        // portrait reaches row5.
        assertEquals(5, ((android.view.ViewGroup) landscape.findViewById(R.id.row1)).getChildCount());
    }
}
