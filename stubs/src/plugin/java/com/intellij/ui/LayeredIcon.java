// Stand-in for IntelliJ's com.intellij.ui.LayeredIcon (not in kotlin-compiler): an icon painting its
// layers over one another, each in the corner (SwingConstants) the code gives, as large as the largest.
package com.intellij.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.SwingConstants;

public class LayeredIcon implements Icon {
    private final Icon[] icons;
    private final int[] constraints;

    public LayeredIcon(int layerCount) {
        icons = new Icon[layerCount];
        constraints = new int[layerCount];
    }

    public void setIcon(Icon icon, int layer) {
        setIcon(icon, layer, SwingConstants.NORTH_WEST);
    }

    public void setIcon(Icon icon, int layer, int constraint) {
        icons[layer] = icon;
        constraints[layer] = constraint;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        for (int i = 0; i < icons.length; i++) {
            Icon icon = icons[i];
            if (icon == null) continue;
            int dx = 0;
            int dy = 0;
            switch (constraints[i]) {
                case SwingConstants.SOUTH_EAST:
                    dx = getIconWidth() - icon.getIconWidth();
                    dy = getIconHeight() - icon.getIconHeight();
                    break;
                case SwingConstants.SOUTH_WEST:
                    dy = getIconHeight() - icon.getIconHeight();
                    break;
                case SwingConstants.NORTH_EAST:
                    dx = getIconWidth() - icon.getIconWidth();
                    break;
                // Any other constraint, such as CENTER or NORTH, leaves the layer at the top-left
                // corner in this stub, where IntelliJ's LayeredIcon aligns the layer as the
                // constraint says.
                default:
                    break;
            }
            icon.paintIcon(c, g, x + dx, y + dy);
        }
    }

    @Override
    public int getIconWidth() {
        int width = 0;
        for (Icon icon : icons) if (icon != null) width = Math.max(width, icon.getIconWidth());
        return width;
    }

    @Override
    public int getIconHeight() {
        int height = 0;
        for (Icon icon : icons) if (icon != null) height = Math.max(height, icon.getIconHeight());
        return height;
    }
}
