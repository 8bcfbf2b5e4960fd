/*
 * Inline edit button for the icon property field that opens an icon picker and writes the chosen
 * icon back into the property editor.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.icon.IconSelectDialog;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.module.Module;
import com.intellij.ui.TextAccessor;

class IconEditAction extends ExtensionAction {
    final SdIconEditor editor;

    IconEditAction(SdIconEditor editor) {
        super(AllIcons.General.Inline_edit,
                AllIcons.General.Inline_edit_hovered,
                SdResourceBundle.message("IconSelectAction.description"));

        this.editor = editor;
    }

    @Override
    public Runnable getAction() {
        //noinspection ConstantConditions
        Module module = editor.myPropertyItem.getScreen().getModule();
        // A screen with no module yields null instead of a runnable, since the icon dialog is
        // built for that module.
        if (module == null) {
            return null;
        }

        return () -> {
            // The dialog gets the editor's text component as a TextAccessor, so editorComponent
            // must implement that interface or this cast fails when the button is used.
            IconSelectDialog dialog = new IconSelectDialog(editor.project, module, (TextAccessor) editor.editorComponent);
            String selectedIcon = dialog.showAndGetIconInfo();
            // A null result leaves editing open; otherwise the chosen icon string is committed
            // through stopEditing.
            if (selectedIcon != null) {
                editor.stopEditing(selectedIcon);
            }
        };
    }
}
