/*
 * Helpers that put the test's ConnectivityManager on a Wi-Fi LAN and make sure that real probes
 * can reach only the private namespace the run creates. requireTestNamespace is called before wifi
 * in setUp. await steps the main looper while background threads work.
 */
package org.dorrelor.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The test LAN 10.77.0.0/24, which exists only in the network namespace that the test run makes. */
final class Lan {
    /**
     * The address the HomeServer stub listens on, in the same /24 that wifi gives the device.
     */
    static final String SERVER = "10.77.0.2";

    private Lan() {}

    /** Fails unless this JVM has only lo, with 10.77.0.1 on it, so no probe can leave the machine. */
    static void requireTestNamespace() throws Exception {
        // Any interface that is not loopback fails the test.
        for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            assertTrue("LAN testi yalnızca testin kendi ağ ad alanında çalışır: " + face.getName(), face.isLoopback());
        }
        assertNotNull("10.77.0.1 bu ad alanında yerel değil", NetworkInterface.getByInetAddress(InetAddress.getByName("10.77.0.1")));
    }

    /** Makes the active network a Wi-Fi LAN on which the device is 10.77.0.1/24. */
    static Network wifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(manager);
        // A connected Wi-Fi NetworkInfo makes getActiveNetwork return a network that the shadow
        // can then describe.
        shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadow.setNetworkCapabilities(network, capabilities);
        LinkProperties properties = new LinkProperties();
        // Places the device and SERVER in one /24.
        properties.addLinkAddress(new LinkAddress("10.77.0.1/24"));
        shadow.setLinkProperties(network, properties);
        return network;
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Sleeps 20 ms between idles so background threads can post their work. The deadline is
        // 20_000_000_000 ns, and the final assert fails on timeout.
        for (long end = System.nanoTime() + 20_000_000_000L; !condition.getAsBoolean() && System.nanoTime() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("zaman aşımı", condition.getAsBoolean());
    }
}
