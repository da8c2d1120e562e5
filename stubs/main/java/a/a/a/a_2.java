/*
 * Stand-in for the CH34x USB-serial driver that UsbChannel uses (its names are the library's
 * obfuscated ones). The device is not rebuilt: the bytes go to the ELM327 simulator.
 */
package a.a.a;

import android.content.Context;
import android.hardware.usb.UsbManager;

import obdsim.SimLink;

public class a_2 {
    private final UsbManager manager;
    private SimLink link = null;
    private boolean connected = false;

    public a_2(UsbManager manager, Context context, String permission) {
        this.manager = manager;
    }

    /** Whether the phone has the USB host API */
    public boolean b() {
        return manager != null;
    }

    /** Finds the adapter; 0 when one is plugged in */
    public int c() {
        link = new SimLink();
        return 0;
    }

    /** Opens the adapter found */
    public boolean e() {
        connected = link != null;
        return connected;
    }

    /** Whether the adapter is open */
    public boolean d() {
        return connected;
    }

    /** Sets the line: baud rate, data bits, stop bits, parity, flow control */
    public boolean a(int baud, byte dataBits, byte stopBits, byte parity, byte flow) {
        return connected;
    }

    public int b(byte[] data, int len) {
        return link.write(data, len);
    }

    public int a(byte[] buffer, int max) {
        return link.read(buffer, max);
    }

    public void a() {
        connected = false;
        link = null;
    }
}
