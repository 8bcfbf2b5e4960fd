package com.telsaria.studio.intellij.ui.modelgeneration.selecttables;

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
        // Marks every row selected. This button is enabled only while at least one row is
        // unselected.
        this.step.model.setSelectedAll(true);
    }
}
