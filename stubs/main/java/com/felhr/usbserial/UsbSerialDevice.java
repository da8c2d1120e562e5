/*
 * Stand-in for the universal USB-serial driver that FelhrChannel uses. The device is not rebuilt:
 * the bytes go to the ELM327 simulator.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbManager;

import obdsim.SimLink;

public class UsbSerialDevice {
    private SimLink link = null;

    /** The first USB-serial adapter plugged in, or null */
    public static UsbSerialDevice createUsbSerialDevice(UsbManager manager) {
        return manager != null ? new UsbSerialDevice() : null;
    }

    public boolean syncOpen() {
        link = new SimLink();
        return true;
    }

    public void setBaudRate(int baud) {
    }

    public int syncWrite(byte[] data, int timeout) {
        return link.write(data, data.length);
    }

    /** Waits up to timeout ms for bytes; 0 when none came */
    public int syncRead(byte[] buffer, int timeout) {
        long end = System.currentTimeMillis() + timeout;
        int n;
        while ((n = link.read(buffer, buffer.length)) == 0 && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return 0;
            }
        }
        return n;
    }

    public void syncClose() {
        link = null;
    }
}
