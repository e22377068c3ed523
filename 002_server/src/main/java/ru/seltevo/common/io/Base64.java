package ru.seltevo.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base64 of the JDK in the form the callers use.
 */
public class Base64 {
    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    /**
     * Base64 text to bytes; line breaks in the text are skipped.
     */
    public static void decode(InputStream in, OutputStream out) throws IOException {
        java.util.Base64.getMimeDecoder().wrap(in).transferTo(out);
    }
}
