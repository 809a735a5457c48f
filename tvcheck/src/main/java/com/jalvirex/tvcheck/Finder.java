/*
 * Collects candidate TV endpoints on one network from three sources: a remembered recent address
 * rechecked by a TCP connect, DNS-SD browsing of several service types resolved one at a time, and
 * an SSDP multicast search on a background thread. Every candidate passes through add on the main
 * thread, which keeps only private, on-link hosts in an ordered map and lets higher priorities
 * win. After a delay, start sorts the candidates, closes the finder and hands the list to its
 * callback. The static remembered endpoint is shared by all instances and expires after thirty
 * minutes.
 */
package com.jalvirex.tvcheck;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/** Finds possible TV endpoints in the current local network. Nothing here proves a service is a TV. */
final class Finder implements AutoCloseable {
    /**
     * One candidate, keyed by host, or by host plus "/secure" for TLS entries. pairingPort stays 0
     * unless a pairing service resolves, and service stays empty until a TLS connect service names
     * the entry.
     */
    static final class Choice {
        final String host;
        String label;
        int port, pairingPort, priority;
        boolean tls;
        String service = "";
        Choice(String host, String label, int port, int priority, boolean tls) {
            this.host = host;
            this.label = label;
            this.port = port;
            this.priority = priority;
            this.tls = tls;
        }
    }
    /**
     * Snapshot of a remembered endpoint, stamped with elapsed realtime so start can measure its
     * age against RECENT_MS.
     */
    private static final class Previous {
        final Network network;
        final String host;
        final int port;
        final long when = SystemClock.elapsedRealtime();
        Previous(Network network, Choice item) {
            this.network = network;
            host = item.host;
            port = item.port;
        }
    }
    /**
     * 30 × 60,000 = 1,800,000 ms.
     */
    private static final long RECENT_MS = 30L * 60_000;
    /**
     * Kept apart from the per-instance ui handler, so close clearing ui does not cancel the
     * pending expiry.
     */
    private static final Handler expiry = new Handler(Looper.getMainLooper());
    private static Previous previous;
    /**
     * Calling forget first clears the previous expiry, so only one expiry is pending and it
     * belongs to the newest entry.
     */
    static void remember(Network network, Choice item) { forget(); previous = new Previous(network, item); expiry.postDelayed(Finder::forget, RECENT_MS); }
    private static void forget() { previous = null; expiry.removeCallbacksAndMessages(null); }
    final Network network;
    private final NsdManager nsd;
    private final ConnectivityManager cm;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Insertion order is the tiebreak after the stable priority sort; add caps the map at 24
     * entries.
     */
    private final Map<String, Choice> items = new LinkedHashMap<>();
    private final List<NsdManager.DiscoveryListener> listeners = new ArrayList<>();
    /**
     * Found services wait here because resolving keeps only one resolveService call in flight.
     */
    private final ArrayDeque<NsdServiceInfo> pending = new ArrayDeque<>();
    /**
     * Keys are service type plus service name; start stops accepting new ones after 40.
     */
    private final Set<String> seen = new HashSet<>();
    private boolean resolving;
    /**
     * These are volatile because the background threads read closed and close reads the sockets
     * from the main thread.
     */
    private volatile boolean closed;
    private volatile DatagramSocket datagram;
    private volatile Socket checking;

    Finder(Context context, Network network) {
        this.network = network;
        nsd = context.getSystemService(NsdManager.class);
        cm = context.getSystemService(ConnectivityManager.class);
    }

    /**
     * True only when the network is the active one, the host passes LocalTV.privateIP, is not the
     * gateway of any route, and falls inside a prefix of one of the network's link addresses.
     * Unparseable hosts or any exception give false.
     */
    static boolean local(ConnectivityManager cm, Network network, String host) {
        if (network == null || !network.equals(cm.getActiveNetwork()) || !LocalTV.privateIP(host)) return false;
        LinkProperties properties = cm.getLinkProperties(network);
        if (properties == null) return false;
        try {
            InetAddress address = InetAddress.getByName(host);
            for (RouteInfo route : properties.getRoutes()) if (address.equals(route.getGateway())) return false;
            for (LinkAddress link : properties.getLinkAddresses())
                if (LocalTV.onLink(link.getAddress(), link.getPrefixLength(), address)) return true;
        } catch (Exception ignored) { /* invalid addresses are not treated as LAN peers */ }
        return false;
    }

    /**
     * A new key is inserted only below 24 entries. A strictly higher priority replaces port, tls
     * and a non-empty label. Otherwise an empty label is filled only when priority is at most 2.
     * Example: SSDP adds label "X" at priority 1; an unnamed _adb resolve at priority 4 then
     * updates the port and keeps "X".
     */
    private void add(String host, String label, int port, int priority, boolean tls) {
        if (closed || !local(cm, network, host) || port < 1 || port > 65535) return;
        String key = tls ? host + "/secure" : host;
        Choice item = items.get(key);
        if (item == null) {
            if (items.size() < 24) items.put(key, new Choice(host, label, port, priority, tls));
        } else if (priority > item.priority) {
            item.priority = priority;
            item.port = port;
            item.tls = tls;
            if (!label.isEmpty()) item.label = label;
        } else if (item.label.isEmpty() && priority <= 2) item.label = label;
    }

