/*
 * Chooses an editor for one cell of a property table, given its item and column index; the result
 * may be null.
 */
package com.telsaria.studio.intellij.ui.ptable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PTableCellEditorProvider {

    @Nullable
    PTableCellEditor getCellEditor(@NotNull PTableItem item, int column);
}
