/*
 * Checks the sticker index that MainActivity writes on launch and the images
 * ChibirdStickerProvider serves for it. The stub FirebaseAppIndex records what update receives, so
 * the tests read the built items back. Idling the main looper lets the task's listeners run before
 * the preference flag is checked.
 */
package com.elrivik.chibird.chibirdkeyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.IndexableBuilder.Thing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GboardStickerTest {

    /**
     * The prefix of the image URLs in the index, which the provider answers through the content
     * resolver.
     */
    static final String AUTHORITY = "content://com.elrivik.chibird.chibirdkeyboard.ChibirdStickerProvider/";

    private static boolean indexedFlag(MainActivity activity) {
        // MainActivity sets this flag only once indexing succeeds, and the flag stops a later
        // launch from indexing again.
        return activity.getPreferences(Context.MODE_PRIVATE).getBoolean("stickersIndexed", false);
    }

    @Test
    public void launchIndexesOnePackAndFifteenStickersOnce() {
        List<Indexable> index = FirebaseAppIndex.getInstance().indexed;
        // The stub index is one static instance for the whole process, so items left by other
        // tests are dropped first.
        index.clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // One pack and fifteen stickers, with the pack first.
        assertEquals(16, index.size());
        Thing pack = (Thing) index.get(0);
        assertEquals("StickerPack", pack.type);
        assertEquals(AUTHORITY + "icon.png", pack.properties.get("image"));
        assertEquals(15, ((String[]) pack.properties.get("hasSticker")).length);
        for (int i = 1; i <= 15; i++) {
            Thing sticker = (Thing) index.get(i);
            assertEquals("Sticker", sticker.type);
            assertEquals(AUTHORITY + "sticker" + (i - 1) + ".png", sticker.properties.get("image"));
            // The stub's build turns each builder reference into that builder's url, so each
            // sticker is linked to the pack by url.
            assertEquals(pack.properties.get("url"), sticker.properties.get("isPartOf"));
        }
        assertTrue(indexedFlag(activity));

        // The flag is now set, so this launch adds nothing.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(16, index.size());
    }

    @Test
    public void failedIndexingStoresNothing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing the flag makes the next setStickers call index again, this time against an
        // index whose update fails.
        activity.getPreferences(Context.MODE_PRIVATE).edit().clear().commit();

        GboardStickerIndexingUtil.setStickers(activity, new FirebaseAppIndex() {
            @Override
            public Task<Void> update(Indexable... indexables) {
                return Tasks.forException(new IllegalStateException("index unavailable"));
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(indexedFlag(activity));
    }

    @Test
    public void providerServesTheIndexedImages() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        // Index 3 of the provider's files must hold this raw image.
        assertArrayEquals(context.getResources().openRawResource(R.raw.sticker_sleepchibirdsmb).readAllBytes(),
                resolver.openInputStream(Uri.parse(AUTHORITY + "sticker3.png")).readAllBytes());
        assertArrayEquals(context.getResources().openRawResource(R.raw.chibird_icon).readAllBytes(),
                resolver.openInputStream(Uri.parse(AUTHORITY + "icon.png")).readAllBytes());
        // sticker15.png lies past the fifteen stickers, and sticker3.gif fails the .png pattern.
        for (String unknown : new String[] {"sticker15.png", "sticker3.gif"}) {
            try {
                resolver.openInputStream(Uri.parse(AUTHORITY + unknown));
                fail(unknown);
            } catch (FileNotFoundException expected) {
                // unknown names are not served
            }
        }
    }
}
