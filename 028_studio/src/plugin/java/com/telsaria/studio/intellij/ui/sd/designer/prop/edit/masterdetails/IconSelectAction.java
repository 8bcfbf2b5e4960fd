/*
 * Ellipsis button beside the icon field. It opens an icon selection dialog for the screen's module
 * and writes the chosen icon path into the field.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails;

import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.icon.IconSelectDialog;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions.FieldAction;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.module.Module;
import com.intellij.ui.TextAccessor;

import org.jetbrains.annotations.NotNull;

class IconSelectAction extends FieldAction {
    private TextAccessor iconField;
    final ActionsEditor actionsEditor;

    public IconSelectAction(ActionsEditor actionsEditor, TextAccessor iconField) {
        super("IconSelectAction", SdResourceBundle.message("IconSelectAction.description"), AllIcons.General.Ellipsis);
        this.actionsEditor = actionsEditor;
        this.iconField = iconField;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Module module = actionsEditor.screen.getModule();
        // Without a module the dialog is never opened and the field is left as it was.
        if (module == null) {
            return;
        }

        IconSelectDialog dialog = new IconSelectDialog(actionsEditor.project, module, iconField);
        String iconPath = dialog.showAndGetIconInfo();
        // A null result means nothing was chosen, so the existing text is kept.
        if (iconPath == null) {
            return;
        }
        iconField.setText(iconPath);
    }
}
