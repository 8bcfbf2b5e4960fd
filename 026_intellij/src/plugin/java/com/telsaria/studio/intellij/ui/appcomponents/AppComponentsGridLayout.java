/*
 * The same pass, layout, both measures the panel for its preferred size and places the components,
 * so the two results always agree. Cells are given a fixed column width and their own preferred
 * height. Any other component, such as a group title, ends the current row and spans the full
 * width.
 */
package com.telsaria.studio.intellij.ui.appcomponents;

import com.intellij.util.ui.JBUI;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out an add-ons panel as a grid: each group title takes a row of its own, and the group's
 * cells follow in rows of as many columns as the panel's visible width holds (at least one).
 */
public class AppComponentsGridLayout implements LayoutManager {
    /**
     * This width is in unscaled pixels and is scaled through JBUI.scale on each layout pass.
     */
    private static final int CELL_WIDTH = 260;

    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return layout(parent, false);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    @Override
    public void layoutContainer(Container parent) {
        layout(parent, true);
    }

    /**
     * When setBounds is false, only the size is computed and no component is moved.
     */
    private static Dimension layout(Container parent, boolean setBounds) {
        Insets insets = parent.getInsets();
        int cellWidth = JBUI.scale(CELL_WIDTH);
        int width = AppComponentsUiManager.getParentWidth(parent) - insets.left - insets.right;
        // At scale 1, a visible width of 600 gives 600 / 260 = 2 columns. A width of 200 gives 0,
        // which is raised to 1.
        int columns = Math.max(1, width / cellWidth);
        int y = insets.top;
        int column = 0;
        int rowHeight = 0;
        for (Component component : parent.getComponents()) {
            if (!component.isVisible()) {
                continue;
            }
            Dimension size = component.getPreferredSize();
            if (component instanceof AppComponentCell) {
                // When a row is full, y moves down by the height of its tallest cell and the next
                // cell starts column 0 of a new row.
                if (column == columns) {
                    y += rowHeight;
                    column = 0;
                    rowHeight = 0;
                }
                if (setBounds) {
                    // Every cell gets exactly cellWidth, whatever its preferred width. Its height
                    // is its own preferred height, so shorter cells leave a gap in a tall row.
                    component.setBounds(insets.left + column * cellWidth, y, cellWidth, size.height);
                }
                rowHeight = Math.max(rowHeight, size.height);
                column++;
            } else {
                // A title first closes any open row of cells, then sits on its own line. The
                // following cells start again at column 0.
                y += rowHeight;
                column = 0;
                rowHeight = 0;
                if (setBounds) {
                    // A title is never narrower than one cell, even when the visible width is
                    // smaller.
                    component.setBounds(insets.left, y, Math.max(width, cellWidth), size.height);
                }
                y += size.height;
            }
        }
        // Adding the last row's height makes the total include cells after the final title.
        y += rowHeight;
        // The preferred width counts whole columns, not the visible width. With 600 px visible and
        // two columns it is 520 plus the insets.
        return new Dimension(columns * cellWidth + insets.left + insets.right, y + insets.bottom);
    }
}
