// Stand-in for IntelliJ's com.intellij.ui.JBColor (not in kotlin-compiler): a plain colour that keeps the
// light theme's value (the dark one is kept but not switched to), and the theme's standard colours.
package com.intellij.ui;

import java.awt.Color;

import javax.swing.UIManager;

public class JBColor extends Color {
    private final Color dark;

    public JBColor(int rgb, int darkRgb) {
        this(new Color(rgb), new Color(darkRgb));
    }

    public JBColor(Color regular, Color dark) {
        super(regular.getRGB(), true);
        this.dark = dark;
    }

    public static boolean isBright() {
        Color background = UIManager.getColor("Panel.background");
        if (background == null) {
            return true;
        }
        float[] hsb = Color.RGBtoHSB(background.getRed(), background.getGreen(), background.getBlue(), null);
        return hsb[2] >= 0.5f;
    }

    public static Color border() {
        return uiColor("Separator.foreground", Color.GRAY);
    }

    public static Color foreground() {
        return uiColor("Label.foreground", Color.BLACK);
    }

    public static Color background() {
        return uiColor("Panel.background", Color.WHITE);
    }

    private static Color uiColor(String key, Color fallback) {
        Color color = UIManager.getColor(key);
        return color != null ? color : fallback;
    }
}
