/*
 * Toolbar button that reloads the table list: a click runs the owning step's refreshData(false)
 * and hands the resulting rows to the step's model through setData.
 */
package com.telsaria.studio.intellij.ui.modelgeneration.selecttables;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.ui.DumbAwareActionButton;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

class TablesChooserStep$1 extends DumbAwareActionButton {
    final TablesChooserStep step;

    TablesChooserStep$1(TablesChooserStep step, String text, Icon icon) {
        super(text, icon);
        this.step = step;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        step.model.setData(step.refreshData(false));
    }

    @NotNull
    public ActionUpdateThread getActionUpdateThread() {
        // EDT tells the platform to run this button's update checks on the UI thread.
        return ActionUpdateThread.EDT;
    }
}
