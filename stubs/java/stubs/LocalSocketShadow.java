/*
 * Stand-in: the daemon's local socket, as Robolectric shadow of android.net.LocalSocket. A
 * connection reaches the qlogd stand-in and is refused while it is stopped; each 128 bytes
 * written are one packet for it.
 */
package stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Implements(LocalSocket.class)
public class LocalSocketShadow {
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        if (!Qlogd.isRunning()) {
            throw new IOException("Connection refused: " + endpoint.getName());
        }
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) {
                pending.write(b);
                if (pending.size() == 128) {
                    Qlogd.receive(pending.toByteArray());
                    pending.reset();
                }
            }
        };
    }

    @Implementation
    protected InputStream getInputStream() {
        return new ByteArrayInputStream(new byte[0]);
    }

    @Implementation
    protected void close() {
    }
}
