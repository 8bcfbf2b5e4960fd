// Stand-in for IntelliJ's com.intellij.util.SVGLoader (not in kotlin-compiler): the host has no SVG
// renderer, so an SVG image loads as a blank (transparent) image of the asked size (16x16 at scale 1).
package com.intellij.util;

import com.intellij.ui.scale.ScaleContext;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SVGLoader {
    private SVGLoader() {
    }

    @NotNull
    public static Image load(@Nullable URL url, @NotNull InputStream stream, float scale) {
        int size = Math.max(1, Math.round(16 * scale));
        return new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    }

    @NotNull
    public static Image load(@Nullable URL url, @NotNull InputStream stream, @NotNull ScaleContext context,
                             double width, double height) {
        return new BufferedImage(Math.max(1, (int) Math.round(width)), Math.max(1, (int) Math.round(height)),
                BufferedImage.TYPE_INT_ARGB);
    }
}
