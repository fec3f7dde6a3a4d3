// Stand-in for Firebase App Indexing's StickerBuilder (the on-device index of Google Play services
// is a host that can't be had here). See README.md.
package com.google.firebase.appindexing.builders;

public final class StickerBuilder extends IndexableBuilder<StickerBuilder> {

    StickerBuilder() {
        super("Sticker");
    }

    public StickerBuilder setIsPartOf(StickerPackBuilder stickerPack) {
        return put("isPartOf", stickerPack);
    }
}
