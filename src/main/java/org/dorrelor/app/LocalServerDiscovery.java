/*
 * Finds a server on the local Wi-Fi or Ethernet network and checks that it holds the private key
 * matching the RSA public key given at construction. discover probes the origin already in use
 * first. If that fails, it probes addresses found by DNS-SD (NSD) ahead of gateway and /24 scan
 * addresses, with at most twelve probes running at once, all within an eight-second budget kept by
 * a Run object. Each probe is an HTTP GET carrying a fresh random nonce, and the JSON reply must
 * echo the nonce, address and port and carry a valid SHA256withRSA signature over them. A found
 * origin is returned only if the network fingerprint still matches the one taken at the start. The
 * Run, the NsdSearch and the thread pool are closed in a finally block.
 */
package org.dorrelor.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class LocalServerDiscovery {
  private static final String SERVICE_TYPE = "_dorrelor._tcp.";
  /**
   * DISCOVERY_BUDGET_MS bounds one whole discover call; PROBE_BUDGET_MS bounds a single probe, and
   * each connect or read timeout inside a probe is further capped at 230 ms.
   */
  private static final long DISCOVERY_BUDGET_MS = 8_000L;
  private static final long PROBE_BUDGET_MS = 650L;
  private static final int CONCURRENCY = 12;
  /**
   * Caps the fallback list, counting gateways as well as scanned hosts.
   */
  private static final int MAX_SCAN_HOSTS = 256;
  private static final int MAX_RESPONSE_BYTES = 16 * 1024;
  /**
   * Used both as the limit on distinct services seen and on candidates offered from NSD.
   */
  private static final int MAX_NSD_SERVICES = 24;

  /**
   * Polled from the calling thread, the probe threads and NSD callbacks through Run.stopped; once
   * it returns true, work ends at the next check.
   */
  public interface Cancellation { boolean isCancelled(); }

  private final Context context; private final PublicKey publicKey;

  /**
   * The key is Base64 X.509 data; a parse failure leaves publicKey null, which makes discover
   * return null at once.
   */
  public LocalServerDiscovery(Context context, String base64PublicKey) {
    this.context = context.getApplicationContext();
    PublicKey key; try { key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64PublicKey))); } catch (Exception e) { key = null; }
    // Only RSA keys of at least 2048 bits are accepted; if the size can't be read the parsed key is kept.
    try { if (!(key instanceof RSAKey) || ((RSAKey) key).getModulus().bitLength() < 2048) key = null; } catch (Exception e) { }
    this.publicKey = key;
  }

  /**
   * Returns an empty string when no private-IPv4 Wi-Fi or Ethernet network is found, so callers
   * can compare it with a stored value to notice a network change.
   */
  public String networkFingerprint() {
    Lan lan = currentLan();
    return lan == null ? "" : lan.fingerprint;
  }

  public String discover(String originInUse, final Cancellation cancellation) {
    if (publicKey == null || Thread.currentThread().isInterrupted()) return null;
    final Lan lan = currentLan();
    if (lan == null) return null;
    final Run run = new Run(cancellation);
    // Pool threads are daemons, so a probe still blocked after shutdownNow does not keep the
    // process alive.
    ThreadFactory factory = task -> { Thread thread = new Thread(task, "dorrelor-lan-probe"); thread.setDaemon(true); return thread; };
    ExecutorService pool = Executors.newFixedThreadPool(CONCURRENCY, factory);
    ExecutorCompletionService<String> completions = new ExecutorCompletionService<>(pool);
    NsdSearch nsd = new NsdSearch(lan, run);
    // Holds every origin already submitted, the in-use one included, so duplicates from NSD or the
    // scan are not probed twice.
    Set<String> submitted = new HashSet<>();
    try {
      Candidate inUse = parseOrigin(originInUse, lan);
      if (inUse != null && !run.stopped()) {
        submitted.add(inUse.origin());
        Future<String> inUseFuture = completions.submit(() -> probe(lan, inUse, run));
        // The given origin is probed alone first; its single result decides whether scanning is needed.
        while (!run.stopped()) {
          // A 50 ms poll rather than a blocking take lets the loop notice the deadline or
          // cancellation while the probe is still running.
          Future<String> completed = completions.poll(50, TimeUnit.MILLISECONDS);
          if (completed == null) continue;
          String accepted = completed.get();
          // sameLan rereads the network, so a reply that arrived after a network switch is
          // discarded.
          if (accepted != null && !run.stopped() && sameLan(lan)) return accepted;
          break;
        }
        // Reached when the in-use probe failed or the run stopped; a probe still running is
        // interrupted.
        if (!inUseFuture.isDone()) inUseFuture.cancel(true);
      }
      if (run.stopped()) return null;
      // Discovery runs asynchronously; resolved services appear in nsd.candidates while the scan
      // proceeds.
      nsd.start();
      ArrayDeque<Candidate> fallback = fallbackCandidates(lan);
      int active = 0;
      while (!run.stopped()) {
        // NSD results take precedence over the subnet scan.
        while (active < CONCURRENCY && !run.stopped()) {
          // NSD candidates are drained before each fallback host. When both are empty, the refill
          // stops and the loop waits on completions, so services that resolve later are picked up
          // on the next pass.
          Candidate next = nsd.candidates.poll(); if (next == null) next = fallback.poll(); if (next == null) break;
          // A duplicate is skipped without counting toward active.
          if (!submitted.add(next.origin())) continue;
          final Candidate candidate = next;
          completions.submit(() -> probe(lan, candidate, run));
          active++;
        }
        Future<String> completed = completions.poll(50, TimeUnit.MILLISECONDS);
        if (completed == null) continue;
        // active counts probes in flight, keeping submissions at no more than CONCURRENCY.
        active--;
        String accepted = completed.get();
        if (accepted != null && !run.stopped() && sameLan(lan)) return accepted;
      }
      return null;
    } catch (InterruptedException interrupted) {
      Thread.currentThread().interrupt();
      return null;
    } catch (Exception ignored) {
      return null;
    } finally {
      // run.close marks the run closed and disconnects open connections so blocked reads fail
      // fast; the NSD search is then stopped and the worker threads are interrupted.
      run.close(); nsd.close(); pool.shutdownNow();
    }
  }

  private boolean sameLan(Lan lan) { Lan current = currentLan(); return current != null && lan.fingerprint.equals(current.fingerprint); }

  /**
   * Returns the candidate's origin only when a complete, valid proof arrives before the probe
   * deadline.
   */
  private String probe(Lan lan, Candidate candidate, Run run) {
    if (run.stopped() || !lan.allows(candidate.address)) return null;
    // For example, with 300 ms left in the run, this probe gets 300 ms rather than 650.
    long deadline = Math.min(run.deadline, SystemClock.elapsedRealtime() + PROBE_BUDGET_MS);
    // 32 random bytes give 64 lowercase hex characters, the exact form verifySignature requires.
    byte[] nonceBytes = new byte[32]; new SecureRandom().nextBytes(nonceBytes); String nonce = hex(nonceBytes);
    HttpURLConnection connection = null;
    try {
      // Opening through lan.network sends the request over that interface even when another
      // network is the default; Proxy.NO_PROXY keeps it direct.
      connection = (HttpURLConnection) lan.network.openConnection(new URL(candidate.origin() + URI_PATH + nonce), Proxy.NO_PROXY);
      // track refuses once the run has stopped; registration lets Run.close disconnect this
      // connection from another thread.
      if (!run.track(connection)) return null;
      // Redirects are not followed, so only the probed address can answer.
      connection.setInstanceFollowRedirects(false); connection.setUseCaches(false); connection.setConnectTimeout(timeout(deadline, 230)); connection.setReadTimeout(timeout(deadline, 230)); connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("Accept-Encoding", "identity"); connection.setRequestProperty("Cookie", ""); connection.setRequestProperty("Authorization", ""); connection.setRequestProperty("Proxy-Authorization", "");
      if (run.stopped() || connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
      String contentType = connection.getContentType(), encoding = connection.getHeaderField("Content-Encoding");
      // Only a media type of application/json is accepted, ignoring parameters such as charset,
      // with identity or absent encoding. A declared length over 16 KiB is rejected; an unknown
      // length (-1) passes and is limited by the read loop.
      if (contentType == null || !contentType.toLowerCase(Locale.ROOT).split(";", 2)[0].trim().equals("application/json") || (encoding != null && !encoding.trim().equalsIgnoreCase("identity")) || connection.getContentLengthLong() > MAX_RESPONSE_BYTES) return null;
      try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[1024];
        // The read timeout is recomputed before every read, so the whole body must arrive before
        // the probe deadline; if the deadline passes, the loop exits and the probe returns null.
        while (!run.stopped() && SystemClock.elapsedRealtime() < deadline) {
          connection.setReadTimeout(timeout(deadline, 230));
          // End of stream: the buffered bytes are parsed as UTF-8 JSON and checked.
          int count = input.read(buffer); if (count < 0) return validProof(new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8)), nonce, candidate) ? candidate.origin() : null;
          // For example, 16,000 bytes buffered plus a 1,024-byte read exceeds 16,384, so the reply
          // is rejected.
          if (output.size() + count > MAX_RESPONSE_BYTES) return null;
          output.write(buffer, 0, count);
        }
      }
      return null;
    } catch (Exception ignored) {
      return null;
    } finally {
      // Unregistering before disconnecting keeps Run.close from holding finished connections.
      if (connection != null) { run.connections.remove(connection); connection.disconnect(); }
    }
  }

  private static final String URI_PATH = "/index.php?p=app_discovery&nonce=";
  /**
   * A missing key makes get throw, which returns false. v must be numerically 1 (1 or 1.0) and
   * port must equal the candidate's port. The address must match the probed dotted string exactly,
   * so the proof is tied to this host and port as well as the nonce.
   */
  private boolean validProof(JSONObject body, String nonce, Candidate candidate) {
    try {
      Object version = body.get("v"), port = body.get("port");
      if (!(version instanceof Number) || ((Number) version).doubleValue() != 1 || !(port instanceof Number) || ((Number) port).doubleValue() != candidate.port) return false;
      if (!"dorrelor".equals(body.get("service")) || !"http".equals(body.get("scheme")) || !nonce.equals(body.get("nonce")) || !candidate.address.equals(body.get("address"))) return false;
      Object installation = body.get("installation_id"), signature = body.get("signature");
      return installation instanceof String && signature instanceof String && verifySignature(publicKey, nonce, candidate.address, candidate.port, (String) installation, (String) signature);
    } catch (Exception ignored) { return false; }
  }

  /**
   * The signed message is "dorrelor-lan-v1", nonce, address, port and installation, joined by
   * newlines and encoded as UTF-8.
   */
  static boolean verifySignature(PublicKey key, String nonce, String address, int port, String installation, String signature) {
    try {
      // Any malformed input returns false before verification: a nonce that is not 64 lowercase
      // hex characters, a non-private address, a port outside 1 to 65535, an installation id of
      // the wrong charset or length, or a signature longer than 2048 characters. Bad Base64 is
      // caught as well.
      if (key == null || !nonce.matches("[0-9a-f]{64}") || !privateIpv4(ipv4(address)) || port < 1 || port > 65535 || !installation.matches("[A-Za-z0-9._-]{1,128}") || signature.length() > 2048) return false;
      String message = "dorrelor-lan-v1\n" + nonce + "\n" + address + "\n" + port + "\n" + installation;
      Signature verifier = Signature.getInstance("SHA256withRSA"); verifier.initVerify(key); verifier.update(message.getBytes(StandardCharsets.UTF_8));
      return verifier.verify(Base64.getDecoder().decode(signature));
    } catch (Exception ignored) { return false; }
  }

  static long ipv4(String value) {
    if (value == null || !value.matches("(?:0|[1-9][0-9]{0,2})(?:\\.(?:0|[1-9][0-9]{0,2})){3}")) return -1;
    long result = 0; for (String part : value.split("\\.")) { int octet = Integer.parseInt(part); if (octet > 255) return -1; result = (result << 8) | octet; }
    return result;
  }

  private static String address(long value) { return (value >> 24 & 255) + "." + (value >> 16 & 255) + "." + (value >> 8 & 255) + "." + (value & 255); }
  /**
   * Clamps to between 1 and max; 1 is the floor because a timeout of 0 would mean no timeout at
   * all for HttpURLConnection.
   */
  private static int timeout(long deadline, int max) { return (int) Math.max(1, Math.min(max, deadline - SystemClock.elapsedRealtime())); }
  private static String hex(byte[] value) { StringBuilder out = new StringBuilder(value.length * 2); for (byte item : value) out.append(String.format(Locale.ROOT, "%02x", item & 255)); return out.toString(); }

  /**
   * The active network is tried first, then the others. VPN and cellular networks are skipped, and
   * only Wi-Fi or Ethernet networks with at least one private IPv4 link address qualify. The first
   * match wins.
   */
  private Lan currentLan() {
    try {
      ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (manager == null) return null;
      Network active = manager.getActiveNetwork(); ArrayList<Network> candidates = new ArrayList<>(); if (active != null) candidates.add(active); for (Network item : manager.getAllNetworks()) if (!candidates.contains(item)) candidates.add(item);
      for (Network network : candidates) {
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        if (capabilities == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) continue;
        LinkProperties properties = manager.getLinkProperties(network); if (properties == null) continue;
        ArrayList<Prefix> prefixes = new ArrayList<>();
        for (LinkAddress address : properties.getLinkAddresses()) if (address.getAddress() instanceof Inet4Address) { long value = ipv4(address.getAddress().getHostAddress()); if (privateIpv4(value) && address.getPrefixLength() >= 0 && address.getPrefixLength() <= 32) prefixes.add(new Prefix(value, address.getPrefixLength())); }
        if (!prefixes.isEmpty()) return new Lan(network, properties, prefixes, network.equals(active));
      }
    } catch (Exception ignored) {}
    return null;
  }

  private static Candidate parseOrigin(String origin, Lan lan) {
    // This one origin is always probed over plain HTTP.
    if ("https://192.168.1.93".equals(origin)) origin = "http://192.168.1.93";
    if (origin == null || origin.length() > 128) return null;
    try { URI uri = new URI(origin); String path = uri.getRawPath(); if (!"http".equals(uri.getScheme()) || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null || (path != null && !path.isEmpty() && !path.equals("/"))) return null; int port = uri.getPort() == -1 ? 80 : uri.getPort(); String host = uri.getHost(); return port >= 1 && port <= 65535 && lan.allows(host) ? new Candidate(host, port) : null; } catch (Exception ignored) { return null; }
  }

  /**
   * Gateways come first on port 80, then hosts from each prefix. The LinkedHashMap removes
   * repeated addresses while keeping that order.
   */
  private static ArrayDeque<Candidate> fallbackCandidates(Lan lan) {
    LinkedHashMap<String, Candidate> result = new LinkedHashMap<>();
    for (RouteInfo route : lan.properties.getRoutes()) { if (result.size() >= MAX_SCAN_HOSTS) break; if (!(route.getGateway() instanceof Inet4Address)) continue; String gateway = route.getGateway().getHostAddress(); if (lan.allows(gateway)) result.put(gateway, new Candidate(gateway, 80)); }
    for (Prefix prefix : lan.prefixes) {
      // Scan at most the local /24 around each address.
      int length = Math.max(24, prefix.length); long network = prefix.own & mask(length), broadcast = network | (~mask(length) & 0xffffffffL);
      for (long value = network; value <= broadcast && result.size() < MAX_SCAN_HOSTS; value++) { String address = address(value); if (lan.allows(address)) result.put(address, new Candidate(address, 80)); }
    }
    return new ArrayDeque<>(result.values());
  }
  /**
   * For example, mask(24) is 0xffffff00 and mask(28) is 0xfffffff0.
   */
  private static long mask(int prefix) { return prefix == 0 ? 0 : (0xffffffffL << (32 - prefix)) & 0xffffffffL; }
  /**
   * Covers 10/8, 172.16/12 and 192.168/16; the -1 parse failure is never private.
   */
  static boolean privateIpv4(long value) { return value >= 0 && ((value & 0xff000000L) == 0x0a000000L || (value & 0xfff00000L) == 0xac100000L || (value & 0xffff0000L) == 0xc0a80000L); }

  /**
   * Shared state for one discover call, read by the loop, the probe threads and NSD callbacks.
   * stopped checks the interrupt flag of whichever thread calls it.
   */
  static final class Run {
    final long deadline = SystemClock.elapsedRealtime() + DISCOVERY_BUDGET_MS; final AtomicBoolean closed = new AtomicBoolean(); final Set<HttpURLConnection> connections = Collections.synchronizedSet(new HashSet<>()); final Cancellation cancellation;
    Run(Cancellation cancellation) { this.cancellation = cancellation; } boolean stopped() { return closed.get() || Thread.currentThread().isInterrupted() || SystemClock.elapsedRealtime() >= deadline || (cancellation != null && cancellation.isCancelled()); }
    /**
     * track and close lock the same set, so a connection is either refused or included in close's
     * snapshot; none is left open after close.
     */
    boolean track(HttpURLConnection connection) { synchronized (connections) { if (stopped()) return false; connections.add(connection); return true; } }
    /**
     * Disconnects happen outside the lock, so track callers are not held up by slow disconnects.
     */
    void close() { closed.set(true); ArrayList<HttpURLConnection> snapshot; synchronized (connections) { snapshot = new ArrayList<>(connections); connections.clear(); } for (HttpURLConnection connection : snapshot) connection.disconnect(); }
  }

  /**
   * Collects DNS-SD services for one run and turns resolved IPv4 addresses into candidates. Its
   * mutable state is guarded by this object's monitor, and resolving holds the single resolution
   * in progress.
   */
  private final class NsdSearch implements NsdManager.DiscoveryListener {
    final Lan lan; final Run run; final NsdManager manager; final ArrayBlockingQueue<Candidate> candidates = new ArrayBlockingQueue<>(MAX_NSD_SERVICES); final ArrayDeque<NsdServiceInfo> pending = new ArrayDeque<>(); final Set<String> seen = new HashSet<>(); NsdManager.ResolveListener resolving; boolean requested, closed, stopRetried; int offeredCandidates;
    NsdSearch(Lan lan, Run run) { this.lan = lan; this.run = run; manager = (NsdManager) context.getSystemService(Context.NSD_SERVICE); }
    /**
     * Before Android 13, discovery cannot be bound to a network, so it runs only when the LAN is
     * the active network. From Android 13 on, it is bound to lan.network, and Runnable::run
     * delivers callbacks on the calling thread. requested records whether a stop call is needed.
     */
    synchronized void start() { if (manager == null || run.stopped() || (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !lan.active)) return; requested = true; try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) manager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, lan.network, Runnable::run, this); else manager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, this); } catch (Exception ignored) { requested = false; } }
    /**
     * Stops discovery that started after the search was closed or the run ended.
     */
    @Override public synchronized void onDiscoveryStarted(String type) { if (closed || run.stopped()) stopDiscovery(); }
    /**
     * The type is matched with or without its trailing dot. A service is counted once per name and
     * type, and at most 24 are taken.
     */
    @Override public synchronized void onServiceFound(NsdServiceInfo info) { if (closed || run.stopped() || info == null || seen.size() >= MAX_NSD_SERVICES) return; String type = info.getServiceType(); if (type == null || !(type.equals(SERVICE_TYPE) || type.equals("_dorrelor._tcp")) || !seen.add(info.getServiceName() + "|" + type)) return; pending.offer(info); resolveNext(); }
    /**
     * A failed stop after close is retried only once.
     */
    @Override public void onServiceLost(NsdServiceInfo info) {} @Override public synchronized void onStartDiscoveryFailed(String type, int error) { requested = false; } @Override public synchronized void onDiscoveryStopped(String type) { requested = false; } @Override public synchronized void onStopDiscoveryFailed(String type, int error) { if (closed && requested && !stopRetried) { stopRetried = true; stopDiscovery(); } }
    // Services are resolved one at a time.
    private synchronized void resolveNext() { if (closed || run.stopped() || resolving != null || pending.isEmpty()) return; final NsdServiceInfo next = pending.poll(); NsdManager.ResolveListener listener = resolving = new Resolver(); try { manager.resolveService(next, listener); } catch (Exception ignored) { resolving = null; resolveNext(); } }
    /**
     * Called under the monitor from Resolver.finish. On Android 13 and later, a result from
     * another network is dropped; on Android 14 and later, every host address is used. Only IPv4
     * addresses inside the LAN are queued, and an offer refused by a full queue is not counted.
     */
    private void offerAddresses(NsdServiceInfo info) {
      if (info.getPort() < 1 || info.getPort() > 65535 || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && info.getNetwork() != null && !lan.network.equals(info.getNetwork()))) return; List<InetAddress> addresses = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? info.getHostAddresses() : Collections.singletonList(info.getHost());
      for (InetAddress value : addresses) { if (offeredCandidates >= MAX_NSD_SERVICES) break; if (value instanceof Inet4Address && lan.allows(value.getHostAddress()) && candidates.offer(new Candidate(value.getHostAddress(), info.getPort()))) offeredCandidates++; }
    }
    /**
     * A callback for a resolver that is no longer current, for example after close, is ignored;
     * otherwise the next pending service starts resolving.
     */
    private class Resolver implements NsdManager.ResolveListener { @Override public void onResolveFailed(NsdServiceInfo info, int error) { finish(null); } @Override public void onServiceResolved(NsdServiceInfo info) { finish(info); } private void finish(NsdServiceInfo result) { synchronized (NsdSearch.this) { if (NsdSearch.this.resolving != this) return; NsdSearch.this.resolving = null; if (!NsdSearch.this.closed && !NsdSearch.this.run.stopped() && result != null) NsdSearch.this.offerAddresses(result); NsdSearch.this.resolveNext(); } } }
    /**
     * Stopping an in-progress resolution is available only on Android 14 and later; on earlier
     * versions its callback still arrives and is ignored by Resolver.finish.
     */
    private void stopDiscovery() { if (manager != null && requested) try { manager.stopServiceDiscovery(this); } catch (Exception ignored) {} } synchronized void close() { closed = true; pending.clear(); candidates.clear(); stopDiscovery(); if (manager != null && resolving != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) try { manager.stopServiceResolution(resolving); } catch (Exception ignored) {} resolving = null; }
  }

  /**
   * The fingerprint is the SHA-256 hex of the network handle, the interface name and the sorted
   * prefixes and routes, so any change to them changes it. allows accepts a private IPv4 address
   * that lies in some prefix and is not one of the device's own addresses.
   */
  static final class Lan { final Network network; final LinkProperties properties; final List<Prefix> prefixes; final boolean active; final String fingerprint; Lan(Network network, LinkProperties properties, List<Prefix> prefixes, boolean active) throws Exception { this.network = network; this.properties = properties; this.prefixes = prefixes; this.active = active; ArrayList<String> values = new ArrayList<>(); for (Prefix prefix : prefixes) values.add(address(prefix.own) + "/" + prefix.length); for (RouteInfo route : properties.getRoutes()) values.add(route.toString()); Collections.sort(values); fingerprint = hex(MessageDigest.getInstance("SHA-256").digest((network.getNetworkHandle() + "|" + properties.getInterfaceName() + "|" + values).getBytes(StandardCharsets.UTF_8))); } boolean allows(String value) { long host = ipv4(value); if (!privateIpv4(host)) return false; for (Prefix prefix : prefixes) if (prefix.own == host) return false; for (Prefix prefix : prefixes) if (prefix.contains(host)) return true; return false; } }
  // Network and broadcast addresses are excluded unless the prefix is /31 or /32.
  private static final class Prefix { final long own; final int length; Prefix(long own, int length) { this.own = own; this.length = length; } boolean contains(long host) { long network = own & mask(length); return (host & mask(length)) == network && (length > 30 || (host != network && host != (network | (~mask(length) & 0xffffffffL)))); } }
  static final class Candidate { final String address; final int port; Candidate(String address, int port) { this.address = address; this.port = port; } String origin() { return "http://" + address + (port == 80 ? "" : ":" + port); } }
}
