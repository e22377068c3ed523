package ru.seltevo.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base64 of the JDK in the form the callers use.
 */
public class Base64 {
    public static byte[] encode(byte[] data) {
        // Standard alphabet, no line breaks.
        return java.util.Base64.getEncoder().encode(data);
    }

    /**
     * Base64 text to bytes; line breaks in the text are skipped.
     */
    public static void decode(InputStream in, OutputStream out) throws IOException {
        // The MIME decoder skips characters outside the Base64 alphabet, including line breaks.
        // The caller closes both streams.
        java.util.Base64.getMimeDecoder().wrap(in).transferTo(out);
    }

    /**
     * Base64 text to the string its bytes hold in the charset.
     */
    public static String decode(String text, String charset) {
        // Throws IllegalArgumentException for an unknown charset name or broken padding.
        return new String(java.util.Base64.getMimeDecoder().decode(text), java.nio.charset.Charset.forName(charset));
    }
}
