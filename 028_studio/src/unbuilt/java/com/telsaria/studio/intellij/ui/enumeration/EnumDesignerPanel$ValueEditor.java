package com.telsaria.studio.intellij.ui.enumeration;

import com.telsaria.studio.backend.model.Enum;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

/**
 * Text cell editor that validates on stop and tries to stop when it loses focus.
 */
abstract class ValueEditor extends DefaultCellEditor {

    final EnumDesignerPanel panel;
    private int row;
    FocusListener focusListener;

    ValueEditor(EnumDesignerPanel panel) {
        super(new JTextField());
        this.panel = panel;
    }

    abstract boolean validate(String value);

    @Override
    public Component getTableCellEditorComponent(
            JTable table, Object value, boolean isSelected, int row, int column
    ) {
        // Remembered so getRestValues() can leave out the row being edited.
        this.row = row;

        // A new listener is created for each edit session.
        focusListener = new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                stopCellEditing();
                // After one stop attempt, the listener takes itself off the editor.
                editorComponent.removeFocusListener(focusListener);
            }
        };
        editorComponent.addFocusListener(focusListener);

        // Selection has no effect without invokeLater()
        SwingUtilities.invokeLater(() -> {
            editorComponent.grabFocus();
            ((JTextField) editorComponent).selectAll();
        });

        return super.getTableCellEditorComponent(table, value, isSelected, row, column);
    }

    @NotNull
    List<Enum.Value> getRestValues() {
        List<Enum.Value> values = new ArrayList<>(panel.enumModel.getValues());

        // All but edited
        if (row < values.size()) {
            values.remove(row);
        }

        return values;
    }

    @Override
    public boolean stopCellEditing() {
        String value = ((JTextField) editorComponent).getText().trim();

        // Detached before validate(): an error dialog takes focus, and focusLost would otherwise
        // call this method again.
        editorComponent.removeFocusListener(focusListener);

        boolean validateSuccess = validate(value);
        // Short-circuit: when validation fails, the base class is not asked to stop, so the cell
        // stays in edit mode.
        boolean res = validateSuccess &&
                super.stopCellEditing();

        if (!res) {
            // Restore when editing was not stopped
            editorComponent.addFocusListener(focusListener);
        }

        return res;
    }

    @Override
    public void cancelCellEditing() {
        // Keeps a later focus loss from trying to commit a cancelled edit.
        editorComponent.removeFocusListener(focusListener);

        super.cancelCellEditing();
    }
}
