package org.dorrelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicLong;

import org.dorrelor.stubs.HomeServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalServerDiscoveryTest {
    /**
     * A fixed nonce of 64 lowercase hex characters; its upper-case and 63-character variants are
     * refused.
     */
    private static final String NONCE = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    private final Application app = RuntimeEnvironment.getApplication();
    private HomeServer server;

    @Before
    public void setUp() throws Exception {
        Lan.requireTestNamespace();
        Lan.wifi(app);
        server = new HomeServer(Lan.SERVER, 80);
    }

    @After
    public void tearDown() { server.stop(); }

    /** Robolectric's clock stands still, so a run that accepts nothing ends only when cancelled. */
    private static LocalServerDiscovery.Cancellation within20Seconds() {
        long end = System.nanoTime() + 20_000_000_000L;
        return () -> System.nanoTime() > end;
    }

    /** Discovers until the server has answered and half a second more has passed. */
    private String discoverAfterAnswer(LocalServerDiscovery discovery) {
        // Holds the nanoTime of the first check that saw an answer; compareAndSet keeps only that
        // first time.
        AtomicLong answered = new AtomicLong();
        LocalServerDiscovery.Cancellation limit = within20Seconds();
        String found = discovery.discover(null, () -> {
            // Until the stub answers, only the 20 s limit cancels.
            if (server.answered() == 0) return limit.isCancelled();
            answered.compareAndSet(0, System.nanoTime());
            // After the first answer, discovery gets 0.5 s more before cancellation, so a null
            // result means the answer was refused, not unheard.
            return System.nanoTime() - answered.get() > 500_000_000L;
        });
        // Rules out a null that would only mean the stub was never reached.
        assertTrue(server.answered() > 0);
        return found;
    }

    @Test
    public void acceptsTheHomeServerThatSignsWithTheKey() throws Exception {
        // With no origin given, the subnet scan finds the stub on port 80 and returns its origin
        // without a port.
        assertEquals("http://10.77.0.2", new LocalServerDiscovery(app, server.publicKey()).discover(null, within20Seconds()));

        // The subnet scan knows only port 80: a server on another port is found when its origin is given first.
        HomeServer other = new HomeServer(Lan.SERVER, 8080);
        try {
            assertEquals("http://10.77.0.2:8080", new LocalServerDiscovery(app, other.publicKey()).discover("http://10.77.0.2:8080", within20Seconds()));
        } finally {
            other.stop();
        }
    }

    @Test
    public void refusesAServerWhoseProofIsWrong() throws Exception {
        // BuildInfo's key is not the stub's key, so the stub's signature cannot verify.
        assertNull(discoverAfterAnswer(new LocalServerDiscovery(app, BuildInfo.DISCOVERY_PUBLIC_KEY)));
        LocalServerDiscovery discovery = new LocalServerDiscovery(app, server.publicKey());
        // Each stub field breaks one part of its answer in turn. Resetting the previous field
        // first keeps a single fault per run.
        server.nonce = NONCE;
        assertNull(discoverAfterAnswer(discovery));
        server.nonce = null;
        server.address = "10.77.0.3";
        assertNull(discoverAfterAnswer(discovery));
        server.address = null;
        server.contentType = "text/html";
        assertNull(discoverAfterAnswer(discovery));
    }

    /** Each input that breaks a rule is refused even with a good signature over it. */
    @Test
    public void verifySignatureChecksItsInputsAndTheSignature() throws Exception {
        // A fresh 2048-bit RSA key signs, and verifySignature receives its public half.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair key = generator.generateKeyPair();
        StringBuilder longInstallation = new StringBuilder();
        while (longInstallation.length() < 129) longInstallation.append('a');

        // The baseline: every input is valid and the signature matches.
        assertTrue(signedAndVerified(key, NONCE, "172.16.0.5", 80, "ev-1"));
        // A null key is refused.
        assertFalse(LocalServerDiscovery.verifySignature(null, NONCE, "172.16.0.5", 80, "ev-1", sign(key, NONCE, "172.16.0.5", 80, "ev-1")));
        // A signature made over another address is refused.
        assertFalse(LocalServerDiscovery.verifySignature(key.getPublic(), NONCE, "172.16.0.6", 80, "ev-1", sign(key, NONCE, "172.16.0.5", 80, "ev-1")));
        // The nonce must be 64 lowercase hex characters; upper case and 63 characters both fail
        // even when signed.
        assertFalse(signedAndVerified(key, NONCE.toUpperCase(), "172.16.0.5", 80, "ev-1"));
        assertFalse(signedAndVerified(key, NONCE.substring(1), "172.16.0.5", 80, "ev-1"));
        assertFalse(signedAndVerified(key, NONCE, "8.8.8.8", 80, "ev-1"));
        // Ports 0 and 65536 lie outside 1 to 65535.
        assertFalse(signedAndVerified(key, NONCE, "172.16.0.5", 0, "ev-1"));
        assertFalse(signedAndVerified(key, NONCE, "172.16.0.5", 65536, "ev-1"));
        // An installation with a space, or one of 129 characters, is refused.
        assertFalse(signedAndVerified(key, NONCE, "172.16.0.5", 80, "ev 1"));
        assertFalse(signedAndVerified(key, NONCE, "172.16.0.5", 80, longInstallation.toString()));
    }

    /**
     * Builds the message verifySignature checks: the dorrelor-lan-v1 line, then the nonce,
     * address, port and installation, joined by newlines, encoded as UTF-8, signed with
     * SHA256withRSA and encoded as Base64.
     */
    private static String sign(KeyPair key, String nonce, String address, int port, String installation) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key.getPrivate());
        signer.update(("dorrelor-lan-v1\n" + nonce + "\n" + address + "\n" + port + "\n" + installation).getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    private static boolean signedAndVerified(KeyPair key, String nonce, String address, int port, String installation) throws Exception {
        return LocalServerDiscovery.verifySignature(key.getPublic(), nonce, address, port, installation, sign(key, nonce, address, port, installation));
    }

    @Test
    public void ipv4AndPrivateIpv4FollowTheirRules() {
        assertEquals(0x0a4d0002L, LocalServerDiscovery.ipv4("10.77.0.2"));
        assertEquals(0xffffffffL, LocalServerDiscovery.ipv4("255.255.255.255"));
        // -1 marks every bad form: null, a leading zero, an octet over 255, three or five parts,
        // and a leading space.
        for (String bad : new String[]{null, "10.077.0.2", "256.1.1.1", "10.77.0", "10.77.0.2.1", " 10.77.0.2"}) {
            assertEquals(bad, -1, LocalServerDiscovery.ipv4(bad));
        }
        // The edges of 10/8, 172.16/12 and 192.168/16 are inside; the addresses just past each
        // edge, checked next, are outside.
        for (String inside : new String[]{"10.0.0.0", "10.255.255.255", "172.16.0.0", "172.31.255.255", "192.168.0.0", "192.168.255.255"}) {
            assertTrue(inside, LocalServerDiscovery.privateIpv4(LocalServerDiscovery.ipv4(inside)));
        }
        for (String outside : new String[]{"9.255.255.255", "11.0.0.0", "172.15.255.255", "172.32.0.0", "192.167.255.255", "192.169.0.0"}) {
            assertFalse(outside, LocalServerDiscovery.privateIpv4(LocalServerDiscovery.ipv4(outside)));
        }
        // The parse failure value -1 is never private.
        assertFalse(LocalServerDiscovery.privateIpv4(-1));
    }
}
