/*
 * Stand-in for the Prolific PL2303 USB-serial driver that ProlificChannel uses. The device is not
 * rebuilt: the bytes go to the ELM327 simulator.
 */
package tw.com.prolific.driver.pl2303;

import android.content.Context;
import android.hardware.usb.UsbManager;

import obdsim.SimLink;

public class PL2303Driver {
    private final UsbManager manager;
    private SimLink link = null;

    public PL2303Driver(UsbManager manager, Context context, String permission) {
        this.manager = manager;
    }

    public boolean isFeatureSupported() {
        return manager != null;
    }

    /** Finds and opens the adapter */
    public boolean enumerate() {
        link = new SimLink();
        return true;
    }

    public boolean setBaudRate(int baud) {
        return link != null;
    }

    public int write(byte[] data, int len) {
        return link.write(data, len);
    }

    /** Copies what is waiting without blocking */
    public int read(byte[] buffer) {
        return link.read(buffer, buffer.length);
    }

    public void end() {
        link = null;
    }
}
