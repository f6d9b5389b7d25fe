/*
 * Stand-in for Android's native local socket: a Robolectric shadow of android.net.LocalSocket whose
 * connect joins it to a ShadowLocalServerSocket of the same name with piped streams, one pair each
 * way, so the bytes really cross between the two ends.
 */
package localsocket;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {

    private PipedInputStream in;
    private PipedOutputStream out;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        ShadowLocalServerSocket server = ShadowLocalServerSocket.find(endpoint.getName());
        if(server == null) {
            throw new IOException("Connection refused: " + endpoint.getName());
        }
        LocalSocket peer = new LocalSocket();
        ShadowLocalSocket other = Shadow.extract(peer);
        out = new PipedOutputStream();
        other.in = new PipedInputStream(out);
        other.out = new PipedOutputStream();
        in = new PipedInputStream(other.out);
        server.queue(peer);
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        if(in == null) {
            throw new IOException("not connected");
        }
        return in;
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if(out == null) {
            throw new IOException("not connected");
        }
        return out;
    }

    @Implementation
    protected void close() throws IOException {
        if(out != null) {
            out.close();
        }
        if(in != null) {
            in.close();
        }
    }
}
