package com.telsaria.studio.intellij.ui.modelgeneration.selecttables;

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
        // Reloads without dependent tables and replaces the model data. If the load fails or is
        // cancelled, the list is empty, so the table is cleared.
        this.step.model.setData(this.step.refreshData(false));
    }
}
