package com.telsaria.studio.intellij.ui.modelgeneration.selecttables;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.ui.DumbAwareActionButton;

import javax.swing.Icon;

class TablesChooserStep$2 extends DumbAwareActionButton {
    final TablesChooserStep step;

    TablesChooserStep$2(TablesChooserStep step, String text, Icon icon) {
        super(text, icon);
        this.step = step;
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        // Edits the mapping manager's settings in a dialog. Nothing here reloads the table list
        // after the dialog closes.
        new SettingsDialog(e.getProject(), this.step.dbMappingManager.getDbMappingSettings()).show();
    }
}
