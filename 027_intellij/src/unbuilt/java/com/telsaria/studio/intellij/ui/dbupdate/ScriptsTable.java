/*
 * Table over a ScriptsTableModel whose columns are sized as fixed percentages of the table width.
 * Rows whose script name starts with the drop prefix are drawn in red.
 */
package com.telsaria.studio.intellij.ui.dbupdate;

import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.intellij.ui.table.JBTable;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ScriptsTable extends JBTable {
    /**
     * Indexed by column, so the model must have at most three columns. The shares add up to 100.
     */
    private static final float[] COLUMN_WIDTH_PERCENTAGE = {74.f, 12.f, 14.f};

    public ScriptsTable(ScriptsTableModel model) {
        super(model);
        // At construction the table has no width yet, so this call sets every preferred width to
        // 0. The widths only get real values when the method runs again after layout.
        updateTablePercentBasedColumnsWidth();
        this.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                // The super call resets the foreground on every call, so red does not carry over
                // to other rows drawn with the same renderer component.
                if (model.getScriptNameAt(row).startsWith(DdlLoader.DROP_PREFIX)) {
                    comp.setForeground(Color.RED);
                }
                return comp;
            }
        });
    }

    public void updateTablePercentBasedColumnsWidth() {
        final int tableWidth = getWidth();
        final TableColumnModel columnModel = getColumnModel();
        final int columnCount = columnModel.getColumnCount();
        for (int ci = 0; ci < columnCount; ci++) {
            TableColumn tableColumn = columnModel.getColumn(ci);
            // For example, a table 800 pixels wide gives columns of 592, 96 and 112 pixels.
            tableColumn.setPreferredWidth(Math.round(COLUMN_WIDTH_PERCENTAGE[ci] / 100.f * tableWidth));
        }
    }
}
