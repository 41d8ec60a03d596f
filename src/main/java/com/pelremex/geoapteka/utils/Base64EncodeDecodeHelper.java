package com.pelremex.geoapteka.utils;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Base64 of a string's UTF-8 bytes on one line, as a Basic authorization header needs it.
 */
public class Base64EncodeDecodeHelper {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String encode(String value) {
        return Base64.encodeToString(value.getBytes(UTF_8), Base64.NO_WRAP);
    }
}
