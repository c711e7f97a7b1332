/*
 * Stand-in for androidx.mediarouter's MediaRouter (served only as an AAR, and useless without Google
 * Play services and a Chromecast). Only the members that DorrelorCast calls, plus addCastDevice and
 * removeCastDevice, through which a test or the start example puts a TV on the stand-in's network.
 */
package androidx.mediarouter.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
    /** The control category of the routes that lead to a Cast device. */
    public static final String CAST_CATEGORY = "com.google.android.gms.cast.CATEGORY_CAST";

    private static MediaRouter shared;

    private final Context context;
    private final RouteInfo defaultRoute;
    private final ArrayList<RouteInfo> routes = new ArrayList<RouteInfo>();
    private final ArrayList<Callback> callbacks = new ArrayList<Callback>();
    private RouteInfo selected;

    private MediaRouter(Context context) {
        this.context = context;
        defaultRoute = new RouteInfo("DEFAULT_ROUTE", "Telefon", Collections.<String>emptyList());
        routes.add(defaultRoute);
        selected = defaultRoute;
    }

    /** One router per application, so every new application starts with an empty network. */
    public static synchronized MediaRouter getInstance(Context context) {
        // Any thread may call this, unlike androidx, which throws IllegalStateException off the
        // main thread.
        Context application = context.getApplicationContext();
        if (shared == null || shared.context != application) shared = new MediaRouter(application);
        return shared;
    }

    public List<RouteInfo> getRoutes() { return new ArrayList<RouteInfo>(routes); }

    public RouteInfo getDefaultRoute() { return defaultRoute; }

    public RouteInfo getSelectedRoute() { return selected; }

    /**
     * The selector and flags are ignored, so every callback hears of every route, unlike androidx,
     * which passes a callback only the events of routes that match its selector.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    public void removeCallback(Callback callback) { callbacks.remove(callback); }

    public void selectRoute(RouteInfo route) {
        // A null route is ignored silently here, while androidx throws IllegalArgumentException
        // for it.
        if (route == selected || !routes.contains(route)) return;
        RouteInfo previous = selected;
        selected = route;
        for (Callback callback : new ArrayList<Callback>(callbacks)) {
            callback.onRouteUnselected(this, previous);
            callback.onRouteChanged(this, previous);
            callback.onRouteSelected(this, route);
            callback.onRouteChanged(this, route);
        }
    }

    /** A TV with this id and name joins the network. */
    public RouteInfo addCastDevice(String id, String name) {
        RouteInfo route = new RouteInfo(id, name, Collections.singletonList(CAST_CATEGORY));
        routes.add(route);
        for (Callback callback : new ArrayList<Callback>(callbacks)) callback.onRouteAdded(this, route);
        return route;
    }

    /** The TV leaves the network; a session on it ends. */
    public void removeCastDevice(RouteInfo route) {
        if (route == selected) selectRoute(defaultRoute);
        if (!routes.remove(route)) return;
        for (Callback callback : new ArrayList<Callback>(callbacks)) callback.onRouteRemoved(this, route);
    }

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {}
        public void onRouteRemoved(MediaRouter router, RouteInfo route) {}
        public void onRouteChanged(MediaRouter router, RouteInfo route) {}
        public void onRouteSelected(MediaRouter router, RouteInfo route) {}
        public void onRouteUnselected(MediaRouter router, RouteInfo route) {}
    }

    public final class RouteInfo {
        private final String id;
        private final String name;
        private final List<String> categories;

        RouteInfo(String id, String name, List<String> categories) {
            this.id = id;
            this.name = name;
            this.categories = categories;
        }

        public String getId() { return id; }
        public String getName() { return name; }
        public boolean isDefault() { return this == defaultRoute; }
        /** A route is enabled while its device is on the network. */
        public boolean isEnabled() { return routes.contains(this); }
        public boolean isSelected() { return this == selected; }

        public boolean matchesSelector(MediaRouteSelector selector) {
            for (String category : categories) if (selector.hasControlCategory(category)) return true;
            return false;
        }
    }
}
