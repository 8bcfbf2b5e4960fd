// Stand-in for IntelliJ's com.intellij.openapi.ui.cellvalidators.ValidatingTableCellRendererWrapper (not
// in kotlin-compiler): renders with the wrapped renderer and marks a cell the validator rejects with a
// red border and the message as tool tip.
package com.intellij.openapi.ui.cellvalidators;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;

public class ValidatingTableCellRendererWrapper implements TableCellRenderer {
    private final TableCellRenderer delegate;
    private TableCellValidator cellValidator;

    public ValidatingTableCellRendererWrapper(TableCellRenderer delegate) {
        this.delegate = delegate;
    }

    public ValidatingTableCellRendererWrapper withCellValidator(TableCellValidator cellValidator) {
        this.cellValidator = cellValidator;
        return this;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                   int row, int column) {
        Component component = delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (component instanceof JComponent) {
            JComponent jComponent = (JComponent) component;
            ValidationInfo info = cellValidator != null ? cellValidator.validate(value, row, column) : null;
            if (info != null) {
                jComponent.setBorder(BorderFactory.createLineBorder(DialogWrapper.ERROR_FOREGROUND_COLOR));
                jComponent.setToolTipText(info.message);
            } else {
                jComponent.setToolTipText(null);
            }
        }
        return component;
    }
}
