// Stand-in for IntelliJ's com.intellij.profile.codeInspection.ui.table.ThreeStateCheckBoxRenderer (not in kotlin-compiler): a check box that renders a table cell's boolean.
package com.intellij.profile.codeInspection.ui.table;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import java.awt.Component;

public class ThreeStateCheckBoxRenderer extends JCheckBox implements TableCellRenderer {
    public ThreeStateCheckBoxRenderer() {
        setHorizontalAlignment(CENTER);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                   int row, int column) {
        // Null shows unchecked here, where IntelliJ's renderer shows the third, mixed state.
        setSelected(Boolean.TRUE.equals(value));
        if (table != null) {
            setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        }
        return this;
    }
}
