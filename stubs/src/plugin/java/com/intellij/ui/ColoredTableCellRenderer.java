// Stand-in for IntelliJ's com.intellij.ui.ColoredTableCellRenderer (not in kotlin-compiler): a table cell
// renderer that clears itself and shows what the code's customizeCellRenderer appends for each cell.
package com.intellij.ui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;

public abstract class ColoredTableCellRenderer extends SimpleColoredComponent implements TableCellRenderer {
    @Override
    public final Component getTableCellRendererComponent(JTable table, Object value, boolean selected,
                                                         boolean hasFocus, int row, int column) {
        clear();
        setFont(table.getFont());
        setBackground(selected ? table.getSelectionBackground() : table.getBackground());
        setForeground(selected ? table.getSelectionForeground() : table.getForeground());
        customizeCellRenderer(table, value, selected, hasFocus, row, column);
        return this;
    }

    protected abstract void customizeCellRenderer(@NotNull JTable table, Object value, boolean selected,
                                                  boolean hasFocus, int row, int column);
}
