package com.telsaria.studio.common;

/**
 * Messages passes every bundled message value through decode unless -DrunFromIde=true. The encoding
 * of those values is not part of this source tree, and the bundled message files ship empty, so
 * decode is never reached with a value; if it is, it refuses.
 */
public class EncodingUtils {

    public static String decode(String value) {
        throw new UnsupportedOperationException("Encoded message values are not supported");
    }
}
