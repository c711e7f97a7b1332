/*
 * Stand-in for Google Cast's SessionManager: selecting a TV's route starts a CastSession on it, and
 * selecting another route or endCurrentSession ends it, each told to the listeners.
 */
package com.google.android.gms.cast.framework;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;

public final class SessionManager {
    private final MediaRouter router;
    private final ArrayList<SessionManagerListener<CastSession>> listeners = new ArrayList<SessionManagerListener<CastSession>>();
    private CastSession current;
    private int sessions;

    SessionManager(MediaRouter router, MediaRouteSelector selector) {
        this.router = router;
        router.addCallback(selector, new MediaRouter.Callback() {
            @Override public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                // The session starts at once inside the route callback, with no failure path,
                // whereas Cast connects to the device asynchronously and may report
                // onSessionStartFailed.
                if (!route.isDefault()) start(route);
            }
            @Override public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) { end(true); }
        }, 0);
    }

    public void addSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> type) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> type) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() { return current; }

    /** With stopCasting the TV also drops what it plays. */
    public void endCurrentSession(boolean stopCasting) {
        end(stopCasting);
        router.selectRoute(router.getDefaultRoute());
    }

    /** A copy, so a listener may add or remove listeners while it is told. */
    private ArrayList<SessionManagerListener<CastSession>> listeners() {
        return new ArrayList<SessionManagerListener<CastSession>>(listeners);
    }

    private void start(MediaRouter.RouteInfo route) {
        CastSession session = new CastSession(new CastDevice(route.getName()));
        for (SessionManagerListener<CastSession> listener : listeners()) listener.onSessionStarting(session);
        current = session;
        String id = String.valueOf(++sessions);
        for (SessionManagerListener<CastSession> listener : listeners()) listener.onSessionStarted(session, id);
    }

    private void end(boolean stopCasting) {
        CastSession session = current;
        if (session == null) return;
        for (SessionManagerListener<CastSession> listener : listeners()) listener.onSessionEnding(session);
        current = null;
        session.end(stopCasting);
        for (SessionManagerListener<CastSession> listener : listeners()) listener.onSessionEnded(session, 0);
    }
}
