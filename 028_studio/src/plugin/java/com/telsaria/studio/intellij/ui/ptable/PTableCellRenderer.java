/*
 * Paints property table cells through one shared renderer instance. Each call first clears the
 * state left by the previous cell, then sets the font, focus border and selection colours. It then
 * passes the typed table and item to the subclass's customizeCellRenderer. Tables other than
 * PTable, and values that are not PTableItem, get the renderer back unchanged.
 */
package com.telsaria.studio.intellij.ui.ptable;

import com.intellij.ui.SimpleColoredRenderer;
import com.intellij.util.ui.UIUtil;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;

public abstract class PTableCellRenderer extends SimpleColoredRenderer
        implements TableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(@NotNull JTable table,
                                                   @NotNull Object value, boolean isSelected, boolean hasFocus, int row,
                                                   int column) {

        if (!(table instanceof PTable) || !(value instanceof PTableItem)) {
            // only property table items are customized
            return this;
        }

        // The lead selection is the row the selection model treats as current. Only that row may
        // show the focus border.
        boolean isLeadSelection = table.getSelectionModel().getLeadSelectionIndex() == row;

        // Both the table and the lead row count: if the table lacks focus, no row shows the
        // focused look, even a selected one.
        boolean isLeadSelectionFocus = table.hasFocus() && isLeadSelection;

        // clear() drops the text fragments added for the previously painted cell, because the same
        // component paints every cell.
        clear();
        setBorder(null);
        setPaintFocusBorder(isLeadSelectionFocus);
        setFont(table.getFont());

        // Selected rows use the tree selection colours, which change with focus; unselected rows
        // take the table's own colours.
        if (isSelected) {
            setForeground(UIUtil.getTreeForeground(true, isLeadSelectionFocus));
            setBackground(UIUtil.getTreeSelectionBackground(isLeadSelectionFocus));
        } else {
            setForeground(table.getForeground());
            setBackground(table.getBackground());
        }

        // The subclass runs last, so it can override the colours and border set above.
        customizeCellRenderer(
                (PTable) table,
                ((PTableItem) value),
                isSelected,
                isLeadSelectionFocus,
                row, column);

        return this;
    }

    protected abstract void customizeCellRenderer(@NotNull PTable table,
                                                  @NotNull PTableItem item, boolean selected,
                                                  boolean hasFocus, int row, int column);
}
