/*
 * Renders cells of a table whose values are icon info objects. Column 0 shows the preview text
 * with no icon. Any other column shows the icon loaded from the info, with empty text.
 */
package com.telsaria.studio.intellij.ui.icon;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class FileListCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column) {
        final CubaIconInfo iconInfo = (CubaIconInfo) value;

        if (column == 0) {
            JLabel firstLabel = (JLabel) super.getTableCellRendererComponent(table, iconInfo.getIconPreview(), isSelected, hasFocus, row, column);
            // The superclass returns one shared label for every cell, so an icon left on it from
            // another column must be cleared.
            firstLabel.setIcon(null);
            return firstLabel;
        } else {
            Icon icon = iconInfo.loadIcon(16, 16, 4);
            if (icon != null) {
                // The text is emptied so that only the icon appears.
                final JLabel label = (JLabel) super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
                label.setIcon(icon);
                return label;
            } else {
                return super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
            }
        }
    }
}
