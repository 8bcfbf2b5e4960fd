/*
 * Text field for size values whose button clears the size instead of browsing. An empty field
 * shows the placeholder auto, and clearing stops editing with an empty string through the owning
 * size editor.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.util.ui.ComponentWithEmptyText;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

class SizeTextField extends TextFieldWithBrowseButton {

    final SdSizePropertyEditor editor;

    public SizeTextField(SdSizePropertyEditor editor){
        this.editor=editor;
        // This lets the clear button take keyboard focus.
        getButton().setFocusable(true);
        getButton().addActionListener(this::setUndefinedSize);
        ((ComponentWithEmptyText)getTextField()).getEmptyText().setText("auto");
    }


    // Clears the size so that it falls back to "auto"
    private void setUndefinedSize(ActionEvent event){
        setText("");
        editor.stopEditing("");
    }

    /**
     * Close icons for the normal and hovered button show that it clears the value.
     */
    protected @NotNull Icon getDefaultIcon() {
        return AllIcons.Actions.Close;
    }

    protected @NotNull Icon getHoveredIcon() {
        return AllIcons.Actions.CloseHovered;
    }

}
