/*
 * Stand-in for the FTDI USB device manager that FtdiChannel uses (its names are the library's
 * obfuscated ones). The device is not rebuilt: it offers one adapter, the ELM327 simulator.
 */
package com.b.a;

import android.content.Context;

public class b_2 {
    private static b_2 instance = null;

    public static class a_2 extends Exception {
        public a_2(String message) {
            super(message);
        }
    }

    /** The manager of the app */
    public static synchronized b_2 a(Context context) throws a_2 {
        if (context == null)
            throw new a_2("No context");
        if (instance == null)
            instance = new b_2();
        return instance;
    }

    /** How many FTDI devices are plugged in */
    public int b(Context context) {
        return 1;
    }

    /** Opens the device at index */
    public d a(Context context, int index) {
        return new d();
    }
}
