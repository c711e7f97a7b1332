/*
 * Stand-in for Google Cast's RemoteMediaClient: the TV keeps what was loaded and whether it plays.
 * The TV plays MP4 and WebM video; a load of any other content type fails, and the load's result
 * reaches the caller later, on the main thread, as a Chromecast's does.
 */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Arrays;
import java.util.List;

public final class RemoteMediaClient {
    private static final List<String> PLAYABLE = Arrays.asList("video/mp4", "video/webm");
    /** Cast's status code for a load that the receiver could not play. */
    private static final int LOAD_FAILED = 2103;

    private MediaInfo media;
    private long position;
    private boolean playing;

    public interface MediaChannelResult {
        Status getStatus();
    }

    public PendingResult<MediaChannelResult> load(MediaLoadRequestData request) {
        MediaInfo info = request.getMediaInfo();
        boolean playable = info != null && PLAYABLE.contains(info.getContentType());
        if (playable) {
            media = info;
            position = request.getCurrentTime();
            playing = Boolean.TRUE.equals(request.getAutoplay());
        }
        final Status status = new Status(playable ? Status.SUCCESS : LOAD_FAILED);
        return new PendingResult<MediaChannelResult>(() -> status);
    }

    /**
     * Nothing is returned here, unlike Cast, whose play, pause and stop each return a
     * PendingResult.
     */
    public void play() { playing = media != null; }

    public void pause() { playing = false; }

    public void stop() {
        media = null;
        playing = false;
    }

    public MediaInfo getMediaInfo() { return media; }
    /**
     * The position stays where the load put it, while Cast's estimate advances as the media plays.
     */
    public long getApproximateStreamPosition() { return position; }
    public boolean isPlaying() { return playing; }
}
