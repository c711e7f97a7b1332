/* Stand-in for Google Cast's MediaInfo: what is sent to the TV (the Cast SDK is not served as a jar). */
package com.google.android.gms.cast;

/**
 * Builder accepts a null or empty content ID, unlike the Cast SDK's, which throws
 * IllegalArgumentException.
 */
public final class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String contentId;
    private String contentType;
    private int streamType;
    private MediaMetadata metadata;

    private MediaInfo(String contentId) { this.contentId = contentId; }

    public String getContentId() { return contentId; }
    public String getContentType() { return contentType; }
    public MediaMetadata getMetadata() { return metadata; }

    public static final class Builder {
        private final MediaInfo media;

        public Builder(String contentId) { media = new MediaInfo(contentId); }

        public Builder setContentType(String contentType) { media.contentType = contentType; return this; }
        public Builder setStreamType(int streamType) { media.streamType = streamType; return this; }
        public Builder setMetadata(MediaMetadata metadata) { media.metadata = metadata; return this; }
        public MediaInfo build() { return media; }
    }
}
