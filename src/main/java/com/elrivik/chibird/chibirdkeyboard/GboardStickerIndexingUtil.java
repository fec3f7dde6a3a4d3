/*
 * Builds one sticker pack entry and fifteen sticker entries with the Firebase App Indexing
 * builders, links them in both directions, and submits all sixteen in a single update call. The
 * only method is static and keeps no state; the caller supplies the activity and the index
 * instance. Every image is a content URI under the same provider authority, so that provider has
 * to serve icon.png and sticker0.png through sticker14.png. Indexing is asynchronous: the method
 * returns before the task finishes. When the task succeeds the activity's reportStickersIndexed is
 * called; when it fails only a stack trace is printed.
 */
package com.elrivik.chibird.chibirdkeyboard;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Indexables;
import com.google.firebase.appindexing.builders.StickerBuilder;
import com.google.firebase.appindexing.builders.StickerPackBuilder;

// Class that sets up the App Indexing related to the stickers
public class GboardStickerIndexingUtil {

    /*
    Builds the sticker pack and its stickers and indexes them,
    reporting back to the activity once indexing succeeds
     */
    public static void setStickers(final MainActivity context,
                                   FirebaseAppIndex firebaseAppIndex) {
        // Writes a trace line to standard output on every call, which is separate from the Android
        // log.
        System.out.println("Setting the stickers");

        // The pack builder has to exist before any sticker, because each sticker passes it to
        // setIsPartOf. The pack's own list of stickers can only be attached after all fifteen
        // sticker builders are created.
        StickerPackBuilder stickerPack =
                Indexables.stickerPackBuilder()
                .setName("Chibird and Penguin Stickers")
                .setImage("content://com.elrivik.chibird.chibirdkeyboard.ChibirdStickerProvider/icon.png")
                .setUrl("chibirdstickers://sticker/pack/0")
                .setDescription("The chibird sticker pack! Woo!");

        StickerBuilder sticker0 =
                Indexables.stickerBuilder()
                .setName("Excited Penguin")
                .setImage("content://com.elrivik.chibird.chibirdkeyboard.ChibirdStickerProvider/sticker0.png")
                .setUrl("chibirdstickers://sticker/0")
                .setDescription("An excited penguin with flags")
                .put("keywords", new String[] {"excited", "yay", "flag", "cheers", "yay", "penguin",
                        "chibird", "cute"})
                .setIsPartOf(stickerPack);

        StickerBuilder sticker1 =
                Indexables.stickerBuilder()
                .setName("Flower Chibird")
                .setImage("content://com.elrivik.chibird.chibirdkeyboard.ChibirdStickerProvider/sticker1.png")
                .setUrl("chibirdstickers://sticker/1")
                .setDescription("A happy Chibird with pink flowers around it")
                .put("keywords", new String[]{"yay", "happy", "flower", "sounds good", "love", "awesome",
                        "chibird", "cute"})
                .setIsPartOf(stickerPack);

        StickerBuilder sticker2 =
                Indexables.stickerBuilder()
                .setName("Thumbs Up Penguin")
                .setImage("content://com.elrivik.chibird.chibirdkeyboard.ChibirdStickerProvider/sticker2.png")
                .setUrl("chibirdstickers://sticker/2")
                .setDescription("A penguin winking with a thumbs up")
                .put("keywords", new String[]{"thumbs up", "good job", "nice", "yes", "yea", "awesome", "cute",
                        "penguin", "chibird"})
                .setIsPartOf(stickerPack);

        StickerBuilder sticker3 =
                Indexables.stickerBuilder()
                .setName("Sleepy Chibird")
                .setImage("content://com.elrivik.chibird.chibirdkeyboard.ChibirdStickerProvider/sticker3.png")
                .setUrl("chibirdstickers://sticker/3")
                .setDescription("A Chibird on a pillow with a nightcap and small penguin plush saying \"Zzz…\"")
                .put("keywords", new String[]{"sleepy", "sleep", "night", "zzz", "good night", "cute",
                        "chibird", "penguin"})
                .setIsPartOf(stickerPack);

        StickerBuilder sticker4 =
                Indexables.stickerBuilder()
                .setName("Love Penguin")
                .setImage("content://com.elrivik.chibird.chibirdkeyboard.ChibirdStickerProvider/sticker4.png")
                .setUrl("chibirdstickers://sticker/4")
                .setDescription("A penguin with arms out and heart eyes")
                .put("keywords", new String[]{"love", "love you", "heart", "cute", "penguin", "chibird"})
                .setIsPartOf(stickerPack);

        StickerBuilder sticker5 =
                Indexables.stickerBuilder()
                .setName("Joke Chibird")
                .setImage("content://com.elrivik.chibird.chibirdkeyboard.ChibirdStickerProvider/sticker5.png")
                .setUrl("chibirdstickers://sticker/5")
                .setDescription("A Chibird winking with one arm out pointing")
                .put("keywords", new String[]{"haha", "lol", "ha", "funny", "chibird", "cute"})
                .setIsPartOf(stickerPack);

        StickerBuilder sticker6 =
                Indexables.stickerBuilder()
                .setName("Hungry Penguin")
                .setImage("content://com.elrivik.chibird.chibirdkeyboard.ChibirdStickerProvider/sticker6.png")
                .setUrl("chibirdstickers://sticker/6")
                .setDescription("A penguin eating a fish with a pile of fish")
                .put("keywords", new String[]{"hungry", "eat", "food", "fish", "blush", "happy", "chibird",
                        "cute", "penguin"})
                .setIsPartOf(stickerPack);

        // The description ends with a trailing space, and that space is indexed as part of the
        // text.
        StickerBuilder sticker7 =
                Indexables.stickerBuilder()
                .setName("Hmm Chibird")
                .setImage("content://com.elrivik.chibird.chibirdkeyboard.ChibirdStickerProvider/sticker7.png")
                .setUrl("chibirdstickers://sticker/7")
                .setDescription("A Chibird with arms folded on hips and straight eyebrows ")
                .put("keywords", new String[]{"what", "no", "hmm", "chibird", "cute"})
                .setIsPartOf(stickerPack);

        StickerBuilder sticker8 =
                Indexables.stickerBuilder()
                .setName("Sad Penguin")
                .setImage("content://com.elrivik.chibird.chibirdkeyboard.ChibirdStickerProvider/sticker8.png")
                .setUrl("chibirdstickers://sticker/8")
                .setDescription("A crying penguin with a puddle of tears and a raincloud overhead")
                .put("keywords", new String[]{"sad", "cry", "penguin", "chibird", "cute", "rain", "no",
                        "sorry", "aww", "bye", "miss you"})
                .setIsPartOf(stickerPack);

        StickerBuilder sticker9 =
                Indexables.stickerBuilder()
                .setName("Scared Chibird")
                .setImage("content://com.elrivik.chibird.chibirdkeyboard.ChibirdStickerProvider/sticker9.png")
                .setUrl("chibirdstickers://sticker/9")
                .setDescription("A Chibird with an exclamation point and scared expression")
                .put("keywords", new String[]{"scared", "shocked", "Ahh", "oh", "omg", "chibird", "cute",
                        "surprised"})
                .setIsPartOf(stickerPack);

        StickerBuilder sticker10 =
                Indexables.stickerBuilder()
                .setName("Sparkle Penguin")
                .setImage("content://com.elrivik.chibird.chibirdkeyboard.ChibirdStickerProvider/sticker10.png")
                .setUrl("chibirdstickers://sticker/10")
                .setDescription("A penguin with big sparkly eyes and sparkles around it")
                .put("keywords", new String[]{"please", "thanks", "thank you", "yes", "yay", "cute",
                        "sparkle", "penguin", "chibird"})
                .setIsPartOf(stickerPack);

        StickerBuilder sticker11 =
                Indexables.stickerBuilder()
                .setName("Tired Chibird")
                .setImage("content://com.elrivik.chibird.chibirdkeyboard.ChibirdStickerProvider/sticker11.png")
                .setUrl("chibirdstickers://sticker/11")
                .setDescription("A flat chibird with sleepy eyes and a sigh bubble")
                .put("keywords", new String[]{"sigh", "tired", "sleep", "cute", "chibird"})
                .setIsPartOf(stickerPack);

        StickerBuilder sticker12 =
                Indexables.stickerBuilder()
                .setName("Angry Penguin")
                .setImage("content://com.elrivik.chibird.chibirdkeyboard.ChibirdStickerProvider/sticker12.png")
                .setUrl("chibirdstickers://sticker/12")
                .setDescription("An angry penguin with a smoking fish on its head")
                .put("keywords", new String[]{"angry", "mad", "grr", "no", "penguin", "chibird", "cute"})
                .setIsPartOf(stickerPack);

        StickerBuilder sticker13 =
                Indexables.stickerBuilder()
                .setName("Confused Chibird")
                .setImage("content://com.elrivik.chibird.chibirdkeyboard.ChibirdStickerProvider/sticker13.png")
                .setUrl("chibirdstickers://sticker/13")
                .setDescription("A confused Chibird with \"?!\" over its head")
                .put("keywords", new String[]{"confused", "what", "uh", "uhh", "?", "cute", "chibird"})
                .setIsPartOf(stickerPack);

        StickerBuilder sticker14 =
                Indexables.stickerBuilder()
                .setName("Dot Penguin")
                .setImage("content://com.elrivik.chibird.chibirdkeyboard.ChibirdStickerProvider/sticker14.png")
                .setUrl("chibirdstickers://sticker/14")
                .setDescription("A neutral penguin with ellipses \"...\"")
                .put("keywords", new String[]{"what", "ok", "cute", "um", "umm", "uh", "...", "chibird",
                        "penguin"})
                .setIsPartOf(stickerPack);

        // Completes the two-way link: each sticker already names the pack through setIsPartOf, and
        // this call gives the pack all fifteen stickers. To add a sticker you need a new builder,
        // an argument here, and a matching build() in the array below. If any of the three is
        // missing, the pack and the index disagree.
        stickerPack.setHasSticker(sticker0, sticker1, sticker2, sticker3, sticker4, sticker5,
                sticker6, sticker7, sticker8, sticker9, sticker10, sticker11, sticker12, sticker13, sticker14);

        // The pack is built only after setHasSticker, so the built pack carries its sticker
        // references. The array holds the pack first and then sticker0 to sticker14, sixteen
        // Indexables in all, and they are sent together in one update.
        Indexable[] stickers = {
                stickerPack.build(),
                sticker0.build(),
                sticker1.build(),
                sticker2.build(),
                sticker3.build(),
                sticker4.build(),
                sticker5.build(),
                sticker6.build(),
                sticker7.build(),
                sticker8.build(),
                sticker9.build(),
                sticker10.build(),
                sticker11.build(),
                sticker12.build(),
                sticker13.build(),
                sticker14.build()};

        // Index the sticker and sticker pack to App Indexing
        Task<Void> task = firebaseAppIndex.update(stickers);
        // This listener is added without an executor, so by the Task API it runs on the main
        // thread after the update finishes. The method has returned by then.
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // The anonymous listener keeps a reference to the activity until the task
                // completes. On success this is the only way the activity learns that the stickers
                // are in the index.
                context.reportStickersIndexed();
            }
        });
        // Success and failure listeners are both registered on the same task, and only one of them
        // fires for a given update.
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // A failure is only printed. The activity is never called, so from its side a
                // failed update looks the same as one still in progress.
                e.printStackTrace();
            }
        });
    }
}
