/*
 * Copies the code field's text into the locale item being edited on every change, unless the
 * editor has muted listeners or no item is selected.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.intellij.ui.DocumentAdapter;

import javax.swing.event.DocumentEvent;

class CodeFieldListener extends DocumentAdapter {
    final LocalesEditor editor;

    CodeFieldListener(LocalesEditor editor) {
        this.editor = editor;
    }

    @Override
    protected void textChanged(DocumentEvent e) {
        if (!editor.disableListeners && editor.editedItem != null) {
            editor.editedItem.setCode(editor.codeField.getText());
        }
    }
}
