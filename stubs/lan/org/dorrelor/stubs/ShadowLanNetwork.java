/*
 * Host code for the tests: a Robolectric shadow of android.net.Network. Android's
 * Network.getAllByName calls InetAddress.getAllByNameOnNet, which the JVM lacks, so every
 * openConnection would fail; here it resolves with InetAddress.getAllByName. The rest of Android's
 * connection code stays in use.
 */
package org.dorrelor.stubs;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowLanNetwork extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        // This resolves through the JVM's resolver for any network, whereas Android asks this
        // network's DNS.
        return InetAddress.getAllByName(host);
    }
}
