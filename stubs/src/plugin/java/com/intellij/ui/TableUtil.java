// Stand-in for IntelliJ's com.intellij.ui.TableUtil (not in kotlin-compiler): selects the given rows of a
// Swing table and scrolls its selection into view.
package com.intellij.ui;

import java.awt.Rectangle;

import javax.swing.JTable;

import org.jetbrains.annotations.NotNull;

public class TableUtil {
    public static void selectRows(@NotNull JTable table, int @NotNull [] viewRows) {
        table.clearSelection();
        for (int row : viewRows) {
            if (row >= 0 && row < table.getRowCount()) {
                table.addRowSelectionInterval(row, row);
            }
        }
    }

    public static void scrollSelectionToVisible(@NotNull JTable table) {
        int row = table.getSelectedRow();
        if (row >= 0) {
            Rectangle cell = table.getCellRect(row, 0, true);
            table.scrollRectToVisible(cell);
        }
    }
}
