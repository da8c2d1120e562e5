/*
 * Stand-in for the Bluetooth ELM327 adapter (the device is not rebuilt): Robolectric's socket,
 * whose streams reach the ELM327 simulator once it connects.
 */
package corestub;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import obdsim.SimLink;

@Implements(BluetoothSocket.class)
public class ShadowSimBluetoothSocket extends ShadowBluetoothSocket {

    @Implementation
    @Override
    protected void connect() throws IOException {
        super.connect();
        final InputStream fromApp = getOutputStreamSink();
        final OutputStream toApp = getInputStreamFeeder();
        Thread pump = new Thread(() -> {
            try {
                new SimLink().serve(fromApp, toApp);
            } catch (IOException e) {
                // the app closed the socket
            }
        });
        pump.setDaemon(true);
        pump.start();
    }
}
