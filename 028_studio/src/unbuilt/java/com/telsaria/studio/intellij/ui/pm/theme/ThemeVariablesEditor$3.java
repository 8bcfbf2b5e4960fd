/*
 * Toolbar button that reverts the editor's selected theme variable to its base value, repaints the
 * variables table and updates the editor's revert and reset actions.
 */
package com.telsaria.studio.intellij.ui.pm.theme;

import com.telsaria.studio.backend.model.ThemeVariable;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.ui.DumbAwareActionButton;

import javax.swing.Icon;

class ThemeVariablesEditor$3 extends DumbAwareActionButton {
    final ThemeVariablesEditor editor;

    ThemeVariablesEditor$3(ThemeVariablesEditor editor, String s, Icon icon) {
        super(s, icon);
        this.editor = editor;
    }

    public void actionPerformed(AnActionEvent e) {
        ThemeVariable themeVariable = this.editor.getSelectedVariable();
        // With no selection there is nothing to revert.
        if (themeVariable == null) {
            return;
        }

        themeVariable.setValue(themeVariable.getBaseValue());

        this.editor.variablesTable.repaint();

        this.editor.revertAction.setEnabled(false);
        // Reset stays enabled only while the editor still reports modifications.
        this.editor.resetAction.setEnabled(this.editor.isModified());
    }
}
