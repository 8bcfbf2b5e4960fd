// Stand-in for IntelliJ's com.intellij.ui.ColorUtil (not in kotlin-compiler): a colour as hex digits
// (rrggbb) and as an HTML colour (#rrggbb).
package com.intellij.ui;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

public class ColorUtil {
    @NotNull
    public static String toHex(@NotNull Color color) {
        return String.format("%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    @NotNull
    public static String toHtmlColor(@NotNull Color color) {
        return "#" + toHex(color);
    }
}
