package com.telsaria.studio.intellij.ui.pm.datastore;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;

/**
 * A card layout that takes the preferred size of the card on show, not of the largest card, so
 * the panel resizes when another card is shown.
 */
public class ResizingCardLayout extends CardLayout {

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        synchronized (parent.getTreeLock()) {
            for (Component component : parent.getComponents()) {
                if (component.isVisible()) {
                    Insets insets = parent.getInsets();
                    Dimension size = component.getPreferredSize();
                    return new Dimension(size.width + insets.left + insets.right + getHgap() * 2,
                            size.height + insets.top + insets.bottom + getVgap() * 2);
                }
            }
        }
        return super.preferredLayoutSize(parent);
    }
}
