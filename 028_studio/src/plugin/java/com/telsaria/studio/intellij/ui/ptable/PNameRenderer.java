package com.telsaria.studio.intellij.ui.ptable;

import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;

/**
 * Renderer of the name column; tells whether a click at x in a row hits the star or the tree node icon.
 */
public interface PNameRenderer extends TableCellRenderer {

    boolean hitTestStarIcon(int x, int y);

    boolean hitTestTreeNodeIcon(@NotNull PTableItem item, int x, int y);
}
