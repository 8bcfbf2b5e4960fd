// Stand-in for IntelliJ's com.intellij.openapi.ui.VerticalFlowLayout (not in kotlin-compiler): lays the
// components out top to bottom, each as wide as the container (or its preferred width).
package com.intellij.openapi.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class VerticalFlowLayout implements LayoutManager {
    private final int hGap;
    private final int vGap;
    private final boolean fillHorizontally;

    public VerticalFlowLayout() {
        this(0, 5, 5, true, false);
    }

    /**
     * The alignment and fillVertically arguments are dropped in this stub, so components always
     * start at the top and keep their preferred height, whereas IntelliJ's VerticalFlowLayout
     * honours both.
     */
    private VerticalFlowLayout(int alignment, int hGap, int vGap, boolean fillHorizontally, boolean fillVertically) {
        this.hGap = hGap;
        this.vGap = vGap;
        this.fillHorizontally = fillHorizontally;
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return size(parent, false);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return size(parent, true);
    }

    private Dimension size(Container parent, boolean minimum) {
        int width = 0;
        int height = 0;
        int visible = 0;
        for (Component c : parent.getComponents()) {
            if (!c.isVisible()) {
                continue;
            }
            Dimension d = minimum ? c.getMinimumSize() : c.getPreferredSize();
            width = Math.max(width, d.width);
            height += d.height;
            visible++;
        }
        Insets in = parent.getInsets();
        return new Dimension(width + 2 * hGap + in.left + in.right,
                height + (visible + 1) * vGap + in.top + in.bottom);
    }

    @Override
    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        int width = parent.getWidth() - in.left - in.right - 2 * hGap;
        int y = in.top + vGap;
        for (Component c : parent.getComponents()) {
            if (!c.isVisible()) {
                continue;
            }
            Dimension d = c.getPreferredSize();
            int w = fillHorizontally ? width : Math.min(width, d.width);
            c.setBounds(in.left + hGap, y, w, d.height);
            y += d.height + vGap;
        }
    }
}
