// Stand-in for Firebase App Indexing's StickerPackBuilder (the on-device index of Google Play
// services is a host that can't be had here). See README.md.
package com.google.firebase.appindexing.builders;

public final class StickerPackBuilder extends IndexableBuilder<StickerPackBuilder> {

    StickerPackBuilder() {
        super("StickerPack");
    }

    public StickerPackBuilder setHasSticker(StickerBuilder... stickers) {
        return put("hasSticker", stickers);
    }
}
