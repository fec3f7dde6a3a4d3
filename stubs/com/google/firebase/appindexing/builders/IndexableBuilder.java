// Stand-in for Firebase App Indexing's IndexableBuilder (the on-device index of Google Play services
// is a host that can't be had here). See README.md.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Indexable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects an item's properties under their names; build makes the Indexable that holds them.
 */
public abstract class IndexableBuilder<T extends IndexableBuilder<T>> {

    /**
     * A built item: its type ("Sticker" or "StickerPack") and its properties. A property that
     * names other items holds their urls.
     */
    public static final class Thing implements Indexable {
        public final String type;
        public final Map<String, Object> properties;

        Thing(String type, Map<String, Object> properties) {
            this.type = type;
            this.properties = properties;
        }
    }

    private final String type;
    final Map<String, Object> properties = new LinkedHashMap<>();

    IndexableBuilder(String type) {
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    T put(String key, Object value) {
        properties.put(key, value);
        return (T) this;
    }

    public T put(String key, String... values) {
        return put(key, (Object) values);
    }

    public T setName(String name) {
        return put("name", (Object) name);
    }

    public T setImage(String url) {
        return put("image", (Object) url);
    }

    public T setUrl(String url) {
        return put("url", (Object) url);
    }

    public T setDescription(String description) {
        return put("description", (Object) description);
    }

    /**
     * Returns a Thing whose type and properties the tests read directly, with nested builders
     * replaced by their urls; the library's build returns an Indexable that exposes neither.
     */
    public final Indexable build() {
        Map<String, Object> built = new LinkedHashMap<>(properties);
        for (Map.Entry<String, Object> entry : built.entrySet()) {
            if (entry.getValue() instanceof IndexableBuilder<?>[]) {
                IndexableBuilder<?>[] items = (IndexableBuilder<?>[]) entry.getValue();
                String[] urls = new String[items.length];
                for (int i = 0; i < items.length; i++) urls[i] = items[i].url();
                entry.setValue(urls);
            } else if (entry.getValue() instanceof IndexableBuilder<?>) {
                entry.setValue(((IndexableBuilder<?>) entry.getValue()).url());
            }
        }
        return new Thing(type, built);
    }

    private String url() {
        return (String) properties.get("url");
    }
}
