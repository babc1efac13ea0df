/*
 * One hook for every socket the remote opens: the app installs a Binder that ties sockets to the
 * local Wi-Fi/Ethernet network, and core code calls bind before using a socket. Without a binder,
 * sockets stay on the default network.
 */
package com.valtanor.core;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;

/** Socket binding through an optional, app-supplied Binder. */
public final class Net {

    /** Binds sockets to a network; installed by the app at start-up. */
    public interface Binder {
        void bind(Socket s) throws IOException;

        void bind(DatagramSocket d) throws IOException;
    }

    /** Null until the app installs one. */
    public static volatile Binder binder;

    private Net() {}

    public static void bind(Socket s) throws IOException {
        Binder b = binder;
        if (b != null) b.bind(s);
    }

    public static void bind(DatagramSocket d) throws IOException {
        Binder b = binder;
        if (b != null) b.bind(d);
    }
}
