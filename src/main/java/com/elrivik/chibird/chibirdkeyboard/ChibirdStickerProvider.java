/*
 * Maps the last path segment of a content URI to one of ChibirdHelper's internal image files and
 * opens that file read-only, while every other provider operation does nothing. openFile fills
 * ChibirdHelper's static file fields on first use, so it works even when no other code has
 * prepared them yet.
 */
package com.elrivik.chibird.chibirdkeyboard;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

// Serves the images that GboardStickerIndexingUtil indexes (icon.png, sticker0.png..sticker14.png)
// from the helper's internal copies, so that Gboard can read them.
public class ChibirdStickerProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Nothing is prepared at creation, because the files are set up lazily in openFile.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The keyboard may never have run, so the copies are made here when missing.
        if (ChibirdHelper.iconImage == null) ChibirdHelper.setUpFilesInternal(getContext());

        String name = uri.getLastPathSegment();
        File file = null;
        if ("icon.png".equals(name)) {
            file = ChibirdHelper.iconImage;
        } else if (name != null && name.matches("sticker\\d{1,2}\\.png")) {
            // Skips the seven letters of "sticker", so sticker12.png gives "12", which is index
            // 12.
            int index = Integer.parseInt(name.substring(7, name.indexOf('.')));
            // An index past the end of imageFiles leaves file null, so the name is refused; the
            // tests expect this for sticker15.png.
            if (index < ChibirdHelper.imageFiles.length) file = ChibirdHelper.imageFiles[index];
        }
        if (file == null) throw new FileNotFoundException("No sticker image " + uri);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI is reported as PNG, even a name that openFile would refuse.
        return "image/png";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
