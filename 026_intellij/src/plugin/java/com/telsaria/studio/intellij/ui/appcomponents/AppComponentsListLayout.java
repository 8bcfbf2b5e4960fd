/*
 * Computes the preferred size from the children's preferred sizes and places each visible child in
 * a row at the parent's visible width, one below another.
 */
package com.telsaria.studio.intellij.ui.appcomponents;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out an add-ons panel as a list: group titles and cells top to bottom, each as wide as the
 * panel's visible width.
 */
public class AppComponentsListLayout implements LayoutManager {

    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        // The preferred width is the widest visible child and the height is the sum of their
        // heights. Invisible children add nothing.
        int width = 0;
        int height = 0;
        for (Component component : parent.getComponents()) {
            if (component.isVisible()) {
                Dimension size = component.getPreferredSize();
                width = Math.max(width, size.width);
                height += size.height;
            }
        }
        Insets insets = parent.getInsets();
        return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    @Override
    public void layoutContainer(Container parent) {
        Insets insets = parent.getInsets();
        // Placement ignores each child's preferred width and stretches it to the visible width
        // reported by getParentWidth, minus the insets.
        int width = AppComponentsUiManager.getParentWidth(parent) - insets.left - insets.right;
        int y = insets.top;
        for (Component component : parent.getComponents()) {
            if (component.isVisible()) {
                int height = component.getPreferredSize().height;
                // Math.max keeps the width at 0 when the insets are wider than the visible width,
                // so no child gets a negative width.
                component.setBounds(insets.left, y, Math.max(width, 0), height);
                y += height;
            }
        }
    }
}
