/*
 * Select-all toolbar button: a click calls setSelectedAll(true) on the owning step's model, and
 * the step's custom updater enables it only while the model reports unselected entities.
 */
package com.telsaria.studio.intellij.ui.modelgeneration.selecttables;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.ui.DumbAwareActionButton;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

class TablesChooserStep$3 extends DumbAwareActionButton {
    final TablesChooserStep step;

    TablesChooserStep$3(TablesChooserStep step, String text, Icon icon) {
        super(text, icon);
        this.step = step;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        step.model.setSelectedAll(true);
    }

    @NotNull
    public ActionUpdateThread getActionUpdateThread() {
        // Update checks for this button run on the UI thread.
        return ActionUpdateThread.EDT;
    }
}
