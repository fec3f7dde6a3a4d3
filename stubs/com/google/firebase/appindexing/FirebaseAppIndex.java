// Stand-in for Firebase App Indexing's FirebaseAppIndex (the on-device index of Google Play services
// is a host that can't be had here). It keeps what update receives and completes the returned Task.
// See README.md.
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FirebaseAppIndex {

    private static final FirebaseAppIndex INSTANCE = new FirebaseAppIndex();

    /**
     * What this index holds: every item that update received, in order.
     */
    public final List<Indexable> indexed = new ArrayList<>();

    public static FirebaseAppIndex getInstance() {
        return INSTANCE;
    }

    /**
     * Records the items and succeeds at once, whereas the library's update writes to the Google
     * Play services index asynchronously.
     */
    public Task<Void> update(Indexable... indexables) {
        indexed.addAll(Arrays.asList(indexables));
        return Tasks.forResult(null);
    }
}
