/*
 * Static helpers: string emptiness tests, lenient number parsing that returns a default instead of
 * throwing, comma lists, bit masks, money and time formatting, hex and MD5, stream reading and
 * reflective creation. They do not depend on one another except that list, mask and formatting
 * helpers reuse each other.
 */
package ru.seltevo.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Small helpers shared by the server and the client.
 */
public class Utils {

    public static boolean isBlankString(String s) {
        // Blank means null or only whitespace, while empty means null or zero length: " " is blank
        // but not empty.
        return s == null || s.trim().length() == 0;
    }

    public static boolean notBlankString(String s) {
        return !isBlankString(s);
    }

    public static boolean isEmptyString(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean notEmptyString(String s) {
        return !isEmptyString(s);
    }

    public static int parseInt(String s) {
        return parseInt(s, 0);
    }

    public static int parseInt(String s, int def) {
        try {
            // The input is trimmed, so " 7 " gives 7. Overflow or any non-number gives def, and
            // the one-argument form uses 0 as the default.
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static Integer parseInteger(String s, Integer def) {
        try {
            return s == null ? def : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long parseLong(String s) {
        return parseLong(s, 0);
    }

    public static long parseLong(String s, long def) {
        try {
            return s == null ? def : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static float parseFloat(String s, float def) {
        try {
            // A decimal comma is accepted, so "1,5" gives 1.5; parseDouble and parseBigDecimal do
            // the same.
            return s == null ? def : Float.parseFloat(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static double parseDouble(String s, double def) {
        try {
            return s == null ? def : Double.parseDouble(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static BigDecimal parseBigDecimal(String s, BigDecimal def) {
        try {
            // Every comma is replaced, so "1,000.5" becomes "1.000.5", which fails and gives def.
            return s == null ? def : new BigDecimal(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static boolean parseBoolean(String s, boolean def) {
        if (isBlankString(s)) {
            return def;
        }
        s = s.trim();
        // These are the same true values as ParameterMap.getBoolean: only "1", "true" and "yes".
        return "1".equals(s) || "true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s);
    }

    /**
     * Comma separated values, trimmed; null gives an empty (mutable) list.
     */
    public static List<String> toList(String s) {
        List<String> result = new ArrayList<String>();
        if (s != null) {
            StringTokenizer st = new StringTokenizer(s, ",");
            while (st.hasMoreTokens()) {
                String token = st.nextToken().trim();
                // Blank tokens are dropped: "a, ,b" gives [a, b].
                if (token.length() > 0) {
                    result.add(token);
                }
            }
        }
        return result;
    }

    public static List<Integer> toIntegerList(String s) {
        List<Integer> result = new ArrayList<Integer>();
        for (String token : toList(s)) {
            // Unlike parseInt(String, int), a non-numeric token throws NumberFormatException here.
            result.add(Integer.parseInt(token));
        }
        return result;
    }

    public static String toString(List<?> list) {
        StringBuilder result = new StringBuilder();
        if (list != null) {
            for (Object o : list) {
                if (result.length() > 0) {
                    result.append(",");
                }
                result.append(o);
            }
        }
        return result.toString();
    }

    /**
     * The comma list of the values from index from on (0 for all of them).
     */
    public static String toString(List<Integer> list, int from) {
        // Example: [5,6,7] with from 1 gives "6,7"; a from past the end gives "".
        return toString(list == null || from <= 0 ? list : list.subList(Math.min(from, list.size()), list.size()));
    }

    /**
     * A bit set of values: value v sets bit (v - base).
     */
    public static long packValues(List<String> values, int base) {
        long result = 0;
        for (String v : values) {
            // Example: ["3","5"] with base 1 sets bits 2 and 4, giving 20. Java takes the shift
            // count mod 64, so v - base = 64 sets bit 0.
            result |= 1L << (Integer.parseInt(v) - base);
        }
        return result;
    }

    public static String unpackValues(long mask, int base) {
        StringBuilder result = new StringBuilder();
        // This is the inverse of packValues, listed in ascending order: 20 with base 1 gives
        // "3,5".
        for (int i = 0; i < 64; i++) {
            if ((mask & (1L << i)) != 0) {
                if (result.length() > 0) {
                    result.append(",");
                }
                result.append(i + base);
            }
        }
        return result.toString();
    }

    /**
     * A comma list of ids as a bit mask.
     */
    public static long enumToMask(String ids) {
        long result = 0;
        for (String id : toList(ids)) {
            // This is the base-0 form: "0,2" gives 5, and maskToEnum(5) gives "0,2".
            result |= 1L << Integer.parseInt(id);
        }
        return result;
    }

    public static String maskToEnum(long mask) {
        return unpackValues(mask, 0);
    }

    public static String formatCost(float cost) {
        // Going through Float.toString avoids the float's binary tail: 1.005f becomes "1.005",
        // which HALF_UP then turns into "1.01".
        return formatCost(new BigDecimal(Float.toString(cost)));
    }

    public static String formatCost(BigDecimal cost) {
        // A null cost gives "0.00"; toPlainString avoids exponent notation.
        return cost == null ? "0.00" : cost.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    public static String formatSessionCost(float cost) {
        return new BigDecimal(Float.toString(cost)).setScale(5, RoundingMode.HALF_UP).toPlainString();
    }

    public static Object maskNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Seconds as hh:mm:ss.
     */
    public static String formatSessionTime(long seconds) {
        // Hours do not wrap at 24: 90061 gives "25:01:01".
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            // The & 0xff keeps a negative byte as two digits: -1 gives "ff".
            result.append(String.format("%02x", b & 0xff));
        }
        return result.toString();
    }

    public static byte[] hexStringToBytes(String hex) {
        // For odd-length input the last character is ignored: "abc" gives one byte.
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /**
     * MD5 of the text in the charset, as hex.
     */
    public static String getDigest(String text, String charset) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // A bad charset name or a missing algorithm comes out as IllegalStateException.
            return bytesToHexString(md.digest(text.getBytes(charset)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads a string sent in ISO-8859-1 again in the given charset.
     */
    public static String charsetConvert(String s, String charset) throws Exception {
        // ISO-8859-1 maps each char below 256 to one byte, so the original bytes come back
        // unchanged before they are decoded in charset.
        return s == null ? null : new String(s.getBytes("ISO-8859-1"), charset);
    }

    /**
     * Returns its argument unchanged.
     */
    public static String swapWords(String s) {
        return s;
    }

    public static byte[] readByBlock(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] block = new byte[8192];
        int len;
        // This reads until end of stream and does not close in.
        while ((len = in.read(block)) > 0) {
            out.write(block, 0, len);
        }
        return out.toByteArray();
    }

    public static <T> T newInstance(String className, Class<T> type) {
        try {
            // The class needs a no-argument constructor; any failure, including a failing type
            // cast, becomes IllegalArgumentException.
            return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (Exception e) {
            throw new IllegalArgumentException("Can't create " + className, e);
        }
    }
}
