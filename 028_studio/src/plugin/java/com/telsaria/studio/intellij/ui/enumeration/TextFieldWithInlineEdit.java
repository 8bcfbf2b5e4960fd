/*
 * A read-only text field whose only action is an adjacent button drawn with the inline-edit icons.
 * Clicking the button runs the listener passed to the constructor.
 */
package com.telsaria.studio.intellij.ui.enumeration;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;

import java.awt.event.ActionListener;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class TextFieldWithInlineEdit extends TextFieldWithBrowseButton {
    public TextFieldWithInlineEdit(ActionListener buttonActionListener) {
        super(buttonActionListener);
        // Users cannot type here, so the text changes only from code.
        getTextField().setEditable(false);
    }

    @NotNull
    @Override
    protected Icon getDefaultIcon() {
        return AllIcons.General.Inline_edit;
    }

    @NotNull
    @Override
    protected Icon getHoveredIcon() {
        return AllIcons.General.Inline_edit_hovered;
    }
}
