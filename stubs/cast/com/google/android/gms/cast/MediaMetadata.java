/* Stand-in for Google Cast's MediaMetadata: the media's type and its string fields. */
package com.google.android.gms.cast;

import java.util.HashMap;

/**
 * putString takes any key, unlike Cast's, which rejects null or empty keys.
 */
public final class MediaMetadata {
    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";

    private final int mediaType;
    private final HashMap<String, String> values = new HashMap<String, String>();

    public MediaMetadata(int mediaType) { this.mediaType = mediaType; }

    public void putString(String key, String value) { values.put(key, value); }
    public String getString(String key) { return values.get(key); }
}
