/*
 * Toolbar action for the enum designer panel that opens a localization message editor for the enum
 * value in the selected table row. It reads the panel's shared state (values table, enum model,
 * project and module), loads the message whose key joins the enum class name and value name, and
 * shows an editor for the enum's package.
 */
package com.telsaria.studio.intellij.ui.enumeration;

import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.model.Enum$Value;
import com.telsaria.studio.backend.model.LocMessage;
import com.telsaria.studio.intellij.CubaIcons$Actions;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageEditor;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import org.jetbrains.annotations.NotNull;

class EnumDesignerPanel$EditLocalizationMessageAction extends AnAction {
    private static final String EDIT_LOC_MESSAGE = "Edit Localization Message";
    final EnumDesignerPanel panel;

    EnumDesignerPanel$EditLocalizationMessageAction(EnumDesignerPanel panel) {
        super(EDIT_LOC_MESSAGE, EDIT_LOC_MESSAGE, CubaIcons$Actions.EditLocMessage);
        this.panel = panel;
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        // The action is enabled only while some row is selected, since -1 means no selection.
        e.getPresentation().setEnabled(panel.valuesTable.getSelectedRow() != -1);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        int selectedRow = panel.valuesTable.getSelectedRow();
        // The table row index is used directly as the list index, so table rows must stay in the
        // same order as the model's values.
        Enum$Value value = panel.enumModel.getValues().get(selectedRow);
        // For class Color and value RED the key is "Color.RED", looked up in the enum's own
        // package.
        LocMessage locMessage = LocMessageLoader.getInstance(panel.project).loadMessage(
                panel.module,
                panel.enumModel.getPackageName(),
                String.format("%s.%s", panel.enumModel.getClassName(), value.getName())
        );
        LocMessageEditor.editMessage(panel.module, locMessage)
                .inMessagePack(panel.enumModel.getPackageName())
                .prohibitKeySelect()
                .createPackIfAbsent()
                .build()
                .show();
    }
}
