// Stand-in for IntelliJ's com.intellij.ui.AnimatedIcon (not in kotlin-compiler): a small progress icon;
// Default paints a still ring of dots (it is not animated here).
package com.intellij.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class AnimatedIcon implements Icon {
    public static class Default extends AnimatedIcon {
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        g.setColor(Color.GRAY);
        for (int i = 0; i < 8; i++) {
            double angle = Math.PI * i / 4;
            g.fillOval(x + 7 + (int) Math.round(5 * Math.cos(angle)), y + 7 + (int) Math.round(5 * Math.sin(angle)), 3, 3);
        }
    }

    @Override
    public int getIconWidth() {
        return 16;
    }

    @Override
    public int getIconHeight() {
        return 16;
    }
}
