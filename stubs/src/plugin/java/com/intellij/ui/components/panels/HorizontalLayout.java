// Stand-in for IntelliJ's com.intellij.ui.components.panels.HorizontalLayout (not in kotlin-compiler): a
// Swing layout that lines the visible components up from left to right at their preferred widths, with
// the given gap between them.
package com.intellij.ui.components.panels;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class HorizontalLayout implements LayoutManager {
    private final int gap;

    public HorizontalLayout(int gap) {
        this.gap = gap;
    }

    /**
     * The constraint name is ignored, so every component joins one row from the left, unlike
     * IntelliJ's HorizontalLayout, which groups components added under its LEFT, CENTER or RIGHT
     * names.
     */
    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return size(parent, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return size(parent, false);
    }

    private Dimension size(Container parent, boolean preferred) {
        int width = 0;
        int height = 0;
        int count = 0;
        for (Component c : parent.getComponents()) {
            if (!c.isVisible()) continue;
            Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
            width += d.width;
            height = Math.max(height, d.height);
            count++;
        }
        Insets insets = parent.getInsets();
        return new Dimension(width + Math.max(0, count - 1) * gap + insets.left + insets.right,
                height + insets.top + insets.bottom);
    }

    @Override
    public void layoutContainer(Container parent) {
        Insets insets = parent.getInsets();
        int height = parent.getHeight() - insets.top - insets.bottom;
        int x = insets.left;
        for (Component c : parent.getComponents()) {
            if (!c.isVisible()) continue;
            Dimension d = c.getPreferredSize();
            c.setBounds(x, insets.top + Math.max(0, (height - d.height) / 2), d.width, Math.min(d.height, height));
            x += d.width + gap;
        }
    }
}
