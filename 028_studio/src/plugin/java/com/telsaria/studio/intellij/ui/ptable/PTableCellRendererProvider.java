/*
 * Gives property table items their renderers: a PNameRenderer for the name and a TableCellRenderer
 * for the value, and neither may be null.
 */
package com.telsaria.studio.intellij.ui.ptable;

import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;

public interface PTableCellRendererProvider {
    @NotNull
    PNameRenderer getNameCellRenderer(@NotNull PTableItem item);

    @NotNull
    TableCellRenderer getValueCellRenderer(@NotNull PTableItem item);
}
