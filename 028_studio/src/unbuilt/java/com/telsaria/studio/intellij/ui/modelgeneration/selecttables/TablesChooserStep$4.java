package com.telsaria.studio.intellij.ui.modelgeneration.selecttables;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.ui.DumbAwareActionButton;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

class TablesChooserStep$4 extends DumbAwareActionButton {
    final TablesChooserStep step;

    TablesChooserStep$4(TablesChooserStep step, String text, Icon icon) {
        super(text, icon);
        this.step = step;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        // Clears the selection of every row. After this, inputIsValid is false and Next is
        // disabled.
        this.step.model.setSelectedAll(false);
    }
}