    /**
     * Runs on its own thread. The socket is published before closed is tested, so close can abort
     * a blocking connect. Any failure silently drops the candidate.
     */
    private void recheck(Previous last) {
        if (!local(cm, network, last.host)) return;
        try (Socket socket = new Socket()) {
            checking = socket;
            if (closed) return;
            // Routes the connect through the searched network rather than the default one.
            network.bindSocket(socket);
            // A completed connect within 1100 ms counts as the port being reachable.
            socket.connect(new InetSocketAddress(last.host, last.port), 1100);
            // The identity check skips the add if the entry was forgotten or replaced meanwhile;
            // priority 5 ranks below only a cable-connected host.
            if (!closed) ui.post(() -> { if (previous == last) add(last.host, "上次连过的电视", last.port, 5, false); });
        } catch (IOException | RuntimeException ignored) {}
    }

    void start(String connected, Consumer<List<Choice>> done) {
        // Priority 6 puts a cable-connected host above every other source.
        if (connected != null) add(connected, "刚刚用线连接的电视", 5555, 6, false);
        Previous last = previous;
        if (last != null) {
            // The remembered endpoint is reused only on the same network and within RECENT_MS;
            // otherwise it is cleared.
            if (network.equals(last.network)
                    && SystemClock.elapsedRealtime() - last.when < RECENT_MS) {
                // Do not probe when a cable-connected TV is already known.
                if (connected == null) new Thread(() -> recheck(last),
                        "Recheck recent TV").start();
            } else forget();
        }
        // Each type gets its own listener.
        String[] types = {"_adb._tcp.", "_adb-tls-connect._tcp.", "_adb-tls-pairing._tcp.",
                "_androidtvremote2._tcp.", "_googlecast._tcp.", "_androidtvremote._tcp."};
        for (String type : types) {
            NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
                public void onDiscoveryStarted(String s) {}
                public void onDiscoveryStopped(String s) {}
                public void onStartDiscoveryFailed(String s, int e) {}
                public void onStopDiscoveryFailed(String s, int e) {}
                public void onServiceLost(NsdServiceInfo info) {}
                public void onServiceFound(NsdServiceInfo info) {
                    // Keep all Finder state on the main thread.
                    ui.post(() -> {
                        // Duplicate announcements of the same type and name are ignored.
                        if (closed || seen.size() >= 40
                                || !seen.add(type + info.getServiceName())) return;
                        pending.add(info);
                        resolve();
                    });
                }
            };
            try {
                if (Build.VERSION.SDK_INT >= 33) {
                    // From API 33 discovery is bound to this network and callbacks run through
                    // ui::post; older versions browse the default network.
                    nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, network, ui::post, listener);
                } else {
                    nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener);
                }
                // Only listeners whose discovery started without an exception are recorded, so
                // close stops only those.
                listeners.add(listener);
            } catch (RuntimeException ignored) { /* skip service types that cannot be browsed */ }
        }
        // Runs on a thread because receive blocks.
        new Thread(this::browseTV, "TV service search").start();
        // The delay is fixed when start runs: 1200 ms if items already holds a cable-connected
        // host, otherwise 5600 ms, so the slower sources have time to answer.
        ui.postDelayed(() -> {
            if (closed) return;
            List<Choice> found = new ArrayList<>(items.values());
            // Drop a plain low-priority entry when the same address also offers a secure one.
            found.removeIf(item -> !item.tls && item.priority < 3
                    && items.containsKey(item.host + "/secure"));
            // Sorts by descending priority; List.sort is stable, so ties keep discovery order.
            found.sort((a,b) -> Integer.compare(b.priority, a.priority));
            // Closing first stops discovery and the sockets, and the closed flag makes later posts
            // ignore any results.
            close();
            done.accept(found);
        }, items.isEmpty() ? 5600 : 1200);
    }

    private void resolve() {
        // Leaves the queue untouched while a resolve is in flight; the callbacks call resolve
        // again to continue.
        if (closed || resolving || pending.isEmpty()) return;
        NsdServiceInfo next = pending.remove();
        resolving = true;
        try {
            nsd.resolveService(next, new NsdManager.ResolveListener() {
                    public void onResolveFailed(NsdServiceInfo info, int error) {
                        // Always re-enter the queue so one failure does not stall discovery.
                        ui.post(() -> { resolving = false; resolve(); });
                    }
                    public void onServiceResolved(NsdServiceInfo info) {
                        ui.post(() -> {
                            if (closed) return;
                            // The type comes from the discovered info, lowercased so the prefix
                            // tests ignore case.
                            String type = next.getServiceType().toLowerCase(Locale.ROOT);
                            boolean classic = type.startsWith("_adb.");
                            boolean tls = type.startsWith("_adb-tls-");
                            String label = "";
                            // Secure connect/pairing endpoints get no label.
                            if (!tls) {
                                // The "fn" TXT attribute is preferred as the name, falling back to
                                // the service name.
                                byte[] friendly = info.getAttributes().get("fn");
                                String value = (friendly == null)
                                        ? info.getServiceName()
                                        : new String(friendly, StandardCharsets.UTF_8);
                                // Strip invisible characters from advertised names.
                                value = value.replaceAll("[\\p{C}]", "").trim();
                                // The name is cleared if it is over 30 characters, holds ten or
                                // more hex digits in a row, starts with "adb-", or, for classic
                                // adb only, contains none of the listed keywords. Example:
                                // "adb-1a2b3c4d5e6f" is cleared.
                                if (value.length() > 30 ||
                                        value.matches(".*[a-fA-F0-9]{10,}.*") ||
                                        value.startsWith("adb-") ||
                                        (classic && !value.matches(
                                                ".*(电视|客厅|卧室|投影|盒子|TV|Box|TCL|小米|海信|雷鸟).*")))
                                    value = "";
                                label = value;
                            }
                            // API 34 returns every resolved address; older versions expose only
                            // the single legacy host.
                            List<InetAddress> addresses =
                                    Build.VERSION.SDK_INT >= 34
                                            ? info.getHostAddresses()
                                            : Collections.singletonList(info.getHost());
                            // Classic adb gets 5 when named and 4 when unnamed, TLS gets 3, and
                            // the other types get 2.
                            int priority = classic ? (label.isEmpty() ? 4 : 5) : (tls ? 3 : 2);
                            for (InetAddress address : addresses) {
                                if (!(address instanceof Inet4Address)) continue;
                                String host = address.getHostAddress();
                                // Non-adb types are recorded at fixed port 5555, not their
                                // advertised port.
                                if (!tls) { add(host, label, classic ? info.getPort() : 5555, priority, false); continue; }
                                boolean pairing = type.startsWith("_adb-tls-pairing.");
                                add(host, "", info.getPort(), priority, true);
                                // The entry is fetched again because add may have rejected the
                                // host.
                                Choice choice = items.get(host + "/secure");
                                if (choice == null) continue;
                                // Order example: if the pairing service resolves first, the entry
                                // is created with its port, then port drops to 0 until a connect
                                // resolve sets it. If the connect service resolves first, equal
                                // priority leaves add unchanged and service keeps the connect
                                // port.
                                if (pairing) {
                                    choice.pairingPort = info.getPort();
                                    // A pairing service never lends its port to the connect entry.
                                    if (choice.service.isEmpty()) choice.port = 0;
                                } else {
                                    choice.port = info.getPort();
                                    choice.service = info.getServiceName();
                                }
                            }
                            // Frees the queue for the next pending service.
                            resolving = false;
                            resolve();
                        });
                    }
                });
        } catch (RuntimeException ignored) {
            // Continue the serialized queue rather than stalling.
            resolving = false;
            resolve();
        }
    }

    /**
     * Does two rounds. Each round sends a request for every TVSearch.TYPES entry to the SSDP
     * multicast group, then reads up to 64 replies for 1600 ms. The 400 ms receive timeout lets
     * the loop recheck closed and the deadline.
     */
    private void browseTV() {
        // An unbound socket lets reuse-address be set before bind. It is published before the
        // closed check, so close can unblock receive.
        try (DatagramSocket socket = new DatagramSocket(null)) {
            datagram = socket;
            // If the search was already closed, release the UDP port right away.
            if (closed) return;
            socket.setReuseAddress(true);
            network.bindSocket(socket);
            socket.bind(new InetSocketAddress(0));
            socket.setSoTimeout(400);
            for (int round = 0; round < 2 && !closed; round++) {
                for (String st : TVSearch.TYPES) {
                    // Stops the search once the network is no longer the active one.
                    if (closed || !network.equals(cm.getActiveNetwork())) return;
                    byte[] data = TVSearch.request(st).getBytes(StandardCharsets.US_ASCII);
                    socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("239.255.255.250"), 1900));
                }
                long deadline = SystemClock.elapsedRealtime() + 1600;
                for (int i = 0; i < 64 && !closed && SystemClock.elapsedRealtime() < deadline; i++) {
                    DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                    try { socket.receive(packet); } catch (SocketTimeoutException retry) { continue; }
                    String label = TVSearch.label(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII));
                    // A null label means the reply was not recognized; recognized hosts get
                    // priority 1 at port 5555.
                    if (label != null) {
                        String host = packet.getAddress().getHostAddress();
                        ui.post(() -> add(host, label, 5555, 1, false));
                    }
                }
            }
        } catch (Exception ignored) { /* best-effort */ }
    }

    /**
     * Repeated calls do nothing. Clearing ui also drops the pending final result if close runs
     * early. Closing the sockets unblocks the background threads, which then see closed.
     */
    @Override public void close() {
        if (closed) return;
        closed = true;
        ui.removeCallbacksAndMessages(null);
        for (NsdManager.DiscoveryListener listener : listeners) {
            try { nsd.stopServiceDiscovery(listener); } catch (RuntimeException ignored) {}
        }
        DatagramSocket socket = datagram;
        if (socket != null) socket.close();
        Socket check = checking;
        if (check != null) try { check.close(); } catch (IOException ignored) {}
    }
}
