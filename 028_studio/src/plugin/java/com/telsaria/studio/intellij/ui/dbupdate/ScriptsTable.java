/*
 * Shows the scripts model in a table. Its three columns are sized as percentages of the current
 * width, and each row's text is coloured by the model.
 */
package com.telsaria.studio.intellij.ui.dbupdate;

import com.intellij.ui.table.JBTable;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

public class ScriptsTable extends JBTable {

    /**
     * Percentage of the width for each column, summing to 100. It is read by column index, so it
     * needs one entry for every model column.
     */
    private static final float[] COLUMN_WIDTH_PERCENTAGE = new float[] {76f, 12f, 12f};

    public ScriptsTable(ScriptsTableModel tableModel) {
        super(tableModel);

        updateTablePercentBasedColumnsWidth();
        setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                // Set after the default renderer has run, so the model's colour for this row index
                // replaces the default foreground, selected rows included.
                component.setForeground(tableModel.getRowColor(row));
                return component;
            }
        });
    }

    public void updateTablePercentBasedColumnsWidth() {
        // Sizes from the current width, which is still 0 while the constructor runs, so every
        // preferred width starts at 0. For example, a width of 500 gives 380, 60 and 60.
        int clientWidth = getWidth();

        TableColumnModel columnModel = getColumnModel();

        int columnCount = columnModel.getColumnCount();
        for (int i = 0; i < columnCount; i++) {
            columnModel.getColumn(i).setPreferredWidth(Math.round(COLUMN_WIDTH_PERCENTAGE[i] / 100.f * clientWidth));
        }
    }
}
