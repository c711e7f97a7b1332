/*
 * Hosts the site in one WebView, lets the page's script send JSON requests to DorrelorCast and get
 * answers back, and switches the WebView between the public site and a home server origin found by
 * LocalServerDiscovery. onCreate wires these in order: the WebView and its permission hook, the
 * cast bridge, the first load of SITE, then a ServerScan and a ChangeWatcher that starts the scan
 * again when the network changes. A scan's outcome moves from ServerScan through ConnectionCheck
 * to ConnectionResult, which reloads the WebView. Camera and microphone requests go through
 * MediaPermissionPolicy, a dialog and Android's runtime permissions, and at most one of them waits
 * at a time.
 */
package org.dorrelor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * The site in a WebView, the page's bridge to DorrelorCast, the home server scan and the page's
 * camera and microphone requests.
 */
public class MainActivity extends Activity {
    /**
     * Loaded at start, and again whenever ConnectionResult receives null while a home server
     * origin was showing.
     */
    static final String SITE = "https://media-site.example/";
    /**
     * onRequestPermissionsResult ignores answers that carry any other request code.
     */
    private static final int MEDIA_PERMISSIONS = 1;
    /**
     * Bridge calls, scan outcomes and network changes are all posted here, so they run on the main
     * looper. onDestroy empties its queue.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    WebView web;
    DorrelorCast cast;
    /** Built in onCreate with BuildInfo's key unless a test has set it before. */
    LocalServerDiscovery discovery;
    /**
     * One ServerScan lives as long as the activity. Each rescan calls its start() again, and
     * onDestroy cancels it.
     */
    ServerScan scan;
    /**
     * The same instance is registered in onCreate and unregistered in onDestroy.
     */
    ChangeWatcher watcher;
    /** The home server origin that the WebView uses, or null while it shows the public site. */
    String origin;
    /** The page's camera or microphone request that waits for the dialog or Android's answer. */
    private PermissionRequest waiting;

    /**
     * The order matters: the WebView must exist before the answer callback and the bridge refer to
     * it, and discovery must be set before scan.start(), which reads its network fingerprint at
     * once. Each DorrelorCast answer is pushed into the page on the UI thread by calling
     * window.dorrelorCastReceive, but only if the page has defined it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets the page start media playback without a user gesture.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // With a WebViewClient set, links load inside this WebView rather than in another app.
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) { onMediaRequest(request); }
        });
        // The answer string is spliced into the script as it is, so it must already be valid
        // script text such as a JSON object.
        cast = new DorrelorCast(this, answer -> runOnUiThread(() ->
            web.evaluateJavascript("window.dorrelorCastReceive && window.dorrelorCastReceive(" + answer + ");", null)));
        // The page reaches this object as window.DorrelorCast.
        web.addJavascriptInterface(new Bridge(), "DorrelorCast");
        setContentView(web);
        web.loadUrl(SITE);
        if (discovery == null) discovery = new LocalServerDiscovery(this, BuildInfo.DISCOVERY_PUBLIC_KEY);
        scan = new ServerScan();
        scan.start();
        watcher = new ChangeWatcher();
        ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).registerDefaultNetworkCallback(watcher);
    }

    /**
     * The scan is cancelled first, so a worker that finishes late finds isScanCancelled true and
     * changes nothing. Removing every handler callback drops posted bridge requests, scan finishes
     * and network checks before DorrelorCast and the WebView are destroyed.
     */
    @Override
    protected void onDestroy() {
        scan.cancel();
        ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(watcher);
        handler.removeCallbacksAndMessages(null);
        cast.destroy();
        web.destroy();
        super.onDestroy();
    }

