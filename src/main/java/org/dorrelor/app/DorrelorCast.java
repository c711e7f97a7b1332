/*
 * Turns JSON requests into Google Cast actions and answers each through the callback with a JSON
 * object tagged with the request's requestId, or with an empty requestId for unprompted status
 * pushes. Every request first passes through ensure(), which starts the shared CastContext lazily,
 * queues requests until it is ready, then replays them. A scan registers an active MediaRouter
 * callback that is removed 30 seconds after the latest scan. A connect validates the media URL,
 * picks a listed route and keeps the request in pending until a started session lets load() send
 * the media, or until a timeout or failure answers it. destroy() marks the object closed and drops
 * timers, listeners and queued work.
 */
package org.dorrelor.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Google Cast discovery, connection and playback control, reported as JSON objects to a callback.
 * Owns Cast setup and state; callbacks from the Cast SDK and the handler are expected on the main
 * thread, so the fields are not locked.
 */
public final class DorrelorCast {
    private final Activity activity;
    private final Consumer<JSONObject> callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Passed to CastContext.getSharedInstance for its initialization work, and shut down by
     * destroy().
     */
    private final ExecutorService initExecutor = Executors.newSingleThreadExecutor();
    /**
     * Requests that arrived before the CastContext was ready, kept in arrival order; they are
     * replayed on success, or each is answered with an error on failure.
     */
    private final ArrayList<JSONObject> waiting = new ArrayList<JSONObject>();
    private CastContext cast;
    private MediaRouter router;
    private MediaRouteSelector selector;
    /**
     * The one connect in progress, set once a route is chosen and cleared by load's result, the
     * timeout or a session failure; while it is set, a second connect is refused.
     */
    private JSONObject pending;
    /**
     * True while the routes callback is registered with active scanning, so a repeated scan does
     * not register it twice.
     */
    private boolean discovering;
    /**
     * Guards against starting a second getSharedInstance call while one is still running.
     */
    private boolean initializing;
    /**
     * Set only by destroy(); it stops further queuing and makes a late initialization result be
     * ignored.
     */
    private boolean closed;

