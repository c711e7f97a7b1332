/*
 * Stand-in for Google Cast's CastContext, which needs Google Play services and a Chromecast. It has
 * nothing to load, so its setup succeeds at once; the given executor is not needed.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

public final class CastContext {
    private static CastContext shared;

    private final Context context;
    private final MediaRouteSelector selector = new MediaRouteSelector.Builder().addControlCategory(MediaRouter.CAST_CATEGORY).build();
    private final SessionManager sessions;

    private CastContext(Context context) {
        this.context = context;
        sessions = new SessionManager(MediaRouter.getInstance(context), selector);
    }

    /** One instance per application, like the router it listens to. */
    public static synchronized CastContext getSharedInstance(Context context) {
        // Any thread may call this, unlike Cast's, which must be called on the main thread.
        Context application = context.getApplicationContext();
        if (shared == null || shared.context != application) shared = new CastContext(application);
        return shared;
    }

    public static Task<CastContext> getSharedInstance(Context context, Executor executor) {
        return new Task<CastContext>(getSharedInstance(context));
    }

    public MediaRouteSelector getMergedSelector() { return selector; }

    public SessionManager getSessionManager() { return sessions; }
}
