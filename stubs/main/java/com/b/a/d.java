/*
 * Stand-in for an opened FTDI USB device (the library's obfuscated names): the bytes go to the
 * ELM327 simulator.
 */
package com.b.a;

import obdsim.SimLink;

public class d {
    private SimLink link = new SimLink();

    /** Whether the device is open */
    public boolean e() {
        return link != null;
    }

    /** Sets the modem control lines on (i) or off (j) */
    public void i() {
    }

    public void j() {
    }

    /** Sets the baud rate */
    public boolean a(int baud) {
        return true;
    }

    public int b(byte[] data, int len) {
        return link.write(data, len);
    }

    /** Bytes waiting to be read */
    public int h() {
        return link.available();
    }

    public int a(byte[] buffer, int len) {
        return link.read(buffer, len);
    }

    public void f() {
        link = null;
    }
}