    /**
     * Every route addition, removal or change pushes a fresh device list through changed().
     */
    private final MediaRouter.Callback routes = new MediaRouter.Callback() {
        @Override public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) { changed(); }
        @Override public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) { changed(); }
        @Override public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) { changed(); }
    };

    /**
     * Posted for 25 seconds when a connect starts; if no load result arrives first, the pending
     * request gets this error.
     */
    private final Runnable connectTimeout = () -> fail("TV bağlantısı zaman aşımına uğradı. Tekrar dene.");
    /**
     * Does nothing when no scan is registered, which lets scan, stop_scan and destroy all call it.
     */
    private final Runnable stopScan = () -> {
        if (router != null && discovering) {
            router.removeCallback(routes);
            discovering = false;
        }
    };

    public DorrelorCast(Activity activity, Consumer<JSONObject> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Both a started and a resumed session try load(), because a connect may be waiting for either
     * one; failures answer the pending connect, and other lifecycle steps only push status.
     */
    private final SessionManagerListener<CastSession> listener = new SessionManagerListener<CastSession>() {
        @Override public void onSessionStarted(CastSession session, String id) { load(); changed(); }
        @Override public void onSessionResumed(CastSession session, boolean wasSuspended) { load(); changed(); }
        @Override public void onSessionSuspended(CastSession session, int reason) { changed(); }
        @Override public void onSessionEnding(CastSession session) {}
        @Override public void onSessionEnded(CastSession session, int error) { changed(); }
        @Override public void onSessionResumeFailed(CastSession session, int error) {
            fail("TV bağlantısına devam edilemedi.");
        }
        @Override public void onSessionStartFailed(CastSession session, int error) {
            fail("TV bağlantısı kurulamadı.");
        }
        @Override public void onSessionStarting(CastSession session) {}
        @Override public void onSessionResuming(CastSession session, String id) {}
    };

    /**
     * Returns true only when the CastContext is ready. Otherwise it queues the request (unless
     * closed) and starts initialization at most once; the queued request is answered later, either
     * replayed through request() on success or given an error by initializationFailed().
     */
    private boolean ensure(JSONObject request) {
        if (cast != null) return true;
        if (closed) return false;
        waiting.add(request);
        if (initializing) return false;
        initializing = true;
        try {
            CastContext.getSharedInstance(activity, initExecutor)
                .addOnSuccessListener(instance -> {
                    // A result that arrives after destroy() is ignored, so no session listener is
                    // attached to a closed object.
                    if (closed) return;
                    cast = instance;
                    router = MediaRouter.getInstance(activity);
                    selector = cast.getMergedSelector();
                    cast.getSessionManager().addSessionManagerListener(listener, CastSession.class);
                    initializing = false;
                    // The queue is copied and cleared before replay; each replayed request now
                    // passes ensure() because cast is set.
                    ArrayList<JSONObject> queued = new ArrayList<JSONObject>(waiting);
                    waiting.clear();
                    for (JSONObject value : queued) request(value);
                })
                .addOnFailureListener(ignored -> initializationFailed());
        } catch (Exception exception) {
            // An exception thrown while starting initialization is handled the same way as a
            // failed task.
            initializationFailed();
        }
        return false;
    }

    /**
     * Resetting initializing while cast stays null lets the next request retry initialization from
     * the start.
     */
    private void initializationFailed() {
        initializing = false;
        ArrayList<JSONObject> queued = new ArrayList<JSONObject>(waiting);
        waiting.clear();
        for (JSONObject value : queued) {
            error(value.optString("requestId"), "Chromecast başlatılamadı. Google Play Hizmetlerini ve Wi-Fi bağlantını kontrol et.");
        }
    }

    private JSONObject object() { return new JSONObject(); }

    /**
     * Adds the requestId to the response and hands it to the callback; exceptions from either step
     * are swallowed.
     */
    private void emit(String requestId, JSONObject response) {
        try { response.put("requestId", requestId); callback.accept(response); } catch (Exception ignored) {}
    }

    private void error(String requestId, String message) {
        try { emit(requestId, object().put("error", true).put("message", message)); } catch (Exception ignored) {}
    }

    private CastSession session() {
        return cast == null ? null : cast.getSessionManager().getCurrentCastSession();
    }

    /**
     * Builds {devices: [...], active: {...} or null}. It reads router and selector, so it is only
     * reached after initialization, since the listeners that call changed() are registered only
     * then. Default, disabled and non-matching routes are left out.
     */
    private JSONObject status() throws Exception {
        JSONArray devices = new JSONArray();
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (route.isDefault() || !route.isEnabled() || !route.matchesSelector(selector)) continue;
            devices.put(object()
                .put("id", route.getId())
                .put("name", route.getName())
                .put("type", "chromecast")
                .put("model", "Google Cast"));
        }
        JSONObject result = object().put("devices", devices);
        CastSession session = session();
        // The active entry takes its id from the router's selected route and its name from the
        // connected Cast device.
        result.put("active", session != null && session.isConnected()
            ? object()
                .put("id", router.getSelectedRoute().getId())
                .put("name", session.getCastDevice().getFriendlyName())
                .put("controls", new JSONArray(new String[]{"play", "pause", "stop"}))
            : JSONObject.NULL);
        return result;
    }

    /**
     * An empty requestId marks an unprompted update, and a status that cannot be built is dropped
     * silently.
     */
    private void changed() {
        try { emit("", status()); } catch (Exception ignored) {}
    }

    /**
     * Handles the actions scan, status, stop_scan, control and connect; any other action, and any
     * exception, is answered with the generic initialization error.
     */
    public void request(JSONObject request) {
        String requestId = request.optString("requestId");
        try {
            if (!ensure(request)) return;
            String action = request.optString("action");
            if (action.equals("scan")) {
                if (!discovering) {
                    router.addCallback(selector, routes, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
                    discovering = true;
                }
                // Each scan restarts the 30-second timer, so a scan at 0 s and another at 20 s
                // keep discovery running until 50 s.
                handler.removeCallbacks(stopScan);
                handler.postDelayed(stopScan, 30000);
                emit(requestId, status());
                return;
            }
            if (action.equals("status")) {
                emit(requestId, status());
                return;
            }
            if (action.equals("stop_scan")) {
                stopScan.run();
                emit(requestId, object());
                return;
            }
            if (action.equals("control")) {
                CastSession session = session();
                // Without a connected session the exception falls to the catch below and is
                // answered with the generic error.
                if (session == null || !session.isConnected()) throw new IllegalStateException();
                String command = request.optString("command");
                // Passing true to endCurrentSession also stops casting on the receiver, not only
                // the local session.
                if (command.equals("stop")) cast.getSessionManager().endCurrentSession(true);
                else if (command.equals("pause")) session.getRemoteMediaClient().pause();
                else if (command.equals("play")) session.getRemoteMediaClient().play();
                else throw new IllegalArgumentException();
                emit(requestId, object());
                return;
            }
            if (!action.equals("connect")) throw new IllegalArgumentException();
            // Only one connect may run at a time; a second one is refused without touching the
            // first.
            if (pending != null) { error(requestId, "Bir bağlantı işlemi zaten sürüyor."); return; }
            Uri uri = Uri.parse(request.optString("url"));
            String path = uri.getPath();
            // A URL is accepted only if it uses https, the one allowed host and the default port,
            // with no user info, query or fragment, a path without "/../", and a path under one of
            // the listed prefixes or matching a rendition file. Such a file is 64 lowercase hex
            // characters followed by a 3- or 4-digit .mp4 name: ".../720.mp4" passes, ".../72.mp4"
            // fails.
            if (!"https".equals(uri.getScheme()) ||
                !"media-site.example".equals(uri.getHost()) ||
                uri.getPort() != -1 ||
                uri.getUserInfo() != null ||
                uri.getQuery() != null ||
                uri.getFragment() != null ||
                path == null ||
                path.contains("/../") ||
                (!path.startsWith("/server/films/") &&
                    !path.startsWith("/server/anime/") &&
                    !path.startsWith("/server/transformers prime/") &&
                    !path.matches("/media-renditions/[a-f0-9]{64}/[0-9]{3,4}\\.mp4"))) {
                throw new IllegalArgumentException();
            }
            MediaRouter.RouteInfo target = null;
            // A route is matched by id with the same filters that status() uses, so only a listed
            // device can be chosen; if several match, the last one wins.
            for (MediaRouter.RouteInfo route : router.getRoutes()) {
                if (route.getId().equals(request.optString("id")) && !route.isDefault() && route.isEnabled() && route.matchesSelector(selector)) target = route;
            }
            if (target == null) { error(requestId, "Cihaz listesi değişti. Yeniden tara."); return; }
            // pending is set before the timeout is posted and the route is selected, so session
            // callbacks that follow can find it.
            pending = request;
            handler.postDelayed(connectTimeout, 25000);
            // If already connected to that route, the media loads at once; otherwise selecting the
            // route starts a session whose listener calls load().
            if (target.isSelected() && session() != null && session().isConnected()) load();
            else router.selectRoute(target);
        } catch (Exception exception) {
            error(requestId, "Chromecast başlatılamadı. Google Play Hizmetlerini ve Wi-Fi bağlantını kontrol et.");
        }
    }

    /**
     * Does nothing without a pending request and a connected session, leaving the connect to wait
     * for the session listener or the timeout.
     */
    private void load() {
        JSONObject request = pending;
        CastSession session = session();
        if (request == null || session == null || !session.isConnected()) return;
        try {
            String title = request.optString("title", "Dorrelor");
            // Titles are cut to their first 160 characters.
            if (title.length() > 160) title = title.substring(0, 160);
            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            metadata.putString(MediaMetadata.KEY_TITLE, title);
            String mime = request.optString("mime", "video/mp4");
            MediaInfo media = new MediaInfo.Builder(request.getString("url"))
                .setContentType(mime.startsWith("video/") ? mime : "video/mp4")
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setMetadata(metadata).build();
            // The position, in seconds, is clamped to 0..86400 and then converted to milliseconds:
            // 90.5 gives 90500, -5 gives 0, and 100000 gives 86400000.
            long position = (long) (Math.max(0, Math.min(86400, request.optDouble("position", 0))) * 1000);
            MediaLoadRequestData loadRequest = new MediaLoadRequestData.Builder()
                .setMediaInfo(media).setCurrentTime(position).setAutoplay(true).build();
            session.getRemoteMediaClient().load(loadRequest).setResultCallback(result -> {
                // A result for a request that is no longer pending (it timed out, or was answered
                // by a failure) is ignored.
                if (pending != request) return;
                pending = null;
                handler.removeCallbacks(connectTimeout);
                if (result.getStatus().isSuccess()) {
                    try { emit(request.optString("requestId"), status()); } catch (Exception exception) {
                        error(request.optString("requestId"), "Cihaz durumuna erişilemiyor.");
                    }
                } else {
                    error(request.optString("requestId"), "TV videoyu açamadı. Düşük bir çözünürlük hazırlayıp tekrar dene.");
                }
            });
        } catch (Exception exception) {
            // Any exception while building or sending the load answers the pending request and
            // clears it.
            fail("TV bağlantısı tamamlanamadı.");
        }
    }

    /**
     * Does nothing when no connect is pending; otherwise it clears pending and cancels the timeout
     * before answering, so the request is answered only once.
     */
    private void fail(String message) {
        JSONObject request = pending;
        if (request != null) {
            String requestId = request.optString("requestId");
            pending = null;
            handler.removeCallbacks(connectTimeout);
            error(requestId, message);
        }
    }

    public void destroy() {
        closed = true;
        stopScan.run();
        // Removes every posted runnable, including the scan stop and the connect timeout.
        handler.removeCallbacksAndMessages(null);
        if (cast != null) cast.getSessionManager().removeSessionManagerListener(listener, CastSession.class);
        // Queued requests are dropped without being answered.
        waiting.clear();
        initExecutor.shutdownNow();
        pending = null;
    }
}
