// Stand-in for IntelliJ's com.intellij.util.Base64 (not in kotlin-compiler): Base64 text of bytes and back, through java.util.Base64.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public final class Base64 {
    private Base64() {
    }

    @NotNull
    public static String encode(@NotNull byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    @NotNull
    public static byte[] decode(@NotNull String text) {
        return java.util.Base64.getDecoder().decode(text);
    }
}