    /**
     * Back walks the WebView's history first and leaves the activity only when no earlier page
     * exists.
     */
    @Override
    public void onBackPressed() {
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    /** The page calls request(json) on the WebView's bridge thread; DorrelorCast runs on the main thread. */
    public final class Bridge {
        /**
         * Malformed JSON is dropped silently, so the page gets no answer for it. Parsing happens
         * here, and only the parsed object crosses to the main thread.
         */
        @JavascriptInterface
        public void request(String json) {
            final JSONObject request;
            try { request = new JSONObject(json); } catch (Exception malformed) { return; }
            handler.post(() -> cast.request(request));
        }
    }

    /**
     * A request that the policy does not map (null) is denied at once. If Android already holds
     * every mapped permission, the page gets all the resources it asked for without a dialog. For
     * example, VIDEO plus AUDIO with CAMERA and RECORD_AUDIO both held is granted immediately.
     * Otherwise the request becomes the waiting one and a non-cancelable dialog is shown.
     */
    void onMediaRequest(PermissionRequest request) {
        String[] permissions = MediaPermissionPolicy.permissionsFor(request.getResources());
        if (permissions == null) { request.deny(); return; }
        boolean granted = true;
        // &= keeps granted false once any single permission is missing.
        for (String permission : permissions) granted &= checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        if (granted) { request.grant(request.getResources()); return; }
        // One request waits at a time; an older one is denied.
        answerWaiting(false);
        waiting = request;
        // The null button listeners are replaced once the dialog is shown. setCancelable(false)
        // keeps a back press or outside tap from closing the dialog and leaving the request
        // unanswered.
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("Kamera ve mikrofon")
            .setMessage("Site kamerana veya mikrofonuna erişmek istiyor. Devam etmek için Android izni gerekiyor.")
            .setPositiveButton("İzin ver", null)
            .setNegativeButton("Vazgeç", null)
            .setCancelable(false)
            .create();
        // AlertDialog buttons exist only after the dialog is shown, so the click listener is
        // attached from the show listener.
        dialog.setOnShowListener(new MainActivityPermissionShowListener(this, dialog, permissions));
        dialog.show();
    }

    /** The buttons get their own click listener, so a click no longer closes the dialog by itself. */
    void onPermissionDialogShow(AlertDialog dialog, String[] permissions, DialogInterface shown) {
        // One listener serves both buttons; onPermissionDialogClick tells them apart by the
        // clicked view.
        MainActivityPermissionClickListener listener = new MainActivityPermissionClickListener(this, dialog, permissions);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(listener);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(listener);
    }

    /**
     * On Allow, the waiting request stays open until onRequestPermissionsResult answers it. On
     * Cancel, it is denied here.
     */
    void onPermissionDialogClick(AlertDialog dialog, String[] permissions, View view) {
        dialog.dismiss();
        if (view == dialog.getButton(AlertDialog.BUTTON_POSITIVE)) requestPermissions(permissions, MEDIA_PERMISSIONS);
        else answerWaiting(false);
    }

    /**
     * The page is granted only when every result is PERMISSION_GRANTED. For example, CAMERA
     * granted but RECORD_AUDIO denied gives false, and the whole request is denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != MEDIA_PERMISSIONS) return;
        // An interrupted request comes back with no results, and is denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
        answerWaiting(granted);
    }

    /**
     * waiting is cleared before the answer, so each request is answered at most once. When nothing
     * waits, the call does nothing, which is why onMediaRequest can call it unconditionally.
     */
    private void answerWaiting(boolean grant) {
        PermissionRequest request = waiting;
        waiting = null;
        if (request == null) return;
        if (grant) request.grant(request.getResources());
        else request.deny();
    }

    /**
     * Runs LocalServerDiscovery off the main thread. index numbers the scans: a newer scan or
     * cancel stops the older ones, and only the newest one's outcome reaches the WebView.
     */
    final class ServerScan {
        /**
         * Created once per ServerScan and reused by every later scan.
         */
        final ConnectionCheck check = new ConnectionCheck();
        final ConnectionResult result = new ConnectionResult();
        /** The fingerprint of the network that the newest scan started on. */
        String fingerprint;
        /**
         * Raised under the lock by each start; a scan whose number no longer matches counts as
         * cancelled.
         */
        private int index;
        /**
         * Set by cancel and never cleared, so after onDestroy every scan, old or new, counts as
         * cancelled.
         */
        private boolean cancelled;
        /**
         * The origin found by the newest scan, handed from the worker thread to onScanFinished
         * under the lock.
         */
        private String accepted;

        /**
         * Takes a new number, records the current fingerprint and runs discovery on a daemon
         * thread, probing the origin in use first. The worker stores its result only if it is
         * still the newest scan, then posts the finish to the main thread. There it is checked
         * again, because a newer scan or a cancel may have come in between.
         */
        void start() {
            final int current;
            synchronized (this) { current = ++index; }
            fingerprint = discovery.networkFingerprint();
            // The origin in use is probed again first.
            final String inUse = origin;
            // A local copy, so the worker keeps the discovery object that was set when the scan
            // began.
            final LocalServerDiscovery discovery = MainActivity.this.discovery;
            Thread thread = new Thread(() -> {
                // discover can stop early once isScanCancelled(current) becomes true.
                String found = discovery.discover(inUse, new MainActivityServerScanCancellation(this, current));
                synchronized (ServerScan.this) { if (current == index) accepted = found; }
                handler.post(new MainActivityServerScanRunnable(this, current, found != null));
            }, "dorrelor-server-scan");
            // As a daemon, a scan that is still probing never keeps the process alive.
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * The parameter shadows the field. With scans 1 and 2 started, isScanCancelled(1) is true,
         * and isScanCancelled(2) is false until cancel is called.
         */
        synchronized boolean isScanCancelled(int index) { return cancelled || index != this.index; }

        synchronized void cancel() { cancelled = true; }

        /**
         * Runs on the main thread and ignores stale or cancelled scans. A found origin goes on to
         * ConnectionCheck. Finding nothing sends null to ConnectionResult, which returns the
         * WebView to SITE if it was showing a home server.
         */
        void onScanFinished(int index, boolean found) {
            String url;
            synchronized (this) {
                if (isScanCancelled(index)) return;
                url = accepted;
            }
            if (found) check.start(index, url);
            else result.onConnectionResult(null);
        }

        /** Between a found origin and the WebView: the WebView's cookie store must take the origin. */
        final class ConnectionCheck {
            void start(int index, String url) {
                String path = Uri.parse(url).getPath();
                // Whether the url lies in DorrelorCast's "/server/transformers prime/" library.
                boolean transformers = path != null && path.startsWith("/server/transformers prime/");
                // The callback learns whether the cookie store accepted the dorrelor_app cookie
                // for the found URL.
                CookieManager.getInstance().setCookie(url, "dorrelor_app=" + BuildInfo.VERSION_CODE,
                    new MainActivityConnectionCheckCallback(this, index, url, transformers, result));
            }

            /**
             * The scan number is checked again because the cookie callback arrives later. Only an
             * explicit TRUE lets the origin through; false or null sends null onward.
             */
            void onConnectionChecked(int index, String url, boolean transformers, ConnectionResult result, Boolean accepted) {
                if (isScanCancelled(index)) return;
                result.onConnectionResult(Boolean.TRUE.equals(accepted) ? url : null);
            }
        }
    }

    /** Takes the outcome of a scan: the origin to load, or null for the public site. */
    final class ConnectionResult {
        /**
         * Loads only when the target changes. The same origin, or null while the public site is
         * already showing, leaves the page alone, so repeated scans cause no reload.
         */
        void onConnectionResult(String accepted) {
            if (accepted == null ? origin == null : accepted.equals(origin)) return;
            origin = accepted;
            web.loadUrl(accepted != null ? accepted : SITE);
        }
    }

    /** Hears the default network change, and scans again when the LAN's fingerprint differs. */
    final class ChangeWatcher extends ConnectivityManager.NetworkCallback {
        @Override public void onAvailable(Network network) { changed(); }
        @Override public void onLost(Network network) { changed(); }
        @Override public void onLinkPropertiesChanged(Network network, LinkProperties properties) { changed(); }

        /**
         * Network callbacks arrive off the main thread; posting moves the check to the main
         * thread, where scan.fingerprint is written.
         */
        private void changed() { handler.post(new MainActivityScanChangedRunnable(this)); }

        /**
         * Rescans only when the fingerprint differs from the one the newest scan started on, so
         * updates on the same LAN start no new scan.
         */
        void onChanged() {
            if (!discovery.networkFingerprint().equals(scan.fingerprint)) scan.start();
        }
    }
}
