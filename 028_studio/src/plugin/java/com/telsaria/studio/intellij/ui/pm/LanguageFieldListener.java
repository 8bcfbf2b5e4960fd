/*
 * Keeps the edited locale item's language in step with the language field as the user types,
 * skipping updates while listeners are muted or nothing is selected.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.intellij.ui.DocumentAdapter;

import javax.swing.event.DocumentEvent;

class LanguageFieldListener extends DocumentAdapter {
    final LocalesEditor editor;

    LanguageFieldListener(LocalesEditor editor) {
        this.editor = editor;
    }

    @Override
    protected void textChanged(DocumentEvent e) {
        if (!editor.disableListeners && editor.editedItem != null) {
            editor.editedItem.setLanguage(editor.languageField.getText());
            // The list rows render each item's toString, which is its language, so a repaint shows
            // the typed name in the row at once.
            editor.localesList.repaint();
        }
    }
}
