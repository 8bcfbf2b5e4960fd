// Stand-in for IntelliJ's com.intellij.ui.components.panels.VerticalLayout (not in kotlin-compiler): a
// Swing layout that stacks the visible components from top to bottom at their preferred heights, each as
// wide as the container, with the given gap between them.
package com.intellij.ui.components.panels;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class VerticalLayout implements LayoutManager {
    private final int gap;

    public VerticalLayout(int gap) {
        this.gap = gap;
    }

    /**
     * The alignment is ignored and each component still gets the container's full width, unlike
     * IntelliJ's VerticalLayout, which places components left, right or centred at their preferred
     * width unless the alignment is FILL.
     */
    public VerticalLayout(int gap, int alignment) {
        this.gap = gap;
    }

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
            width = Math.max(width, d.width);
            height += d.height;
            count++;
        }
        Insets insets = parent.getInsets();
        return new Dimension(width + insets.left + insets.right,
                height + Math.max(0, count - 1) * gap + insets.top + insets.bottom);
    }

    @Override
    public void layoutContainer(Container parent) {
        Insets insets = parent.getInsets();
        int width = parent.getWidth() - insets.left - insets.right;
        int y = insets.top;
        for (Component c : parent.getComponents()) {
            if (!c.isVisible()) continue;
            int height = c.getPreferredSize().height;
            c.setBounds(insets.left, y, width, height);
            y += height + gap;
        }
    }
}
