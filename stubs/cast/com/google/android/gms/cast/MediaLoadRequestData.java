/* Stand-in for Google Cast's MediaLoadRequestData: the media, the start position in ms and autoplay. */
package com.google.android.gms.cast;

public final class MediaLoadRequestData {
    private MediaInfo mediaInfo;
    private long currentTime;
    /**
     * Left unset, this stays null and the TV here stays paused, while Cast's autoplay defaults to
     * true.
     */
    private Boolean autoplay;

    public MediaInfo getMediaInfo() { return mediaInfo; }
    public long getCurrentTime() { return currentTime; }
    public Boolean getAutoplay() { return autoplay; }

    public static final class Builder {
        private final MediaLoadRequestData request = new MediaLoadRequestData();

        public Builder setMediaInfo(MediaInfo mediaInfo) { request.mediaInfo = mediaInfo; return this; }
        public Builder setCurrentTime(long currentTime) { request.currentTime = currentTime; return this; }
        public Builder setAutoplay(Boolean autoplay) { request.autoplay = autoplay; return this; }
        public MediaLoadRequestData build() { return request; }
    }
}
