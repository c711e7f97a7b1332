/*
 * Each test starts a HomeServer on the test address, lets MainActivity scan for it, and watches
 * the WebView's loaded URL and whether scans are cancelled. Tests that keep the built-in key see
 * every proof refused, so their scans run until cancelled, and network-active events from
 * Robolectric's ConnectivityManager shadow drive rescans.
 */
package org.dorrelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.dorrelor.stubs.HomeServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** MainActivity's scan for the home server, on the test LAN with the stand-in server on it. */
@RunWith(RobolectricTestRunner.class)
public class ServerScanTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    /**
     * JUnit builds a new instance per test, and get() before setup returns the not yet created
     * activity, so a test can set discovery first.
     */
    private final MainActivity activity = controller.get();
    private HomeServer server;

    @Before
    public void setUp() throws Exception {
        Lan.requireTestNamespace();
        // Port 80 is HTTP's default, which is why the expected origin carries no port.
        server = new HomeServer(Lan.SERVER, 80);
    }

    @After
    public void tearDown() {
        // The cancellation test destroys the activity itself, so only a live one is destroyed
        // here.
        if (!activity.isDestroyed()) controller.destroy();
        server.stop();
    }

    private String loaded() { return shadowOf(activity.web).getLastLoadedUrl(); }

    @Test
    public void aScanOnStartLeadsTheWebViewToTheHomeServer() throws Exception {
        Lan.wifi(app);
        // This is set before setup so that the scan started on create checks proofs with this
        // server's key.
        activity.discovery = new LocalServerDiscovery(app, server.publicKey());
        controller.setup();

        Lan.await(() -> "http://10.77.0.2".equals(loaded()));
        assertEquals("http://10.77.0.2", activity.origin);
    }

    @Test
    public void aNetworkChangeWithANewFingerprintScansAgain() throws Exception {
        activity.discovery = new LocalServerDiscovery(app, server.publicKey());
        controller.setup();
        assertEquals("", activity.scan.fingerprint);

        Lan.wifi(app);
        // Robolectric's shadow tells the registered network-active listeners, and with Wi-Fi now
        // up the fingerprint no longer matches the empty one, so a second scan runs.
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(true);
        Lan.await(() -> "http://10.77.0.2".equals(loaded()));

        // The same network again: no third scan starts.
        MainActivityServerScanCancellation second = new MainActivityServerScanCancellation(activity.scan, 2);
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(true);
        shadowOf(Looper.getMainLooper()).idle();
        // A newer scan cancels the older one, as the next test shows, so a live second scan proves
        // no third began.
        assertFalse(second.isCancelled());
    }

    @Test
    public void aNewerScanOrDestroyCancelsTheOlderOne() throws Exception {
        // BuildInfo's key: the stand-in server is refused, so each scan runs until it is cancelled.
        Lan.wifi(app);
        controller.setup();
        MainActivityServerScanCancellation first = new MainActivityServerScanCancellation(activity.scan, 1);
        assertFalse(first.isCancelled());

        activity.scan.start();
        MainActivityServerScanCancellation second = new MainActivityServerScanCancellation(activity.scan, 2);
        assertTrue(first.isCancelled());
        assertFalse(second.isCancelled());
        // The older scan's outcome is ignored.
        new MainActivityServerScanRunnable(activity.scan, 1, false).run();
        assertEquals("https://media-site.example/", loaded());

        controller.destroy();
        assertTrue(second.isCancelled());
        // Destroy must also let the scan threads end: each one named dorrelor-server-scan gets up
        // to 10 seconds.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!thread.getName().equals("dorrelor-server-scan")) continue;
            thread.join(10_000);
            assertFalse(thread.isAlive());
        }
    }
}
