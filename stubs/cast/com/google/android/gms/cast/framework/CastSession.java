/* Stand-in for Google Cast's CastSession: a connection to one stand-in TV and its media client. */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public final class CastSession {
    private final CastDevice device;
    private final RemoteMediaClient client = new RemoteMediaClient();
    private boolean connected = true;

    CastSession(CastDevice device) { this.device = device; }

    public boolean isConnected() { return connected; }
    public CastDevice getCastDevice() { return device; }
    public RemoteMediaClient getRemoteMediaClient() { return client; }

    void end(boolean stopCasting) {
        connected = false;
        if (stopCasting) client.stop();
    }
}
