package com.telsaria.studio.intellij.ui.enumeration;

import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.model.Enum;
import com.telsaria.studio.backend.model.LocMessage;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageEditor;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import org.jetbrains.annotations.NotNull;

class EditLocalizationMessageAction extends AnAction {

    final EnumDesignerPanel panel;

    EditLocalizationMessageAction(EnumDesignerPanel panel) {
        super(null, "Edit Localization Message", CubaIcons.Acitons.EditLocMessage);
        this.panel = panel;
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        // actionPerformed indexes the model by the selected row, so the action is disabled without
        // a selection.
        e.getPresentation().setEnabled(panel.valuesTable.getSelectedRow() != -1);
    }


    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        int selectedRow = panel.valuesTable.getSelectedRow();
        Enum.Value value = panel.enumModel.getValues().get(selectedRow);
        // The message key is the enum class name plus the value name, e.g. "Status.ACTIVE", looked
        // up in the enum's package.
        LocMessage locMessage = LocMessageLoader.getInstance(panel.project)
                .loadMessage(panel.module, panel.enumModel.getPackageName(), panel.enumModel.getClassName() + "." + value.getName());
        LocMessageEditor.editMessage(panel.project, panel.module, panel.enumModel.getPackageName(), locMessage).show();
    }
}
