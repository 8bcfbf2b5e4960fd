/*
 * Field action that starts creating a new HTML template for the edited property. It refuses when
 * the project has neither a theme extension nor a custom theme, and otherwise opens
 * NewTemplateDialog, whose commit callback puts the new name into the editor and ends editing.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions.FieldAction;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

class NewTemplateAction extends FieldAction {
    final SdHtmlTemplateEditor editor;

    NewTemplateAction(SdHtmlTemplateEditor editor) {
        super("newTemplateAction",
                SdResourceBundle.message("HtmlTemplateField.newTemplate.description"),
                AllIcons.General.InlineAddHover);

        this.editor = editor;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        ThemeManager themeManager = ThemeManager.getInstance(editor.project);
        // Both checks must fail to block creation; either kind of theme is enough, and when
        // neither exists the user gets a notification instead of a dialog.
        if (!themeManager.isThemeExtensionExists() && !themeManager.isCustomThemeExists()) {
            CubaNotificationsManager.showNotification(
                    SdResourceBundle.message("HtmlTemplateField.themeNotCreated"));
            return;
        }

        // myValue is set before stopEditing so the editor already holds the new name when editing
        // ends.
        Consumer<String> newTemplateNameConsumer = (String value) -> {
            editor.myValue = value;
            editor.stopEditing(value);
        };
        // The property item's component is passed so the new file can be seeded with placeholders
        // for its child ids.
        NewTemplateDialog newTemplateDialog = new NewTemplateDialog(
                editor.project,
                editor.myPropertyItem.getComponent(),
                newTemplateNameConsumer);
        newTemplateDialog.show();
    }
}
