package app.remote.socket;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import app.logging.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * A local socket server under the given name: each connection sends one UTF-8 line, which is
 * handed to the callback.
 */
public class RemoteBinder {

    private final String name;
    private ResultCallback callback;
    private LocalServerSocket server;

    public RemoteBinder(String name) {
        this.name = name;
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * Opens the server and accepts connections one after another on a thread of its own, until the
     * server is closed. A failure to open it is thrown unchecked, with the IOException as the cause.
     */
    public void connect() {
        try {
            server = new LocalServerSocket(name);
        } catch(IOException e) {
            throw new IllegalStateException(e);
        }
        // The thread keeps this server even if a later connect() replaces the field.
        final LocalServerSocket s = server;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop(s);
            }
        }, "RemoteBinder-" + name);
        // A daemon thread does not keep the process alive while it is blocked in accept().
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop(LocalServerSocket s) {
        while(true) {
            LocalSocket socket;
            try {
                socket = s.accept();
            } catch(IOException e) {
                break; // 服务已关闭
            }
            String result = null;
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                // Only the first line counts; anything sent after it is dropped when the socket
                // closes.
                result = reader.readLine();
            } catch(IOException e) {
                LogUtils.logVerboseAt("RemoteBinder", "acceptLoop()", "read Exception: " + e);
            } finally {
                try {
                    socket.close();
                } catch(IOException e) {
                }
            }
            // This is reached after a read failure as well, so the callback then gets null. It
            // runs on the accept thread, not the main thread.
            if(callback != null) {
                callback.onResult(result);
            }
        }
        // Called once, after any accept() failure ends the loop.
        if(callback != null) {
            callback.onClosed();
        }
    }

    /** closes the server; its thread then ends with onClosed(). */
    public void disconnect() throws IOException {
        if(server != null) {
            server.close();
        }
    }
}
