/* Stand-in for libsodium-jni's NaCl: loads nothing native, hands out the pure-Java Sodium. */
package org.libsodium.jni;

public class NaCl {
    private static final Sodium SODIUM = new Sodium();

    public static Sodium sodium() {
        return SODIUM;
    }
}
