/*
 * preferredLayoutSize and layoutContainer both skip hidden components, which then take neither
 * space nor a gap. The minimum size is the preferred size, and the maximum size is unbounded. The
 * fixed width only shapes the preferred size; the actual layout uses the parent's real width.
 * invalidateLayout has nothing to clear because no sizes are cached.
 */
package com.telsaria.studio.intellij.ui.appcomponents;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashSet;
import java.util.Set;

/**
 * Lays the components out top to bottom with a gap. A component added with the "fill_h"
 * constraint takes the container's width; a fixed width, when given, caps every component's.
 */
class VerticalLayout implements LayoutManager2 {
    private final int myGap;
    private final int myWidth;
    private final Set<Component> myFillComponents = new HashSet<>();

    VerticalLayout(int gap) {
        this(gap, 0);
    }

    VerticalLayout(int gap, int width) {
        myGap = gap;
        myWidth = width;
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraints) {
        // Only "fill_h" is recorded; any other constraint, or null, leaves the component at its
        // preferred width.
        if ("fill_h".equals(constraints)) {
            myFillComponents.add(comp);
        }
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        // The name is treated as the constraint, so add("fill_h", comp) marks the component too.
        addLayoutComponent(comp, name);
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        myFillComponents.remove(comp);
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        int width = 0;
        int height = 0;
        int count = 0;
        for (Component component : parent.getComponents()) {
            if (!component.isVisible()) {
                continue;
            }
            Dimension size = component.getPreferredSize();
            // With myWidth 300 and preferred widths 200 and 400 the running width becomes 300, but
            // it is replaced by myWidth below anyway; the maximum only matters when myWidth is 0.
            width = Math.max(width, myWidth > 0 ? Math.min(size.width, myWidth) : size.width);
            height += size.height;
            count++;
        }
        // Gaps go only between visible components: three components with gap 5 add 10.
        height += Math.max(0, count - 1) * myGap;
        Insets insets = parent.getInsets();
        if (myWidth > 0) {
            width = myWidth;
        }
        return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public void layoutContainer(Container parent) {
        Insets insets = parent.getInsets();
        // The width comes from the parent here, not from myWidth.
        int width = parent.getWidth() - insets.left - insets.right;
        int y = insets.top;
        for (Component component : parent.getComponents()) {
            if (!component.isVisible()) {
                continue;
            }
            Dimension size = component.getPreferredSize();
            // With an inner width of 250, a fill component gets 250 and a component preferring 400
            // gets 250, but one preferring 100 keeps 100.
            int componentWidth = myFillComponents.contains(component) ? width : Math.min(size.width, width);
            // Every component sits at the left inset at its preferred height; the next one starts
            // that height plus the gap lower.
            component.setBounds(insets.left, y, componentWidth, size.height);
            y += size.height + myGap;
        }
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        return 0;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0;
    }

    @Override
    public void invalidateLayout(Container target) {
    }
}
