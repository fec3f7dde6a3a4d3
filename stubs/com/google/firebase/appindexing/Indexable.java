// Stand-in for Firebase App Indexing's Indexable (the on-device index of Google Play services is a
// host that can't be had here). See README.md.
package com.google.firebase.appindexing;

/**
 * One item for the on-device index, made by a builder from {@code builders.Indexables}.
 */
public interface Indexable {
}
