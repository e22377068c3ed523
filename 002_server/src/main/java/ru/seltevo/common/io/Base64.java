package ru.seltevo.common.io;

/**
 * Base64 of the JDK in the form the callers use.
 */
public class Base64 {
    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }
}
