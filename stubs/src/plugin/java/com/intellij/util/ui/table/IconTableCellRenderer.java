// Stand-in for IntelliJ's com.intellij.util.ui.table.IconTableCellRenderer (not in kotlin-compiler): a
// table cell shown as a label with the subclass's icon for the value.
package com.intellij.util.ui.table;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class IconTableCellRenderer<T> extends DefaultTableCellRenderer {
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus,
                                                   int row, int column) {
        JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, selected, focus, row, column);
        label.setIcon(value == null ? null : getIcon(cast(value), table, row));
        return label;
    }

    @SuppressWarnings("unchecked")
    private T cast(Object value) {
        return (T) value;
    }

    @Nullable
    protected abstract Icon getIcon(@NotNull T value, JTable table, int row);
}
