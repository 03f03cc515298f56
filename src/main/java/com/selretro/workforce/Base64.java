package com.selretro.workforce;

/**
 * Base64 text for byte data, handed on to the platform's codec: encode writes one line with no
 * breaks, decode accepts text with or without line breaks.
 */
public class Base64 {

    public static String encode(byte[] data) {
        // NO_WRAP: no line breaks, so the text fits in one line or field.
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
    }
}
