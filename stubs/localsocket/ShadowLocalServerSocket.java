/*
 * Stand-in for Android's native local socket server: a Robolectric shadow of
 * android.net.LocalServerSocket, since Robolectric has no native local sockets. Servers are kept by
 * name inside the test process; connections come from ShadowLocalSocket.connect.
 */
package localsocket;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {

    /**
     * In this stub, names live only in this static map inside one process, unlike Android, which
     * binds a LocalServerSocket name in the Linux abstract socket namespace, reachable from other
     * processes.
     */
    private static final Map<String, ShadowLocalServerSocket> servers = new ConcurrentHashMap<>();

    private String name;
    private final ArrayDeque<LocalSocket> pending = new ArrayDeque<>();
    private boolean closed;

    @Implementation
    protected void __constructor__(String name) throws IOException {
        if(servers.putIfAbsent(name, this) != null) {
            throw new IOException("Address already in use: " + name);
        }
        this.name = name;
    }

    @Implementation
    protected synchronized LocalSocket accept() throws IOException {
        while(pending.isEmpty() && !closed) {
            try {
                wait();
            } catch(InterruptedException e) {
                throw new IOException(e);
            }
        }
        if(closed) {
            throw new IOException("socket closed");
        }
        return pending.poll();
    }

    @Implementation
    protected synchronized void close() {
        closed = true;
        servers.remove(name, this);
        notifyAll();
    }

    static ShadowLocalServerSocket find(String name) {
        return servers.get(name);
    }

    synchronized void queue(LocalSocket socket) throws IOException {
        if(closed) {
            throw new IOException("Connection refused: " + name);
        }
        pending.add(socket);
        notifyAll();
    }
}
