/*
 * Text field with a button for style names: the button opens a StyleNameEditor dialog seeded with
 * the current text. A confirmed value is passed to the owning editor's stopEditing, so it goes
 * through the same commit and validation as typed text.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.StyleNameEditor;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

class StyleNameEditField extends TextFieldWithBrowseButton {

    private final SdStyleNameEditor owner;

    public StyleNameEditField(SdStyleNameEditor owner) {
        super(null,owner.project);
        this.owner = owner;
        // Making the button focusable lets keyboard users reach the dialog.
        getButton().setFocusable(true);
        getButton().addActionListener(e -> openEditor());
    }

    private void openEditor() {
        StyleNameEditor dialog = new StyleNameEditor(owner.project, getText());
        // Nothing changes if the dialog is cancelled.
        if (dialog.showAndGet()) {
            owner.stopEditing(dialog.getValue());
        }
    }

    @NotNull
    @Override
    protected Icon getDefaultIcon() {
        return AllIcons.General.InlineAdd;
    }

    @NotNull
    @Override
    protected Icon getHoveredIcon() {
        return AllIcons.General.InlineAddHover;
    }
}
