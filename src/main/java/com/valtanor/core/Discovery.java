/*
 * Sends a JSON "discover" message by UDP broadcast and collects JSON replies of type "here" until
 * a deadline passes. broadcastTargets gathers the destination addresses. run sends the probe to
 * them, resends it once, reads replies until time runs out and returns one Found per host. Replies
 * are keyed by id, or by sender address when the id is empty, so a host answering both probes or
 * on several interfaces appears once, holding its latest reply.
 */
package com.valtanor.core;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds valtaNor hosts with a broadcast "discover" datagram and their "here" replies.
 */
public final class Discovery {

    /**
     * Port the probe is sent to. Hosts report a separate service port in their reply, defaulting
     * to 47811.
     */
    public static final int PORT = 47810;

    /** One host that answered. */
    public static final class Found {
        public final String id;
        public final String name;
        public final String host;
        public final int port;
        public final String version;

        public Found(String id, String name, String host, int port, String version) {
            this.id = id;
            this.name = name;
            this.host = host;
            this.port = port;
            this.version = version;
        }
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private Discovery() {}

    /** Every place a discover datagram is worth sending: global broadcast plus each IPv4 interface's. */
    public static List<InetAddress> broadcastTargets() {
        // The limited broadcast address goes first. Each interface's own broadcast address is then
        // added once, skipping interfaces that are down or loopback and addresses that are not
        // IPv4.
        List<InetAddress> targets = new ArrayList<>();
        // The system property valtanor.discovery, when set, is the only target (e.g. 127.0.0.1
        // where the computer runs on this machine).
        String only = System.getProperty("valtanor.discovery", "");
        try {
            if (!only.isEmpty()) {
                targets.add(InetAddress.getByName(only));
                return targets;
            }
            targets.add(InetAddress.getByName("255.255.255.255"));
        } catch (IOException ignore) {
        }
        // A failure while listing interfaces keeps the targets gathered so far.
        try {
            Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
            if (nics != null) {
                for (NetworkInterface nic : Collections.list(nics)) {
                    if (!nic.isUp() || nic.isLoopback()) continue;
                    for (InterfaceAddress address : nic.getInterfaceAddresses()) {
                        if (!(address.getAddress() instanceof Inet4Address)) continue;
                        InetAddress broadcast = address.getBroadcast();
                        if (broadcast != null && !targets.contains(broadcast)) targets.add(broadcast);
                    }
                }
            }
        } catch (IOException ignore) {
        }
        return targets;
    }

    /** Discover for up to timeoutMillis, re-sending the probe once partway through. */
    public static List<Found> run(List<InetAddress> targets, int port, int timeoutMillis) throws IOException {
        // LinkedHashMap keeps the order in which hosts first answered, even when a later reply
        // replaces a value.
        Map<String, Found> byHost = new LinkedHashMap<>();
        DatagramSocket socket = new DatagramSocket();
        try {
            Net.bind(socket);
            socket.setBroadcast(true);
            byte[] probe = Json.write(Json.obj("t", "discover")).getBytes(UTF8);
            long deadline = System.currentTimeMillis() + timeoutMillis;
            // The resend falls at a third of the timeout, capped at 400 ms: 400 ms for a 1500 ms
            // timeout, 300 ms for 900 ms.
            long resendAt = System.currentTimeMillis() + Math.min(400, timeoutMillis / 3);
            boolean resent = false;
            send(socket, targets, port, probe);
            byte[] buffer = new byte[4096];
            while (true) {
                long now = System.currentTimeMillis();
                if (now >= deadline) break;
                if (!resent && now >= resendAt) {
                    send(socket, targets, port, probe);
                    resent = true;
                }
                long remaining = deadline - now;
                // Before the resend, waits only until resendAt so the loop wakes in time to send
                // again; after it, waits for the rest of the deadline. For example, 100 ms in with
                // resendAt at 400 and the deadline at 1500, the wait is 300 ms. The floor of 1 ms
                // matters because a socket timeout of 0 blocks forever.
                int wait = (int) Math.max(1, Math.min(remaining, resent ? remaining : resendAt - now));
                socket.setSoTimeout(wait);
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException again) {
                    // A timeout only loops back to recheck the deadline and the pending resend.
                    continue;
                }
                Map<String, Object> reply = Json.parseObject(
                    new String(packet.getData(), packet.getOffset(), packet.getLength(), UTF8));
                // Datagrams that do not parse to an object, or whose "t" is not "here", are
                // ignored.
                if (reply == null || !"here".equals(Json.str(reply, "t", ""))) continue;
                String host = packet.getAddress().getHostAddress();
                String id = Json.str(reply, "id", "");
                int servicePort = (int) Json.num(reply, "port", 47811);
                // Replies whose port is outside 1 to 65535 are discarded.
                if (servicePort <= 0 || servicePort > 65535) continue;
                // When the reply has no name, the sender's address is used as the name.
                Found found = new Found(id, Json.str(reply, "name", host), host, servicePort, Json.str(reply, "version", ""));
                byHost.put(id.isEmpty() ? host : id, found);
            }
        } finally {
            socket.close();
        }
        return new ArrayList<>(byHost.values());
    }

    /**
     * A send failure on one target is ignored, so the remaining targets still get the probe.
     */
    private static void send(DatagramSocket socket, List<InetAddress> targets, int port, byte[] payload) {
        for (InetAddress target : targets) {
            try {
                socket.send(new DatagramPacket(payload, payload.length, target, port));
            } catch (IOException ignore) {
            }
        }
    }
}
