/*
 * Stand-in for the wire between a driver and the ELM327 adapter: bytes written go to the adapter a
 * command line at a time, its answers wait here to be read.
 */
package obdsim;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SimLink {
    private final Elm327 adapter = new Elm327(Vehicle.get());
    private final StringBuilder line = new StringBuilder();
    private byte[] pending = new byte[0];
    private int pendingPos = 0;

    public synchronized int write(byte[] data, int len) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(pending, pendingPos, pending.length - pendingPos);
        for (int i = 0; i < len; i++) {
            char c = (char) data[i];
            if (c == '\r') {
                byte[] answer = adapter.answer(line.toString()).getBytes();
                out.write(answer, 0, answer.length);
                line.setLength(0);
            } else if (c != '\n') {
                line.append(c);
            }
        }
        pending = out.toByteArray();
        pendingPos = 0;
        return len;
    }

    public synchronized int available() {
        return pending.length - pendingPos;
    }

    /** Copies what is waiting, up to max bytes, without blocking; 0 when nothing is */
    public synchronized int read(byte[] buffer, int max) {
        int n = Math.min(max, available());
        System.arraycopy(pending, pendingPos, buffer, 0, n);
        pendingPos += n;
        return n;
    }

    /** Passes what comes in to the adapter and its answers out, until the input ends */
    public void serve(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            write(buffer, n);
            while ((n = read(buffer, buffer.length)) > 0)
                out.write(buffer, 0, n);
            out.flush();
        }
    }
}
