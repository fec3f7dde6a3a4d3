// Stand-in for Firebase App Indexing's Indexables (the on-device index of Google Play services is a
// host that can't be had here). See README.md.
package com.google.firebase.appindexing.builders;

public final class Indexables {

    private Indexables() {
    }

    public static StickerPackBuilder stickerPackBuilder() {
        return new StickerPackBuilder();
    }

    public static StickerBuilder stickerBuilder() {
        return new StickerBuilder();
    }
}
