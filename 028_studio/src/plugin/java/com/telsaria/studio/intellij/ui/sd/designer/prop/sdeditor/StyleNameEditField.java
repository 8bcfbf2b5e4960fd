/*
 * Text field for a style name whose button opens a style name editor on the current text. Only a
 * confirmed editor result ends the cell edit, using the chosen value; cancelling leaves the field
 * unchanged.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.StyleNameEditor;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

class StyleNameEditField extends TextFieldWithBrowseButton {

    final SdStyleNameEditor editor;

    public StyleNameEditField(SdStyleNameEditor editor){
        this.editor=editor;
        getButton().setFocusable(true);
        getButton().addActionListener(this::openEditor);
    }

    private void openEditor(ActionEvent event){
        // The project is the one the owning editor was created with.
        StyleNameEditor styleNameEditor=new StyleNameEditor(editor.project,getText());
        if (styleNameEditor.showAndGet()){
            editor.stopEditing(styleNameEditor.getValue());
        }
    }

    protected @NotNull Icon getDefaultIcon() {
        // Add icons mark the button in its normal and hovered states.
        return AllIcons.General.InlineAdd;
    }

    protected @NotNull Icon getHoveredIcon() {
        return AllIcons.General.InlineAddHover;
    }

}
