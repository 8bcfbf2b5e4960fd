/*
 * Table cell editor for strings that checks each edited value with a caller-supplied function
 * before committing it. The function returns an error message, or null or empty text when the
 * value is acceptable. On error the edit stays open, the text field gets a red border, and the
 * message is shown as an IDE error notification for the project.
 */
package com.telsaria.studio.intellij.ui;

import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBTextField;

import java.util.function.Function;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public class ValidatableStringTableCellEditor extends DefaultCellEditor {

    private Project project;
    private Border normalBorder;
    private Border errorBorder;
    private Function<String, String> validator;

    public ValidatableStringTableCellEditor(Project project, Function<String, String> validator) {
        super(new JBTextField());
        this.project = project;
        this.validator = validator;
        getComponent().setName("Table.validatableEditor");
        // Captured before any change so that a successful commit can restore the field's original
        // border.
        normalBorder = ((JComponent) getComponent()).getBorder();
        errorBorder = new LineBorder(JBColor.RED);
    }

    @Override
    public boolean stopCellEditing() {
        String value = (String) getCellEditorValue();
        String error = validator.apply(value);
        // StringUtil.isEmpty treats both null and "" as no error.
        if (StringUtil.isEmpty(error)) {
            setBorder(normalBorder);
            return super.stopCellEditing();
        } else {
            CubaNotificationsManager.showNotification(error, NotificationType.ERROR, project);
            setBorder(errorBorder);
            // Returning false tells the table the edit has not stopped, so the user stays in the
            // cell with the red border until a value passes.
            return false;
        }
    }

    private void setBorder(Border border) {
        ((JComponent) getComponent()).setBorder(border);
    }
}
