/*
 * Stand-in for the licence checker (the library's obfuscated names): there is no licence server
 * here, so every check is refused.
 */
package com.c.a.a.a;

import android.content.Context;

public class c_2 {
    public static final int NOT_LICENSED = 0x0231;

    public c_2(Context context) {
    }

    /** Checks the licence and tells the callback */
    public void a(d callback) {
        callback.b(NOT_LICENSED);
    }

    /** Ends the checker */
    public void a() {
    }
}
