/*
 * Stand-in for the licence checker's callback (the library's obfuscated names); the app stays in
 * its trial version, so a refusal changes nothing.
 */
package com.c.a.a.a;

public class d {
    /** The licence is granted */
    public void a(int reason) {
    }

    /** The licence is refused */
    public void b(int reason) {
    }
}
