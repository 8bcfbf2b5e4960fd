/*
 * Edits a table cell as text in a ThemeVariableAutoCompletionField instead of the check box that
 * DefaultCellEditor is built with. The field's text is both the value loaded when editing starts
 * and the value committed when editing stops.
 */
package com.telsaria.studio.intellij.ui.pm.theme;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;

class ThemeVariablesCellEditor extends DefaultCellEditor {

    final ThemeVariablesEditor editor;

    ThemeVariablesCellEditor(ThemeVariablesEditor editor, ThemeVariableAutoCompletionField autoCompletionField) {
        // The check box only satisfies the superclass constructor. Its listener is detached below,
        // and the field takes its place as the editor component.
        super(new JCheckBox());
        this.editor = editor;

        // Unset previous listeners
        ((JCheckBox) editorComponent).removeActionListener(delegate);

        this.editorComponent = autoCompletionField;
        this.delegate = new EditorDelegate() {
            @Override
            public void setValue(Object value) {
                autoCompletionField.setText((value != null) ? value.toString() : "");
            }

            @Override
            public Object getCellEditorValue() {
                return autoCompletionField.getText();
            }
        };
        // A single click only selects a row, and a double click starts editing.
        setClickCountToStart(2);

        // EditorDelegate is an ActionListener whose actionPerformed stops cell editing. Handing it
        // to the field lets an action from the field commit the typed text.
        autoCompletionField.setActionListener(this.delegate);
    }
}
