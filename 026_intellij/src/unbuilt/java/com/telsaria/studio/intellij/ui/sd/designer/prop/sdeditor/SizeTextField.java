/*
 * Text field whose close-icon button sets the size to AUTO and ends editing through the owning
 * SdSizePropertyEditor.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;

import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

import org.jetbrains.annotations.NotNull;

class SizeTextField extends TextFieldWithBrowseButton {

    final SdSizePropertyEditor owner;

    public SizeTextField(SdSizePropertyEditor editor) {
        super(null, editor.project);
        this.owner = editor;
        getButton().setFocusable(true);

        getButton().addActionListener(e -> setUndefinedSize());
    }

    private void setUndefinedSize() {
        // The text is set before stopEditing so the field shows AUTO, and the same literal is
        // passed as the committed value.
        setText("AUTO");
        owner.stopEditing("AUTO");
    }

    @NotNull
    @Override
    protected Icon getHoveredIcon() {
        return AllIcons.Actions.CloseHovered;
    }

    @NotNull
    @Override
    protected Icon getDefaultIcon() {
        return AllIcons.Actions.Close;
    }

    @NotNull
    @Override
    protected String getIconTooltip() {
        // The tooltip is the bundle caption followed by the Shift+Enter keystroke in parentheses,
        // formatted by the keymap utility.
        String iconTooltip = SdResourceBundle.message("SdSizePropertyEditor.button.text");
        iconTooltip += " (" + KeymapUtil.getKeystrokeText(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_DOWN_MASK)) + ")";
        return iconTooltip;
    }
}
