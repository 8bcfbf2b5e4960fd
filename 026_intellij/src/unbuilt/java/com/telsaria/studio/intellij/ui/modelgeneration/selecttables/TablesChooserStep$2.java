/*
 * Toolbar button that opens a new SettingsDialog for the event's project on each click, passing
 * the mapping settings held by the owning step's dbMappingManager.
 */
package com.telsaria.studio.intellij.ui.modelgeneration.selecttables;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.ui.DumbAwareActionButton;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

class TablesChooserStep$2 extends DumbAwareActionButton {
    final TablesChooserStep step;

    TablesChooserStep$2(TablesChooserStep step, String text, Icon icon) {
        super(text, icon);
        this.step = step;
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        new SettingsDialog(e.getProject(), step.dbMappingManager.getDbMappingSettings()).show();
    }

    @NotNull
    public ActionUpdateThread getActionUpdateThread() {
        // EDT tells the platform to run this button's update checks on the UI thread.
        return ActionUpdateThread.EDT;
    }
}
