// Stand-in for IntelliJ's com.intellij.openapi.util.IconLoader (IDE platform, not in kotlin-compiler):
// loads an icon from a class path resource or URL. Raster images (PNG, GIF) are read by Swing; an SVG
// image (there is no SVG renderer in the host) and a missing resource give an empty 16x16 icon from
// getIcon and null from findIcon.
package com.intellij.openapi.util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class IconLoader {
    private IconLoader() {
    }

    @NotNull
    public static Icon getIcon(@NotNull String path) {
        return getIcon(path, callerClass());
    }

    @NotNull
    public static Icon getIcon(@NotNull String path, @NotNull Class<?> aClass) {
        Icon icon = findIcon(path, aClass, false, false);
        return icon != null ? icon : new BlankIcon(16, 16);
    }

    @Nullable
    public static Icon findIcon(@NotNull String path) {
        return findIcon(path, callerClass(), false, false);
    }

    @Nullable
    public static Icon findIcon(@NotNull String path, @NotNull Class<?> aClass) {
        return findIcon(path, aClass, false, false);
    }

    @Nullable
    public static Icon findIcon(@NotNull String path, @NotNull Class<?> aClass, boolean computeNow, boolean strict) {
        URL url = aClass.getResource(path);
        if (url == null && path.startsWith("/")) {
            url = aClass.getClassLoader() == null ? null : aClass.getClassLoader().getResource(path.substring(1));
        }
        return url == null ? null : findIcon(url);
    }

    @Nullable
    public static Icon findIcon(@Nullable URL url) {
        if (url == null) {
            return null;
        }
        if (url.getPath().endsWith(".svg")) {
            return new BlankIcon(16, 16);
        }
        ImageIcon icon = new ImageIcon(url);
        return icon.getIconWidth() > 0 ? icon : null;
    }

    /** A grey version of the icon, as Swing draws disabled images. */
    @Nullable
    public static Icon getDisabledIcon(@Nullable Icon icon) {
        if (icon == null) {
            return null;
        }
        if (icon.getIconWidth() <= 0 || icon.getIconHeight() <= 0) {
            return icon;
        }
        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics g = image.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        Image grey = GrayFilter.createDisabledImage(image);
        return new ImageIcon(grey);
    }

    private static Class<?> callerClass() {
        return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(s -> s.map(StackWalker.StackFrame::getDeclaringClass)
                        .filter(c -> c != IconLoader.class).findFirst().orElse(IconLoader.class));
    }

    private static final class BlankIcon implements Icon {
        private final int width;
        private final int height;

        BlankIcon(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
        }

        @Override
        public int getIconWidth() {
            return width;
        }

        @Override
        public int getIconHeight() {
            return height;
        }
    }
}
