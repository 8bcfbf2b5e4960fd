/*
 * Toolbar button that puts the variable selected in ThemeVariablesEditor back to its base value,
 * then refreshes that editor's table and the states of its actions.
 */
package com.telsaria.studio.intellij.ui.pm.theme;

import com.telsaria.studio.backend.model.ThemeVariable;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.ui.DumbAwareActionButton;

import javax.swing.Icon;

class ResetVariableButton extends DumbAwareActionButton {

    final ThemeVariablesEditor editor;

    ResetVariableButton(ThemeVariablesEditor themeVariablesEditor, String text, Icon icon) {
        super(text, icon);
        this.editor = themeVariablesEditor;
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        ThemeVariable selectedVariable = editor.getSelectedVariable();
        // With no selected variable the click does nothing.
        if (selectedVariable == null)
            return;

        selectedVariable.setValue(selectedVariable.getBaseValue());
        editor.variablesTable.repaint();

        // Revert is disabled after the reset, and reset stays enabled only while isModified still
        // reports changes.
        editor.revertAction.setEnabled(false);
        editor.resetAction.setEnabled(editor.isModified());
    }
}
