/*
 * A start-only service that makes one pass over the public Pictures directory, looking for an
 * entry named exactly Messenger. It deletes the files there whose names begin with the internal
 * sticker prefix, then stops.
 */
package com.elrivik.chibird.chibirdkeyboard;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;

// Deletes the sticker copies that Messenger saves into Pictures/Messenger
public class DeleteFromFacebookGalleryService extends Service{

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is only started, as the keyboard's PendingIntent does.
        throw new UnsupportedOperationException("Should not bind to");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int ret = super.onStartCommand(intent, flags, startId);

        File fileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (fileDir != null) {
            File[] files = fileDir.listFiles();

            File fbFolder = null;
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if((files[i].getName().equals("Messenger"))) {
                        fbFolder = files[i];
                    }
                }
            }

            if (fbFolder != null) {
                files = fbFolder.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        // Only direct children are checked, and delete results are ignored, so a
                        // file that cannot be removed is simply left in place.
                        if (files[i].getName().startsWith(".chibirdinternalsticker"))
                            files[i].delete();
                    }
                }
            }
        }

        // Stops after the single pass, so each alarm runs the scan once.
        stopSelf();
        return ret;
    }
}
