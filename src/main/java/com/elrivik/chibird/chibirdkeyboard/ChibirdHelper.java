package com.elrivik.chibird.chibirdkeyboard;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.RawRes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ChibirdHelper {

    private static File imagesDir = null;
    private static File imagesDirExt = null;

    /**
     * Each array holds one File per sticker position, so its size must be at least the length of
     * the ID arrays.
     */
    public static File[] imageFiles = new File[15];
    public static File[] imageFilesJpg = new File[15];
    public static File[] imageFilesGif = new File[15];
    public static File[] imageFilesExt = new File[15];
    public static File iconImage = null;

    public static final int[] stickerIDs = {
        R.raw.sticker_excitementsm,
        R.raw.sticker_flowerychibirdsm,
        R.raw.sticker_thumbsupsm,
        R.raw.sticker_sleepchibirdsmb,
        R.raw.sticker_lovesm,
        R.raw.sticker_jokechibirdsm,
        R.raw.sticker_hungrysm,
        R.raw.sticker_hmmmchibirdsm,
        R.raw.sticker_sadsm,
        R.raw.sticker_scaredchibirdsm,
        R.raw.sticker_sparklepenguin,
        R.raw.sticker_tiredchibird,
        R.raw.sticker_angersm,
        R.raw.sticker_confusedchibirdsm,
        R.raw.sticker_dotpenguin
    };

    public static final int[] stickerJpgIDs = {
            R.raw.sticker_excitementsmjpg,
            R.raw.sticker_flowerychibirdsmjpg,
            R.raw.sticker_thumbsupsmjpg,
            R.raw.sticker_sleepchibirdsmbjpg,
            R.raw.sticker_lovesmjpg,
            R.raw.sticker_jokechibirdsmjpg,
            R.raw.sticker_hungrysmjpg,
            R.raw.sticker_hmmmchibirdsmjpg,
            R.raw.sticker_sadsmjpg,
            R.raw.sticker_scaredchibirdsmjpg,
            R.raw.sticker_sparklepenguinjpg,
            R.raw.sticker_tiredchibirdjpg,
            R.raw.sticker_angersmjpg,
            R.raw.sticker_confusedchibirdsmjpg,
            R.raw.sticker_dotpenguinjpg
    };

    public static final int[] stickerGifIDs = {
            R.raw.sticker_excitementsmgif,
            R.raw.sticker_flowerychibirdsmgif,
            R.raw.sticker_thumbsupsmgif,
            R.raw.sticker_sleepchibirdsmbgif,
            R.raw.sticker_lovesmgif,
            R.raw.sticker_jokechibirdsmgif,
            R.raw.sticker_hungrysmgif,
            R.raw.sticker_hmmmchibirdsmgif,
            R.raw.sticker_sadsmgif,
            R.raw.sticker_scaredchibirdsmgif,
            R.raw.sticker_sparklepenguingif,
            R.raw.sticker_tiredchibirdgif,
            R.raw.sticker_angersmgif,
            R.raw.sticker_confusedchibirdsmgif,
            R.raw.sticker_dotpenguingif
    };

    public static boolean setUpFilesInternal(Context c) {
        //Import image asset
        imagesDir = new File(c.getFilesDir(), "chibird_pics");
        // Needed before any copy, since FileOutputStream does not create missing parent
        // directories.
        imagesDir.mkdirs();

        // The three ID arrays are indexed with the length of stickerIDs, so all three must list
        // the same stickers in the same order.
        for (int i = 0; i < stickerIDs.length; i++) {
            // The leading dot hides the file, and the index in the name keeps each file tied to
            // its array position.
            imageFiles[i] = getFileForResource(c, stickerIDs[i], imagesDir, ".chibirdinternalsticker" + i + ".png");
        }

        for (int i = 0; i < stickerIDs.length; i++) {
            imageFilesJpg[i] = getFileForResource(c, stickerJpgIDs[i], imagesDir, ".chibirdinternalsticker" + i + ".jpg");
        }

        for (int i = 0; i < stickerIDs.length; i++) {
            imageFilesGif[i] = getFileForResource(c, stickerGifIDs[i], imagesDir, ".chibirdinternalsticker" + i + ".gif");
        }

        iconImage = getFileForResource(c, R.raw.chibird_icon, imagesDir, ".icon.png");

        // Returns true even when some copies failed.
        return true;
    }

    public static boolean setUpFilesExternal(Context c) {
        //Import image asset
        imagesDirExt = new File(Environment.getExternalStoragePublicDirectory("Chibird"), "chibird_pics");
        imagesDirExt.mkdirs();

        // Gallery apps that honour .nomedia skip this folder.
        File noMedia = new File(imagesDirExt, ".nomedia");

        //Make it so the gallery apps don't show the folder

        boolean created = false;
        OutputStream fos = null;
        try {
            // Does nothing if the file is already there.
            noMedia.createNewFile();
        } catch (IOException e) {
            created = false;
        } finally {
            if(created) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    //Unable to close stream
                }
            }
        }

        for (int i = 0; i < stickerIDs.length; i++) {
            // Only the PNG set is copied here, and these names carry no leading dot.
            imageFilesExt[i] = getFileForResource(c, stickerIDs[i], imagesDirExt, "sticker" + i + ".png");
        }

        return true;
    }

    /**
     * Helper method to copy a raw resource to a local file, if the local file doesn't already exist
     * This will only chain synchronous actions (no greater than O(n)).
     * @param context - A Context object for retrieving the raw resource
     * @param res - The R.raw.* reference to a resource
     * @param outputDir - A File object representing themdirectory to place the output object.
     * @param filename - The name of the output file.
     * @return The File object for the output file, or null if the copy failed.
     */
    private static File getFileForResource(@NonNull Context context, @RawRes int res, @NonNull File outputDir, @NonNull String filename) {
        // Get streams ready, plus a temporary object for shuffling data.
        final File outputFile = new File(outputDir, filename);
        // The copy is written under this name and gets the final one only when it is whole.
        final File partFile = new File(outputDir, filename + ".part");
        // The copy is skipped when a file of that name already exists, so an existing file is
        // reused as is and a changed resource is only picked up under a new name or after the old
        // file is deleted.
        if (!outputFile.exists()) {
            // With 4096-byte chunks, a 10000-byte resource is copied in three reads: 4096, 4096
            // and 1808 bytes.
            final byte[] buffer = new byte[4096];
            InputStream resourceReader = null;
            try {
                // Open reader and writer
                resourceReader = context.getResources().openRawResource(res);
                OutputStream dataWriter = null;
                try {
                    dataWriter = new FileOutputStream(partFile);

                    // Transfer bytes from in to out
                    int len;
                    // read gives -1 at the end of the stream, which ends the loop.
                    while ((len = resourceReader.read(buffer)) > 0) {
                        dataWriter.write(buffer, 0, len);
                    }

                } finally {
                    if (dataWriter != null) {
                        dataWriter.flush();
                        dataWriter.close();
                    }
                }
                // A copy cut short never gets the final name, so a later run makes it again.
                if (!partFile.renameTo(outputFile)) return null;

            } catch (IOException ex) {
                // Null tells the caller this sticker has no file, so the arrays filled from here
                // can hold null entries.
                return null;
            } finally {
                if (resourceReader != null) {
                    try {
                        resourceReader.close();
                    } catch (IOException iox) {
                        // A return in finally replaces any earlier result, so a failed close
                        // yields null even after a full copy.
                        return null;
                    }
                }
            }
        }
        return outputFile;
    }
}
