/*
 * Stand-in for the Dorrelor home server on the LAN: a small HTTP server that answers
 * GET /index.php?p=app_discovery&nonce=... with the JSON proof that LocalServerDiscovery checks,
 * signed with an RSA key of its own; publicKey() hands out that key's public half (X.509, Base64).
 * The fields contentType, nonce and address, when set, replace what an honest server sends and signs.
 */
package org.dorrelor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

public final class HomeServer {
    public volatile String contentType = "application/json";
    public volatile String nonce;
    public volatile String address;

    private final KeyPair key;
    private final HttpServer server;
    private final AtomicInteger answered = new AtomicInteger();

    public HomeServer(String host, int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        key = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/index.php", this::answer);
        server.start();
    }

    public String publicKey() { return Base64.getEncoder().encodeToString(key.getPublic().getEncoded()); }

    /** How many proofs it has sent. */
    public int answered() { return answered.get(); }

    public void stop() { server.stop(0); }

    private void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String given = null;
        for (String pair : query == null ? new String[0] : query.split("&")) if (pair.startsWith("nonce=")) given = pair.substring(6);
        if (!"GET".equals(exchange.getRequestMethod()) || query == null || !query.contains("p=app_discovery") || given == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // The address and port that the client reached, as the proof names them, and the nonce it sent.
        String own = address != null ? address : exchange.getLocalAddress().getAddress().getHostAddress();
        String echoed = nonce != null ? nonce : given;
        int port = exchange.getLocalAddress().getPort();
        String installation = "home-server-1";
        byte[] body;
        try {
            String message = "dorrelor-lan-v1\n" + echoed + "\n" + own + "\n" + port + "\n" + installation;
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(key.getPrivate());
            signer.update(message.getBytes(StandardCharsets.UTF_8));
            String signature = Base64.getEncoder().encodeToString(signer.sign());
            body = ("{\"v\":1,\"service\":\"dorrelor\",\"scheme\":\"http\",\"port\":" + port
                + ",\"nonce\":\"" + echoed + "\",\"address\":\"" + own
                + "\",\"installation_id\":\"" + installation + "\",\"signature\":\"" + signature + "\"}").getBytes(StandardCharsets.UTF_8);
        } catch (Exception exception) {
            throw new IOException(exception);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
        answered.incrementAndGet();
    }
}
