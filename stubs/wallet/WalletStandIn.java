/*
 * Stand-in for the wallet app that the intent com.calranix.coin.pay starts: another program, not
 * part of this library. Given the started Intent, it connects to the local socket named in the extra
 * "n", writes its answer as one line and closes. It answers "fail" (unpaid) unless a test's own call
 * to answering() sets another answer.
 */
package wallet;

import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class WalletStandIn {

    private String answer = "fail";

    public WalletStandIn answering(String answer) {
        this.answer = answer;
        return this;
    }

    public void pay(Intent intent) throws IOException {
        LocalSocket socket = new LocalSocket();
        try {
            socket.connect(new LocalSocketAddress(intent.getStringExtra("n")));
            OutputStream out = socket.getOutputStream();
            out.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } finally {
            socket.close();
        }
    }
}
